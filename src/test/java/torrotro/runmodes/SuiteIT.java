/*
 * Tests of sample and ensemble. The tests build projects around one small model and read the
 * produced run-source files back: JSON through ends or a JSONArray, XES through a DOM parser. The
 * same model and the ensemble-file reader are used by ScriptsAndBookIT. With the ranking, the pair
 * {a, c} scores 10 + 5 = 15; the next best pair, {a, d}, scores 12.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import torrotro.Provengo;

/** sample and ensemble: building a test suite from a model's runs. */
class SuiteIT {

    /**
     * One b-thread requests Start, selects one of four values and ends with "End <value>", so
     * exactly four different runs exist.
     */
    static final String MODEL = "bp.registerBThread('pick', function () {\n"
            + "  bp.sync({request: bp.Event('Start')});\n"
            + "  const c = select('choice').from('a', 'b', 'c', 'd');\n"
            + "  bp.sync({request: bp.Event('End ' + c)});\n});\n";
    // the best suite of two runs is {a, c}
    static final String RANKING = "const SCORES = {'End a': 10, 'End b': 1, 'End c': 5, 'End d': 2};\n"
            + "function rankingFunction(ensemble) {\n  let s = 0;\n"
            + "  for (let i = 0; i < ensemble.length; i++) s += SCORES[String(ensemble[i][ensemble[i].length - 1].name)];\n"
            + "  return s;\n}\n";

    @TempDir
    Path tmp;

    /** The last event name of each run in a run-source file. */
    static Set<String> ends(Path file) throws Exception {
        Set<String> ends = new HashSet<>();
        // The file is a JSON array of runs, each an array of event objects.
        JSONArray runs = new JSONArray(Files.readString(file));
        for (int i = 0; i < runs.length(); i++) {
            JSONArray run = runs.getJSONArray(i);
            // The last event of each run is taken; an empty run has no index -1, and getJSONObject
            // throws.
            ends.add(run.getJSONObject(run.length() - 1).getString("name"));
        }
        // Being a set, the result drops duplicates and order.
        return ends;
    }

    @Test
    void sampleThenEnsembleChoosesTheBestSuite() throws Exception {
        // rank.js under meta-spec supplies the rankingFunction that ensemble looks up.
        Path p = Provengo.project(tmp.resolve("choices"), "spec/js/choices.js", MODEL, "meta-spec/rank.js", RANKING);
        Path runSource = p.resolve("products/run-source");
        // --size 10 asks for more runs than exist, yet samples.json holds only the four different
        // ones.
        assertEquals(0, Provengo.run(tmp, "sample", p.toString(), "--size", "10", "--not-growing-threshold", "40").exitCode());
        JSONArray samples = new JSONArray(Files.readString(runSource.resolve("samples.json")));
        assertEquals(4, samples.length());
        assertEquals(Set.of("End a", "End b", "End c", "End d"), ends(runSource.resolve("samples.json")));

        // Any two-run suite other than {a, c} scores less than 15, so only this pair passes.
        assertEquals(0, Provengo.run(tmp, "ensemble", p.toString(), "--size", "2", "--num-of-generations", "30").exitCode());
        assertEquals(Set.of("End a", "End c"), ends(runSource.resolve("ensemble.json")));
        // The brute-force algorithm must reach the same best suite; -o sends it to another file.
        assertEquals(0, Provengo.run(tmp, "ensemble", p.toString(), "--size", "2", "-a", "brute-force",
                "--iterations", "200", "-o", "products/run-source/bf.json").exitCode());
        assertEquals(Set.of("End a", "End c"), ends(runSource.resolve("bf.json")));

        // --delete-previous drops the four runs; --max-length 1 cuts every run to its first event
        assertEquals(0, Provengo.run(tmp, "sample", p.toString(), "--delete-previous", "-l", "1",
                "--not-growing-threshold", "5").exitCode());
        // All four runs cut to one event are the same [Start], so a single run remains. Its data
        // is written as null, with keys in the order data, name.
        assertEquals("[[{\"data\":null,\"name\":\"Start\"}]]", Files.readString(runSource.resolve("samples.json")).trim());
    }

    @Test
    void ensembleNeedsARankingFunction() throws Exception {
        Path p = Provengo.project(tmp.resolve("norank"), "spec/js/choices.js", MODEL);
        Provengo.Result r = Provengo.run(tmp, "ensemble", p.toString(), "--size", "1");
        // No exit code is checked; the message, and the absence of ensemble.json, show that the
        // ranking lookup failed.
        assertTrue(r.output().contains("Could not find Ranking Function called: rankingFunction"));
        assertFalse(Files.exists(p.resolve("products/run-source/ensemble.json")));
    }

    @Test
    void sampleWritesXes() throws Exception {
        Path p = Provengo.project(tmp.resolve("xes"), "spec/js/choices.js", MODEL);
        // A path given to -o ending in .xes is written as XES, relative to the project.
        assertEquals(0, Provengo.run(tmp, "sample", p.toString(), "--size", "4", "-o", "runs.xes").exitCode());
        Element log = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p.resolve("runs.xes").toFile())
                .getDocumentElement();
        assertEquals("log", log.getTagName());
        // getElementsByTagName searches all descendants, so this finds every trace in the log.
        NodeList traces = log.getElementsByTagName("trace");
        assertEquals(4, traces.getLength());
        Set<List<String>> runs = new HashSet<>();
        for (int t = 0; t < traces.getLength(); t++) {
            NodeList events = ((Element) traces.item(t)).getElementsByTagName("event");
            String[] names = new String[events.getLength()];
            String value = null;
            for (int e = 0; e < names.length; e++) {
                // Each event has string attributes. concept:name gives the event name, and a
                // "value" key appears on the choice event, so value ends up holding that run's
                // choice.
                NodeList atts = ((Element) events.item(e)).getElementsByTagName("string");
                for (int a = 0; a < atts.getLength(); a++) {
                    Element att = (Element) atts.item(a);
                    if (att.getAttribute("key").equals("concept:name")) names[e] = att.getAttribute("value");
                    if (att.getAttribute("key").equals("value")) value = att.getAttribute("value");
                }
            }
            runs.add(List.of(names));
            // For example, the run choosing b must read Start, "choice: b", End b.
            assertEquals(List.of("Start", "choice: " + value, "End " + value), List.of(names));
        }
        // Four traces that all differ show that each run was written once.
        assertEquals(4, runs.size());
        // An output folder that does not exist gives exit code 7.
        assertEquals(7, Provengo.run(tmp, "sample", p.toString(), "-o", "missing/runs.xes").exitCode());
    }

    @Test
    void sampleWritesEventDataWithSetsAndNullsAsJsonAndXes() throws Exception {
        // The event data mixes nulls into an array, and a JavaScript Set of objects and an array.
        Path p = Provengo.project(tmp.resolve("set"), "spec/js/set.js", "bp.registerBThread('s', function () {\n"
                + "  bp.sync({request: bp.Event('List', {a: [null, 1]})});\n"
                + "  bp.sync({request: bp.Event('S', new Set([{k: null}, {k: 1}, [2, 3]]))});\n});\n");
        assertEquals(0, Provengo.run(tmp, "sample", p.toString(), "--size", "1").exitCode());
        // The Set is written as a JSON array in the order shown here, which differs from insertion
        // order, and nulls are kept. The test pins this exact text.
        assertEquals("[[{\"data\":{\"a\":[null,1]},\"name\":\"List\"},{\"data\":[[2,3],{\"k\":null},{\"k\":1}],\"name\":\"S\"}]]",
                Files.readString(p.resolve("products/run-source/samples.json")).trim());
        assertEquals(0, Provengo.run(tmp, "sample", p.toString(), "--size", "1", "-o", "runs.xes").exitCode());
        // The same run written as XES keeps the event name "S" as concept:name.
        assertTrue(Files.readString(p.resolve("runs.xes")).contains("<string key=\"concept:name\" value=\"S\"/>"));
    }
}
