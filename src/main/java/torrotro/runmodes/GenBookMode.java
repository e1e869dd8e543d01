/*
 * Builds human-readable test books from a JSON ensemble of event traces. Each trace is replayed
 * through a freshly built model program that includes a test-book script, while that script fills
 * a TestBookScenario placed in the global scope. The replay is given that trace followed by an end
 * marker event. Every selected book creator gets startBook once, processSingleScenario for each
 * trace in file order, and endBook with all scenarios. An error or a failed assertion during any
 * replay stops the whole mode.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.PlaybackESS;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.testbooks.HPQCXlsTestBookCreator;
import torrotro.testbooks.HtmlTestBookCreator;
import torrotro.testbooks.TestBookCreator;
import torrotro.testbooks.TestBookScenario;

/**
 * Generates a detailed documentation about the tests created according to an
 * ensemble.
 *
 */
public class GenBookMode implements RunMode {

	@Override
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("GEN-BOOK");
		Path runSourcePath = options.getRunSourceFilePath("ensemble.json", Config.Keys.GEN_BOOK_SOURCE);
		String outputFileName = runSourcePath.getFileName().toString();
		// Strips a trailing .json in any letter case. For example, "Ensemble.JSON" becomes
		// "Ensemble", which names the default output under the test-book location.
		if (outputFileName.toLowerCase().endsWith(".json")) {
			outputFileName = outputFileName.substring(0, (outputFileName.length() - 5));
		}
		Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.TestBook).resolve(outputFileName);
		Path outFile = options.getDestinationFilePath(defaultOutputPath);
		Main.log.info("Generating test docs in " + outFile.toAbsolutePath());
		RunMode.handleOutputDirectory(defaultOutputPath, outFile);

		try {
			JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec();
			Main.log.info("Reading run source " + runSourcePath.toAbsolutePath().normalize().toString());
			List<List<BEvent>> ensemble = jsonTraceCodec.decode(runSourcePath);
			Main.log.info("read " + ensemble.size() + " scenarios");

			TorrotroBProgramBuilder tbpBuilder = new TorrotroBProgramBuilder(options);
			tbpBuilder.setRunMode(RunModeOption.GenTestBook);
			tbpBuilder.setBProgramName(options.getProjectPath().getFileName().toString());
			tbpBuilder.setProjectDirectory(options.getProjectPath());

			tbpBuilder.addResource("freeMarkerTemplates/testBooks/test-book-connect.js");

			Set<TestBookCreator> bookCreators = createCreators(options);
			// createCreators skips unknown and unsupported formats, so a list holding only "pdf"
			// comes back empty and halts here.
			if (bookCreators.isEmpty()) {
				Main.log.error("No supported test book format in: " + options.getOutputFormats());
				Main.halt(ExitCode.BadRequest);
			}

			bookCreators.forEach(c -> c.startBook(ensemble, outFile, options));

			// One marker event instance is shared by every replay; it is put in the global scope
			// and also appended to each trace.
			BEvent testDocEndEvent = new BEvent("TEST_BOOK_END_EVENT");
			int counter = 1;
			List<TestBookScenario> scenarios = new ArrayList<>(ensemble.size());
			for (List<BEvent> trace : ensemble) {
				// Building a new program for each trace keeps global-scope state from one replay
				// out of the next.
				TorrotroBProgram bprog = tbpBuilder.build();
				bprog.putInGlobalScope("TEST_BOOK_END_EVENT", testDocEndEvent);
				// add an event the DocBuilder can listen to, so we know when
				// the JS Test Book builder is done adding tags.
				List<BEvent> terminatedTrace = new ArrayList<>(trace.size() + 1);
				terminatedTrace.addAll(trace);
				terminatedTrace.add(testDocEndEvent);

				// The replay is driven by the terminated trace rather than by the model's own
				// event selection.
				PlaybackESS ess = new PlaybackESS(terminatedTrace);
				bprog.setEventSelectionStrategy(ess);

				TestBookScenario curScenario = new TestBookScenario();
				curScenario.setTitle("Test " + counter);
				bprog.putInGlobalScope("TEST_SCENARIO", curScenario);
				BProgramRunner rnr = new BProgramRunner(bprog);
				// The listener callbacks set this reference during run() and it is read after run
				// returns. A later failure replaces an earlier one.
				AtomicReference<TorrotroException> tRef = new AtomicReference<>();
				rnr.addListener(new BProgramRunnerListenerAdapter() {
					@Override
					public void error(BProgram bp, Exception ex) {
						tRef.set(new TorrotroException("Error in book creation logic: " + ex.getLocalizedMessage(), ex));
					}

					@Override
					public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
						tRef.set(new TorrotroException("Assertion failed in book creation logic: " + theFailedAssertion.getMessage()));
					}
				});
				rnr.run();

				if (tRef.get() != null) {
					throw tRef.get();
				}

				// Runs after the replay, so the header tables reflect every tag the script added.
				curScenario.generateHeaderTablesFromTags();

				// Creators receive the original trace, without the end marker.
				bookCreators.forEach(c -> c.processSingleScenario(curScenario, trace, options));
				scenarios.add(curScenario);

				counter++;
				// counter has already been incremented, so counter - 1 is the number of traces
				// done. After the 20th trace counter is 21, and "20 tests created." is logged.
				if ((counter - 1) % 20 == 0) {
					Main.log.info((counter - 1) + " tests created.");
				}

			}
			bookCreators.forEach(c -> c.endBook(scenarios, ensemble, options));

			// When several creators exist the path comes from whichever one the HashSet yields
			// first; with none, outFile is used.
			String testBookPath = bookCreators.stream()
				.findAny()
				.map(TestBookCreator::getTestBookPath)
				.orElse(outFile)
				.toAbsolutePath().normalize().toString();

			Main.log.info(String.format("Done creating %,d tests.\nTest book is ready at %s", counter - 1, testBookPath));
		} catch (IOException ex) {
			Main.log.error("Error reading ensemble").logError(ex);
			Main.halt(ExitCode.IOError);
		} catch (BPjsCodeEvaluationException ex) {
			// A missing TEST_BOOK function in the model is recognized by its Rhino reference-error
			// message and reported as a model-integrity problem.
			if (ex.getMessage().startsWith("ReferenceError: \"TEST_BOOK\" is not defined")) {
				Main.log.error("\"TEST_BOOK\" function is missing, for more information https://docs.tool.example/main/site/Cli/0.9.5/subcommands/gen-book.html#_description");
				Main.halt(ExitCode.ModelIntegrity);
			} else {
				Main.log.error("js error:").logError(ex);
			}
			Main.halt(ExitCode.ExecutionError);
		}
	}

	/**
	 * Maps the requested formats to creators, ignoring letter case. html and qc-xls are supported,
	 * pdf and the Excel names only log a warning, and any other name is silently ignored. An empty
	 * format list gives the HTML creator alone.
	 */
	private Set<TestBookCreator>createCreators(RunOptions options) {
		if (options.getOutputFormats().isEmpty()) {
			return Collections.singleton(new HtmlTestBookCreator());
		} else {
			Set<TestBookCreator> retVal = new HashSet<>();
			for(String format : options.getOutputFormats()) {
				format = format.toLowerCase();
				switch(format) {
					case "html":
						retVal.add(new HtmlTestBookCreator());
						break;
					case "pdf":
						Main.log.warn("PDF format not supported yet");
						break;
					case "excel":
					case "xls":
					case "xlsx":
						Main.log.warn("Excel format not supported yet");
						break;
					case "qc-xls":
						retVal.add(new HPQCXlsTestBookCreator());
						break;
				}
			}
			return retVal;
		}
	}

}
