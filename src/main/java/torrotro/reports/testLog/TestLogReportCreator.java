package torrotro.reports.testLog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.reports.reporterV2.db.SuiteRunMetadata;

/**
 * Interface for the creation of a test log reports. Implementing this interfaces allow a test log reporter to create a test log in a different format
 * than the default (html).
 */
public interface TestLogReportCreator {

    /**
     * Called once before any page. Then for each suite processSuitePage runs, followed by
     * processRunPage for each of its runs, and endReport is called once last.
     */
    void startReport(Path baseOut, RunOptions options);

    void processSuitePage(RunOptions options, SuiteRunEntry suite, SuiteRunMetadata suiteMd, List<SingleRunEntry> runs);

    void processRunPage(RunOptions options, SingleRunEntry sre);

    void endReport(List<SuiteRunEntry> suites, Map<Integer, SuiteRunMetadata> suiteMetadata, RunOptions options);
}
