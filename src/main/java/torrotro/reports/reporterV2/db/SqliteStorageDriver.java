/*
 * Stores test-run reports in a SQLite file under the project's internal location, and writes each
 * logged artifact's content as a separate file beside it. The constructor opens the connection,
 * runs the creation script and brings an older schema up to DB_VERSION, or refuses to open. The
 * write methods must be called in nesting order (addSuite, addRun, addEvent, actuationPerformed,
 * then addLoggedArtifacts, with endRun closing the run), because each insert keeps its new row id
 * in a field that the next level uses as its parent id. The read methods rebuild entry objects
 * from the tables, and getFullRun nests events, actuations and artifacts. Most failures are logged
 * and turn into -1, null or an empty list rather than exceptions.
 */
package torrotro.reports.reporterV2.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.LoggerArtifact;
import torrotro.util.DateTimeUtils;
import torrotro.util.FileUtils;
import torrotro.util.ResourceUtils;

public class SqliteStorageDriver implements StorageDriver {
	/**
	 * File name of the database, resolved under the internal project location and also named in
	 * the close-failure warning.
	 */
	public static final String DB_NAME = "runs-db.db";

	/**
	 * Value written to the Metadata 'version' row; createConnection compares the stored value
	 * against it.
	 */
	private static final String DB_VERSION = "2.0.1";
	private static final String DB_CREATION_SCRIPT = "create-logs-db.sql";
	/**
	 * Artifact files are laid out as artifacts/<runId>/<artifactId><suffix> under baseDir.
	 */
	private static final String ARTIFACTS_DIR_NAME = "artifacts";

	private Connection connection;
	private Path baseDir;
    /**
     * Row ids of the most recent insert at each level, used as parent ids by the next insert; each
     * is -1 after a failed insert.
     */
    private int suiteRunId;
    private int singleRunId;
    private int eventSelectionId;
    private int actuationRecordId;

	/**
	 * A SQLException while opening closes the connection before it is wrapped; the
	 * TorrotroException for a version mismatch has already closed it.
	 */
	public SqliteStorageDriver(RunOptions opts) throws TorrotroException {
		baseDir = opts.getLocation(RunOptions.ProjectLocation.Internal);
		try {
			createConnection(baseDir);
		} catch (SQLException e) {
			close();
			throw new TorrotroException("Exception while opening report database", e);
		}
	}

	/**
	 * Creates the directory if needed, opens the database, runs the creation script, then reads
	 * the stored version and either migrates or rejects it.
	 */
	private void createConnection(Path baseDir) throws TorrotroException, SQLException {
		if (!Files.exists(baseDir)) {
			try {
				Files.createDirectories(baseDir);
			} catch (IOException e) {
				throw new TorrotroException("Failed to create directory " + baseDir);
			}
		}

		String connectionString = "jdbc:sqlite:" + baseDir.resolve(DB_NAME);
		connection = DriverManager.getConnection(connectionString);
		if (connection != null) {
			connection.getMetaData();
			// The creation script runs on every open, before the version is read.
			createDatabase();
		}
		// Empty when there is no version row or the query fails.
		String dbValue = getDbVersion();

		// An empty version is treated as a fresh database: only the version row is written.
		if (dbValue.equals("")) { //old directory unversioned report, a clean install actually
			setDbVersion(); //set new version w/o changing anything
		} else if (dbValue.equals("1.0.0")) { //sqlite and json v1.0.0, update to 2.0.1 , unversioned report
			renameTableLoggedImage();
			addSkipResult();
			setDbVersion(); //> 2.0.1
		} else if (dbValue.equals("2.0.0") && DB_VERSION.equals("2.0.1")) { //sqlite and json v2.0.0, update to 2.0.1
			addSkipResult();
			setDbVersion(); //> 2.0.1
		} else if (!dbValue.equals(DB_VERSION)) {
			close();
			throw new TorrotroException("Runs DB version is different from " + DB_VERSION + ". Please delete directory " + baseDir);
		}
	}

	/**
	 * Rebuilds ActuationRecord.result so that its CHECK list includes 'SKIP'. SQLite cannot change
	 * the constraint of an existing column, so the old column is renamed, a new one is added,
	 * values are copied and the old one is dropped. The DEFAULT 'OK' lets the NOT NULL column be
	 * added to a table that already has rows. A 'FAIL' value in tmp ends up as 'FAIL' in result. A
	 * copied value outside the list fails the CHECK, and the SQLException propagates to the
	 * constructor.
	 */
	private void addSkipResult() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			stmt.executeUpdate("ALTER TABLE ActuationRecord RENAME COLUMN result to tmp ");
			stmt.executeUpdate("ALTER TABLE ActuationRecord ADD COLUMN result TEXT CHECK( result IN ('OK','FAIL','ERROR', 'SUCCESS', 'SKIP') ) not NULL DEFAULT 'OK'");
			stmt.executeUpdate("UPDATE ActuationRecord SET result = CAST(tmp as TEXT)");
			stmt.executeUpdate("ALTER TABLE ActuationRecord DROP COLUMN tmp");
		}
	}

	/**
	 * Copies every LoggedImage row into LoggedArtifacts with SELECT *, so the columns of both
	 * tables are matched by position and must agree in count and order.
	 */
	private void renameTableLoggedImage() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			stmt.executeUpdate("INSERT INTO LoggedArtifacts SELECT * FROM LoggedImage");
		}
	}

	/**
	 * Goes through executeSqlCommand, so a failed write is only logged.
	 */
	private void setDbVersion() {
		executeSqlCommand("INSERT OR REPLACE INTO Metadata (property, value) VALUES ('version',?)", DB_VERSION);
	}

	/**
	 * Reads only the first matching row; the empty-string result tells createConnection to treat
	 * the database as unversioned.
	 */
	public String getDbVersion() {
		try (PreparedStatement pstmt = connection.prepareStatement("SELECT value from Metadata WHERE property = 'version'") ) {
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				return rs.getString("value");
			}
			
		} catch (SQLException e) {
			Main.log.fine("Failed to get the sqlite Database version");
		}
		return "";
	}

	/**
	 * Reads the whole script as one string and hands it to a single executeUpdate call.
	 */
	public void createDatabase() {
		String createString = ResourceUtils.readString(DB_CREATION_SCRIPT);
		executeSqlCommand(createString);
	}
	
	/**
	 * Runs one update and returns the connection's last inserted row id, or -1 if the statement
	 * fails. With no arguments it uses a plain Statement; otherwise it binds the arguments by
	 * type. LocalDateTime values are stored as text through DateTimeUtils.DATE_TIME_FORMATTER, the
	 * same formatter the readers use to parse them. Arguments of any other type, null included,
	 * are not bound.
	 */
	private int executeSqlCommand(String sql, Object ... args) {
		if (args.length == 0) {
			try (Statement stmt = connection.createStatement()) {
				stmt.executeUpdate(sql);
				return lastInsertedEntry();
			} catch (SQLException e) {
				Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
				return -1;
			}
		} else {
			try(PreparedStatement pstmt = connection.prepareStatement(sql)) {
				// JDBC parameter indexes start at 1, so args[0] binds to the first '?'.
				for (int i = 0; i <args.length; i++) {
					Object oi = args[i];
					
					if ( oi instanceof Integer) {
						pstmt.setInt(i+1, (Integer) oi);
					} else if ( oi instanceof Long) {
						pstmt.setLong(i+1, (Long) oi);
					} else if ( oi instanceof LocalDateTime) {
						pstmt.setString(i+1, DateTimeUtils.DATE_TIME_FORMATTER.format((LocalDateTime)oi));
					} else if ( oi instanceof String) {
						pstmt.setString(i+1, (String) oi);
					}
				}
				pstmt.executeUpdate();
				
				// For UPDATE statements this still returns the rowid of the connection's most
				// recent insert, and callers that update ignore it.
				return lastInsertedEntry();
			} catch (SQLException e) {
				Main.log.warn(String.format("Failed to execute sql command <%s>: %s", sql, e.getMessage()));
				return -1;
			}
		}
	}
	
	/**
	 * Rowid of the most recent successful INSERT on this connection, or -1 if the query yields no
	 * row or fails.
	 */
	private Integer lastInsertedEntry() {
		String sqlCommand = "SELECT last_insert_rowid()";
		try (Statement statement = connection.createStatement()) {
			statement.execute(sqlCommand);
			ResultSet result = statement.getResultSet();
			return result.next() ? result.getInt("last_insert_rowid()") : -1;
		} catch (SQLException e) {
			return -1;
		}
	}

	@Override
	public void addSuite(SuiteRunEntry suiteRunEntry) {
		suiteRunId = executeSqlCommand("INSERT INTO SuiteRun (projectName, startTime, runSource) VALUES (?,?,?)", 
												suiteRunEntry.getProjectName(), suiteRunEntry.getStartTime(), suiteRunEntry.getRunSource());
	}
	
	@Override
	public void addRun(SingleRunEntry singleRunEntry) {
		singleRunId = executeSqlCommand("INSERT INTO SingleRun (suiteRunId, startTime) VALUES (?,?)", 
												suiteRunId, singleRunEntry.getStartTime());
		
	}

	@Override
	public void addEvent(EventSelectionEntry event) {
		eventSelectionId = executeSqlCommand("INSERT INTO EventSelection (singleRunId, eventName, eventData, bEvent) VALUES (?,?,?,?)", 
											singleRunId, event.getEventName(), event.getEventData(), event.getbEvent());
	}
	
	@Override
	public void actuationPerformed(ActuationRecordEntry record) {
		actuationRecordId = executeSqlCommand("INSERT INTO ActuationRecord (eventSelectionId, actuatorName, result, actuationProblemDescription) VALUES (?,?,?,?)", 
				eventSelectionId, record.getActuatorName(), record.getResult().toString(), record.getActuationProblemDescription());
	}
	
	@Override
	public void endRun(SingleRunEntry singleRun) {
		executeSqlCommand("UPDATE SingleRun SET duration = ?, result = ? WHERE id = ? AND suiteRunId = ?", 
				singleRun.getDuration().toString(), singleRun.getResult().toString(), singleRunId, suiteRunId);
	}
	
	@Override
	public LoggedArtifactsEntry addLoggedArtifacts(LoggerArtifact artifact) {
		Path artifactDir = pathForArtifact(singleRunId,0, artifact.getMimeType()).getParent();
		if (!Files.exists(artifactDir)) {
			try {
				Files.createDirectories(artifactDir);
			} catch (IOException iox) {
				Main.log.error("Failed to create artifact directory").logError(iox);
			}
		}
		
		LoggedArtifactsEntry retVal = new LoggedArtifactsEntry(0, actuationRecordId, singleRunId, artifact.getArtifactsTitle(), artifact.getMimeType());
		
		int artifactId = executeSqlCommand("INSERT INTO LoggedArtifacts (actuationRecordId, singleRunId, title, mimeType) VALUES (?,?,?,?)", 
				actuationRecordId, singleRunId, retVal.getTitle(), retVal.getMimeType());
		retVal.setId(artifactId);
		
		Path artifactPath = pathForArtifact(singleRunId, artifactId, artifact.getMimeType());
		try {
			Files.write(artifactPath, artifact.getContent());
		} catch (IOException iox) {
			Main.log.warn(String.format("Cannot write artifact: %s, of run: %d", iox.getMessage(), singleRunId));
		}
		return retVal;
	}

	/**
	 * Returns an empty list if the query fails.
	 */
	public List<SuiteRunEntry> getAllSuites() { //can add a common load function also and call back with procedure pointers
		List<SuiteRunEntry> result = new ArrayList<>();
		
		try(Statement stmt = connection.createStatement()) {
			String sqlQuery = "SELECT * FROM SuiteRun";
			ResultSet rs = stmt.executeQuery(sqlQuery);
			
			while (rs.next()) {
				result.add(new SuiteRunEntry(rs.getInt("id"), rs.getString("projectName"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), rs.getString("runSource")));
			} 
			
		} catch (SQLException e) {
			return new ArrayList<>();
		}
		
		return result;
	}

	/**
	 * A run with no stored duration, such as one that was never ended, gets Duration.ZERO. Because
	 * any Exception is caught, a parse error also yields an empty list.
	 */
	public List<SingleRunEntry> getAllRuns(int suiteId) {
		
		List<SingleRunEntry> result = new ArrayList<>();
		
		try (Statement stmt = connection.createStatement()) {
			String sqlQuery = "SELECT * FROM SingleRun WHERE suiteRunId=" + suiteId;
			ResultSet rs = stmt.executeQuery(sqlQuery);
			
			while(rs.next()) {
				Optional<String> optionalDuration = Optional.ofNullable(rs.getString("duration"));
				Duration duration = optionalDuration.map(Duration::parse).orElse(Duration.ZERO);
				result.add(new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result")));
			}
			
		} catch (Exception e) {
			Main.log.fine("failed to read run from test suite: " + suiteId + " because: " + e.getMessage());
			return new ArrayList<>();
		}
		return result;
	}

	
	/**
	 * returns a single run entry, with its sub list of events, actuation records and artifacts filled
	 */
	public SingleRunEntry getFullRun(int singleRunId) {
		SingleRunEntry retVal = null;
		try (Statement stmt = connection.createStatement()) {
			String sqlQuery = "SELECT * FROM SingleRun WHERE id=" + singleRunId;
			ResultSet rs = stmt.executeQuery(sqlQuery);
			
			while(rs.next()) {
				Optional<String> optionalDuration = Optional.ofNullable(rs.getString("duration"));
				Duration duration = optionalDuration.map(Duration::parse).orElse(Duration.ZERO);
				retVal = new SingleRunEntry(rs.getInt("id"), rs.getInt("suiteRunId"), LocalDateTime.parse(rs.getString("startTime"), DateTimeUtils.DATE_TIME_FORMATTER), duration, rs.getString("result"));
				retVal.setEvents(loadRunTrace(retVal.getId(), true));
			}
		}  catch (SQLException e) {
			Main.log.log(AdaptiveOut.Level.Fine, e);
		}
		return retVal;
	}
	
	/**
	 * Loads the events only, without their actuations.
	 */
	public List<EventSelectionEntry> getRunTrace(int singleRunId) {
		return loadRunTrace(singleRunId, false);
	}
	
	/**
	 * Loads the actuations only, without their artifacts.
	 */
	public List<ActuationRecordEntry> getAllActuations(int eventId) {
		
		return getAllActuations(eventId, false);
	}
	
	/**
	 * Artifacts come back in insertion order by id; each file path is recomputed from the run id,
	 * artifact id and mime type, not read from the table.
	 */
	public List<LoggedArtifactsEntry> getAllArtifacts(int actuationRecordId) {
		List<LoggedArtifactsEntry> result = new ArrayList<>();
		
		try(Statement stmt = connection.createStatement()) {
			String sqlQuery = "SELECT * FROM LoggedArtifacts WHERE actuationRecordId=" + actuationRecordId + " ORDER BY id ASC";
			ResultSet rs = stmt.executeQuery(sqlQuery);
			
			while (rs.next()) {
				LoggedArtifactsEntry lie = new LoggedArtifactsEntry(rs.getInt("id"), rs.getInt("actuationRecordId"), rs.getInt("singleRunId"),
						rs.getString("title"), rs.getString("mimeType")); 
				
				lie.setPath(pathForArtifact(lie.getSingleRunId(), lie.getId(), lie.getMimeType()));
				
				result.add(lie);
			} 
			
		} catch (SQLException e) {
			Main.log.fine("Error getting artifact list from DB: " + e.getMessage());
			return new ArrayList<>();
		}
		
		return result;
	}

	/**
	 * Does nothing when the connection was never opened or is already closed, so the constructor's
	 * error paths may call it.
	 */
	public void close() {
		try {
			if (connection != null && ! connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			Main.log.warn(String.format("Failed to close database connection for database : %s", DB_NAME));
		}
	}

	/**
	 * Builds the suite summary from its runs: the run count, the summed duration and a count per
	 * result, plus the event count per run from a join. Runs with no events drop out of the join,
	 * so getEventCount returns 0 for them. Two runs of PT10S and PT5S give PT15S. The start time
	 * is not set here.
	 */
	public SuiteRunMetadata getSuiteRunMd(int suiteId) {
		SuiteRunMetadata retVal = new SuiteRunMetadata();
		
		retVal.setId(suiteId);
		List<SingleRunEntry> runs = getAllRuns(suiteId);
		retVal.setRunCount(runs.size());
		retVal.setDuration(runs.stream().map(r -> r.getDuration()).reduce(Duration.ZERO, (d1, d2) -> d1.plus(d2)));
		runs.stream().map(r -> r.getResult()).forEach(retVal::incResult);
		
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("select sr.id as id, count(*) as count from SingleRun sr inner join EventSelection es on sr.id=es.singleRunId "
						+ "where sr.suiteRunId=" + suiteId + " group by sr.id;")
						) {
			while (rs.next()) {
				retVal.setEventCount(rs.getInt("id"), rs.getInt("count"));
			}
		} catch (SQLException se) {
			Main.log.logError(se);
		}
		
		return retVal;
	}
	
	/**
	 * With isFullLoad each event also gets its actuations, and those get their artifacts, at the
	 * cost of one query per event and one per actuation.
	 */
	private List<EventSelectionEntry> loadRunTrace(int singleRunId, boolean isFullLoad) {
		List<EventSelectionEntry> result = new ArrayList<>();
		
		try(Statement stmt = connection.createStatement()) {
			String sqlQuery = "SELECT * FROM EventSelection WHERE singleRunId=" + singleRunId + " ORDER BY id ASC";
			ResultSet rs = stmt.executeQuery(sqlQuery);
			
			while (rs.next()) {
				EventSelectionEntry ese = new EventSelectionEntry(rs.getInt("id"), rs.getInt("singleRunId"),
										rs.getString("eventName"), rs.getString("eventData"), rs.getString("bEvent"));
				if (isFullLoad) {
					ese.setActuations(getAllActuations(ese.getId(), true));
				}
				result.add(ese);
			} 
		} catch (SQLException e) {
			Main.log.warn("Error getting event list from DB: " + e.getMessage());
			return new ArrayList<>();
		}
		
		return result;
	}
	
	/**
	 * With isFullLoad each actuation also gets its artifact list.
	 */
	private List<ActuationRecordEntry> getAllActuations(int eventId, boolean isFullLoad) {
		List<ActuationRecordEntry> result = new ArrayList<>();
		
		try(Statement stmt = connection.createStatement()) {
			String sqlQuery = "SELECT * FROM ActuationRecord WHERE eventSelectionId=" + eventId + " ORDER BY id ASC";
			ResultSet rs = stmt.executeQuery(sqlQuery);
			
			while (rs.next()) {
				ActuationRecordEntry are = new ActuationRecordEntry(rs.getInt("id"), rs.getInt("eventSelectionId"),
						rs.getString("actuatorName"), rs.getString("result"), rs.getString("actuationProblemDescription"));
				if (isFullLoad) {
					are.setArtifactsEntries(getAllArtifacts(are.getId()));
				}
				result.add(are);
			} 
			
		} catch (SQLException e) {
			Main.log.warn("Error getting actuation list from DB: " + e.getMessage());
			return new ArrayList<>();
		}
		
		return result;
	}
		
	/**
	 * The suffix comes from FileUtils.mimeTypeToSuffix, so readers and writers agree on the name
	 * as long as the mime type is the same.
	 */
	private Path pathForArtifact(int runId, int artifactId, String mimeType) {
		return baseDir.resolve(ARTIFACTS_DIR_NAME).resolve(Integer.toString(runId)).resolve(
				String.format("%d%s", artifactId, FileUtils.mimeTypeToSuffix(mimeType)));
	}

}
