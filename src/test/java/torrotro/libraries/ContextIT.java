/*
 * Integration tests for the context library. A small doors model is written to a temporary
 * project, then run and analysed by the jar. The chosen events are read back from the run
 * database, and the number of states from the analysis output.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

class ContextIT {

    @TempDir
    Path tmp;

    /** Two open doors; one of them is closed, then the bell rings, and each door in the query knocks. */
    private Path doors(String query) throws Exception {
        // The query text is inserted into the JavaScript, so the same model tests a query that
        // matches both doors and one that matches neither.
        return Provengo.project(tmp.resolve("doors"), "spec/js/doors.js", String.join("\n",
                "// @provengo summon context",
                "ctx.entity('d1', {open: true});",
                "ctx.entity('d2', {open: true});",
                "ctx.registerQuery('q', function (d) { return " + query + "; });",
                "ctx.registerEffect('close d1', function (e) { ctx.updateEntity({id: 'd1', open: false}); });",
                "ctx.registerEffect('close d2', function (e) { ctx.updateEntity({id: 'd2', open: false}); });",
                "ctx.bthread('knock', 'q', function (d) {",
                "    ctx.sync({waitFor: bp.Event('bell')});",
                "    ctx.sync({request: bp.Event('knock ' + d.id)});",
                "});",
                "bp.registerBThread('user', function () {",
                "    bp.sync({request: [bp.Event('close d1'), bp.Event('close d2')]});",
                "    bp.sync({request: bp.Event('bell')});",
                "});"));
    }

    private static List<String> events(Path project) throws Exception {
        // Reads event names in storage order from the SQLite database that the run command writes
        // under products/internal.
        List<String> names = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT eventName FROM EventSelection ORDER BY id")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    private static int analysedStates(Path project) throws Exception {
        // Runs analyze in the project and counts the nodes of the written test space.
        assertEquals(0, Provengo.run(project, "analyze", ".").exitCode());
        return new JSONObject(Files.readString(project.resolve("products/run-source/testSpace.json")))
                .getJSONArray("nodes").length();
    }

    @Test
    void contextBThreadEndsWhenItsEntityLeavesTheQuery() throws Exception {
        Path project = doors("d.open");
        assertEquals(0, Provengo.run(project, "run", ".").exitCode());
        List<String> events = events(project);
        // The run picks which door to close, so the closed door is read from the second event and
        // the other one is derived from it.
        String closed = events.get(1).substring("close ".length());
        String other = closed.equals("d1") ? "d2" : "d1";
        // Closing a door takes it out of the d.open query, so only the other door's bthread is
        // left to knock after the bell.
        assertEquals(List.of("CTX.Changed", "close " + closed, "CTX.Changed", "bell", "knock " + other), events);
        // start, first change, then per closed door: closed, changed, bell, knock
        assertEquals(10, analysedStates(project));
    }

    @Test
    void noContextBThreadForAQueryNoEntityAnswers() throws Exception {
        Path project = doors("d.locked");
        assertEquals(0, Provengo.run(project, "run", ".").exitCode());
        List<String> events = events(project);
        // No entity has a locked field, so no context bthread starts and nothing knocks after the
        // bell.
        assertEquals(List.of("CTX.Changed", events.get(1), "CTX.Changed", "bell"), events);
        assertTrue(events.get(1).startsWith("close d"));
        // the two branches differ only in the entities in the store: 2 + 2 * 3 states
        assertEquals(8, analysedStates(project));
    }
}
