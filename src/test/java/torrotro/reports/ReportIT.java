/*
 * Checks the report command on one project shared by every test through a static temporary
 * directory. `recordRuns` records two runs: the first model requests Hello then World and passes.
 * The model file is then rewritten to request Hello then Moon and make a failing runtime-value
 * assertion, which records the second run. The tests then build the default test-log report and a
 * go/no-go report from those runs, check that broken go/no-go configs are rejected, and check that
 * a failed database upgrade on a separate project leaves the old version in place. The go/no-go
 * tests write their own config files, so they do not depend on each other's order.
 */
package torrotro.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

/** Reports on runs recorded by {@code run}: run 1 (suite 1) passes through "World", run 2 (suite 2) fails after "Moon". */
class ReportIT {

    @TempDir
    static Path tmp;
    static Path project;

    @BeforeAll
    static void recordRuns() throws Exception {
        project = Provengo.project(tmp.resolve("p"), "spec/js/model.js",
                "bp.registerBThread('m', function(){ bp.sync({request: bp.Event('Hello')}); bp.sync({request: bp.Event('World')}); });\n");
        // --batch-mode is passed to every command in this class.
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "run", project.toString()).exitCode());
        Files.writeString(project.resolve("spec/js/model.js"), """
                // @provengo summon RuntimeValues
                bp.registerBThread('m', function(){
                  bp.sync({request: bp.Event('Hello')}); bp.sync({request: bp.Event('Moon')});
                  RuntimeValues.store('echo:1', 'a'); RuntimeValues.store('echo:2', 'b'); RuntimeValues.assertEq('a', 'b');
                });
                """);
        // The exit code is not checked: this run is meant to end in a failed assertion.
        Provengo.run(tmp, "--batch-mode", "run", project.toString());
    }

    @Test
    void testLogListsSuitesRunsAndEvents() throws Exception {
        // With no -t option, report builds the test log: an index page, one page per suite and one
        // page per run.
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "report", project.toString()).exitCode());
        Path reports = project.resolve("products/reports");
        String index = Files.readString(reports.resolve("index.html"));
        assertTrue(index.contains("href=\"suites/suite-1/index.html\""), index);
        assertTrue(index.contains("href=\"suites/suite-2/index.html\""), index);

        String suite2 = Files.readString(reports.resolve("suites/suite-2/index.html"));
        assertTrue(suite2.contains("href=\"runs/run-2/index.html\""), suite2);
        assertTrue(suite2.contains("<td>FAIL</td>"), suite2);
        assertTrue(Files.readString(reports.resolve("suites/suite-1/index.html")).contains("<td>SUCCESS</td>"));

        String run2 = Files.readString(reports.resolve("suites/suite-2/runs/run-2/index.html"));
        assertTrue(run2.contains("Result: FAIL"), run2);
        // The run 2 page must list both events, the failing assertion event and the actuator's
        // failure message.
        for (String text : new String[]{"<td>Hello</td>", "<td>Moon</td>", "<td>AssertEq(a,b)</td>",
                "RuntimeValuesActuator: FAIL - Expected these values to be the same"}) {
            assertTrue(run2.contains(text), text);
        }
        String run1 = Files.readString(reports.resolve("suites/suite-1/runs/run-1/index.html"));
        assertTrue(run1.contains("<td>World</td>") && run1.contains("Result: SUCCESS"), run1);
    }

    @Test
    void goNoGoShowsRowTotalsAndIntervals() throws Exception {
        // REPORT_ID names the report and ROWS gives one row per title. Each row registers a
        // b-thread that waits for the event with that name and then marks itself accepting.
        Files.writeString(project.resolve("gng.js"), """
                const REPORT_ID = 'Release 1';
                function row(name, description) {
                  return {title: name, description: description, func: function () {
                    bp.registerBThread(name + ': bt', function () { bp.sync({waitFor: bp.Event(name)}); test.accepting(bp.thread.name); });
                  }};
                }
                const moo = 'Moo';
                const ROWS = [row('World', 'Runs with World'), row('Moon', 'Runs with Moon'), row(moo, 'Runs with ' + moo)];
                ROWS.forEach(function (r) { r.func(); });
                """);
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "report", "-t", "gonogo", "--GoNoGo-config", "gng.js",
                project.toString()).exitCode());
        // The report directory is REPORT_ID with the space replaced by an underscore.
        Path dir = project.resolve("products/reports/Release_1");
        Path page;
        try (Stream<Path> files = Files.list(dir)) {
            page = files.filter(f -> f.toString().endsWith(".html")).findFirst().orElseThrow();
        }
        String html = Files.readString(page);
        // World occurs only in the passing run and Moon only in the failing run, and each row's
        // counts reflect that.
        assertTrue(html.contains("<tr><td>World</td><td>Runs with World</td><td>1</td><td>1</td><td>0</td><td>0</td>"), html);
        assertTrue(html.contains("<tr><td>Moon</td><td>Runs with Moon</td><td>1</td><td>0</td><td>1</td><td>0</td>"), html);
        // No run has an event named Moo, so although "Moo" is a prefix of "Moon" its row counts
        // zero.
        assertTrue(html.contains("<tr><td>Moo</td><td>Runs with Moo</td><td>0</td>"), "a title's prefix is another row: " + html);
        assertTrue(html.contains("100.0% - 100.0%"), "World passes: " + html);
        // The total covers the two runs, where one passes and one fails.
        assertTrue(html.contains("<td>Total</td><td></td><td>2</td>") && html.contains("2.5% - 97.5%"), html);
        // The stylesheet and logo are placed beside the report directory, not inside it.
        assertTrue(Files.isRegularFile(dir.resolveSibling("css/readiness.css")));
        assertTrue(Files.isRegularFile(dir.resolveSibling("img/logo.png")));
    }

    @Test
    void goNoGoConfigWithoutReportIdOrRows() throws Exception {
        // Each file lacks one of the two required parts: noId.js has no REPORT_ID and noRows.js
        // has no ROWS.
        Files.writeString(project.resolve("noId.js"), "const ROWS = [];\n");
        Files.writeString(project.resolve("noRows.js"), "const REPORT_ID = 'x';\n");
        Provengo.Result noId = Provengo.run(tmp, "--batch-mode", "report", "-t", "gonogo", "--GoNoGo-config", "noId.js", project.toString());
        assertNotEquals(0, noId.exitCode());
        assertTrue(noId.output().contains("report file does not include the line:"), noId.output());
        Provengo.Result noRows = Provengo.run(tmp, "--batch-mode", "report", "-t", "gonogo", "--GoNoGo-config", "noRows.js", project.toString());
        assertNotEquals(0, noRows.exitCode());
        assertTrue(noRows.output().contains("report file does not include the array of rows"), noRows.output());
        // A config that is rejected must not leave a report directory behind.
        assertFalse(Files.exists(project.resolve("products/reports/x")));
    }

    @Test
    void aFailedDbUpgradeKeepsTheOldVersion() throws Exception {
        // A separate project holding only a hand-built database at version 1.0.0, with no tables
        // besides Metadata.
        Path db = Files.createDirectories(Provengo.project(tmp.resolve("old")).resolve("products/internal")).resolve("runs-db.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE Metadata (property TEXT PRIMARY KEY, value TEXT)");
            s.executeUpdate("INSERT INTO Metadata VALUES ('version', '1.0.0')"); // no LoggedImage table to carry over
        }
        // Opening this database for a report tries to upgrade it, which fails, so the command
        // exits non-zero.
        Provengo.Result r = Provengo.run(tmp, "--batch-mode", "report", tmp.resolve("old").toString());
        assertNotEquals(0, r.exitCode());
        assertTrue(r.output().contains("Exception while opening report database"), r.output());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT value FROM Metadata WHERE property = 'version'")) {
            // The version row still reads 1.0.0, so the failed upgrade left the old database
            // unchanged.
            assertEquals("1.0.0", rs.getString(1));
        }
    }
}
