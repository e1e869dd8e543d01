/*
 * Checks the analyze and combi commands, which write state-space and combination output under
 * products/run-source. Each test writes a small project, runs the command, and reads back the
 * JSON, Graphviz, CSV or PDF files. The checks cover state and edge counts, edge labels,
 * highlighted runs, opening a PDF viewer, the fallback when Graphviz is missing, and walks over
 * every path of a model that combines a state machine, parallel branches and text modifiers.
 */
package torrotro.runmodes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
        // The b-thread offers A or B, then C, giving states n0, n1 and n2 with three edges: A and
        // B both lead from n0 to n1, and C leads from n1 to n2.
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
            // Each edge is reduced to "source>target:first event name" so the set can be compared
            // without regard to order.
            edges.add(e.getString("source") + ">" + e.getString("target") + ":"
                    + e.getJSONArray("events").getJSONObject(0).getString("name"));
        }
        assertEquals(Set.of("n0>n1:A", "n0>n1:B", "n1>n2:C"), edges);

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "analyze", "-f", "gv", "--style", "raw", project.toString()).exitCode());
        String dot = Files.readString(out.resolve("testSpace.gv"));
        // Each line is matched between newlines, so a shorter line cannot pass by being a
        // substring of a longer one.
        for (String line : new String[]{"0 []", "1 []", "2 []", "0 -> 1 [label=<A>]", "0 -> 1 [label=<B>]", "1 -> 2 [label=<C>]"}) {
            assertTrue(dot.contains("\n" + line + "\n"), line);
        }
        // Three arrows split the text into four pieces.
        assertEquals(3, dot.split("->").length - 1);

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "analyze", "-f", "pdf", project.toString()).exitCode());
        // ISO-8859-1 maps every byte to a character, so the binary PDF reads as text without
        // decoding errors.
        assertTrue(Files.readString(out.resolve("testSpace.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    void aRestUrlWithMarkupIsDrawnAndThePdfOpensInAViewerWhosePathHasSpaces() throws Exception {
        Path project = Provengo.project(tmp.resolve("p"), "spec/js/model.js",
                "// @provengo summon rest\nbp.registerBThread('r', function () { REST.call('GET', 'http://localhost/items/<id>?a=1&b=2'); });");
        // The viewer script writes each of its arguments followed by "|" to opened.txt beside
        // itself, in a directory whose name has a space.
        Path viewer = Files.writeString(Files.createDirectories(tmp.resolve("my viewer")).resolve("view.sh"),
                "#!/bin/sh\nprintf '%s|' \"$@\" > \"$(dirname \"$0\")/opened.txt\"\n");
        assertTrue(viewer.toFile().setExecutable(true));
        // Without --batch-mode, the PDF is handed to the viewer configured through -c.
        assertEquals(0, Provengo.run(tmp, "-c", "viewer.pdf=" + viewer, "analyze", "-f", "pdf", project.toString()).exitCode());
        Path pdf = project.resolve("products/run-source/testSpace.pdf");
        assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"), "dot took the REST label");
        // Exactly one argument arrived and it is the PDF path, so the viewer's path with a space
        // was run intact.
        assertEquals(pdf + "|", Files.readString(viewer.resolveSibling("opened.txt")));
    }

    @Test
    void aCycleKeepsOneNodePerStateAndARunFileIsHighlighted() throws Exception {
        // The loop goes On, then Off or Reset back to the start: two states and three edges.
        // run.json holds one run, On then Off.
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
        // Edges taken by the highlighted run get a color and pen width; the Reset edge, off that
        // run, stays plain.
        assertTrue(dot.contains("0 -> 1 [label=<On>, color=\"#000000\", penwidth=\"2.0\"]"));
        assertTrue(dot.contains("1 -> 0 [label=<Off>, color=\"#000000\", penwidth=\"2.0\"]"));
        assertTrue(dot.contains("1 -> 0 [label=<Reset>]"));
    }

    @Test
    void combiListsTheAllowedCombinationsAndDrawsThem() throws Exception {
        // Two sizes times two colors give four combinations. Forbidding S with red removes one,
        // leaving three rows after the header.
        Path project = Provengo.project(tmp.resolve("p"),
                "spec/combies/shirt.combi", "# a shirt\nshirt\nsize: S, M\ncolor: red, blue\n",
                "spec/js/model.js", "// @provengo summon constraints\nConstraints.never(\"size=S\", \"color=red\");\n");
        Path out = project.resolve("products/run-source");

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "combi", "-f", "csv", project.toString()).exitCode());
        List<String> rows = Files.readAllLines(out.resolve("combinations.csv"));
        assertEquals("color,size", rows.get(0));
        assertEquals(Set.of("red,M", "blue,M", "blue,S"), new HashSet<>(rows.subList(1, rows.size())));
        // Four lines: the header plus three combinations, so no combination appears twice.
        assertEquals(4, rows.size());

        assertEquals(0, Provengo.run(tmp, "--batch-mode", "combi", project.toString()).exitCode());
        String dot = Files.readString(out.resolve("combinations.gv"));
        assertTrue(dot.contains("shape=\"invhouse\", label=<shirt>"), "the start node");
        assertTrue(dot.contains("shape=\"house\", label=<shirt>"), "the done nodes");
        assertTrue(dot.contains("size</font><br/><font color='#000088'>S</font>"), "a set edge");

        // without Graphviz's dot on the PATH, pdf falls back to the Graphviz code
        Files.delete(out.resolve("combinations.gv"));
        // With PATH set to the empty temporary directory, dot cannot be found, yet the command
        // still exits 0.
        assertEquals(0, Provengo.run(Map.of("PATH", tmp.toString()), tmp, "--batch-mode", "combi", "-f", "pdf", project.toString()).exitCode());
        assertTrue(Files.readString(out.resolve("combinations.gv")).contains("shape=\"invhouse\", label=<shirt>"));
        assertFalse(Files.exists(out.resolve("combinations.pdf")));
    }

    @Test
    void stateMachinesParallelBranchesAndTextModifiersAreAnalyzed() throws Exception {
        // All three files under spec/js are analyzed together as one model, so their b-threads
        // interleave in the state space.
        Path project = Provengo.project(tmp.resolve("p"),
                "spec/js/door-states.js", "stateMachine(\"door\", \"closed\", {closed: {\"open door\": \"open\", "
                        + "\"lock door\": \"locked\"}, open: {\"close door\": \"closed\"}, locked: {}});",
                "spec/js/parallel.js", """
                bp.registerBThread("par", function () {
                    inParallel(function () { bp.sync({request: bp.Event("A1")}); bp.sync({request: bp.Event("A2")}); },
                               function () { bp.sync({request: bp.Event("B")}); });
                    bp.sync({request: bp.Event("after")});
                });""",
                "spec/js/texts.js", """
                // @provengo summon selenium
                // @provengo summon textAssertion
                bp.registerBThread("t", function () {
                    new SeleniumSession("s").assertText("//p", "hello", [TextAssertions.IgnoreCase, TextAssertions.Trim]);
                });""");
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "analyze", project.toString()).exitCode());
        JSONArray jsonEdges = new JSONObject(Files.readString(project.resolve("products/run-source/testSpace.json")))
                .getJSONArray("edges");
        // The edges are grouped by source node so the walk below can look up each node's outgoing
        // steps.
        Map<String, List<String[]>> outgoing = new HashMap<>(); // node -> (event name, target)
        for (int i = 0; i < jsonEdges.length(); i++) {
            JSONObject e = jsonEdges.getJSONObject(i);
            outgoing.computeIfAbsent(e.getString("source"), k -> new ArrayList<>()).add(new String[]{
                    e.getJSONArray("events").getJSONObject(0).getString("name"), e.getString("target")});
        }
        Set<String> names = new HashSet<>();
        outgoing.values().forEach(edges -> edges.forEach(e -> names.add(e[0])));
        // The label lists the modifiers as Trim, IgnoreCase, although the model passes them as
        // IgnoreCase, Trim.
        assertTrue(names.contains("AssertText [session=s xpath=//p, value=hello modifiers=[Trim, IgnoreCase]]"), names.toString());

        // every path, seen through the parallel model's own events, reaches "after", in every order of the branches
        Set<String> seen = new HashSet<>();
        Set<String> complete = new HashSet<>();
        // A depth-first walk from n0 that carries, as text, only the parallel model's events met
        // so far. Events from the other two files move to the next node without adding to the
        // text.
        Deque<String[]> todo = new ArrayDeque<>(List.<String[]>of(new String[]{"n0", ""}));
        while (!todo.isEmpty()) {
            String[] at = todo.pop();
            // Pairing the node with the text visits each state once per distinct sequence, which
            // keeps the cycle through the door states from looping forever.
            if (!seen.add(at[0] + "|" + at[1])) continue;
            if (at[1].endsWith("after")) {
                complete.add(at[1].trim());
                continue;
            }
            List<String[]> edges = outgoing.getOrDefault(at[0], List.of());
            // A node with no way out before "after" would mean the parallel branches or their join
            // blocked.
            assertFalse(edges.isEmpty(), "a path ends before the step after inParallel: " + at[1]);
            for (String[] e : edges) {
                if (e[0].equals("open door")) {
                    Set<String> next = new HashSet<>();
                    outgoing.getOrDefault(e[1], List.of()).forEach(n -> next.add(n[0]));
                    // After "open door", the door is open, so only "close door" may follow.
                    assertTrue(next.contains("close door") && !next.contains("open door") && !next.contains("lock door"), next.toString());
                }
                todo.push(new String[]{e[1], Set.of("A1", "A2", "B", "after").contains(e[0]) ? at[1] + " " + e[0] : at[1]});
            }
        }
        // A1 always precedes A2 while B may fall anywhere among them, which gives exactly these
        // three orders.
        assertEquals(Set.of("A1 A2 B after", "A1 B A2 after", "B A1 A2 after"), complete);
    }
}
