/*
 * Turns each trace of a JSON ensemble into one test script file. A model program is built in
 * gen-scripts mode and a JavaScript creator function is taken from its global scope. For each
 * trace, that function is called with the events and a ScriptBuilder, and the builder's lines are
 * written to a numbered file in the output directory. One Rhino context is entered around all
 * these calls and exited in finally. An optional Excel summary lists the generated file names, and
 * the output directory is deleted at the end if it is left empty.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.file.PathUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.integrations.mbrdi.MbrdiExcelMaker;
import torrotro.runsourceio.JsonTraceCodec;

/**
 * Generates test scripts from an ensemble file, using the function whose name is
 * configured by {@link Config.Keys#GEN_SCRIPTS_CREATOR_FUNCTION} in the test's source code.
 *
 */
public class GenScriptsMode implements RunMode {

	private String suffix;
	private Scriptable scope;
	
	@Override
	public void go(RunOptions options) throws TorrotroException {
		
		// This first program only supplies the scope handed to the trace codec; the scripts are
		// made with a second program built below.
		TorrotroBProgram program = Main.setupBProgram(options);
        program.setup();
        this.scope = program.getGlobalScope();
        
		Main.log.swapStage("GEN-SCRIPT");
		suffix = options.get(Config.Keys.GEN_SCRIPTS_SUFFIX, String.class);
		Path runSourcePath = options.getRunSourceFilePath("ensemble.json", Config.Keys.GEN_SCRIPTS_SOURCE);
		String runSourceName = runSourcePath.getFileName().toString();
		if(runSourceName.toLowerCase().endsWith(".json")){
			runSourceName = runSourceName.substring(0,runSourceName.length()-5);
		}
		Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(runSourceName);
		Path outFile = options.getDestinationFilePath(defaultOutputPath);
	
		Main.log.info("Generating test scripts in "+outFile.toAbsolutePath());
		
		try {
			// outFile is used as a directory here, and scripts are resolved inside it. It is
			// created before any trace is read, which is why an empty folder is removed at the
			// end.
			Files.createDirectories(outFile.toAbsolutePath().normalize());
		} catch (IOException ex) {
			throw new TorrotroException("failed to create directories: " + outFile, ex);
		}
		
		Context ctxt = BPjs.enterRhinoContext();
		try {
			JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(this.scope);
			
			Main.log.info("Reading traces from "+  runSourceName);
			List<List<BEvent>> runs = jsonTraceCodec.decode(runSourcePath);
			Main.log.info(String.format("Read %,d scenarios", runs.size()));
			
			Main.log.info("Setting up test model");
			TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
			tbpBuilder.setRunMode(RunModeOption.GenScripts);
			tbpBuilder.setBProgramName(options.getProjectPath().getFileName().toString());
			tbpBuilder.setProjectDirectory(options.getProjectPath());
			TorrotroBProgram bprog = tbpBuilder.build();
                        bprog.setup();
			int counter = 0;
			String defaultCreatorFunctionName = options.get(Config.Keys.GEN_SCRIPTS_CREATOR_FUNCTION, String.class);
			@SuppressWarnings("OptionalGetWithoutIsPresent")
			Optional<NativeFunction> scriptMakerOpt = bprog.getFromGlobalScope(defaultCreatorFunctionName, NativeFunction.class);
			if (scriptMakerOpt.isEmpty()) {
				Main.log.error(String.format("Cannot find script maker function '%s'", defaultCreatorFunctionName));
				Main.halt(ExitCode.ModelIntegrity);
			}
			NativeFunction scriptMaker = scriptMakerOpt.get();
			String scriptNameTemplate = makeFilenameTemplate(runs.size());

			boolean mbrdi_genExcelMode = options.getOptional("MBRDI-create-excel", Boolean.class).orElse(Boolean.FALSE);
			
			// Names are collected only when the Excel option is on. Otherwise the set stays null,
			// and each use is guarded by the same flag.
			Set<String> generatedFileNames = mbrdi_genExcelMode ? new HashSet<>() : null;
			
			for (List<BEvent> run : runs) {
				counter++;
				// counter is 1 for the first trace. For example, with 120 traces and suffix js,
				// the first file is test_001.js.
				ScriptBuilder scriptFile = new ScriptBuilder(String.format(scriptNameTemplate, counter), counter, options.getProjectPath());
				// The creator fills scriptFile by side effect; its return value is ignored.
				scriptMaker.call(ctxt, bprog.getGlobalScope(), scriptMaker, new Object[]{run, scriptFile});
				Path scriptPath = outFile.resolve(scriptFile.getName());
				// Files.write replaces any existing file with the same name.
				Files.write(scriptPath, scriptFile.lines(), StandardCharsets.UTF_8);
				if(mbrdi_genExcelMode){
					generatedFileNames.add(scriptFile.getName());
				}
			}
			
			Main.log.info(String.format("Done creating %,d test scripts.", counter));
			if(mbrdi_genExcelMode){
				createMbrdiExcel(options, outFile, generatedFileNames);
			}
			
		} catch (IOException ex) {
			Main.log.error("Error reading run source").logError(ex);
			Main.halt(ExitCode.IOError);
		} finally {
			Context.exit();
		}
//delete the folder if empty
		try {
			// Removes the output folder when it exists and holds nothing, for example after an
			// ensemble with zero traces.
			if (Files.exists(outFile) && PathUtils.isEmpty(outFile)) {
				Files.delete(outFile);
			}
		} catch (IOException e) {
			throw new TorrotroException("Failed to get folder info: "+outFile, e);
		}
	}

	/**
	 * The width is the number of decimal digits in fileCount: 120 gives ceil(log10(121)) = 3, so
	 * "test_%03d." plus the suffix, and 9 gives ceil(log10(10)) = 1. Zero traces fall back to
	 * width 4. Relies on go having set suffix first.
	 */
	private String makeFilenameTemplate(int fileCount) {
		int digitCount = (fileCount > 0) ? (int)Math.ceil(Math.log10(fileCount+1)) : 4;
		return "test_%0"+digitCount+"d."+suffix;
	}
	
	private void createMbrdiExcel(RunOptions options, Path outDir, Set<String> generatedFileNames){
		new MbrdiExcelMaker(options, outDir, generatedFileNames)
			.createExcelFile();
	}
    
}
