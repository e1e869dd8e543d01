/*
 * Drives report generation: opens the SQLite-backed storage, builds the creators chosen by the
 * output formats, and feeds them every stored suite. Each creator gets startReport once, then
 * processSuitePage for each suite followed by processRunPage for each of that suite's runs, and
 * finally endReport with all suites and their metadata. The storage driver is kept in a field so
 * the helper methods can read it, and it is closed when createReport ends, whether or not it
 * succeeded.
 */
package torrotro.reports.testLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * Generate test log file.
 */
public class TestLogCreator {

    /**
     * Replaced on each createReport call and closed in its finally block.
     */
    private StorageDriver storageDriver;

    /**
     * Create a report to the the BProgram trace storages. The logs are configured using {@link RunOptions} options
     *
     * @param options test run options
     * @throws TorrotroException
     */
    public void createReport(RunOptions options) throws TorrotroException {
        storageDriver = new SqliteStorageDriver(options);
        try {
            // Create the report directory.
            Path defaultOutputFolder = options.getLocation(RunOptions.ProjectLocation.Reports);
            // An explicit destination takes precedence over the project's default reports
            // location.
            Path outDir = options.getDestination().orElse(defaultOutputFolder).normalize();
            Main.log.info("Generating report in " + outDir.toAbsolutePath().normalize());
            // Creates any missing parent folders; a failure here goes to the catch block, which
            // halts with an IO error code.
            Files.createDirectories(outDir);

            // Configure report generators
            Set<TestLogReportCreator> tdc = createCreators(options);
            tdc.forEach(c -> c.startReport(outDir, options));

            generateSuitesPages(options, tdc);

            Main.log.info("Done creating TestLog report");
        } catch (IOException ex) {
            Main.log.error("Error creating report directory").logError(ex);
            Main.halt(ExitCode.IOError);
        } finally {
            storageDriver.close();
        }
    }

    private void generateSuitesPages(RunOptions options, Set<TestLogReportCreator> tdc) {
        List<SuiteRunEntry> suites = storageDriver.getAllSuites();
        Map<Integer, SuiteRunMetadata> mdMap = new HashMap<>();
        for (SuiteRunEntry suite : suites) {
            // process a single suite "page"
            SuiteRunMetadata md = storageDriver.getSuiteRunMd(suite.getId());

            // getAllRuns supplies the run ids; each run is then loaded again by id through
            // getFullRun before it is handed to the creators.
            List<SingleRunEntry> runsInSuite = storageDriver.getAllRuns(suite.getId()).stream()
                    .map(run -> storageDriver.getFullRun(run.getId())).collect(Collectors.toList());

            tdc.forEach(c -> c.processSuitePage(options, suite, md, runsInSuite));
            // A suite's run pages are written right after its suite page, before the next suite is
            // read.
            generateRunsPages(options, tdc, runsInSuite);

            // Keyed by the metadata's own id, and endReport receives the map in that form.
            mdMap.put(md.getId(), md);
        }

        // Called only after every suite has been processed, so the index sees the complete list.
        tdc.forEach(c -> c.endReport(suites, mdMap, options));

    }

    private void generateRunsPages(RunOptions options, Set<TestLogReportCreator> tdc, List<SingleRunEntry> allSingleRuns) {

        for (SingleRunEntry run : allSingleRuns) {
            tdc.forEach(c -> c.processRunPage(options, run));
        }

    }

    private Set<TestLogReportCreator> createCreators(RunOptions options) {
        // With no formats configured, HTML is the only output.
        if (options.getOutputFormats().isEmpty()) {
            return Collections.singleton(new HtmlTestLogCreator());
        }
        Set<TestLogReportCreator> retVal = new HashSet<>();
        for (String format : options.getOutputFormats()) {
            // Formats are matched without regard to case; pdf and the excel names only log a
            // warning, and unrecognized names are ignored, so the set can be empty and then no
            // report files are written.
            format = format.toLowerCase();
            switch (format) {
                case "html":
                    retVal.add(new HtmlTestLogCreator());
                    break;
                case "pdf":
                    Main.log.warn("PDF format not supported yet");
                    break;
                case "excel":
                case "xls":
                case "xlsx":
                    Main.log.warn("Excel format not supported yet");
                    break;
            }
        }
        return retVal;
    }
}
