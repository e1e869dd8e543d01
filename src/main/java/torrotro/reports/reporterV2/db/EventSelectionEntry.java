/*
 * Holds one selected event as stored: its name, its payload as a JSON string, the whole event as a
 * JSON string, and the ids of its row and its run. The stored-row constructor takes all five
 * values. The live constructor leaves both ids at 0 until the setters fill them in. Actuations are
 * attached afterwards through setActuations and are left out of toJson.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONObject;

public class EventSelectionEntry implements DbEntry {

    private int id;
    private int singleRunId;
    private String eventName;
    private String eventData;
    /**
     * Full-event JSON text. DbTraceDecoder parses this field, not eventData, to rebuild the
     * BEvent.
     */
    private String bEvent;
    private List<ActuationRecordEntry> actuations;

    /**
     * eventData comes before bEvent in the arguments, the same order as the live constructor.
     */
    public EventSelectionEntry(int id, int singleRunId, String eventName, String eventData, String bEvent) {
        this.id = id;
        this.singleRunId = singleRunId;
        this.eventName = eventName;
        this.bEvent = bEvent;
        this.eventData = eventData;
    }

    public EventSelectionEntry(String eventName, String eventData, String bEvent) {

        this.eventName = eventName;
        this.eventData = eventData;
        this.bEvent = bEvent;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public String getbEvent() {
        return bEvent;
    }

    public void setbEvent(String bEvent) {
        this.bEvent = bEvent;
    }

    /**
     * Nested actuations are left out, and any field that is null loses its key, since org.json's
     * put drops null values.
     */
    @Override
    public JSONObject toJson() {


        return new JSONObject()
                .put("id", getId())
                .put("singleRunId", getSingleRunId())
                .put("eventName", getEventName())
                .put("eventData", getEventData())
                .put("bEvent", getbEvent());

    }

    /**
     * Returns null until setActuations is called. SingleRunEntry.getEvents, by contrast, falls
     * back to an empty list.
     */
    public List<ActuationRecordEntry> getActuations() {
        return actuations;
    }

    public void setActuations(List<ActuationRecordEntry> actuations) {
        this.actuations = actuations;
    }
}
