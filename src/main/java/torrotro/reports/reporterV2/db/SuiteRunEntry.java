/*
 * Holds one suite-run row: its id, project name, start time and run source. It can be serialized
 * to JSON for reports.
 */
package torrotro.reports.reporterV2.db;

import java.time.LocalDateTime;

import org.json.JSONObject;

import torrotro.reports.goNoGo.GoNoGoKeys;

public class SuiteRunEntry implements DbEntry {
	private int             id;
	private String          projectName;
	private LocalDateTime   startTime;
	private String          runSource;
		
	/**
	 * Used when reading rows back, with the id taken from the table.
	 */
	public SuiteRunEntry(int id, String projectName, LocalDateTime startTime, String runSource) {
		super();
		this.id = id;
		this.projectName = projectName;
		this.startTime = startTime;
		this.runSource = runSource;
	}
	
	/**
	 * Leaves the id at 0; SqliteStorageDriver.addSuite stores the new row id in its own field and
	 * does not set it here.
	 */
	public SuiteRunEntry(String projectName, LocalDateTime startTime, String runSource) {
		super();
		this.projectName = projectName;
		this.startTime = startTime;
		this.runSource = runSource;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public LocalDateTime getStartTime() {
		return startTime;
	}
	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}
	public String getRunSource() {
		return runSource;
	}
	public void setRunSource(String runSource) {
		this.runSource = runSource;
	}
	
	/**
	 * The start time is formatted with GoNoGoKeys.df, not with the formatter the database uses.
	 */
	public JSONObject toJson() {
		return new JSONObject()
				   .put("id", getId())
				   .put("projectName", getProjectName())
				   .put("startTime", GoNoGoKeys.df.format(startTime))
				   .put("runSource", getRunSource());				   
	}
}
