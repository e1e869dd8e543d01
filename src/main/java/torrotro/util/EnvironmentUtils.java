/*
 * Locates command-line programs through the PATH directories, falling back on Windows to the
 * Program Files bin folders. It also runs commands to capture their standard output and opens
 * files. getGraphvizPath picks the Windows or the generic search by OS family and looks for the
 * dot command.
 */
package torrotro.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.exec.OS;

import torrotro.Main;

public class EnvironmentUtils {

	/**
	 * Searches the PATH directories in order, takes the first one holding an entry named
	 * commandName, and returns the full path to that entry.
	 */
	public static Optional<Path> searchCliCommand(String commandName){
		return getEnvironmentPath()
				.map(dir -> Paths.get(dir))
				.filter(path-> Files.exists(path.resolve(commandName)))
				.findFirst()
				.map(p->p.resolve(commandName));
	}
	
	public static Optional<Path> searchCliCommandWindows(String program, String commandName){
		// Picks the first PATH entry whose text contains the program name, for example "Graphviz".
		// Whether the .exe exists in that entry is not checked.
		Optional<String> environmentPath = getEnvironmentPath().filter(x-> x.contains(program)).findFirst();
		var cliPath = environmentPath.isPresent() ? 
				       environmentPath.map(dir -> Paths.get(dir)) : 
				       getDefaultWindowsProgramPath(program);
		
	   // ".exe" is appended to the command name, so "dot" resolves to dot.exe.
	   return cliPath.map(p->p.resolve(commandName+".exe"));
	}
	
	private static Optional<Path> getDefaultWindowsProgramPath(String program) {
		var programDefaultPath64bit = getProgramBinPath(program,"ProgramFiles");
		var programDefaultPath32bit = getProgramBinPath(program,"ProgramFiles(x86)");
		// The 64-bit Program Files location is preferred, and the x86 location is used only when
		// the first is absent.
		return programDefaultPath64bit.isPresent() ? programDefaultPath64bit : programDefaultPath32bit;
	}

	private static Optional<Path> getProgramBinPath(String program,String programFiles) {
		// programFiles names an environment variable. If it is unset, no path is returned.
		String programFile = System.getenv().get(programFiles);
		if (programFile == null) {
			return Optional.empty();
		}
		Path programPath = Path.of(programFile).resolve(program).resolve("bin");
		// The path is returned only if the program's bin folder exists.
		return Optional.ofNullable(Files.exists(programPath.toAbsolutePath()) ? programPath : null);
	}

	private static Stream<String> getEnvironmentPath() {
		// Splits PATH on the platform separator, ";" on Windows and ":" elsewhere. Pattern.quote
		// makes the split treat it literally.
		return Stream.of(System.getenv("PATH").split(Pattern.quote(File.pathSeparator)));
	}

	public static Optional<Path> getGraphvizPath(){
	   return OS.isFamilyWindows() ? searchCliCommandWindows("Graphviz", "dot") : searchCliCommand("dot");
	}

	public static String execCommand(final String... command){

		String result = "";
		try (InputStream inputStream = Runtime.getRuntime().exec(command).getInputStream();
				Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
			result = s.hasNext() ? s.next() : "";
			
		} catch (IOException e) {
			// On failure the error is logged and "" is returned; only stdout is read.
			Main.log.warn("Failed when tried to run: " + String.join(" ", command) + ", because: " + e.getMessage());
		}
	    return result;
	}

	/**
	 * Open a file using desktop functions unless a browser is specified, then use it.
	 * @param path
	 * @param browser
	 */
	public static void openFile(Path path,String browser){
		try {
			if (browser != null) {
				// execCommand catches its own IOException, so the catch below sees only
				// Desktop.open failures. If no browser is given and the desktop is unsupported,
				// nothing happens.
				execCommand(browser, path.toAbsolutePath().toString());
			} else if(Desktop.isDesktopSupported()){
				Desktop.getDesktop().open(path.toFile());
			}
		} catch (IOException e) {
			Main.log.error("Error occurred while trying to open file '"+path+"'");
			Main.log.logError(e);
		}
	}
}
