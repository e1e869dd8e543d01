/*
 * Builds an HTML test log from stored runs. Each suite and each run gets its own index.html under
 * a suites/suite-N tree, with a JSON file of the decoded event traces beside it, and a top-level
 * index.html lists all suites. startReport must be called first, because it sets the charset,
 * timestamp and output root that every later method reads. processSuitePage and processRunPage are
 * then called for each suite and run, and endReport writes the project page and, outside batch
 * mode, opens it. Pages are rendered from FreeMarker templates, and stored traces are rebuilt into
 * BPjs events inside a Rhino context before being encoded.
 */
package torrotro.reports.testLog;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.DbTraceDecoder;
import torrotro.reports.reporterV2.db.LoggedArtifactsEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.util.DateTimeUtils;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ResourceUtils;

/**
 * This report generates a view of all test suites and their individual runs, and the individual events and synchronization statement selections in
 * each run.
 */
public class HtmlTestLogCreator implements TestLogReportCreator {

    /**
     * Name of the folder, next to a run page, that receives copies of that run's logged artifact
     * files.
     */
    public static final String ARTIFACT = "artifact";

    private final Configuration ftlCfg;
    private final JsonTraceCodec jsonTraceCodec;
    /**
     * The single BPjs scope given both to the JSON trace codec and to DbTraceDecoder when events
     * are rebuilt.
     */
    private final ScriptableObject bPjsScope = BPjs.getBPjsScope();

    /**
     * Null until startReport runs, so calling a page method first would pass a null charset to the
     * file writer.
     */
    private Charset charset;
    /**
     * Taken once in startReport, so every page of one report shows the same generation time.
     */
    private String timestamp;
    private Path root;

    public HtmlTestLogCreator() {
        ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");
        jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bPjsScope);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startReport(Path baseOut, RunOptions options) {
        // Charset.forName throws if the configured name is illegal or unsupported, so a bad
        // setting stops the report here.
        charset = Charset.forName(options.get(Config.Keys.CHARSET, String.class));
        timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);
        root = baseOut;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd,
            List<SingleRunEntry> runs) {
        var pagePath = pathForSuitePage(suite);
        // The sample sits beside the page; for suite 7 this gives suites/suite-7/index.html and
        // suites/suite-7/suite-7-sample.json.
        var samplePath = pagePath.resolveSibling("suite-" + suite.getId() + "-sample.json");

        // if we have an error before creation of the directories we won't attempt to write any report.
        // TODO warn/fail here?
        if (!tryCreateDirectories(pagePath.getParent())) {
            // Skips both the sample and the page for this suite; tryCreateDirectories has already
            // logged the cause.
            return;
        }

        // One event list per run that decoded; runs whose trace fails are logged and dropped, so
        // this can be shorter than runs.
        List<List<BEvent>> samples = convertRunsToEvents(runs);
        // Written before the page, so the sample file exists even if template rendering fails
        // below.
        jsonTraceCodec.encode(samplePath, samples);

        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset);
        ) {
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogSuitePage.ftl");

            // "download" holds only the file name, which is valid relative to the page because
            // both files share a directory.
            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("suite", suite);
            variables.put("suiteMd", suiteMd);
            variables.put("start", DateTimeUtils.format(suite.getStartTime()));
            variables.put("runCount", runs.size());
            variables.put("runs", runs);
            variables.put("timestamp", timestamp);
            variables.put("modelName", options.getProjectPath().getFileName());
            variables.put("download", samplePath.getFileName());

            // Going through an Environment lets the output encoding be set to the same charset the
            // writer was opened with.
            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

        } catch (IOException iox) {
            // The short message is logged as an error, and the full exception again at Fine level.
            Main.log.error("Error writing file").logError(iox);
            Main.log.log(AdaptiveOut.Level.Fine, iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
            Main.log.log(AdaptiveOut.Level.Fine, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processRunPage(RunOptions options, SingleRunEntry sre) {
        var pagePath = pathForRunPage(sre);
        // For run 15 of suite 2 the sample becomes suites/suite-2/runs/run-15/run-15-sample.json.
        var samplePath = pagePath.resolveSibling("run-" + sre.getId() + "-sample.json");

        // if we have an error before creation of the directories we won't attempt to write any report.
        // TODO warn/fail here?
        if (!tryCreateDirectories(pagePath.getParent())) {
            return;
        }

        // Empty if this run's trace fails to decode; the sample is then still encoded from that
        // empty list.
        List<List<BEvent>> samples = convertRunsToEvents(sre);

        Main.log.info("test id: " + sre.getId());
        jsonTraceCodec.encode(samplePath, samples);

        try (Writer outWrt = Files.newBufferedWriter(pagePath, charset)) {
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogRunPage.ftl");

            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("run", sre);
            variables.put("start", DateTimeUtils.format(sre.getStartTime()));
            variables.put("duration", DateTimeUtils.format(sre.getDuration()));
            variables.put("result", sre.getResult());
            variables.put("timestamp", timestamp);
            variables.put("download", samplePath.getFileName());

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            // copy artifacts
            List<LoggedArtifactsEntry> artifacts = sre.getEvents().stream()
                    .filter(e -> e.getActuations() != null)
                    .flatMap(e -> e.getActuations().stream())
                    .filter(a -> a.getArtifactsEntries() != null)
                    .flatMap(a -> a.getArtifactsEntries().stream())
                    .collect(Collectors.toList());

            // Artifacts come from every actuation of every event, with null actuation or artifact
            // lists skipped; when none are found, no artifact folder is made.
            if (!artifacts.isEmpty()) {
                Path artifactDir = pagePath.getParent().resolve(ARTIFACT);
                if (!Files.exists(artifactDir)) {
                    Files.createDirectories(artifactDir);
                }

                Main.log.info(String.format("Copying %,d artifacts", artifacts.size()));
                for (LoggedArtifactsEntry arti : artifacts) {
                    // Passing true keeps each file's modification date; files with the same name
                    // overwrite each other in the shared folder, and the first failing copy ends
                    // the loop through the catch below.
                    FileUtils.copyFileToDirectory(arti.getPath().toFile(), artifactDir.toFile(), true);
                }
            }

        } catch (IOException iox) {
            // Also reached by failures while creating the artifact folder or copying artifacts,
            // after the page itself may already be written.
            Main.log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
        }
    }

    /**
     * Wraps the one run in a single-element list so the list version does the decoding.
     */
    private List<List<BEvent>> convertRunsToEvents(SingleRunEntry runEntry) {
        // TODO: create a convertRunToEvents and use it here.
        List<SingleRunEntry> runEntries = new ArrayList<>();
        runEntries.add(runEntry);

        return convertRunsToEvents(runEntries);
    }

    /**
     * Rebuilds each run's stored events into BPjs events in input order, one list per run. If a
     * run fails to decode, its id and the reason are logged and the run is skipped, so list
     * positions may not match the positions of runEntries.
     */
    private List<List<BEvent>> convertRunsToEvents(List<SingleRunEntry> runEntries) {
        ArrayList<List<BEvent>> runList = new ArrayList<>();

        // we need Rhino context to create the required events.
        try (Context context = BPjs.enterRhinoContext()) {
            // All decoding happens while the Rhino context opened above is entered on this thread;
            // try-with-resources exits it afterwards, also when an exception escapes.
            runEntries.forEach(runEntry -> {

                try {
                    List<BEvent> bEvents =
                            DbTraceDecoder.convertToEvents(runEntry.getEvents(), bPjsScope);
                    runList.add(bEvents);

                } catch (TorrotroException e) {
                    Main.log.error(String
                            .format("Error creating single test run :%d sample, because: %s", runEntry.getId(),
                                    e.getMessage()))
                            .logError(e);
                }
            });
        }

        return runList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata,
            RunOptions options) {
        Path indexPath = root.resolve("index.html");
        // Only the JSON rows are sorted by suite id; the suites list given to the template keeps
        // the caller's order.
        JSONArray suitesJson = new JSONArray(
                suites.stream().sorted(Comparator.comparing(SuiteRunEntry::getId)).map(SuiteRunEntry::toJson).toArray());

        HashMap<Object, Object> suiteMdStr = new HashMap<>();
        // Integer keys become strings, for example 3 becomes "3", because FreeMarker looks up hash
        // entries by string key.
        suiteMetadata.entrySet().forEach(e -> suiteMdStr.put(Integer.toString(e.getKey()), e.getValue()));

        try (Writer outWrt = Files.newBufferedWriter(indexPath, charset)) {
            Template tpt = ftlCfg.getTemplate("templates/testLogReport/TestLogProjectPage.ftl");

            Map<String, Object> variables = new HashMap<>();
            variables.put("charset", charset.name());
            variables.put("rowsJson", suitesJson);
            variables.put("suites", suites);
            variables.put("suiteMds", suiteMdStr);
            variables.put("timestamp", timestamp);
            variables.put("modelName", options.getProjectPath().getFileName().toString());
            variables.put("modelPath", options.getProjectPath().toAbsolutePath().toString());

            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            env.setOutputEncoding(charset.name());
            env.process();

            // Logs the absolute, normalized location so it can be opened by hand.
            Main.log.info("Test Log Report is ready at: " + root.resolve("index.html").toAbsolutePath().normalize());

        } catch (IOException iox) {
            Main.log.error("Error writing file").logError(iox);
        } catch (TemplateException ex) {
            Main.log.error("Error processing test suite index scenario template").logError(ex);
        }

        // Runs after the try block, so the index is opened even if writing it failed; a missing
        // viewer setting is passed on as null.
        boolean autoOpenFile = !options.get(Config.Keys.BATCH_MODE, boolean.class);
        if (autoOpenFile) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(indexPath, outputBrowser);
        }
    }

    /**
     * Run pages sit under their suite's folder; run 15 of suite 2 gives
     * root/suites/suite-2/runs/run-15/index.html.
     */
    Path pathForRunPage(SingleRunEntry sre) {
        return root.resolve("suites").resolve("suite-" + sre.getSuiteRunId()).resolve("runs")
                .resolve("run-" + sre.getId()).resolve("index.html");
    }

    Path pathForSuitePage(SuiteRunEntry sre) {
        // Suite 7 gives root/suites/suite-7/index.html, the parent of that suite's runs folder.
        return root.resolve("suites").resolve("suite-" + sre.getId()).resolve("index.html");
    }

    /**
     * Returns true when the path already exists or has been created, and false after logging when
     * creation throws, so callers only need to check the result.
     */
    private boolean tryCreateDirectories(Path p) {
        try {
            if (!Files.exists(p)) {
                Files.createDirectories(p);
            }
            return true;
        } catch (IOException iox) {
            Main.log.error("Error creating directory '" + p.toAbsolutePath() + "'").logError(iox);
            return false;
        }
    }
}
