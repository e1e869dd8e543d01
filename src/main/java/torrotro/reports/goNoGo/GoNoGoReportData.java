/*
 * Builds go-no-go report data by replaying stored test runs through a report b-program. That
 * program is built from the file given in the run options, and it marks a run as accepted by
 * ending in a violation with a fixed message. createReportJSON loads every suite's runs from the
 * SQLite store and decodes each trace, then runs the replay for each user row. A final row
 * collects runs that no user row accepted. Each Row sorts its runs into passed, failed and error
 * lists and fits a Beta-based interval to the pass rate. The db and bprog fields are set by
 * createReportJSON and read by getRuns, so getRuns only works after that setup.
 */
package torrotro.reports.goNoGo;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.bprogramio.BProgramSyncSnapshotCloner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.StorageModificationStrategy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.json.JSONObject;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationResult;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.runsourceio.JsonTraceCodecUtils;

public class GoNoGoReportData {
    /**
     * Gives each executor service a distinct name suffix, shared across all instances.
     */
    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();
    private StorageDriver db;
    private TorrotroBProgram bprog;

    /**
     * Builds the b-program for the report file given by the report configuration option.
     */
    private static TorrotroBProgram setupBProgram(RunOptions options) throws TorrotroException {
        // The option value is a path relative to the project directory, resolved on the next line.
        String reportString = options.getOptional(Config.Keys.REPORT_CONF, String.class)
                .orElseThrow(()->new TorrotroException("Missing --GoNoGo-config argument"));
        Path report = Path.of(options.getProjectPath().toString(), reportString);
        if (!Files.exists(report)) {
            throw new TorrotroException("Cannot find file: " + report);
        }
        TorrotroBProgramBuilder builder = new TorrotroBProgramBuilder(options);
        builder.addFile(report);
        return Main.setupBProgram(options, builder);
    }

    /**
     * Starts the initial snapshot once on a fresh executor, then replays every run for each user
     * row. Each row is computed against the same started snapshot. The executor is shut down in
     * all cases, including when an exception is thrown.
     */
    private List<Row> computeRowsData(AcceptingTestProxy proxy, BProgramSyncSnapshot init, Map[] rows,
                                                  Map<SingleRunEntry, List<BEvent>> runs) throws TorrotroException {
        StorageModificationStrategy m = init.getBProgram().getStorageModificationStrategy();
        ExecutorService execSvc = BPjs.getExecutorServiceMaker().makeWithName("GoNoGo-" + INSTANCE_COUNTER.incrementAndGet());
        List<Row> result = new LinkedList<>();
        try {
            init = init.start(execSvc, m);
             for (Map row : rows) {
                 result.add(computeRowData(proxy, init, row, true, runs, m, execSvc));
             }
            // Gathers the ids of runs accepted by at least one user row, so the extra row gets
            // only the runs that every row rejected.
            Set<Integer> allAccepting = result.stream().flatMap(row -> row.accepting.stream()).map(r -> r.getInt("id"))
                    .collect(Collectors.toSet());
            Map<SingleRunEntry, List<BEvent>> notIncludedRuns = runs.entrySet().stream()
                    .filter(e -> !allAccepting.contains(e.getKey().getId()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Passing false skips the acceptance check, so every leftover run lands in this row.
            result.add(computeRowData(proxy, init, Map.of(
                            "title",  "Runs not included in user-defined rows",
                            "description",  "An automatically added row that includes all runs that where not" +
                                    " included in the above rows"),
                    false, notIncludedRuns, m, execSvc));
        } catch (InterruptedException e) {
            throw new TorrotroException("Error while executing report's program.", e);
        } finally {
            execSvc.shutdownNow();
        }
        return result;
    }

    /**
     * When useIsAcceptingFunc is false, no replay happens and m and execSvc are never used, which
     * is why the total row can pass null for both.
     */
    private Row computeRowData(AcceptingTestProxy proxy, BProgramSyncSnapshot init, Map row, boolean useIsAcceptingFunc,
                                          Map<SingleRunEntry, List<BEvent>> runs, StorageModificationStrategy m,
                               ExecutorService execSvc) throws TorrotroException {
        String title = Objects.toString(row.get("title"), null);
        String desc = Objects.toString(row.get("description"), null);
        Main.log.info("Computing row: " + title + "\n\t" + desc);
        List<JSONObject> accepting = new ArrayList<>();
        List<JSONObject> passed = new ArrayList<>();
        List<JSONObject> failed = new ArrayList<>();
        List<JSONObject> error_or_halted = new ArrayList<>();
        for (Map.Entry<SingleRunEntry, List<BEvent>> run : runs.entrySet()) {
            SingleRunEntry singleRunEntry = run.getKey();
            List<BEvent> bEvents = run.getValue();
            // Sets the row title on the proxy before replay; the report program can reach this
            // proxy through its global name test.
            proxy.setCurrentRowTitle(title);
            if (useIsAcceptingFunc && !isAccepting(init, bEvents, execSvc, m)) continue;
            accepting.add(singleRunEntry.toJson());
            // OK and SUCCESS both count as passed, and ERROR goes to the error list. Any other
            // result throws and aborts the whole report.
            if (singleRunEntry.getResult().equals(ActuationResult.RESULT.FAIL))
                failed.add(singleRunEntry.toJson());
            else if (singleRunEntry.getResult().equals(ActuationResult.RESULT.ERROR))
                error_or_halted.add(singleRunEntry.toJson());
            else if (singleRunEntry.getResult().equals(ActuationResult.RESULT.OK) ||
                    singleRunEntry.getResult().equals(ActuationResult.RESULT.SUCCESS))
                passed.add(singleRunEntry.toJson());
            else
                throw new TorrotroException("Unexpected run status - " + singleRunEntry.getResult());
        }
        return new Row(title, desc, accepting, passed, failed, error_or_halted);
    }

    private void addStatisticalInformation(List<Row> rows) {
        // TODO - Compute statistical info:
        //     * Mean, Var, confidence interval
        //     * Remember we need to provide an answer to whether per-row we passed/failed the GoNoGo test
    }

    /**
     * A run is accepted only if the snapshot is invalid and its violation message matches exactly;
     * any other violation counts as a plain rejection.
     */
    private static boolean isAcceptingState(BProgramSyncSnapshot s){
        return !s.isStateValid() && s.getViolationTag().getMessage().equals("Test is accepted by criterion");
    }

    /**
     * Replays the events on a clone of the started snapshot, so runs never share state. Replay
     * stops at the first accepting snapshot (returns true) or the first other invalid one (returns
     * false). It returns false if the trace ends without either.
     */
    private static boolean isAccepting(BProgramSyncSnapshot init, List<BEvent> events, ExecutorService execSvc,
                                      StorageModificationStrategy m) throws TorrotroException {
        // No listeners are attached to the replay; the empty list only satisfies triggerEvent's
        // signature.
        ArrayList<BProgramRunnerListener> l = new ArrayList<>();
        BProgramSyncSnapshot state = BProgramSyncSnapshotCloner.clone(init);
        if(isAcceptingState(state)) return true;
        if(!state.isStateValid()) return false;
        try {
            for (BEvent e: events) {
                state = state.triggerEvent(e, execSvc, l, m);
                if(isAcceptingState(state)) return true;
                if(!state.isStateValid()) return false;
            }
        } catch (InterruptedException e) {
            throw new TorrotroException("Error while executing report's program.", e);
        }
        return false;
    }

    /**
     * Maps each run of the suite to its decoded event trace. A decode failure, or a duplicate run
     * key in toMap, surfaces as a RuntimeException and is rethrown as a TorrotroException.
     */
    private Map<SingleRunEntry, List<BEvent>> getRuns(int suitId) throws TorrotroException {
        try {
            return db.getAllRuns(suitId).stream().collect(Collectors.toMap(Function.identity(), run -> {
                List<BEvent> l = db.getRunTrace(run.getId()).stream().map(event -> {
                    try {
                        // Events are rebuilt against the report program's global scope, which is
                        // why bprog must be set before this call.
                        return JsonTraceCodecUtils.jsonToEvent(new JSONObject(event.getbEvent()), bprog.getGlobalScope());
                    } catch (ClassNotFoundException | IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }).collect(Collectors.toList());
                // Every trace ends with an EndOfReportEvent, so the report program sees one more
                // event after the recorded ones.
                l.add(new EndOfReportEvent());
                return l;
            }));
        } catch (RuntimeException e) {
            throw new TorrotroException("Failed to fetch previous runs from DB", e);
        }
    }

    /**
     * The proxy is placed in global scope before setup(), and REPORT_ID and ROWS are read only
     * after it.
     */
    public JSONObject createReportJSON(RunOptions opts) throws TorrotroException {
        db = new SqliteStorageDriver(opts);
        LocalDateTime time = LocalDateTime.now();
        bprog = setupBProgram(opts);
        AcceptingTestProxy proxy = new AcceptingTestProxy();
        bprog.putInGlobalScope("test", proxy);
        BProgramSyncSnapshot init = bprog.setup();
        String reportId = bprog.getFromGlobalScope("REPORT_ID", String.class)
                .orElseThrow(() -> new TorrotroException(
                        "report file does not include the line:\n" +
                        "const REPORT_ID = '<report name>';"));
        Map[] rows = bprog.getFromGlobalScope("ROWS", Map[].class).orElseThrow(() -> new TorrotroException(
                """
                        report file does not include the array of rows:
                        const ROWS = [
                          {
                            title: '<row title>',
                            description: '<row description>',
                            func: function () {
                              bthread(this.name + ': bt1', function () {
                                sync({waitFor: <event-set>})
                                test.accepting();>
                              })
                            }
                          }"""));
        // Titles are compared as strings, and missing titles become null. Two rows without a title
        // therefore count as duplicates.
        if(Arrays.stream(rows).map(row -> Objects.toString(row.get("title"), null)).distinct().count() != rows.length)
            throw new TorrotroException("Rows' titles must be unique");
        Stream<Integer> suits = db.getAllSuites().stream().map(SuiteRunEntry::getId);
        Map<SingleRunEntry, List<BEvent>> runs = new HashMap<>();
        // A suite whose runs cannot be loaded is skipped with a fine-level log entry, so the
        // report covers the remaining suites.
        suits.forEach(suitId -> {
            try {
                Map<SingleRunEntry, List<BEvent>> suitRuns = getRuns(suitId);
                runs.putAll(suitRuns);
            } catch (TorrotroException e) {Main.log.fine("failed to get tests from suite: " + suitId);}
        });
        List<Row> reportRows = computeRowsData(proxy, init, rows, runs);
        // The total row covers all loaded runs without any acceptance check.
        Row totalRow = computeRowData(proxy, init, Map.of("title", "Total report", "description", ""),
                                      false, runs, null, null);
        return new JSONObject().put("project", opts.getProjectPath().getFileName().toString())
                .put("report_id", reportId).put("report_date", GoNoGoKeys.df.format(time))
                .put("total_runs", totalRow.accepting).put("total_runs_size", totalRow.accepting.size())
                .put("total_IntervalL", totalRow.intervalL * 100.0)
                .put("total_IntervalH", (totalRow.intervalH - totalRow.intervalL) * 100.0)
                .put("total_IntervalM", totalRow.intervalM * 100.0)
                .put("rows", reportRows.stream().map(Row::toJson).collect(Collectors.toList()));
    }

    /**
     * Holds one report row: the runs it accepted, split by outcome, plus a pass-rate estimate.
     * Every list passed to the constructor is kept as given, not copied.
     */
    public static class Row {
        public final String title;
        public final String description;
        public final List<JSONObject> accepting;
        public final List<JSONObject> failed;
        public final List<JSONObject> error_or_halted;
        public final List<JSONObject> passed;
        public final double intervalL, intervalH, intervalM;
        /**
         * Used as the tail on both sides, so the interval is the central 95% of the Beta
         * distribution.
         */
        private final static double confidence = 0.025;

        public Row(String title, String description, List<JSONObject> accepting, List<JSONObject> passed,
                   List<JSONObject> failed, List<JSONObject> error_or_halted) {
            this.title = title;
            this.description = description;
            this.accepting = accepting;
            this.failed = failed;
            this.error_or_halted = error_or_halted;
            this.passed = passed;
            // Models the pass rate as Beta(passed, failed + errors). For example, 8 passed and 2
            // failed give Beta(8, 2) with mean 8/10 = 0.8.
            BetaDistribution bd = new BetaDistribution(1.0*passed.size(),
                    1.0*(error_or_halted.size() + failed.size()));
            // The quantiles are only taken when both counts are positive. All-passed rows get 1
            // for every value, and rows with no passes, including empty rows, get 0.
            if(this.error_or_halted.size() + this.failed.size() > 0 && this.passed.size() > 0) {
                intervalL = bd.inverseCumulativeProbability(confidence);
                intervalH = bd.inverseCumulativeProbability(1-confidence);
                intervalM = bd.getNumericalMean();
            } else if (this.passed.size() > 0) {
                intervalL = 1; intervalH = 1; intervalM = 1;
            } else {
                intervalL = 0; intervalH = 0; intervalM = 0;
            }
        }

        public JSONObject toJson() {
            return new JSONObject()
                    .put("title", title).put("description", description)
                    .put("total", accepting).put("total_size", accepting.size())
                    .put("passed", passed).put("passed_size", passed.size())
                    .put("failed", failed).put("failed_size", failed.size())
                    .put("error", error_or_halted).put("error_size", error_or_halted.size())
                    .put("IntervalL", intervalL * 100.0).put("IntervalH", (intervalH - intervalL) * 100.0)
                    .put("IntervalM", intervalM * 100.0);
        }
    }
}
