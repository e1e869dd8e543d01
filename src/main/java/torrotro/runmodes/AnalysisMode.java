/*
 * Explores every reachable state of the b-program with a depth-limited DFS verifier and writes the
 * resulting state graph once per requested output format. A mapping inspection attached to the
 * verifier collects the graph into the space field, which all the styling and highlighting helpers
 * read afterwards, so verification must finish before any of them run. JSON is written directly.
 * Graphviz output is styled by a list of stylers, optionally including a highlight layer built
 * from traces in a file. PDF output pipes the Graphviz code through an external dot process and
 * falls back to writing the .gv code when that fails.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.VerificationResult;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.stylers.BaseStyler;
import torrotro.spacegraph.stylers.BpBaseStyler;
import torrotro.spacegraph.stylers.CombiStyler;
import torrotro.spacegraph.stylers.ControlStyler;
import torrotro.spacegraph.stylers.FullStyledEdgeLabeler;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.RawEdgeLabeler;
import torrotro.spacegraph.stylers.RestApiStyler;
import torrotro.spacegraph.stylers.SeleniumStyler;
import torrotro.spacegraph.stylers.StorylinesStyler;
import torrotro.spacegraph.stylers.StyledEdgeLabeler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;
import torrotro.util.StringUtils;

/**
 * Analyses b-program scenarios and writes their state space graph
 * as JSON, PDF or Graphviz code.
 */
public class AnalysisMode implements RunMode {

    public static final String DEFAULT_OUTPUT_NAME = "testSpace";

    private final BProgram bprog;
    /**
     * Edges that lie on highlighted traces. The set lives for the whole run and is refilled each
     * time the stylers are built, so duplicate edges from repeated formats or overlapping traces
     * collapse.
     */
    private final HashSet<StateSpaceEdge> highlightedEdges = new HashSet<>();
    private BProgramStateSpace space;

    public AnalysisMode(BProgram bprog) {
        this.bprog = bprog;
        // The cleaned name is used later as the Graphviz graph name.
        bprog.setName(StringUtils.cleanString(bprog.getName()));
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {

        Main.log.swapStage("ANLYZE");

        Optional<String> highlight = options.getOptional(Config.Keys.HIGHLIGHT_FILE, String.class);
        Path highlightFile = options.getHighlightFileName();


        Integer maxDepth = options.get(Config.Keys.MAX_DEPTH, Integer.class);
        if (maxDepth != RunOptions.DEFAULT_MAX_DEPTH) {
            Main.log.info("Max DFS depth: " + maxDepth);
        } else {
            Main.log.info("Max DFS depth: defaulting to " + maxDepth);
        }

        DfsBProgramVerifier vfr = new DfsBProgramVerifier();
        // Traces longer than maxDepth are not explored, so the collected graph covers only states
        // reachable within that many events.
        vfr.setMaxTraceLength(maxDepth);

        StateSpaceMappingInspection ssmi = new StateSpaceMappingInspection();
        vfr.addInspection(ssmi);

        vfr.setProgressListener(new Main.DfsProgressPrinter());

        try {
            VerificationResult res = vfr.verify(bprog);
            // The graph is taken only after verify returns, once the inspection has seen every
            // state.
            space = ssmi.getSpace();

            Main.log.info(String.format("Found %,d states, connected by %,d edges.",
                    res.getScannedStatesCount(), res.getScannedEdgesCount())
            );

            for (String outputFormat : options.getOutputFormats()) {
                Main.log.fine("outputFormat:" + outputFormat);

                // Normalises the format, so " PDF " becomes "pdf". A format matching no case below
                // writes nothing, although the output directory has already been handled.
                String format = outputFormat.trim().toLowerCase();

                // For example, format "gv" gives testSpace.gv under the run source location. It is
                // used only when no explicit destination is configured.
                Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.RunSource)
                        .resolve(DEFAULT_OUTPUT_NAME + "." + format);
                Path outFile = options.getDestinationFilePath(defaultOutputPath);
                RunMode.handleOutputDirectory(defaultOutputPath, outFile);
                Main.log.fine("Writing to " + outFile.toAbsolutePath().normalize());


                // JSON needs neither stylers nor a Graphviz writer, so both stay null and only the
                // pdf and gv cases use writer.
                List<Styler> stylers = "json".equals(format) ? null : getStylers(highlight, highlightFile,
                        options.getOptional(Config.Keys.STYLE, String.class));
                GraphvizStateSpaceWriter writer = "json".equals(format) ? null : new GraphvizStateSpaceWriter(bprog.getName(), stylers);

                switch (format) {

                    case "json":
                        try (BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
                            (new JsonStateSpaceWriter()).write(space, out);
                        } catch (IOException ex) {
                            throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                        }
                        break;

                    case "pdf":
                        // Batch mode suppresses opening the finished PDF in a viewer.
                        Boolean openPdf = !options.get(Config.Keys.BATCH_MODE, boolean.class);
                        if (!createPdfFile(writer, outFile, openPdf)) {
                            Main.log.warn("Falling back to .gv format (Graphviz code for manual conversion).");
                            // For example, out.pdf becomes out.gv. There is deliberately no break,
                            // so control falls through into the gv case and writes Graphviz code
                            // to the new path.
                            outFile = outFile.resolveSibling(outFile.getFileName().toString().replaceFirst("\\.pdf$", "") + ".gv");
                        } else {
                            break;
                        }

                    case "gv":
                        try (BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
                            writer.write(space, out);
                        } catch (IOException ex) {
                            throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                        }
                        break;
                }
            }

        } catch (Exception e) {
            // Every failure is rewrapped here, including TorrotroExceptions thrown inside the
            // loop, with the cause kept.
            throw new TorrotroException("Error during analysis because: " + e.getMessage(), e);
        }
    }

    /**
     * Style "raw" gives the base styler plus raw edge labels. "full" gives the styled list with
     * the verbose labeler. Any other value, or no style at all, gives the styled list with the
     * short labeler. The highlight styler, when present, is appended after all the others.
     */
    private List<Styler> getStylers(Optional<String> highlight, Path highlightFile, Optional<String> confStyle) throws TorrotroException {

        String styleName = confStyle.orElse("styled");

        List<Styler> stylers;

        switch (styleName) {
            case "raw":
                stylers = new ArrayList<>();
                stylers.add(new BaseStyler(space));
                stylers.add(new RawEdgeLabeler());
                break;
            default:
                stylers = buildStyledList(space, styleName.equals("full"));

        }

        if (highlight.isPresent()) {
            // Highlighting runs only when the HIGHLIGHT_FILE option is set, but the traces are
            // decoded from the path returned by getHighlightFileName. Each decoded trace is marked
            // by highlightPath.
            JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
            jsonTraceCodec
                    .decode(highlightFile)
                    .forEach(this::highlightPath);

            stylers.add(new HighlightStyler(space, highlightedEdges, highlightFile.getFileName().toString()));
        }
        return stylers;
    }

    /**
     * Walks the trace from the start node, following the first outgoing edge whose event equals
     * the next trace event. It stops at the first event with no matching edge. For example, with
     * trace [a, b, c], where b cannot follow a, only the edge for a is added. Every outgoing edge
     * is cast to BEventEdge, so the graph must contain only event edges.
     */
    private void highlightPath(List<BEvent> path) {
        StateSpaceNode state = space.getStartNode();

        for (BEvent event : path) {
            Optional<StateSpaceEdge> edge = space.getOutgoingEdges(state).stream()
                    .filter(e -> event.equals(((BEventEdge) e).getBEvent()))
                    .findFirst();

            if (!edge.isPresent()) {
                break;
            } else {
                state = edge.get().getDest();
                highlightedEdges.add(edge.get());
            }
        }
    }

    /**
     * Returns false when dot is missing from the PATH or exits with a non-zero code. The caller
     * then falls back to .gv. Opens the PDF afterwards when openPdf is true.
     */
    private boolean createPdfFile(GraphvizStateSpaceWriter writer, Path pdfPath, boolean openPdf) throws Exception {
        Optional<Path> dotBinaryOpt = EnvironmentUtils.getGraphvizPath();

        if (!dotBinaryOpt.isPresent()) {
            Main.log.warn("Cannot find Graphviz/dot command in the PATH.");
            return false;
        }

        ProcessBuilder pb = new ProcessBuilder(dotBinaryOpt.get().toString(), "-Tpdf");
        final Process dot = pb.start();

        try (BufferedWriter vizOut = new BufferedWriter(new OutputStreamWriter(dot.getOutputStream(), StandardCharsets.UTF_8));
             OutputStream fileOut = Files.newOutputStream(pdfPath)) {

            // Here the whole graph is written to dot's input before the copying threads start.
            writer.write(space, vizOut);
            // Closing now, rather than at the end of the try block, signals end of input so dot
            // can finish. A second close by try-with-resources has no further effect.
            vizOut.close();

            StreamConnector dot2file = new StreamConnector(dot.getInputStream(), fileOut);
            StreamConnector dot2err = new StreamConnector(dot.getErrorStream(), System.err);

            dot2file.start();
            dot2err.start();

            // waitFor returns when dot exits, but the copy threads may still be flushing buffered
            // output. The awaits below wait for them before the file is opened or reported.
            int res = dot.waitFor();
            // allow any remaining output to be fully copied.
            dot2file.await();
            dot2err.await();

            if (res == 0) {
                if (openPdf) {
                    // Uses the configured PDF viewer, or null when none is set.
                    String viewerPath = Main.options.getOptional(Config.Keys.VIEWER_PDF, String.class).orElse(null);
                    EnvironmentUtils.openFile(pdfPath, viewerPath);
                }
                return true;
            } else {
                Main.log.error("Graphviz error " + res + ". See above remarks for info.");
                return false;
            }
        }
    }

    /**
     * Builds the stylers in a fixed order, beginning with the base styler and an edge labeler.
     * isVerbose selects the full labeler instead of the short one.
     */
    private List<Styler> buildStyledList(BProgramStateSpace stateSpace, boolean isVerbose) {
        List<Styler> list = new ArrayList<>();

        list.add(new BaseStyler(stateSpace));
        list.add(isVerbose ? new FullStyledEdgeLabeler() : new StyledEdgeLabeler());
        list.add(new BpBaseStyler());
        list.add(new SeleniumStyler());
        list.add(new RestApiStyler());
        list.add(new StorylinesStyler(stateSpace));
        list.add(new ControlStyler(space));
        list.add(new CombiStyler(stateSpace));

        return list;
    }

}
