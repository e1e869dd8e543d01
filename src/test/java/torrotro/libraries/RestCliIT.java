/*
 * Exercises the rest and cli libraries against a JDK HttpServer that each test starts on a free
 * loopback port and stops afterwards. The server logs every request as "METHOD URI BODY" into
 * `requests`. It answers any /token request with a JSON token, and any other request with 200 only
 * when the request carries that token, otherwise 403. `run` writes a fresh project whose single
 * b-thread holds the given JavaScript, runs it, checks the exit code and returns the actuation
 * rows read from the project's SQLite runs database.
 */
package torrotro.libraries;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import torrotro.Provengo;

/** The rest and cli libraries, run against an HTTP service on 127.0.0.1 and local commands. */
class RestCliIT {

    @TempDir
    Path tmp;
    HttpServer server;
    String base;
    /**
     * The handler adds entries on the server's thread while the test reads them on its own, so a
     * concurrent list is used.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Counts projects so each `run` call writes to its own directory: the pre-increment gives p1,
     * p2 and so on.
     */
    int projects;

    @BeforeEach
    void startService() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            requests.add(request);
            boolean token = request.contains("/token");
            // A request gets 200 if it hits /token or contains "tok42" anywhere in its URI or
            // body. For example, "POST /use?t=tok42 b=tok42" gets 200, while "GET /use " gets 403.
            int code = token || request.contains("tok42") ? 200 : 403;
            // Non-token requests echo their body back under "seen", so a body of b=tok42 answers
            // {"seen":"b=tok42"}.
            byte[] answer = (token ? "{\"token\":\"tok42\"}" : "{\"seen\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
            // The headers, with the exact length, must be sent before the body is written.
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The port is only known once the server is bound, which is why `base` is built here
        // rather than at field initialization.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    /** Runs a model (the body of one b-thread, with `base` defined) and returns its actuation records. */
    private List<String> run(String thread, int exitCode) throws Exception {
        Path project = Provengo.project(tmp.resolve("p" + ++projects), "spec/js/model.js",
                "// @provengo summon rest\n// @provengo summon cli\nvar base = '" + base + "';\n"
                        + "bp.registerBThread('flow', function () {\n" + thread + "\n});\n");
        // The tests expect 0 when all goes well, 1 when a check fails and 2 when an actuation
        // errs.
        assertEquals(exitCode, Provengo.run(tmp, "run", project.toString()).exitCode());
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + project.resolve("products/internal/runs-db.db"));
             ResultSet rs = db.createStatement().executeQuery(
                     "SELECT actuatorName, result, actuationProblemDescription FROM ActuationRecord ORDER BY id")) {
            while (rs.next()) {
                // A missing problem description is printed as the text "null".
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
        }
        return rows;
    }

    @Test
    void storedValueFlowsIntoALaterCallAndACommand() throws Exception {
        // Trace: GET /token returns {"token":"tok42"}, and the regex stores tok=tok42. The POST
        // then substitutes it into the query and body (/use?t=tok42, b=tok42), gets
        // {"seen":"b=tok42"} back and stores seen, and the validator finds tok42. Finally echo
        // prints "got tok42 and b=tok42", matching the expected output.
        List<String> rows = run("""
                REST.call('GET', base + '/token', {runtimeVarStoreInstructions: {tok: '"token":"([^"]+)"'}});
                REST.call('POST', base + '/use', {parameters: {t: '{RTV-tok}'}, body: 'b={RTV-tok}',
                    runtimeVarStoreFunction: function (r) { return {seen: JSON.parse(r).seen}; },
                    validateResponseFunction: function (r) { return r.indexOf('tok42') > 0; }});
                CLI.run(['echo', 'got {RTV-tok} and {RTV-seen}'], [0], 'got tok42 and b=tok42');
                """, 0);
        assertEquals(List.of("RESTActuator SUCCESS null", "RESTActuator SUCCESS null", "CLIActuator OK null"), rows);
        // The GET sends no body, which leaves a trailing space in its log entry.
        assertEquals(List.of("GET /token ", "POST /use?t=tok42 b=tok42"), requests);
    }

    @Test
    void restFailsOnAnUnexpectedCodeAndOnAFalseValidation() throws Exception {
        // /use without the token gets 403, which the REST actuator records as FAIL with exit code
        // 1.
        assertEquals(List.of("RESTActuator FAIL A REST call returned the unexpected response code 403."),
                run("REST.call('GET', base + '/use');", 1));
        // /token does return 200 here, so the failure comes only from the validation function
        // returning false.
        assertEquals(List.of("RESTActuator FAIL test function validation failed"),
                run("REST.call('GET', base + '/token', {validateResponseFunction: function (r) { return false; }});", 1));
    }

    @Test
    void cliErrsOnAnUnexpectedExitCodeOrOutput() throws Exception {
        // The output "hi" matches, but exit code 3 is not in the allowed list [0], so the
        // actuation is an ERROR with exit code 2.
        assertEquals(List.of("CLIActuator ERROR A CLI call returned the unexpected response code 3."),
                run("CLI.run(['sh', '-c', 'echo hi; exit 3'], [0], 'hi');", 2));
        List<String> rows = run("CLI.run(['echo', 'hi'], [0], 'bye');", 2);
        assertEquals(1, rows.size());
        // Only the prefix is compared, since the recorded message goes on past the command's
        // output.
        assertTrue(rows.get(0).startsWith("CLIActuator ERROR A CLI call returned the unexpected response 'hi"), rows.get(0));
    }

    @Test
    void cliErrsPromptlyWhenACommandOutlastsItsWait() throws Exception {
        long start = System.nanoTime();
        assertEquals(List.of("CLIActuator ERROR A CLI call did not end within 500 ms."),
                run("CLI.run(['sleep', '30'], [0], '', 500);", 2));
        // The command sleeps 30 seconds, so finishing in under 20 shows the 500 ms wait cut it
        // short.
        assertTrue(System.nanoTime() - start < 20_000_000_000L, "the run waited for the command to end");
    }
}
