/*
 * Summary of one suite run, filled by SqliteStorageDriver.getSuiteRunMd: its run count, total
 * duration, how many runs ended with each result, and events per run. Missing counts read as 0.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import torrotro.reports.ActuationResult.RESULT;

public class SuiteRunMetadata {
	private int id;
	private LocalDateTime start;
	private Duration duration;
	private int runCount;
	
	/**
	 * Keyed by result type; a type no run reached has no entry.
	 */
	private final Map<RESULT, Integer> results = new EnumMap<>(RESULT.class);
	/**
	 * Maps a run id to the number of events selected in that run.
	 */
	private final Map<Integer, Integer> eventCountPerRun = new HashMap<>();
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public LocalDateTime getStart() {
		return start;
	}
	public void setStart(LocalDateTime start) {
		this.start = start;
	}

	public Duration getDuration() {
		return duration;
	}
	public void setDuration(Duration duration) {
		this.duration = duration;
	}
	
	public void setResult(RESULT resType, int count) {
		this.results.put(resType, count);
	}
	public int getResult(RESULT resType) {
		return results.getOrDefault(resType, 0);
	}
	/**
	 * The name is upper-cased and trimmed before lookup, so " fail " reads the FAIL count; an
	 * unknown name makes RESULT.valueOf throw IllegalArgumentException.
	 */
	public int getResult(String resTypeName) {
		return results.getOrDefault(RESULT.valueOf(resTypeName.toUpperCase().trim()), 0);
	}
	/**
	 * Package-private so that only the storage driver counts results; each call adds one, starting
	 * from 0.
	 */
	void incResult(RESULT resType) {
		results.put(resType, 1 + getResult(resType));
	}
	
	public void setEventCount(int runId, int count) {
		this.eventCountPerRun.put(runId, count);
	}
	public int getEventCount(int runId) {
		return eventCountPerRun.getOrDefault(runId, 0);
	}
	public int getRunCount() {
		return runCount;
	}
	public void setRunCount(int runCount) {
		this.runCount = runCount;
	}
	
	
	
}
