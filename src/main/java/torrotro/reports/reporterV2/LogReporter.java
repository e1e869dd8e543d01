/*
 * Writes each reporter callback as a fine-level log line. It also counts the result of every
 * completed test in a static map, which suiteCompleted turns into one info-level summary.
 * testCompletedImpl is the only callback that changes that count. The map is static, so every
 * LogReporter instance shares it. Nothing here ever clears it, so counts keep adding up across
 * suites run in the same JVM.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationResult.RESULT;

import static torrotro.reports.ActuationResult.RESULT.ERROR;
import static torrotro.reports.ActuationResult.RESULT.FAIL;
import static torrotro.reports.ActuationResult.RESULT.OK;
import static torrotro.reports.ActuationResult.RESULT.SUCCESS;

public class LogReporter extends SuiteExecutionReporter {

    /**
     * Number of completed tests for each RESULT. A result that never occurred has no key, so
     * readers go through getResultCount, which treats a missing key as 0.
     */
    public static final Map<RESULT, Integer> allResult = new HashMap<>();

    /**
     * Starts a missing result at 0 before adding one, so the first FAIL stores 1 and the second
     * stores 2.
     */
    public static void increaseResult(RESULT result) {
        int resultCounter = allResult.getOrDefault(result, 0) + 1;
        allResult.put(result, resultCounter);
    }

    public static int getResultCount(RESULT result) {
        return allResult.getOrDefault(result, 0);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        Main.log.fine("Suite Started");
    }

    @Override
    public void testStarted(LocalDateTime startTime) {
        Main.log.fine("Test Started");
    }

    @Override
    public void eventSelected(Scriptable scope, BEvent bEvent) {
        Main.log.fine("Event Selected: " + bEvent);
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationRecord actuationRecord, Actuator actuator) {
        ActuationResult result = actuationRecord.getResult();
        Main.log.fine("Actuator " + actuator.getClass().getSimpleName() + ": " + result);
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        Main.log.fine("Skipped actuation of Bevent");
    }

    @Override
    public void eventCompleted(BEvent bEvent) {
        Main.log.fine(bEvent + " completed");
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, RESULT result) {
        Main.log.fine("Test Completed");
        increaseResult(result);
    }

    @Override
    public void suiteCompleted() {
        Main.log.fine("Suite Completed");
        StringBuilder allResultString = new StringBuilder();
        // When exactly one test completed, only its result is named: {FAIL=1} gives "Test Result:
        // FAIL". Otherwise four counts are listed, so {SUCCESS=2} gives SUCCESS 2 with OK, FAIL
        // and ERROR at 0. RESULT kinds other than these four are counted but not shown.
        if (singleRun()) {
            allResultString.append("Test Result: ");
            allResultString.append(allResult.keySet().toArray()[0]);
        } else {
            allResultString.append("Tests Result: ");
            allResultString.append(SUCCESS).append(": ").append(getResultCount(SUCCESS)).append(", ");
            allResultString.append(OK).append(": ").append(getResultCount(OK)).append(", ");
            allResultString.append(FAIL).append(": ").append(getResultCount(FAIL)).append(", ");
            allResultString.append(ERROR).append(": ").append(getResultCount(ERROR));
        }
        // With no completed tests the list form would print four zeros, so no summary is logged at
        // all.
        if (allResult.size() > 0)
            Main.log.info(allResultString.toString());

    }

    /**
     * True only when the map holds one result kind counted exactly once. One kind counted twice,
     * or two kinds counted once each, takes the list form.
     */
    private boolean singleRun() {
        return allResult.size() == 1 && allResult.containsValue(1);
    }
}
