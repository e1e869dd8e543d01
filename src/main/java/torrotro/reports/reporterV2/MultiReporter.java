/*
 * Passes every reporter callback on to a list of child reporters, in the order the children were
 * added. This lets one reporter drive logging, storage and any others together. Children must be
 * registered with addReporter before the callbacks begin, because a child added later misses the
 * earlier calls.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult.RESULT;

public class MultiReporter extends SuiteExecutionReporter {

    /**
     * Children in insertion order. Duplicates are not rejected, so a reporter added twice receives
     * every call twice.
     */
    private final List<SuiteExecutionReporter> reporters = new ArrayList<>();

    /**
     * Adds the specified reporter to current reporter list.
     *
     * @param suiteExecutionReporter object to add.
     */
    public void addReporter(SuiteExecutionReporter suiteExecutionReporter) {
        reporters.add(suiteExecutionReporter);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        reporters.forEach(report -> report.suiteStarted(projectName, startTime, runSource));
    }

    @Override
    public void testStarted(LocalDateTime startTime) {
        reporters.forEach(report -> report.testStarted(startTime));
    }

    /**
     * Forwards setupActuator even though the base class leaves it empty, so that children which
     * override it are reached.
     */
    @Override
    public void setupActuator() {
        reporters.forEach(SuiteExecutionReporter::setupActuator);
    }

    @Override
    public void eventSelected(Scriptable scope, BEvent bEvent) {
        reporters.forEach(report -> report.eventSelected(scope, bEvent));
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationRecord actuationRecord, Actuator actuator) {
        reporters.forEach(report -> report.actuationPerformed(bEvent, actuationRecord, actuator));
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        reporters.forEach(report -> report.actuationSkipped(bEvent));
    }

    @Override
    public void eventCompleted(BEvent bEvent) {
        reporters.forEach(report -> report.eventCompleted(bEvent));
    }

    /**
     * Calls each child's testCompleted rather than testCompletedImpl, so every child also updates
     * its own error and failure flags. This object's flags were already set by the inherited
     * testCompleted before this method runs.
     */
    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, RESULT result) {
        reporters.forEach(report -> report.testCompleted(startTime, endTime, result));
    }

    @Override
    public void suiteCompleted() {
        reporters.forEach(SuiteExecutionReporter::suiteCompleted);
    }



    /**
     * Closes the children one by one in list order.
     */
    @Override
    public void close(){
        for(SuiteExecutionReporter reporter: reporters){
            reporter.close();
        }
    }
}
