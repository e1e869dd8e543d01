/*
 * Defines the callbacks a reporter receives during a suite run, from suite and test start through
 * event selection and actuation to completion and close. Subclasses must implement the start,
 * selection, actuation and test-completion hooks. setupActuator, eventCompleted, suiteCompleted
 * and close do nothing unless a subclass overrides them. testCompleted records whether any ERROR
 * or FAIL result was seen and then hands off to testCompletedImpl.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.Closeable;
import java.time.LocalDateTime;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult.RESULT;

import static torrotro.reports.ActuationResult.RESULT.ERROR;
import static torrotro.reports.ActuationResult.RESULT.FAIL;

public abstract class SuiteExecutionReporter implements Closeable {

    /**
     * These flags stick: once a test completes with ERROR (or FAIL), the flag stays true for the
     * life of the reporter, because testCompleted only ORs into it.
     */
    protected boolean hadErrors = false;
    protected boolean hadFailures = false;

    public abstract void suiteStarted(String projectName, LocalDateTime startTime, String runSource);

    public abstract void testStarted(LocalDateTime startTime);

    public void setupActuator() {
        // Intentionally empty
    }

    public abstract void eventSelected(Scriptable scope, BEvent bEvent);

    public abstract void actuationPerformed(BEvent bEvent, ActuationRecord actuationRecord, Actuator actuator);

    public abstract void actuationSkipped(BEvent bEvent);

    public void eventCompleted(BEvent bEvent) {
        // Intentionally empty
    }

    /**
     * Callers use this method, not testCompletedImpl, so the flags stay current. For example,
     * results SUCCESS, FAIL, OK leave hadFailures true and hadErrors false. result must not be
     * null, since equals is called on it.
     */
    public void testCompleted(LocalDateTime startTime, LocalDateTime endTime, RESULT result) {
        hadErrors = hadErrors || result.equals(ERROR);
        hadFailures = hadFailures || result.equals(FAIL);
        testCompletedImpl(startTime, endTime, result);
    }

    protected abstract void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, RESULT result);

    public void suiteCompleted() {
        // Intentionally empty
    }

    @Override
    public void close() {
        // Intentionally empty
    }

    public boolean isHadErrors() {
        return hadErrors;
    }

    public boolean isHadFailures() {
        return hadFailures;
    }


}
