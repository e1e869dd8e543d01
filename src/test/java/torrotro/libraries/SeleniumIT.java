/*
 * Drives headless Chromium through the selenium library, with one local HTML server and one
 * chromedriver process shared by every test in the class. The server serves a form page at every
 * path; when the form is submitted to /done, it records the query string and answers with a thanks
 * paragraph. `startHosts` brings up the server and then chromedriver on a free port, polling its
 * status until it answers. `project` writes a config and a model that opens session "u" on the
 * page before the given steps, and `run` points the run at that chromedriver. `rows` and
 * `actuations` read the results back from the project's SQLite runs database.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import torrotro.Provengo;

/** The selenium library driving headless Chromium through a chromedriver that the test starts. */
class SeleniumIT {

    /**
     * The form has no method, so submitting it issues a GET to /done with the fields as the query.
     * For example, Ada, g and l yield "name=Ada&color=g&size=l".
     */
    static final String PAGE = "<html><body><h1 id='t'>Hello</h1><form action='/done'><input name='name'>"
            + "<select name='color'><option value='r'>Red</option><option value='g'>Green</option></select>"
            + "<select name='size'><option value='s'>Small</option><option value='l'>Large</option></select>"
            + "<button id='go'>Go</button></form></body></html>";

    static Process chromedriver;
    static HttpServer server;
    static String seleniumServer;
    static String page;
    /**
     * Written by the server's thread and read by the test thread, hence volatile.
     */
    static volatile String submitted;

    @TempDir
    Path tmp;

    @BeforeAll
    static void startHosts() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/done")) {
                submitted = exchange.getRequestURI().getQuery();
            }
            byte[] body = (exchange.getRequestURI().getPath().equals("/done") ? "<p id='msg'>Thanks</p>" : PAGE)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        int port;
        // Binding port 0 finds a free port, and the socket is closed again so chromedriver can
        // take it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        seleniumServer = "http://127.0.0.1:" + port + "/wd/hub";
        chromedriver = new ProcessBuilder("chromedriver", "--port=" + port, "--url-base=/wd/hub")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Makes up to 100 attempts, sleeping 100 ms after each refused connection, about 10
        // seconds in all. A non-200 answer retries at once without sleeping.
        for (int i = 0; i < 100; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(seleniumServer + "/status").toURL().openConnection();
                if (c.getResponseCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("chromedriver did not start");
    }

    @AfterAll
    static void stopHosts() {
        if (chromedriver != null) {
            // The browsers started by chromedriver are killed first, while they can still be found
            // as its descendants.
            chromedriver.descendants().forEach(ProcessHandle::destroyForcibly);
            chromedriver.destroyForcibly();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    Path project(String name, String model) throws IOException {
        // Every project gets a selenium implicit wait of 300 and a model whose b-thread "ui"
        // starts session "u" on the served page.
        return Provengo.project(tmp.resolve(name), "config/provengo.yml", "version: 1\nselenium:\n  implicit-wait: 300\n",
                "spec/js/model.js", "// @provengo summon selenium\nbp.registerBThread('ui', function () {\n"
                        + "const s = new SeleniumSession('u');\ns.start('" + page + "');\n" + model + "});\n");
    }

    Provengo.Result run(Path project) throws Exception {
        return Provengo.run(tmp, "run", "--selenium-server", seleniumServer, project.toString());
    }

    /** result|problem|event name of each actuation, and title|mime type of each artifact. */
    static List<String> rows(Path project, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
        }
        return rows;
    }

    static List<String> actuations(Path project) throws Exception {
        // The join supplies each actuation's event name, in the order the actuations were
        // recorded.
        return rows(project, "SELECT r.result, r.actuationProblemDescription, e.eventName FROM ActuationRecord r "
                + "JOIN EventSelection e ON e.id = r.eventSelectionId ORDER BY r.id");
    }

    @Test
    void runDrivesTheBrowser() throws Exception {
        // These steps give nine actuations: start, write, two selects, screenshot, click, two
        // assertions and close. The actions report OK and the two assertions report SUCCESS;
        // asserting that a missing input is not editable also succeeds.
        Path p = project("ok", "s.writeText('//input[@name=\"name\"]', 'Ada');\n"
                + "s.selectByValue('//select[@name=\"color\"]', 'g');\n"
                + "s.selectByVisibleText('//select[@name=\"size\"]', 'Large');\n"
                + "s.screenshot();\ns.click('//button[@id=\"go\"]');\n"
                + "s.assertText('//p[@id=\"msg\"]', 'thanks', [TextAssertions.IgnoreCase]);\n"
                + "s.assertNotEditable('//input[@name=\"nothing\"]');\ns.close();\n");
        assertEquals(0, run(p).exitCode());
        // Shows the browser really filled both selects and the text field, then submitted the
        // form.
        assertEquals("name=Ada&color=g&size=l", submitted);
        List<String> results = actuations(p).stream().map(r -> r.split("\\|")[0]).toList();
        assertEquals(List.of("OK", "OK", "OK", "OK", "OK", "OK", "SUCCESS", "SUCCESS", "OK"), results);
        // The explicit screenshot is stored as one PNG artifact titled after the session.
        List<String> shots = rows(p, "SELECT title, mimeType, singleRunId FROM LoggedArtifacts WHERE title = 'Session u'");
        assertEquals(List.of("Session u|image/png|1"), shots);
        try (var files = Files.walk(p.resolve("products/internal/artifacts"))) {
            // Besides the explicit screenshot, a picture is expected after each action, so at
            // least six PNG files.
            assertTrue(files.filter(f -> f.toString().endsWith(".png")).count() >= 6, "a picture after each action");
        }
    }

    @Test
    void failedAssertionAndMissingElementAreRecorded() throws Exception {
        // The page heading says Hello, so asserting "Bye" fails with exit code 1, and the close
        // that follows is skipped.
        Path failing = project("fail", "s.assertText('//h1', 'Bye');\ns.close();\n");
        assertEquals(1, run(failing).exitCode());
        assertEquals(List.of("OK|null|StartSession [session=u xpath=" + page + "]",
                "FAIL|Expected 'Bye', but got 'Hello'|AssertText [session=u xpath=//h1, value=Bye modifiers=[]]",
                "SKIP|Skip actuation|CloseSession [id=u]"), actuations(failing));
        // the skipped close leaves the browser to the end of the test, which quits it
        for (int i = 0; i < 50 && chromedriver.descendants().anyMatch(ProcessHandle::isAlive); i++) {
            Thread.sleep(100);
        }
        // Checks that no browser process under chromedriver outlives the run, even though the
        // close step was skipped.
        assertFalse(chromedriver.descendants().anyMatch(ProcessHandle::isAlive), "the browser was quit");

        Path missing = project("missing", "s.click('//button[@id=\"nothing\"]');\n");
        assertEquals(2, run(missing).exitCode());
        // Index 1 is taken because row 0 is the StartSession actuation.
        String error = actuations(missing).get(1);
        assertTrue(error.startsWith("ERROR|Failed to execute") && error.contains("no such element"), error);
        // A failing action stores a screenshot of the screen as the run's only artifact.
        assertEquals(List.of("Screen while the error occured|image/png|1"), rows(missing, "SELECT title, mimeType, singleRunId FROM LoggedArtifacts"));
    }
}
