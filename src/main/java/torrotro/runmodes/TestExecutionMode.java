/*
 * Runs behavioral-program tests in one of three ways: BPjs picks events at random, a trace stored
 * in the SQLite run database is replayed, or a list of traces decoded from a JSON run source is
 * replayed. go checks the run id, enters a Rhino context and has internalSetup build the program,
 * reporter and actuation handler. It then runs the SETUP script, the chosen mode and the TEARDOWN
 * script, and in its finally block maps the reporter's error and failure flags to an exit code.
 * Actuation failures come back through failTest, which stores the reason in failReason. Each test
 * runner reads failReason to pick its result and its after-test script.
 */
package torrotro.runmodes;

import static torrotro.Main.halt;
import static torrotro.Main.log;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Context;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult;
import torrotro.reports.JUnitReporter;
import torrotro.reports.reporterV2.LogReporter;
import torrotro.reports.reporterV2.MultiReporter;
import torrotro.reports.reporterV2.StorageReporter;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.runmodes.testexecution.ActuationEventHandler;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;
import torrotro.util.StreamConnector;

public class TestExecutionMode implements RunMode {

    private TorrotroBProgram          bprog;
    private JUnitReporter            junitReporter;
    private ActuationEventHandler    actuationHandler;
    private SuiteExecutionReporter   reporter;
    private boolean                  dryRun;

    /**
     * Null means the current test has not failed. internalSetup clears it for each go call, and
     * runSingleTest clears it before each replayed test.
     */
    protected final AtomicReference<ActuationRecord> failReason = new AtomicReference<>();
    /**
     * File name passed to getRunSourceFilePath when the run source is resolved to a path.
     */
    private final String DEFAULT_RUN_SOURCE_FILE = "ensemble.json";

    /**
     * The reporter must exist before the handler, which takes it and this instance. Actuators come
     * only from libraries the builder used, so they are collected after setupBProgram; a library
     * returning an empty Optional adds none.
     */
    private void internalSetup(RunOptions options) throws TorrotroException {
        failReason.set(null);

        final TorrotroBProgramBuilder torrotroBProgramBuilder = new TorrotroBProgramBuilder(options);
        bprog = Main.setupBProgram(options, torrotroBProgramBuilder);

        reporter = createReporter();
        actuationHandler = new ActuationEventHandler(reporter, this);

        // The configured value; each test resets the handler to it, because a failure switches the
        // handler to dry mode mid-test.
        dryRun = options.get(Config.Keys.DRY_RUN, Boolean.class);

        //Add actuators to actuationHandler
         torrotroBProgramBuilder.getLibrariesInUse().stream()
                .map(torrotroLibrary -> torrotroLibrary.getActuator(options)).filter(Optional::isPresent)
                .map(Optional::get).forEach(actuator -> actuationHandler.addActuator(actuator));

        // JUnit Reporter is currently disabled.
        junitReporter = null;
    }

    /**
     * Events fan out to a LogReporter and a StorageReporter; the storage one reads the global
     * Main.options, not the options passed to go.
     */
    private SuiteExecutionReporter createReporter() throws TorrotroException {
        MultiReporter multiReporter = new MultiReporter();
        multiReporter.addReporter(new LogReporter());
        // Support suit storage and reporting
        multiReporter.addReporter(new StorageReporter(Main.options));
        return multiReporter;
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {
        log.swapStage("EXEC");
        log.info("Preparing to run");

        // Checking params
        String runSource = options.getOptional(Config.Keys.RUN_SOURCE, String.class).orElse(":random");
        Optional<Integer> runId = options.getOptional(Config.Keys.RUN_ID, Integer.class);
        String projectName = options.getProjectPath().getFileName().toString();

        StorageDriver db = null;
        boolean executionError = false;
        // -1 only fills the int when no id was given; every later use either checks runId first or
        // is the :log case, which requires an id.
        int runIdValue = runId.orElse(-1);
        if (runId.isEmpty() && ":log".equals(runSource)) {
            log.error("Run source :log requires specifying a run id, via --run-id");
            halt(ExitCode.BadRequest);
        }

        // Ids are 1-based, so id 3 selects the test at index 2 of a decoded list.
        if ((runId.isPresent()) && (runIdValue <= 0)) {
            log.error("Run ids must be 1 or larger.");
            halt(ExitCode.BadRequest);
        }

        // The Rhino context stays open for setup, decoding and every run, and is closed when the
        // try block exits.
        try (Context ignored = BPjs.enterRhinoContext()) {
            internalSetup(options);

            // The suite is started before the SETUP script, so it is recorded even if that script
            // fails.
            reporter.suiteStarted(projectName, LocalDateTime.now(), runSource);

            runIfSpecified(Config.Keys.SETUP);

            switch (runSource) {
                case ":random":
                    log.pushStage("random");
                    runRandomTest(options);
                    break;
                case ":log":
                    log.pushStage("log:"+runIdValue);
                    db = new SqliteStorageDriver(options);
                    List<EventSelectionEntry> eventsEntries = db.getRunTrace(runIdValue);
                    // An empty trace is taken to mean the database holds no run with this id.
                    if(eventsEntries.isEmpty())
                        throw new TorrotroException(String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
                    // The program is set up before its trace is decoded
                    bprog.setup();
                    List<BEvent> events = DbTraceDecoder.convertToEvents(eventsEntries, bprog.getGlobalScope());
                    runSingleTest(options, runIdValue, events);
                    break;
                default:
                    log.pushStage(runSource);
                    List<List<BEvent>> tests = getSourceBEvents(options);
                    if(runId.isPresent()){
                        // With 4 decoded tests, id 5 is rejected, while id 2 gives subList(1, 2),
                        // which holds only the second test.
                        if(runIdValue > tests.size())
                            throw new TorrotroException(String.format("Illegal test Id number: %d, please check test Id number.", runIdValue));
                        tests = tests.subList(runIdValue-1, runIdValue);
                    }
                    log.info(String.format("Read %d tests from %s", tests.size(), options.getRunSourceFilePath(DEFAULT_RUN_SOURCE_FILE, Config.Keys.RUN_SOURCE)));
                    runTestList(options, tests);
            }
            log.popStage();
            // TEARDOWN runs only when nothing above threw; a TorrotroException skips straight to
            // the catch.
            runIfSpecified(Config.Keys.TEARDOWN);
        } catch (TorrotroException e) {
            log.error("Error on Execution: " + e.getMessage());
            executionError = true;
        } finally {
            // Runs on success and on any exception, so the database is closed and an exit code is
            // chosen even after a failed setup.
            if(db != null) db.close();
            internalTearDown(options);
            // reporter stays null when internalSetup throws before creating it, and then no
            // results can be reported.
            if (reporter != null) {
                reporter.suiteCompleted();
                boolean hadErrors = reporter.isHadErrors() || executionError;
                boolean hadFailures = reporter.isHadFailures();
                // Both flags give TestExecutionErrorsAndFailures, only errors give
                // TestExecutionErrors, and only failures give TestFailuresFound. An execution
                // error caught above counts as an error.
                ExitCode res = (hadErrors && hadFailures)?ExitCode.TestExecutionErrorsAndFailures:(hadErrors?ExitCode.TestExecutionErrors:(hadFailures?ExitCode.TestFailuresFound:ExitCode.AllGood));
                if (res != ExitCode.AllGood) {
                    halt(res);
                }
            } else {
                log.error("Error saving execution results.");
                halt(ExitCode.ExecutionError);
            }
        }
    }

    /**
     * Each inner list is one test's event sequence; decoding needs the program's global scope,
     * hence the setup call.
     */
    private List<List<BEvent>> getSourceBEvents(RunOptions options) throws TorrotroException {
        // The program is set up before the traces are decoded
        bprog.setup();
        final JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
        return jsonTraceCodec.decode(options.getRunSourceFilePath(DEFAULT_RUN_SOURCE_FILE, Config.Keys.RUN_SOURCE));
    }

    /**
     * The handler receives this instance when it is constructed. After a failure it is put in dry
     * mode for the rest of the test.
     */
    public void failTest(ActuationRecord reason) {
        failReason.set(reason);
        actuationHandler.setDryMode(true);
    }

    private void internalTearDown(RunOptions options) {
        if (reporter != null) {
            reporter.close();
        }

        if (junitReporter != null) {
            try {
                junitReporter.testRunFinished();
                final Optional<String> jUnitReportFileName = options.getOptional(Config.Keys.JUNIT_REPORT_FILE, String.class);
                if (jUnitReportFileName.isPresent()) {
                    log.info("Writing JUnit report to file: " + jUnitReportFileName.get());
                    junitReporter.writeToFile(jUnitReportFileName.get());
                }
            } catch (IOException e) {
                // The IOException is only logged, so a failed JUnit write does not change the exit
                // code.
                log.logError(AdaptiveOut.Level.Error, "Error writing JUnit report", e);
            }
        }
    }

    /**
     * BProgramRunner selects the events itself; the progress printer and the actuation handler
     * listen to it. Any exception from the run is turned into an error record, and the finally
     * block reports whatever getRunResult derives from failReason.
     */
    private void runRandomTest(RunOptions options) throws TorrotroException {
        BProgramRunner runner = new BProgramRunner(bprog);

        runner.addListener(new Main.ExecutionProgressPrinter(this));
        runner.addListener(actuationHandler);

        runIfSpecified(Config.Keys.BEFORE_TEST);

        final LocalDateTime startTime = LocalDateTime.now();
        reporter.testStarted(startTime);
        actuationHandler.setup(options);

        actuationHandler.setDryMode(dryRun);
        try {
            runner.run();

            // failTest calls made during the run decide which after-test script runs.
            runIfSpecified(failReason.get() == null? Config.Keys.AFTER_SUCCESS: Config.Keys.AFTER_FAILURE);
        } catch (Exception e) {
            log.logError(e);
            // Recording the exception as the fail reason makes getRunResult report an error.
            failReason.set(ActuationRecord.error(e));
            runIfSpecified(Config.Keys.AFTER_FAILURE);
        } finally {
            actuationHandler.clean();
            reporter.testCompleted(startTime, LocalDateTime.now(), getRunResult());
        }
    }

    private void runSingleTest(RunOptions options, int runId, List<BEvent> events) throws TorrotroException {
        runSingleTest(options, Integer.toString(runId), events);
    }

    /**
     * result starts as ERROR, so if BEFORE_TEST throws, the test is reported as an error and the
     * exception leaves go, which stops any remaining tests in the list.
     */
    private void runSingleTest(RunOptions options, String runId, List<BEvent> events) throws TorrotroException {
        final LocalDateTime startTime = LocalDateTime.now();
        reporter.testStarted(startTime);
        actuationHandler.setup(options);

        // Testing
        ActuationResult.RESULT result;
        failReason.set(null);
        actuationHandler.setDryMode(dryRun);

        // A static reset that runs before every replayed test.
        RunTimeVarsAndRandomStringsManager.resetRuntimeStrings();
        result = ActuationResult.RESULT.ERROR;
        // Stays null if an exception escapes before the events finish; the finally block then uses
        // the current time.
        LocalDateTime endTime = null;
        try {
            runIfSpecified(Config.Keys.BEFORE_TEST);

            result = runEvents(runId, events);

            endTime = LocalDateTime.now();
            if(result == ActuationResult.RESULT.FAIL || result == ActuationResult.RESULT.ERROR)
                runIfSpecified(Config.Keys.AFTER_FAILURE);
            else
                runIfSpecified(Config.Keys.AFTER_SUCCESS);
        } finally {
            actuationHandler.clean();
            reporter.testCompleted(startTime, endTime != null ? endTime : LocalDateTime.now(), result);
        }
    }

    /**
     * Each event goes straight to the handler without a BProgramRunner, and every event is handled
     * even after a failure, with dry mode on. For example, if event 2 throws, result becomes
     * ERROR; if failReason is already set when event 3 is handled, result is overwritten with that
     * reason's type.
     */
    private ActuationResult.RESULT runEvents(String runId, List<BEvent> events) {
        ActuationResult.RESULT result = ActuationResult.RESULT.SUCCESS;
        for (BEvent event : events) {
            try {
                actuationHandler.eventSelected(bprog, event);
                if (failReason.get() != null) {
                    actuationHandler.setDryMode(true);
                    ActuationRecord reason = failReason.get();
                    result = reason.getResult().getType();
                }
            } catch (Exception ex) {
                log.error("Fail running test id " + runId).logError(ex);
                actuationHandler.setDryMode(true);
                result = ActuationResult.RESULT.ERROR;
            }
        }
        return result;
    }

    /**
     * Progress uses integer percent. With 20 tests, test 2 (10%) is logged and test 3 (15%) is
     * not; the last test is always logged at 100%.
     */
    private void runTestList(RunOptions options, List<List<BEvent>> tests) throws TorrotroException {

        for (int i = 0; i < tests.size(); i++) {
            int testNumber = i + 1;
            log.swapStage("TEST-" + testNumber);
            int percentage = testNumber * 100 / tests.size();
            if (Main.isVerbose() || percentage % 10 == 0) {
                log.info("Executing test number " + testNumber);
            }
            runSingleTest(options, testNumber, tests.get(i));
        }
    }

    /**
     * Only the random run uses this; replayed tests take their result from runEvents.
     */
    private ActuationResult.RESULT getRunResult() {
            ActuationRecord whyFail = failReason.get();
        return ((whyFail == null) ? ActuationResult.RESULT.SUCCESS: whyFail.getResult().getType());
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * Changes the handler immediately, so internalSetup or setActuationHandler must have set
     * actuationHandler first.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        actuationHandler.setDryMode(dryRun);
    }

    /**
     * Only the five script keys are allowed. A key with no configured script does nothing; scripts
     * are read from the global Main.options.
     */
    private void runIfSpecified(Config.Keys key) throws TorrotroException {
        if (!EnumSet.of(Config.Keys.BEFORE_TEST, Config.Keys.AFTER_FAILURE, Config.Keys.AFTER_SUCCESS, Config.Keys.SETUP, Config.Keys.TEARDOWN).contains(key)) {
            throw new IllegalArgumentException("Accpeted keys are only for test-related scripts");
        }
        Optional<String> specifiedScript = Main.options.getOptional(key, String.class);

        if (specifiedScript.isPresent()) {
            executeProcess(key.name(), specifiedScript.get());
        }
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and runs it without a shell. Both
     * output streams are connected to the log before waitFor, since a child process can block if
     * its output pipe fills.
     */
    private void executeProcess(String commandTitle, String command) throws TorrotroException {

        try {
            log.info("Running " + commandTitle + " command: " + command);
            Process process = Runtime.getRuntime().exec(command);

            log.pushStage(commandTitle);

            StreamConnector errStreamGobbler = new StreamConnector(process.getErrorStream(),
                    log.asStream(AdaptiveOut.Level.Error));

            StreamConnector outStreamGobbler = new StreamConnector(process.getInputStream(),
                    log.asStream(AdaptiveOut.Level.Info));

            outStreamGobbler.start();
            errStreamGobbler.start();


            log.info("After running " + commandTitle + " command: " + command);
            int exitCode = process.waitFor();
            log.popStage();

            // A non-zero exit becomes a TorrotroException; in go, that ends execution as an error.
            if (exitCode != 0) {
                throw new TorrotroException("Running " + commandTitle + " exit with an error (exit code = "+exitCode+")");
            } else {
                log.info(commandTitle + " command terminated successfully");
            }

        } catch (IOException | InterruptedException e) {
            throw new TorrotroException("Error while running " + commandTitle + ": " + command, e);
        }
    }

    public ActuationEventHandler getActuationHandler() {
        return actuationHandler;
    }

    /**
     * The replacement is used by later runs, but the next go call replaces it again in
     * internalSetup.
     */
    public void setActuationHandler(ActuationEventHandler actuationHandler) {
        this.actuationHandler = actuationHandler;
    }
}
