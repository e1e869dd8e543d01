-- The runs database: run on every connection, so every statement is IF NOT EXISTS.
CREATE TABLE IF NOT EXISTS Metadata (
    property TEXT PRIMARY KEY,
    value TEXT
);
CREATE TABLE IF NOT EXISTS SuiteRun (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    projectName TEXT,
    startTime TEXT NOT NULL,
    runSource TEXT
);
CREATE TABLE IF NOT EXISTS SingleRun (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    suiteRunId INTEGER NOT NULL REFERENCES SuiteRun(id),
    startTime TEXT NOT NULL,
    duration TEXT,
    result TEXT
);
CREATE TABLE IF NOT EXISTS EventSelection (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    singleRunId INTEGER NOT NULL REFERENCES SingleRun(id),
    eventName TEXT,
    eventData TEXT,
    bEvent TEXT
);
CREATE TABLE IF NOT EXISTS ActuationRecord (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    eventSelectionId INTEGER NOT NULL REFERENCES EventSelection(id),
    actuatorName TEXT,
    result TEXT NOT NULL DEFAULT 'OK',
    actuationProblemDescription TEXT
);
CREATE TABLE IF NOT EXISTS LoggedArtifacts (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    actuationRecordId INTEGER REFERENCES ActuationRecord(id),
    singleRunId INTEGER NOT NULL REFERENCES SingleRun(id),
    title TEXT,
    mimeType TEXT
);
