/*
 * Tests of the scripts and test-book generators. The first test drives the whole command-line
 * chain (create, sample, ensemble, run, gen-scripts, gen-book) on a freshly created project. The
 * other tests use project, which writes SuiteIT.MODEL and a fixed two-test ensemble.json, so no
 * sampling is needed. Each test checks exit codes and the files written under products/.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

/** gen-scripts and gen-book: turning a suite into scripts and a test book. */
class ScriptsAndBookIT {

    /**
     * Two tests, choosing a and c: the same suite that SuiteIT expects ensemble to pick.
     */
    static final String ENSEMBLE = "[" + run("a") + "," + run("c") + "]";
    /**
     * TEST_BOOK is given an event e. For Start it adds both linux and mac under the two-level tag
     * env/os. For a name starting with "choice" it adds a choice tag from substring(8); "choice:
     * a" is 8 characters before "a". Because the else belongs to the second if, every other event,
     * Start included, becomes an Action step whose remark is empty for Start and "see <name>"
     * otherwise.
     */
    static final String BOOK_WRITER = "function TEST_BOOK(e) {\n  const n = String(e.name);\n"
            + "  if (n == 'Start') { TEST_SCENARIO.addTag(['env', 'os'], 'linux'); TEST_SCENARIO.addTag(['env', 'os'], 'mac'); }\n"
            + "  if (n.startsWith('choice')) TEST_SCENARIO.addTag('choice', n.substring(8));\n"
            + "  else TEST_SCENARIO.addElement(new Packages.torrotro.testbooks.StepElement('Action', n, n == 'Start' ? '' : 'see ' + n));\n}\n";

    @TempDir
    Path tmp;

    /**
     * One test of three events: Start, the selection "choice: X" with bp-base selection data, and
     * "End X".
     */
    static String run(String choice) {
        return "[{\"name\":\"Start\",\"data\":null},{\"name\":\"choice: " + choice + "\",\"data\":{\"lib\":\"bp-base\","
                + "\"name\":\"choice\",\"type\":\"selection\",\"value\":\"" + choice + "\"}},{\"name\":\"End " + choice + "\",\"data\":null}]";
    }

    /**
     * more holds further path and content pairs, appended after the model and the ensemble file in
     * the same alternating order that Provengo.project takes.
     */
    Path project(String name, String... more) throws Exception {
        List<String> files = new ArrayList<>(List.of("spec/js/choices.js", SuiteIT.MODEL,
                "products/run-source/ensemble.json", ENSEMBLE));
        files.addAll(List.of(more));
        return Provengo.project(tmp.resolve(name), files.toArray(String[]::new));
    }

    @Test
    void createdProjectChainsToScriptsAndBook() throws Exception {
        Path p = tmp.resolve("hello");
        String ps = p.toString();
        // --batch-mode lets create run without interaction.
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "create", ps).exitCode());
        assertEquals(0, Provengo.run(tmp, "sample", ps, "--not-growing-threshold", "30").exitCode());
        assertEquals(0, Provengo.run(tmp, "ensemble", ps, "--size", "2", "--num-of-generations", "20").exitCode());
        // ends returns a set, so a size of 2 means the two tests end in different events.
        assertEquals(2, SuiteIT.ends(p.resolve("products/run-source/ensemble.json")).size());
        assertEquals(0, Provengo.run(tmp, "run", ps, "-s", "products/run-source/ensemble.json").exitCode());
        List<String> results = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + p.resolve("products/internal/runs-db.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT result FROM SingleRun")) {
            while (rs.next()) results.add(rs.getString(1));
        }
        assertEquals(List.of("SUCCESS", "SUCCESS"), results);

        // -x js makes one test_N.js per test, numbered from 1, in a folder named after the suite
        // file (ensemble).
        assertEquals(0, Provengo.run(tmp, "gen-scripts", ps, "-x", "js").exitCode());
        Path scripts = p.resolve("products/test-scripts/ensemble");
        String all = Files.readString(scripts.resolve("test_1.js")) + Files.readString(scripts.resolve("test_2.js"));
        // Each script opens with "// Test N" followed by its step lines.
        assertTrue(all.startsWith("// Test 1\n// Hello\n"), all);
        assertTrue(all.contains("// Test 2\n// Hello\n"), all);
        assertTrue(all.contains("// Greeted World") && all.contains("// Greeted Provengo"), all);

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "gen-book", ps).exitCode());
        Path html = p.resolve("products/test-book/ensemble/html");
        String index = Files.readString(html.resolve("index.html"));
        // The index links each test to its own page, test-N.html.
        assertTrue(index.contains("<a href=\"test-1.html\">Test 1</a>") && index.contains("<a href=\"test-2.html\">Test 2</a>"), index);
        String pages = Files.readString(html.resolve("test-1.html")) + Files.readString(html.resolve("test-2.html"));
        assertTrue(pages.contains("<b>Action</b> Greeted World") && pages.contains("<b>Action</b> Greeted Provengo"), pages);
    }

    @Test
    void bookShowsTagsAndRemarksAndQcSheet() throws Exception {
        Path p = project("book", "meta-spec/book-writer.js", BOOK_WRITER);
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "gen-book", p.toString()).exitCode());
        Path html = p.resolve("products/test-book/ensemble/html");
        String index = Files.readString(html.resolve("index.html"));
        assertTrue(index.contains("<th>choice</th>"), index);
        // Each test yields two steps, Start and End, because the choice event only adds a tag. The
        // row then shows 2 and the choice value.
        assertTrue(index.contains("Test 1</a></td><td>2</td><td>a</td>") && index.contains("Test 2</a></td><td>2</td><td>c</td>"), index);
        String page = Files.readString(html.resolve("test-1.html"));
        assertTrue(page.contains("<tr><td>choice</td><td>a</td></tr>"), page);
        // A two-level tag is shown as a table under its first key, with all values of the second
        // key joined by ", ".
        assertTrue(page.contains("<b>env</b>\n<table><tr><th>Field</th><th>Value</th></tr>\n<tr><td>os</td><td>linux, mac</td></tr>"), page);
        // An empty remark leaves out the italic "(see …)" part.
        assertTrue(page.contains("<li class=\"step\"><b>Action</b> Start</li>"), page);
        assertTrue(page.contains("<li class=\"step\"><b>Action</b> End a <i>(see End a)</i></li>"), page);
        assertFalse((index + page).contains("://"), "pages load nothing from the network");

        // -f qc-xls writes a workbook to products/test-scripts/ensemble.xlsx instead of HTML
        // pages.
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "gen-book", p.toString(), "-f", "qc-xls").exitCode());
        try (InputStream in = Files.newInputStream(p.resolve("products/test-scripts/ensemble.xlsx"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("tests");
            // getLastRowNum counts from 0: a header row plus 2 tests × 2 steps gives a last index
            // of 4.
            assertEquals(4, sheet.getLastRowNum());
            // Column 2 holds the test name, column 5 "type: text" and column 6 the remark. Row 4
            // is the second step of test 2.
            assertEquals("Test 1", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("Action: Start", sheet.getRow(1).getCell(5).getStringCellValue());
            assertEquals("Action: End a", sheet.getRow(2).getCell(5).getStringCellValue());
            assertEquals("see End a", sheet.getRow(2).getCell(6).getStringCellValue());
            assertEquals("Action: End c", sheet.getRow(4).getCell(5).getStringCellValue());
        }
    }

    @Test
    void modelsWithoutWriters() throws Exception {
        Path p = project("bare");
        Provengo.Result r = Provengo.run(tmp, "gen-scripts", p.toString());
        // Without a generateScript function, gen-scripts exits with 5 and writes no script.
        assertEquals(5, r.exitCode());
        assertTrue(r.output().contains("Cannot find script maker function 'generateScript'"));
        assertFalse(Files.exists(p.resolve("products/test-scripts/ensemble/test_1.py")));
        // The -s path is resolved against the project folder; a missing file gives exit code 7.
        r = Provengo.run(tmp, "gen-scripts", p.toString(), "-s", "missing.json");
        assertEquals(7, r.exitCode());
        assertTrue(r.output().contains("Path does not exist: " + p.resolve("missing.json")), r.output());

        r = Provengo.run(tmp, "--batch-mode", "gen-book", p.toString());
        // A missing TEST_BOOK function also gives exit code 5, and no page is written.
        assertEquals(5, r.exitCode());
        assertTrue(r.output().contains("\"TEST_BOOK\" function is missing"));
        assertFalse(Files.exists(p.resolve("products/test-book/ensemble/html/test-1.html")));
    }
}
