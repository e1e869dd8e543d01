/*
 * Integration tests of the "run" command. Each test writes a project under the JUnit temp
 * directory with Provengo.project, calls Provengo.run with command-line arguments, and checks
 * three things: the exit code, marker files made by shell hook commands, and rows of the SQLite
 * database at products/internal/runs-db.db, read through query. Commands run with tmp as their
 * working directory, since a "touch setup" hook is expected to create tmp/setup. Exit codes the
 * tests expect: 0 for success, 1 for a failed assertion, 2 for an execution error and 4 for a
 * rejected run id.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

class RunIT {

    /**
     * One test as a JSON array of four events. Events with a "class" key name a Java event type
     * and carry its fields (url, variableName, v1, v2). The Ctrl events carry only data with lib,
     * verb and value.
     */
    static final String TEST = "[{\"data\":{\"lib\":\"Ctrl\",\"verb\":\"marker\",\"value\":\"go\"},\"name\":\"Ctrl.marker(go)\"},"
            + "{\"class\":\"torrotro.libraries.runtimevalues.events.StoreEvent\",\"name\":\"Store(x, echo:abc)\",\"data\":null,"
            + "\"url\":\"echo:abc\",\"variableName\":\"x\"},"
            + "{\"class\":\"torrotro.libraries.runtimevalues.events.AssertEq\",\"name\":\"AssertEq(x,x)\",\"data\":null,\"v1\":\"x\",\"v2\":\"x\"},"
            + "{\"data\":{\"lib\":\"Ctrl\",\"verb\":\"sleep\",\"value\":1},\"name\":\"Ctrl.sleep(1)\"}]";

    @TempDir
    Path tmp;

    @Test
    void runsEachTestOfAFileWithItsCommands() throws Exception {
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js", "// @provengo summon ctrl\n"
                + "// @provengo summon RuntimeValues\n"
                + "bp.registerBThread('t', function(){ Ctrl.marker('go'); RuntimeValues.store('echo:abc', 'x');"
                + " RuntimeValues.assertEq('x', 'x'); Ctrl.sleep(1); });\n",
                "runs.json", "[" + TEST + "," + TEST + "]");
        // Each hook is a shell command; touch leaves a file in tmp, so the file's existence shows
        // that the hook ran. runs.json holds two copies of TEST, so the suite has two tests.
        Provengo.Result res = Provengo.run(tmp, "run", project.toString(), "-s", "runs.json", "--setup", "touch setup",
                "--before-test", "touch before", "--after-success", "touch success", "--teardown", "touch teardown");
        assertEquals(0, res.exitCode());
        for (String f : new String[]{"setup", "before", "success", "teardown"}) {
            assertTrue(Files.exists(tmp.resolve(f)), f);
        }
        // One SuiteRun row is made per invocation, and runSource keeps the -s argument as it was
        // given.
        assertEquals(List.of("1|runs.json"), query(project, "SELECT id, runSource FROM SuiteRun"));
        // Each test in the file becomes one SingleRun row, numbered from 1 in file order.
        assertEquals(List.of("1|SUCCESS", "2|SUCCESS"), query(project, "SELECT id, result FROM SingleRun"));
        List<String> expected = new ArrayList<>();
        for (int run = 1; run <= 2; run++) {
            // Ctrl events are actuated by ControlActuator and RuntimeValues events by
            // RuntimeValuesActuator. A passing assertion records SUCCESS where other actuations
            // record OK.
            expected.addAll(List.of(run + "|Ctrl.marker(go)|ControlActuator|OK",
                    run + "|Store(x, echo:abc)|RuntimeValuesActuator|OK",
                    run + "|AssertEq(x,x)|RuntimeValuesActuator|SUCCESS", run + "|Ctrl.sleep(1)|ControlActuator|OK"));
        }
        // ORDER BY a.id lists actuations in the order they were made, so all four rows of run 1
        // come before those of run 2.
        assertEquals(expected, query(project, "SELECT e.singleRunId, e.eventName, a.actuatorName, a.result"
                + " FROM EventSelection e JOIN ActuationRecord a ON a.eventSelectionId = e.id ORDER BY a.id"));
    }

    @Test
    void aValueStoredInOneTestIsGoneInTheNext() throws Exception {
        // The model only summons the library, so both tests come from runs.json. The first test
        // stores "secret"; the second stores "expected" and then asserts that secret equals
        // expected.
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js", "// @provengo summon RuntimeValues\n",
                "runs.json", "[[" + store("secret") + "],[" + store("expected") + ","
                        + "{\"class\":\"torrotro.libraries.runtimevalues.events.AssertEq\",\"name\":\"AssertEq(secret,expected)\","
                        + "\"data\":null,\"v1\":\"secret\",\"v2\":\"expected\"}]]");
        // Both stores read the same echo:abc value. If "secret" survived into the second test, the
        // assertion would pass; instead it errors, giving exit code 2 and ERROR rather than FAIL.
        assertEquals(2, Provengo.run(tmp, "run", project.toString(), "-s", "runs.json").exitCode());
        assertEquals(List.of("1|SUCCESS", "2|ERROR"), query(project, "SELECT id, result FROM SingleRun"));
    }

    /**
     * Builds a StoreEvent that keeps the value from echo:abc under the given variable name; the
     * name also appears in the event's display name.
     */
    private static String store(String name) {
        return "{\"class\":\"torrotro.libraries.runtimevalues.events.StoreEvent\",\"name\":\"Store(" + name
                + ", echo:abc)\",\"data\":null,\"url\":\"echo:abc\",\"variableName\":\"" + name + "\"}";
    }

    @Test
    void failedAssertionIsRecordedAndReplayedFromTheLog() throws Exception {
        // x gets abc and y gets abd (the values the failure message shows), so assertEq fails. One
        // more event, 'after', is then requested.
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js", "// @provengo summon RuntimeValues\n"
                + "bp.registerBThread('t', function(){ RuntimeValues.store('echo:abc', 'x');"
                + " RuntimeValues.store('echo:abd', 'y'); RuntimeValues.assertEq('x', 'y');"
                + " bp.sync({request: bp.Event('after')}); });\n");
        // Without -s the run source is random (":random" in the SuiteRun check below). A failed
        // assertion gives exit code 1 and triggers the --after-failure hook.
        assertEquals(1, Provengo.run(tmp, "run", project.toString(), "--after-failure", "touch failed").exitCode());
        assertTrue(Files.exists(tmp.resolve("failed")));
        String actuations = "SELECT e.eventName, a.result, a.actuationProblemDescription FROM EventSelection e"
                + " JOIN ActuationRecord a ON a.eventSelectionId = e.id WHERE e.singleRunId = ";
        // After the failed assertion, 'after' is still selected but recorded as SKIP. An empty
        // problem description reads "null" because String.join in query writes SQL NULL that way.
        assertEquals(List.of("Store(x, echo:abc)|OK|null", "Store(y, echo:abd)|OK|null",
                "AssertEq(x,y)|FAIL|Expected these values to be the same: x:'abc', v2:'abd'.",
                "after|SKIP|Skip actuation"), query(project, actuations + 1));

        // "-s :log --run-id 1" replays the events recorded for SingleRun 1. The replay becomes run
        // 2, and its actuations, failure included, equal those of run 1.
        assertEquals(1, Provengo.run(tmp, "run", project.toString(), "-s", ":log", "--run-id", "1").exitCode());
        assertEquals(query(project, actuations + 1), query(project, actuations + 2));

        // With --dry the replay actuates nothing, so no assertion fails and the exit code is 0.
        assertEquals(0, Provengo.run(tmp, "run", project.toString(), "-s", ":log", "--run-id", "1", "--dry").exitCode());
        assertEquals(List.of("1|:random|FAIL", "2|:log|FAIL", "3|:log|SUCCESS"), query(project,
                "SELECT r.id, s.runSource, r.result FROM SingleRun r JOIN SuiteRun s ON r.suiteRunId = s.id"));
        // All four replayed events of run 3 were recorded as SKIP.
        assertEquals(List.of("4|SKIP"), query(project, "SELECT count(*), min(a.result) FROM EventSelection e"
                + " JOIN ActuationRecord a ON a.eventSelectionId = e.id WHERE e.singleRunId = 3 AND a.result = 'SKIP'"));
    }

    @Test
    void runIdPicksOneTestOfAFileAndStartsAtOne() throws Exception {
        // Each test in the file is a single event that has only a name.
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js", "// @provengo summon ctrl\n",
                "runs.json", "[[{\"name\":\"one\"}],[{\"name\":\"two\"}]]");
        // --run-id 2 counts from 1, so only the second test, "two", runs. It is stored as
        // SingleRun 1 because it is the only run in the new database.
        assertEquals(0, Provengo.run(tmp, "run", project.toString(), "-s", "runs.json", "--run-id", "2").exitCode());
        assertEquals(List.of("1|two"), query(project, "SELECT singleRunId, eventName FROM EventSelection"));
        Provengo.Result res = Provengo.run(tmp, "run", project.toString(), "-s", "runs.json", "--run-id", "0");
        // Run id 0 is rejected with exit code 4.
        assertEquals(4, res.exitCode());
        assertTrue(res.output().contains("Run ids must be 1 or larger"));
        // The rejection happens before any SuiteRun row is written, so only the row from the first
        // call remains.
        assertEquals(List.of("1"), query(project, "SELECT count(*) FROM SuiteRun"));
    }

    @Test
    void failingSetupCommandStopsTheRun() throws Exception {
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js",
                "bp.registerBThread('t', function(){ bp.sync({request: bp.Event('a')}); });\n");
        // The shell command false exits with 1, which fails the setup hook.
        Provengo.Result res = Provengo.run(tmp, "--verbose", "run", project.toString(), "--setup", "false", "--before-test", "touch before");
        String output = res.output();
        // A failing setup counts as an execution error (exit code 2), yet the suite still reports
        // completion.
        assertEquals(2, res.exitCode(), "an execution error");
        assertTrue(output.contains("Error on Execution: Running SETUP exit with an error (exit code = 1)"), output);
        assertTrue(output.contains("Suite Completed"), "the suite completed");
        // No test started, so the before-test hook never ran and no SingleRun row exists.
        assertFalse(Files.exists(tmp.resolve("before")));
        assertEquals(List.of("1|0"), query(project, "SELECT count(*), (SELECT count(*) FROM SingleRun) FROM SuiteRun"));
    }

    @Test
    void modelErrorInARandomRunIsAnError() throws Exception {
        // Calling the undefined noSuchFunction raises a script error after event 'a' has been
        // selected.
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js",
                "bp.registerBThread('t', function(){ bp.sync({request: bp.Event('a')}); noSuchFunction(); });\n");
        // An error in the model counts as ERROR with exit code 2, not as a failure.
        assertEquals(2, Provengo.run(tmp, "run", project.toString()).exitCode());
        assertEquals(List.of("ERROR"), query(project, "SELECT result FROM SingleRun"));
    }

    /**
     * Returns each result row as its columns read with getString and joined by "|". A SQL NULL
     * column becomes the text "null", for example "after|SKIP|null". Rows come back in the order
     * the SQL gives them.
     */
    static List<String> query(Path project, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
