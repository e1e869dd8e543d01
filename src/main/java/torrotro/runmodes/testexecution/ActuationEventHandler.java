/*
 * Listens to a BPjs program run and, for each selected event, passes it to every registered
 * actuator, reports each result to the suite reporter, and fails the test through the execution
 * mode when an actuation is not ok or throws. Actuators are added with addActuator, prepared with
 * setup and released with clean. Dry mode reports the event as skipped and calls no actuator. The
 * other listener callbacks do nothing.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationRecord;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.runmodes.TestExecutionMode;

public class ActuationEventHandler implements BProgramRunnerListener {
    private final TestExecutionMode testExecutionMode;
    private final SuiteExecutionReporter suiteExecutionReporter;
    private final List<Actuator> actuators;
    /**
     * When true, eventSelected reports each event as skipped and calls no actuator; it is false
     * until setDryMode changes it.
     */
    private boolean dryMode = false;

    public ActuationEventHandler(SuiteExecutionReporter suiteExecutionReporter, TestExecutionMode testExecutionMode) {
        this.suiteExecutionReporter = suiteExecutionReporter;
        this.actuators = new ArrayList<>();
        this.testExecutionMode = testExecutionMode;
    }

    public void addActuator(Actuator actuator) {
        actuators.add(actuator);
    }

    /**
     * Calls setup on each actuator in the order they were added, then notifies the reporter once
     * per actuator, whatever setup returned.
     */
    public void setup(RunOptions runOptions) {
        actuators.stream()
                .map(actuator -> actuator.setup(runOptions))
                .forEach(actuationResult -> suiteExecutionReporter.setupActuator());
    }

    public void clean() {
        actuators.forEach(Actuator::clean);
    }

    @Override
    public void starting(BProgram bProgram) {

    }

    @Override
    public void started(BProgram bProgram) {

    }

    @Override
    public void superstepDone(BProgram bProgram) {

    }

    @Override
    public void ended(BProgram bProgram) {

    }

    @Override
    public void assertionFailed(BProgram bProgram, SafetyViolationTag safetyViolationTag) {

    }

    @Override
    public void bthreadAdded(BProgram bProgram, BThreadSyncSnapshot bThreadSyncSnapshot) {

    }

    @Override
    public void bthreadRemoved(BProgram bProgram, BThreadSyncSnapshot bThreadSyncSnapshot) {

    }

    @Override
    public void bthreadDone(BProgram bProgram, BThreadSyncSnapshot bThreadSyncSnapshot) {

    }

    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        // The reporter hears about the event before any actuation, and eventCompleted in the
        // finally block follows it, so each event gets a matching completion even when an actuator
        // throws.
        suiteExecutionReporter.eventSelected(bProgram.getGlobalScope(), bEvent);
        ActuationRecord failedActuation = null;
        try {
            if (isDryMode()) {
                Main.log.fine("Dry run, skipping actuations");
                suiteExecutionReporter.actuationSkipped(bEvent);
            } else {
                // Collecting the stream runs every actuator, in registration order, even after an
                // earlier one returns a failure; only present records are passed to the reporter.
                List<Optional<ActuationRecord>> results = actuators.stream()
                        .map(actuator -> {
                            Optional<ActuationRecord> actuatorRecord = actuator.actuate(bProgram, bEvent);
                            actuatorRecord.ifPresent(actuationResult -> suiteExecutionReporter.actuationPerformed(bEvent, actuationResult, actuator));
                            return actuatorRecord;
                        })
                        .collect(Collectors.toList());

                // Only the first record that is not ok goes to failTest; later failures are still
                // reported through actuationPerformed.
                failedActuation = findFailures(results);
            }
        } catch (Exception e) {
            // An exception from an actuator or the reporter stops the stream, so later actuators
            // are not run for this event, and it is turned into an error record.
            failedActuation = ActuationRecord.error(e);
        } finally {
            // Null here means every record was ok, no record was returned, or dry mode was on.
            if (failedActuation != null) {
                Main.log.warn(String.format("%s: %s. Ending test", failedActuation.getResult().getType(), failedActuation.getResult().getMessage()));
                testExecutionMode.failTest(failedActuation);
            }
            suiteExecutionReporter.eventCompleted(bEvent);
        }
    }

    /**
     * Returns null instead of an empty Optional when nothing failed; for records [empty, ok,
     * failA, failB] it returns failA.
     */
    private ActuationRecord findFailures(List<Optional<ActuationRecord>> results) {
        return results.stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(ActuationRecord::notOk)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void halted(BProgram bProgram) {

    }

    public boolean isDryMode() {
        return dryMode;
    }

    public void setDryMode(boolean dryMode) {
        this.dryMode = dryMode;
    }
}
