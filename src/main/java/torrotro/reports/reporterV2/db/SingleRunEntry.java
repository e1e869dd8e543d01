/*
 * Holds one test run within a suite run: its start time, duration and RESULT, the ids of the run
 * and its suite, and the selected events once they are attached. Three constructors cover a stored
 * row, a test that just completed (duration worked out from start and end) and a test that just
 * started (start time only). toJson formats the time values through shared formatters and adds
 * result only when one is known.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import torrotro.reports.ActuationResult.RESULT;
import torrotro.reports.goNoGo.GoNoGoKeys;
import torrotro.util.DateTimeUtils;

public class SingleRunEntry implements DbEntry {

    private int id;
    private int suiteRunId;
    private LocalDateTime startTime;
    private Duration duration;

    private RESULT result;

    private List<EventSelectionEntry> events;

    public SingleRunEntry(int id, int suiteRunId, LocalDateTime startTime, Duration duration, String result) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.startTime = startTime;
        this.duration = duration;
        // A stored row with no result is read as TERMINATED. Any other string must match a RESULT
        // constant name, or valueOf throws.
        this.result = result != null ? RESULT.valueOf(result) : RESULT.TERMINATED;
    }

    public SingleRunEntry(LocalDateTime startTime, LocalDateTime endTime, RESULT result) {
        this.startTime = startTime;
        // Duration.between counts from start to end, so 10:00:00 to 10:00:05 gives PT5S. An end
        // earlier than the start gives a negative duration.
        this.duration = calcDuration(startTime, endTime);
        this.result = result;
    }

    /**
     * Used when a test starts: duration and result stay null and the ids stay 0 until set.
     */
    public SingleRunEntry(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(int suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public RESULT getResult() {
        return result;
    }

    public void setResult(RESULT result) {
        this.result = result;

    }

    /**
     * Counts the attached events, giving 0 when none were set.
     */
    public int eventCount() {
        return events != null ? events.size() : 0;
    }

    private Duration calcDuration(LocalDateTime startTime, LocalDateTime endTime) {
        return Duration.between(startTime, endTime);
    }

    @Override
    public JSONObject toJson() {

        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("startTime", GoNoGoKeys.df.format(startTime))
                .put("duration", DateTimeUtils.format(getDuration()));

        // A null result, as from the start-only constructor, leaves the key out instead of failing
        // on toString.
        if (getResult() != null) obj.put("result", getResult().toString());

        return obj;
    }

    public List<EventSelectionEntry> getEvents() {
        // Never returns null: an unset list reads as an immutable empty list, so callers can
        // iterate over it but must not add to it.
        return events != null ? events : Collections.emptyList();
    }

    public void setEvents(List<EventSelectionEntry> events) {
        this.events = events;
    }
}
