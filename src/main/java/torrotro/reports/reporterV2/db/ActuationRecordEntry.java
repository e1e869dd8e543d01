/*
 * Holds one actuation outcome as stored in the report database: the actuator that ran, its RESULT,
 * a message, and ids linking it to its own row and its event selection. One constructor rebuilds
 * an entry from stored columns. The other builds a new entry from live data and leaves both ids at
 * 0 until the setters fill them in. toJson exposes only the scalar fields, while attached
 * artifacts travel separately in artifactsEntries.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONObject;

import torrotro.reports.ActuationResult.RESULT;

public class ActuationRecordEntry implements DbEntry {

    private int id;
    private int eventSelectionId;
    private String actuatorName;
    private RESULT result;
    private String actuationProblemDescription;

    private List<LoggedArtifactsEntry> artifactsEntries;

    /**
     * Rebuilds an entry from stored columns. result is parsed by constant name with
     * RESULT.valueOf, so "SUCCESS" maps back but "success" throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public ActuationRecordEntry(int id, int eventSelectionId, String actuatorName, String result, String actuationProblemDescription) {
        this.id = id;
        this.eventSelectionId = eventSelectionId;
        this.actuatorName = actuatorName;
        this.result = RESULT.valueOf(result);
        this.actuationProblemDescription = actuationProblemDescription;

    }

    /**
     * For new records, id and eventSelectionId keep their default 0 and artifactsEntries stays
     * null until set.
     */
    public ActuationRecordEntry(String actuatorName, RESULT result, String actuationProblemDescription) {

        this.actuatorName = actuatorName;
        this.result = result;
        this.actuationProblemDescription = actuationProblemDescription;


    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventSelectionId() {
        return eventSelectionId;
    }

    public void setEventSelectionId(int eventSelectionId) {
        this.eventSelectionId = eventSelectionId;
    }

    public String getActuatorName() {
        return actuatorName;
    }

    public void setActuatorName(String actuatorName) {
        this.actuatorName = actuatorName;
    }

    public RESULT getResult() {
        return result;
    }

    public void setResult(RESULT result) {
        this.result = result;
    }

    public String getActuationProblemDescription() {
        return actuationProblemDescription;
    }

    public void setActuationProblemDescription(String actuationProblemDescription) {
        this.actuationProblemDescription = actuationProblemDescription;
    }

    /**
     * org.json drops a key whose value is null, so a null actuator name or message is absent from
     * the output. artifactsEntries is never included.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", getId())
                .put("eventSelectionId", getEventSelectionId())
                .put("actuatorName", getActuatorName())
                .put("result", getResult())
                .put("actuationProblemDescription", getActuationProblemDescription());
    }

    public List<LoggedArtifactsEntry> getArtifactsEntries() {
        return artifactsEntries;
    }

    public void setArtifactsEntries(List<LoggedArtifactsEntry> artifactsEntries) {
        this.artifactsEntries = artifactsEntries;
    }
}
