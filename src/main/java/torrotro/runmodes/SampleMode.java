/*
 * Runs the behavioral program repeatedly to collect distinct event traces, then writes them to one
 * output file as either XES or JSON. go resolves the output path, and writeSamplesToFile then
 * picks the format from the file name's ending. Both extraction methods use the same loop: they
 * run the program until the trace set reaches the sample size or too many runs in a row add
 * nothing new. The JSON path merges traces already in the file unless delete-previous is set,
 * while the XES path halts instead. Failures of the caught kinds are logged and halt with an
 * execution error code.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.InMemoryEventLoggingListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.runsourceio.XesEncoder;
import torrotro.util.EquialiableJsonObject;

public class SampleMode implements RunMode {

    public static final String DEFAULT_OUTPUT_NAME = "samples.json";
    /**
     * Absolute, normalized destination; go sets it before writeSamplesToFile reads it.
     */
    private Path outPath;

    /**
     * The copy gives the XES encoder a plain Java map. When the data is not a NativeObject, or is
     * null, the exception is swallowed and the original event is returned unchanged.
     */
    private static BEvent mapDataFieldToHashMap(BEvent event) {
        try {
            return new BEvent(event.name, new HashMap((NativeObject) event.getData()));
        } catch (Exception ex) {
            return event;
        }
    }

    @Override
    public void go(RunOptions opt) throws TorrotroException {
        // Must be assigned before writeSamplesToFile, which reads this field throughout.
        this.outPath = getOutPath(opt);
        Main.log.swapStage("SAMPLER");
        Instant start = Instant.now();
        writeSamplesToFile(opt);
        // getSeconds truncates, so a run of 1.9 seconds is reported as 1.
        Main.log.info(String.format("Duration: %,d seconds.", Duration.between(start, Instant.now()).getSeconds()));
        Main.log.info("Sample file: " + outPath);
    }

    private void writeSamplesToFile(RunOptions opt) {
        try {
            boolean deletePrevSamples = opt.get(Config.Keys.DELETE_PREVIOUS, boolean.class);
            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
            RunMode.handleOutputDirectory(defaultOutputPath, this.outPath);

            Main.log.info(String.format("Writing scenarios to %s.", this.outPath));
            if (deletePrevSamples) {
                Main.log.info(String.format("The content of %s has been overridden due to the --delete-previous flag.",
                                                                                                this.outPath));
            } else {
                Main.log.info(String.format("Adding new scenarios so %s. Run with --delete-previous flag if you wish to delete the old scenarios.",
                                                                                                this.outPath));
            }

            // Only the string suffix is checked, so a name such as run.xes selects XES, and every
            // other name goes to the JSON branch.
            if (this.outPath.getFileName().toString().endsWith("xes")) {
                // XES output cannot be appended, so an existing file without delete-previous stops
                // the run before any sampling.
                if (readExistSampleFile(opt)) {
                    Main.log.info(String.format("The file %s already exists but adding records of XES file is not supported.\n" +
                            "Use the --delete-previous for deleting this file. Stopping.", this.outPath));
                    Main.halt(ExitCode.BadRequest);
                }

                Set<List<BEvent>> samples = extractPathsFromTheModelXes(opt);
                // Collecting into a set again drops any traces that become equal after their data
                // is converted.
                Set<List<BEvent>> updatedSamplesXes = samples.stream()
                        .map(test -> test.stream().map(SampleMode::mapDataFieldToHashMap).collect(Collectors.toList()))
                        .collect(Collectors.toSet());
                XesEncoder.writeEnsemble(outPath, updatedSamplesXes);

            } else {
                Set<List<EquialiableJsonObject>> samples = extractPathsFromTheModel(opt);
                JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec();
                // The list follows HashSet iteration order, not the order in which traces were
                // sampled.
                jsonTraceCodec.writeJsonEvents(this.outPath, new ArrayList<>(samples));
            }
        } catch (TorrotroException | IOException | RhinoException | ClassNotFoundException e) {
            Main.log.error("Error during sampling").logError(e);
            Main.halt(ExitCode.ExecutionError);
        }
    }

    private Set<List<BEvent>> extractPathsFromTheModelXes(RunOptions options) throws TorrotroException {
        Main.log.info(String.format("Sampling %,d random paths", options.get(Config.Keys.SAMPLE_SIZE, int.class)));
        Set<List<BEvent>> samples = new HashSet<>();
        int notGrowingCounter = 0;
        int sampleSize = options.get(Config.Keys.SAMPLE_SIZE, int.class);
        int notGrowingThreshold = options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
        TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;

        // One Rhino context serves all runs and is closed by try-with-resources.
        try (Context ctxt = BPjs.enterRhinoContext();) {
            // The loop stops at the sample size or after notGrowingThreshold repeats in a row.
            // With threshold 3 and every run giving trace A: run 1 adds A, runs 2 to 4 raise the
            // counter to 3, and the loop ends with one trace. A size or threshold of 0 means no
            // runs at all.
            while (samples.size() < sampleSize && notGrowingCounter < notGrowingThreshold) {
                TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
                // Only the first iteration passes true to setupBProgram.
                firstRun = false;
                BProgramRunner runner = new BProgramRunner(bprog);
                InMemoryEventLoggingListener eventLogger = runner.addListener(getaListener(options));
                runner.run();
                // Set membership uses list equality, so a trace equal event by event to an earlier
                // one counts as a repeat.
                boolean newTraceAdded = samples.add(eventLogger.getEvents());
                if (newTraceAdded) {
                    notGrowingCounter = 0;
                } else {
                    notGrowingCounter++;
                }
            }
        }
        return samples;
    }

    @SuppressWarnings("Convert2Lambda")
    private Set<List<EquialiableJsonObject>> extractPathsFromTheModel(RunOptions options) throws TorrotroException,
                                                                                                                IOException, ClassNotFoundException {
        Main.log.info(String.format("Sampling %d random paths", options.get(Config.Keys.SAMPLE_SIZE, int.class)));
        TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        boolean firstRun = true;
        Set<List<EquialiableJsonObject>> jsonBEvents = new HashSet<>();
        // Existing JSON traces are loaded first, so they count toward the sample size and new
        // duplicates of them are rejected. If the file already holds at least sampleSize traces,
        // the loop below never runs.
        if (readExistSampleFile(options)) {
            TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder);
            bprog.setup();
            jsonBEvents = JsonTraceCodec.getJsonEvents(getOutPath(options));
        }

        int notGrowingCounter = 0;
        int sampleSize = options.get(Config.Keys.SAMPLE_SIZE, int.class);
        int notGrowingThreshold = options.get(Config.Keys.NOT_GROWING_THRESHOLD, int.class);
        try (Context ctxt = BPjs.enterRhinoContext();) {
            while (jsonBEvents.size() < sampleSize && notGrowingCounter < notGrowingThreshold) {
                TorrotroBProgram bprog = Main.setupBProgram(options, torrotroBProgramBuilder, firstRun);
                firstRun = false;
                // Read on every iteration; zero or a negative value disables the length limit.
                int maxLength = options.get(Config.Keys.MAX_LENGTH.getLabel(), Integer.class);
                BProgramRunner runner = new BProgramRunner(bprog);
                InMemoryEventLoggingListener eventLogger = runner.addListener(new InMemoryEventLoggingListener());

                if (maxLength > 0) {
                    BProgramRunnerListenerAdapter maxLengthListener = new BProgramRunnerListenerAdapter() {
                        // Created anew for each run, so every trace starts counting from zero.
                        final AtomicInteger currentLength = new AtomicInteger(0);

                        @Override
                        public void eventSelected(BProgram bp, BEvent theEvent) {
                            // With maxLength 5, the fifth selected event makes the count 5, and
                            // the runner is halted.
                            if (currentLength.incrementAndGet() >= maxLength) {
                                runner.halt();
                            }
                        }
                    };
                    runner.addListener(maxLengthListener);
                }
                runner.run();
                // The scope is taken after the run so that each event's data is converted against
                // this program's globals.
                Scriptable scope = bprog.getGlobalScope();
                boolean isNewTrace = jsonBEvents.add(eventLogger.getEvents().stream()
                        .map(event -> new EquialiableJsonObject(JsonTraceCodecUtils.eventToJson(event, scope)))
                        .collect(Collectors.toList()));
                // Resetting on a new trace makes the threshold count consecutive repeats only.
                if (isNewTrace) {
                    notGrowingCounter = 0;
                } else {
                    notGrowingCounter++;
                }
            }
        }

        return jsonBEvents;
    }

    /**
     * Computed the same way by go and readExistSampleFile, so both refer to one absolute,
     * normalized file.
     */
    private Path getOutPath(RunOptions opt) {
        Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
        return opt.getDestinationFilePath(defaultOutputPath).toAbsolutePath().normalize();
    }

    /**
     * True only when delete-previous is off and the file exists; with the flag on it returns false
     * even if the file is there.
     */
    private boolean readExistSampleFile(RunOptions opt) {
        boolean deletePrevSamples = opt.get(Config.Keys.DELETE_PREVIOUS, boolean.class);
        Path outFile = getOutPath(opt);
        return !deletePrevSamples && Files.exists(outFile);
    }

    /**
     * Only the error callback is overridden, to log the failure; the sampling loop still adds
     * whatever events were logged before it.
     */
    private static InMemoryEventLoggingListener getaListener(RunOptions opt) {
        return new InMemoryEventLoggingListener() {
            @Override
            public void error(BProgram bp, Exception ex) {
                Main.log.error("Fail on sampling scenario").logError(ex);
            }
        };
    }
}
