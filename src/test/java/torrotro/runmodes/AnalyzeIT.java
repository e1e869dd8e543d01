package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

class AnalyzeIT {

    @TempDir
    Path tmp;

    @Test
    void analyzeWritesTheStateSpaceAsJsonDotAndPdf() throws Exception {
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js", """
                bp.registerBThread("ab", function () {
                    bp.sync({request: [bp.Event("A"), bp.Event("B")]});
                    bp.sync({request: bp.Event("C")});
                });""");
        Path out = project.resolve("products/run-source");

        assertTrue(Provengo.run(tmp, "--batch-mode", "analyze", project.toString()).output()
                .contains("Found 3 states, connected by 3 edges."));
        JSONObject space = new JSONObject(Files.readString(out.resolve("testSpace.json")));
        assertEquals(3, space.getJSONArray("nodes").length());
        Set<String> edges = new HashSet<>();
        JSONArray jsonEdges = space.getJSONArray("edges");
        for (int i = 0; i < jsonEdges.length(); i++) {
            JSONObject e = jsonEdges.getJSONObject(i);
            edges.add(e.getString("source") + ">" + e.getString("target") + ":"
                    + e.getJSONArray("events").getJSONObject(0).getString("name"));
        }
        assertEquals(Set.of("n0>n1:A", "n0>n1:B", "n1>n2:C"), edges);

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "analyze", "-f", "gv", "--style", "raw", project.toString()).exitCode());
        String dot = Files.readString(out.resolve("testSpace.gv"));
        for (String line : new String[]{"0 []", "1 []", "2 []", "0 -> 1 [label=<A>]", "0 -> 1 [label=<B>]", "1 -> 2 [label=<C>]"}) {
            assertTrue(dot.contains("\n" + line + "\n"), line);
        }
        assertEquals(3, dot.split("->").length - 1);

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "analyze", "-f", "pdf", project.toString()).exitCode());
        assertTrue(Files.readString(out.resolve("testSpace.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    void aCycleKeepsOneNodePerStateAndARunFileIsHighlighted() throws Exception {
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js", """
                bp.registerBThread("switch", function () {
                    while (true) {
                        bp.sync({request: bp.Event("On")});
                        bp.sync({request: [bp.Event("Off"), bp.Event("Reset")]});
                    }
                });""", "run.json", "[[{\"name\":\"On\"},{\"name\":\"Off\"}]]");

        assertTrue(Provengo.run(tmp, "--batch-mode", "analyze", "-f", "gv", "--highlight", "run.json", project.toString())
                .output().contains("Found 2 states, connected by 3 edges."));
        String dot = Files.readString(project.resolve("products/run-source/testSpace.gv"));
        assertTrue(dot.contains("\n0 []\n1 []\n0 -> 1"), dot);
        assertTrue(dot.contains("highlights: run.json"));
        assertTrue(dot.contains("0 -> 1 [label=<On>, color=\"#000000\", penwidth=\"2.0\"]"));
        assertTrue(dot.contains("1 -> 0 [label=<Off>, color=\"#000000\", penwidth=\"2.0\"]"));
        assertTrue(dot.contains("1 -> 0 [label=<Reset>]"));
    }

    @Test
    void combiListsTheAllowedCombinationsAndDrawsThem() throws Exception {
        Path project = Provengo.project(tmp.resolve("p"),
                "spec/combies/shirt.combi", "# a shirt\nshirt\nsize: S, M\ncolor: red, blue\n",
                "spec/js/model.js", "// @provengo summon constraints\nConstraints.never(\"size=S\", \"color=red\");\n");
        Path out = project.resolve("products/run-source");

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "combi", "-f", "csv", project.toString()).exitCode());
        List<String> rows = Files.readAllLines(out.resolve("combinations.csv"));
        assertEquals("color,size", rows.get(0));
        assertEquals(Set.of("red,M", "blue,M", "blue,S"), new HashSet<>(rows.subList(1, rows.size())));
        assertEquals(4, rows.size());

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "combi", project.toString()).exitCode());
        String dot = Files.readString(out.resolve("combinations.gv"));
        assertTrue(dot.contains("shape=\"invhouse\", label=<shirt>"), "the start node");
        assertTrue(dot.contains("shape=\"house\", label=<shirt>"), "the done nodes");
        assertTrue(dot.contains("size</font><br/><font color='#000088'>S</font>"), "a set edge");
    }
}
