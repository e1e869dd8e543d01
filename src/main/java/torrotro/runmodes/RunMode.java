package torrotro.runmodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import torrotro.TorrotroException;
import torrotro.configs.RunOptions;

/**
 * Interface for what should be performed in different program modes
 * 
 */
public interface RunMode {

	/**
	 * main program start execution
	 * 
	 * @param options run options
	 * @throws torrotro.TorrotroException when the mode fails
	 */
	public void go(RunOptions options) throws TorrotroException;
	
    /**
     * checks if output directory exists, or creates the default output directory
     * @param defaultOutputPath default output directory
     * @param outFile full path for the output including the file name
     * @throws TorrotroException when something cant be created/found
     */
    static void handleOutputDirectory(Path defaultOutputPath, Path outFile) throws TorrotroException{
        // Paths are compared after making them absolute and normalized, so "./out/x" and "out/x"
        // count as the default.
        if(defaultOutputPath.toAbsolutePath().normalize().equals(outFile.toAbsolutePath().normalize())){
            //regular file directory, make sure it exists
            try {
                // Missing folders are created only for the default location.
                Files.createDirectories(outFile.getParent());
            } catch (IOException e) {
                throw new TorrotroException("failed to create directories: "+outFile.getParent(), e);
            }
        }else{
            //user-specific output dir, must exist
            File parentDir = outFile.toAbsolutePath().getParent().toFile();
            // A user-chosen destination is never created, and its parent must already exist as a
            // directory.
            if(!parentDir.exists() || !parentDir.isDirectory()){
                throw new TorrotroException("directory doesn't exist: "+parentDir);
            }
        }
    }
}
