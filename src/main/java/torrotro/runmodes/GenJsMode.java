/*
 * Writes the model program's combined JavaScript source to a single file, preceded by a block
 * comment that names the project directory and the generation time.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

public class GenJsMode implements RunMode {
    
    private static final String DEFAULT_OUTPUT_NAME = "generated-source.js";
    /**
     * Supplied by the caller; it is only read here to print its source.
     */
    private final TorrotroBProgram bprog;

    public GenJsMode(TorrotroBProgram bprog) {
        this.bprog = bprog;
    }
    
    @Override
    public void go(RunOptions options) throws TorrotroException {
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(DEFAULT_OUTPUT_NAME);
        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);
        
        Main.log.swapStage("GenJS");
        Main.log.info("Writing combined source to " + outFile.toAbsolutePath().normalize());
        
        // The writer encodes UTF-8 and is closed by try-with-resources even when printing fails.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(outFile, StandardCharsets.UTF_8));
                ){
            out.println("/*");
            out.println("Generated sources from " + options.getProjectPath().toAbsolutePath().normalize());
            out.println(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now()));
            out.println("*/");
            bprog.printSource(out);
            Main.log.info("Done");
        } catch (IOException ex) {
            // Only the message is kept; the IOException is not chained as the cause.
            throw new TorrotroException("Error creating program source: " + ex.getMessage());
        }
    }

}
