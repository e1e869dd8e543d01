/*
 * Chooses between two outputs from the first requested format only. "json", "pdf" and "gv" run the
 * DFS verifier with a state-space mapping inspection and write the collected graph, with PDF piped
 * through an external dot process and falling back to .gv. Every other format is handed to a
 * combinations generator, and writerFor picks the format-specific combination writer. The verifier
 * here gets no maximum trace length. No state space is built for the combination formats, although
 * the styler list and Graphviz writer are still created.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.combinatorials.listing.CombinationWriter;
import torrotro.combinatorials.listing.CombinationsGenerator;
import torrotro.combinatorials.listing.DelimitedCombinationWriter;
import torrotro.combinatorials.listing.JsonCombinationWriter;
import torrotro.combinatorials.listing.OdsCombinationWriter;
import torrotro.combinatorials.listing.XlsxCombinationWriter;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.stylers.BaseStyler;
import torrotro.spacegraph.stylers.BpBaseStyler;
import torrotro.spacegraph.stylers.CombiStyler;
import torrotro.spacegraph.stylers.ControlStyler;
import torrotro.spacegraph.stylers.SeleniumStyler;
import torrotro.spacegraph.stylers.StorylinesStyler;
import torrotro.spacegraph.stylers.StyledEdgeLabeler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;

/**
 * Generates combinations of events and writes them in the requested format,
 * or writes the computed space as JSON, PDF or Graphviz code.
 */
public class CombinatorialsMode implements RunMode {

    private final BProgram bprog;
    /**
     * Set only when a graph format is requested. Both buildStylerList and createPdfFile read it.
     */
    private BProgramStateSpace space;
    public static final String DEFAULT_OUTPUT_NAME = "combinations";

    public CombinatorialsMode(BProgram bprog) {
        this.bprog = bprog;
    }

    @Override
    public void go(RunOptions options) throws TorrotroException {

        Main.log.swapStage("COMBI");

        // Additional requested formats are ignored.
        String outputFormat = getOutputFormat(options);
        // For example, format "csv" gives combinations.csv under the run source location. It is
        // used when no explicit destination is configured.
        Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.RunSource)
                .resolve(DEFAULT_OUTPUT_NAME + "." + outputFormat);

        Path outFile = options.getDestinationFilePath(defaultOutputPath);
        RunMode.handleOutputDirectory(defaultOutputPath, outFile);

        Main.log.info("Output format: " + outputFormat);
        Main.log.info("Destination: " + outFile.normalize().toAbsolutePath());

        DfsBProgramVerifier vfr = new DfsBProgramVerifier();

        StateSpaceMappingInspection ssmi = new StateSpaceMappingInspection();
        vfr.addInspection(ssmi);

        vfr.setProgressListener(new Main.DfsProgressPrinter());

        System.out.println("outputFormat:" + outputFormat);
        Main.log.fine("Writing to " + outFile.toAbsolutePath().normalize());

        try {
            // Only these three formats need the explored graph. The combination formats skip the
            // DFS run.
            if (Set.of("json", "pdf", "gv").contains(outputFormat)) {
                vfr.verify(bprog); // fill data structure with new states
                space = ssmi.getSpace();
            }

            List<Styler> stylers = buildStylerList(space);

            GraphvizStateSpaceWriter writer = new GraphvizStateSpaceWriter(bprog.getName(), stylers);

            // Used both to open the PDF and to pass to the xlsx writer.
            boolean autoOpenFile = !options.get(Config.Keys.BATCH_MODE, boolean.class);

            switch (outputFormat) {

                case "json":
                    try (BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
                        (new JsonStateSpaceWriter()).write(space, out);
                    } catch (IOException ex) {
                        throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
                    }
                    break;

                case "pdf":
                    if (!createPdfFile(writer, outFile, autoOpenFile)) {
                        Main.log.warn("Falling back to .gv format (Graphviz code for manual conversion).");
                        // For example, out.pdf becomes out.gv. With no break, execution falls into
                        // the gv case and writes the Graphviz code there instead.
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

                default:

                    CombinationsGenerator gen = new CombinationsGenerator();
                    // NUM_TESTS caps how many combinations are produced, only when it is set.
                    options.getOptional(Config.Keys.NUM_TESTS, Integer.class).ifPresent(gen::setMaxResults);
                    // writerFor throws on an unknown format, and the catch below wraps that
                    // failure.
                    gen.setWriter(writerFor(outputFormat, outFile, autoOpenFile));

                    Main.log.info("Starting");

                    // Runs the generator over the b-program. Results go to the writer set just
                    // above.
                    gen.start(bprog);

                    Main.log.info("found " + gen.getResultCount() + " results");
            }
        } catch (Exception e) {
            throw new TorrotroException("Error during Combination", e);
        }
    }

    /**
     * Takes the first configured format, trimmed and lower-cased, and maps the alias "excel" to
     * "xlsx". So " Excel " becomes "xlsx".
     */
    private String getOutputFormat(RunOptions options) {
        String outputFormat = options.getOutputFormats().iterator().next().trim().toLowerCase();

        if ("excel".equals(outputFormat)) {
            outputFormat = "xlsx";
        }
        return outputFormat;
    }

    /**
     * Returns false when dot cannot be found or exits non-zero, so the caller can fall back to
     * .gv.
     */
    private boolean createPdfFile(GraphvizStateSpaceWriter writer, Path pdfPath, boolean autoOpenFile) throws Exception {
        Optional<Path> dotBinaryOpt = EnvironmentUtils.getGraphvizPath();

        if (!dotBinaryOpt.isPresent()) {
            Main.log.warn("Cannot find Graphviz/dot command in the PATH.");
            return false;
        }

        ProcessBuilder pb = new ProcessBuilder(dotBinaryOpt.get().toString(), "-Tpdf");
        final Process dot = pb.start();

        try (BufferedWriter vizOut = new BufferedWriter(new OutputStreamWriter(dot.getOutputStream(), StandardCharsets.UTF_8));
             OutputStream fileOut = Files.newOutputStream(pdfPath)) {

            StreamConnector dot2file = new StreamConnector(dot.getInputStream(), fileOut);
            StreamConnector dot2err = new StreamConnector(dot.getErrorStream(), System.err);

            // The copy threads start before the graph is written, so dot's output and error
            // streams are drained while its input is still being fed.
            dot2file.start();
            dot2err.start();

            writer.write(space, vizOut);
            // Closing here ends dot's input, which lets it finish rendering before waitFor.
            vizOut.close();

            // The awaits that follow let the copy threads finish flushing after dot exits.
            int res = dot.waitFor();
            // allow any remaining output to be fully copied.
            dot2file.await();
            dot2err.await();

            if (res == 0) {
                if (autoOpenFile) {
                    // The viewer is read from the VIEWER_HTML option, or null when none is set.
                    String outputBrowser = Main.options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
                    EnvironmentUtils.openFile(pdfPath, outputBrowser);
                }
                return true;
            } else {
                Main.log.error("Graphviz error " + res + ". See above remarks for info.");
                return false;
            }
        }
    }

    /**
     * Maps a normalised format name to a combination writer for outputPath. Only xlsx receives the
     * auto-open flag. Any other name throws.
     */
    private CombinationWriter writerFor(String formatName, Path outputPath, boolean autoOpenFile) throws TorrotroException {
        switch (formatName) {
            case "json":
                return new JsonCombinationWriter(outputPath);

            case "tsv":
                // Tab separates the fields, with a comma as the second separator. For csv, comma
                // and space play the same two roles.
                return new DelimitedCombinationWriter("\t", ",", outputPath);

            case "csv":
                return new DelimitedCombinationWriter(",", " ", outputPath);

            case "ods":
                return new OdsCombinationWriter(outputPath);

            case "xlsx":
                return new XlsxCombinationWriter(outputPath, autoOpenFile);
            default:
                throw new TorrotroException("Unknown output format: '" + formatName + "'");
        }
    }

    /**
     * Builds the same fixed-order styler chain as the styled analysis view, but without the REST
     * API styler and always with the short edge labeler.
     */
    private List<Styler> buildStylerList(BProgramStateSpace stateSpace) {
        List<Styler> list = new ArrayList<>();

        list.add(new BaseStyler(stateSpace));
        list.add(new StyledEdgeLabeler());
        list.add(new BpBaseStyler());
        list.add(new SeleniumStyler());
        list.add(new StorylinesStyler(stateSpace));
        list.add(new ControlStyler(space));
        list.add(new CombiStyler(stateSpace));

        return list;
    }

}
