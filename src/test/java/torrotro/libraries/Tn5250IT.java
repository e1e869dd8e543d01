/*
 * Tests the TN5250 and RuntimeValues libraries. The first test launches the
 * tn5250stub.Tn5250StubServer class from the Provengo jar in its own JVM on a free port. It waits
 * until that port accepts connections, then runs a sign-on model against it with --tn5250, and
 * kills the process at the end. The second test stores values from an XML file and from echo and
 * compares them. The third aims the library at a port with nothing listening. `actuations` reads
 * "event|result|problem" rows from the project's SQLite runs database.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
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

/** The TN5250 library against the stand-in terminal, and the runtime values it and the xml/echo extractors store. */
class Tn5250IT {

    @TempDir
    Path tmp;

    @Test
    void signsOnStoresAScreenValueAndAssertsOnIt() throws Exception {
        // The free port is chosen before the terminal starts so that both the terminal and the run
        // can be given it.
        int port = freePort();
        Process terminal = new ProcessBuilder("java", "-cp", Provengo.JAR.toString(), "tn5250stub.Tn5250StubServer",
                Integer.toString(port)).redirectErrorStream(true).redirectOutput(tmp.resolve("stub.log").toFile()).start();
        try {
            awaitListening(port);
            // The model has twelve actions: six terminal steps to sign on, three store/compare
            // steps, and three to pick option 1. The screen value is stored as "user" and must
            // equal the echoed "PROVENGO".
            Path project = model("// @provengo summon TN5250\n// @provengo summon RuntimeValues\n"
                    + "bp.registerBThread('sign on', function () {\n"
                    + "  TN5250.assertText('Sign On'); TN5250.type('PROVENGO'); TN5250.key('Tab'); TN5250.type('secret');\n"
                    + "  TN5250.key('Enter'); TN5250.assertText('Main Menu');\n"
                    + "  RuntimeValues.store('tn5250:2,61,10', 'user'); RuntimeValues.store('echo:PROVENGO', 'expected');\n"
                    + "  RuntimeValues.assertEq('user', 'expected');\n"
                    + "  TN5250.type('1'); TN5250.key('Enter'); TN5250.assertText('Option 1 selected.');\n"
                    + "});\n");
            // The run is started inside the project directory, with "." as the project.
            assertEquals(0, Provengo.run(project, "run", ".", "--tn5250", "http://127.0.0.1:" + port + "/").exitCode());
            List<String> rows = actuations(project);
            // The count of twelve matches the twelve calls in the model, one actuation each.
            assertEquals(12, rows.size(), rows.toString());
            assertTrue(rows.contains("TN5250.key(Enter)|OK|null"), rows.toString());
            assertTrue(rows.contains("AssertEq(user,expected)|SUCCESS|null"), rows.toString());
            assertTrue(rows.contains("TN5250.assertText(Option 1 selected.)|SUCCESS|null"), rows.toString());
        } finally {
            // In finally, so the terminal process ends even when an assertion fails.
            terminal.destroy();
        }
    }

    @Test
    void storesXmlValuesAndRecordsAFailedComparison() throws Exception {
        String xml = "data/order.xml";
        // Each xml: source names a file relative to the project, then an XPath after "#". Against
        // the file written below, total=12.5 and id=7.
        Path project = model("// @provengo summon RuntimeValues\n"
                + "bp.registerBThread('values', function () {\n"
                + "  RuntimeValues.store('xml:" + xml + "#/order/total', 'total');\n"
                + "  RuntimeValues.store('xml:" + xml + "#/order/@id', 'id');\n"
                + "  RuntimeValues.store('echo:12.5', 'expected');\n"
                + "  RuntimeValues.assertEq('total', 'expected'); RuntimeValues.assertLt('id', 'total');\n"
                + "  RuntimeValues.assertLe('total', 'id');\n"
                + "});\n");
        Files.createDirectories(project.resolve("data"));
        // The data file is written after the project exists and before the run reads it.
        Files.writeString(project.resolve(xml), "<order id=\"7\"><total>12.5</total></order>");
        // AssertEq(12.5, 12.5) and AssertLt(7, 12.5) pass, which shows a numeric comparison: as
        // text, "7" would sort after "12.5". AssertLe(12.5, 7) fails, giving exit code 1.
        assertEquals(1, Provengo.run(tmp, "run", project.toString()).exitCode());
        List<String> rows = actuations(project);
        assertEquals(List.of("Store(total, xml:" + xml + "#/order/total)|OK|null", "Store(id, xml:" + xml + "#/order/@id)|OK|null",
                "Store(expected, echo:12.5)|OK|null", "AssertEq(total,expected)|SUCCESS|null", "AssertLt(id,total)|SUCCESS|null",
                "AssertLe(total,id)|FAIL|12.5 is not less than or equals to 7"), rows);
    }

    @Test
    void aTerminalThatIsNotRunningIsAnError() throws Exception {
        Path project = model("// @provengo summon TN5250\n"
                + "bp.registerBThread('t', function () { TN5250.type('PROVENGO'); TN5250.key('Enter'); });\n");
        // A fresh free port has no terminal behind it, so the first step errs (exit code 2) and
        // the next is skipped.
        assertEquals(2, Provengo.run(project, "run", ".", "--tn5250", "http://127.0.0.1:" + freePort() + "/").exitCode());
        List<String> rows = actuations(project);
        assertTrue(rows.get(0).startsWith("TN5250.type(PROVENGO)|ERROR|TN5250 terminal at http://127.0.0.1:"), rows.toString());
        assertEquals("TN5250.key(Enter)|SKIP|Skip actuation", rows.get(1));
    }

    private Path model(String js) throws Exception {
        // Every test writes to "p" under its own temporary directory, since `tmp` is an instance
        // field.
        return Provengo.project(tmp.resolve("p"), "spec/js/model.js", js);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitListening(int port) throws Exception {
        // Up to 100 connection attempts, 100 ms apart, about 10 seconds before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("The stand-in terminal did not start on port " + port);
    }

    /** @return "event|result|problem" for each actuation recorded, in order. */
    private static List<String> actuations(Path project) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT e.eventName, a.result, a.actuationProblemDescription"
                     + " FROM EventSelection e JOIN ActuationRecord a ON a.eventSelectionId = e.id ORDER BY a.id")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
        }
        return rows;
    }
}
