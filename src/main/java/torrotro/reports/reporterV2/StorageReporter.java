/*
 * Saves a suite run through a StorageDriver backed by SQLite, with each callback building an entry
 * object and handing it to the driver. suiteStarted adds a suite entry, and testStarted adds a run
 * that holds only its start time. Each selected event and each performed or skipped actuation is
 * then added in turn. testCompletedImpl closes the run with its end time and result. The driver is
 * created in the constructor and released in close.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationResult.RESULT;
import torrotro.reports.reporterV2.db.ActuationRecordEntry;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.runsourceio.JsonTraceCodecUtils;

public class StorageReporter extends SuiteExecutionReporter {

    private final StorageDriver storageDriver;

    /**
     * Opening the SQLite driver from the run options can throw TorrotroException, in which case no
     * reporter is built.
     */
    public StorageReporter(RunOptions opts) throws TorrotroException {
        this.storageDriver = new SqliteStorageDriver(opts);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        SuiteRunEntry suite = new SuiteRunEntry(projectName, startTime, runSource);
        storageDriver.addSuite(suite);
    }

    @Override
    public void testStarted(LocalDateTime startTime) {
        SingleRunEntry test = new SingleRunEntry(startTime);
        storageDriver.addRun(test);
    }


    @Override
    public void eventSelected(Scriptable scope, BEvent bEvent) {

        // Two forms of the event are kept. data holds only the event payload as JSON, while json
        // holds the whole event, and DbTraceDecoder can later parse that form back into a BEvent.
        String data = JsonTraceCodecUtils.getJsonUsingJavascript(bEvent.getData());
        JSONObject json = JsonTraceCodecUtils.eventToJson(bEvent, scope);
        // store the 'hidden' flag of the event data explicitly at the top level
        Object hidden = json.optQuery("/data/hidden");
        // optQuery returns null when there is no data/hidden path, and that case stores false. A
        // value that is present is cast to Boolean, so {"data":{"hidden":true}} stores hidden:true
        // at the top level.
        json.put("hidden", hidden != null && (Boolean) hidden);
        EventSelectionEntry event = new EventSelectionEntry(bEvent.getName(), data, json.toString());
        storageDriver.addEvent(event);
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationRecord actuationRecord, Actuator actuator) {
        // Only the simple class name is stored, so actuator classes with the same simple name in
        // different packages look the same in storage.
        String actuatorName = actuator.getClass().getSimpleName();
        ActuationResult actuationResult = actuationRecord.getResult();
        RESULT result = actuationResult.getType();
        ActuationRecordEntry actuationResultEntry = new ActuationRecordEntry(actuatorName, result, actuationResult.getMessage());

        // The actuation entry reaches the driver before any of its artifacts. The isEmpty check
        // only skips building an empty stream.
        storageDriver.actuationPerformed(actuationResultEntry);
        if (!actuationRecord.getArtifacts().isEmpty()) {
            actuationRecord.getArtifacts().stream().forEach(storageDriver::addLoggedArtifacts);
        }
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        // A skipped actuation is stored as an ordinary actuation entry with an empty actuator
        // name, the SKIPPED result type and a fixed message.
        ActuationResult actuationResult = ActuationResult.SKIPPED;
        RESULT result = actuationResult.getType();
        ActuationRecordEntry actuationResultEntry = new ActuationRecordEntry("", result, "Skip actuation");

        storageDriver.actuationPerformed(actuationResultEntry);
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, RESULT result) {
        // This constructor works out the duration from start to end. The entry carries no id of
        // its own when it is passed to endRun.
        SingleRunEntry test = new SingleRunEntry(startTime, endTime, result);
        storageDriver.endRun(test);
    }

    @Override
    public void close(){
        storageDriver.close();
    }

}
