/*
 * Contract for recording test runs as a hierarchy of suite, run, event, actuation and artifact,
 * and for reading that hierarchy back. The add methods take no parent ids, so an implementation
 * must track the current parent at each level itself.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import torrotro.TorrotroException;
import torrotro.reports.LoggerArtifact;

public interface StorageDriver {
	
	String getDbVersion();
	void createDatabase() throws TorrotroException;
	
	void addSuite(SuiteRunEntry suiteRun);
	void addRun(SingleRunEntry singleRun);
	void addEvent(EventSelectionEntry event);
	void actuationPerformed(ActuationRecordEntry record);
	void endRun(SingleRunEntry singleRun);
	
	LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact);
	
	List<SuiteRunEntry> getAllSuites();
	List<SingleRunEntry> getAllRuns(int suiteId);
	SingleRunEntry getFullRun(int singleRunId);
	SuiteRunMetadata getSuiteRunMd(int suiteId);
	List<EventSelectionEntry> getRunTrace(int singleRunId);
	List<ActuationRecordEntry> getAllActuations(int eventId);
	List<LoggedArtifactsEntry> getAllArtifacts(int actuationRecordId);
	
	void close();
}
