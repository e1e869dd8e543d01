/*
 * Builds one testcase XML line for each completed test and counts failures and errors as they
 * come. The message of a failed test is the first failing actuation since that test started.
 * testRunFinished joins the lines into a testsuite document, and it must run before writeToFile,
 * because the report is only composed there.
 */
package torrotro.reports;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationResult.RESULT;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.util.StringUtils;

/**
 * Records the results of the tests in a suite, and writes them as a JUnit XML report.
 */
public class JUnitReporter extends SuiteExecutionReporter {

    /**
     * Used as the suite and class name when suiteStarted is never called.
     */
    private String suiteName = "provengo";
    private String problem;
    private int failures, errors;
    private final List<String> testCases = new ArrayList<>();
    private String report;

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        suiteName = projectName;
    }

    @Override
    public void testStarted(LocalDateTime startTime) {
        // Clearing here keeps a problem from one test out of the report of the next.
        problem = null;
    }

    @Override
    public void eventSelected(Scriptable scope, BEvent bEvent) {
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationRecord actuationRecord, Actuator actuator) {
        // Only the first failing actuation of a test is kept, and later ones are ignored.
        if (problem == null && actuationRecord.notOk()) {
            problem = bEvent.getName() + ": " + actuationRecord.getResult().getMessage();
        }
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
    }

    @Override
    protected void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, RESULT result) {
        String body = "";
        if (result == RESULT.FAIL || result == RESULT.ERROR) {
            String tag = (result == RESULT.FAIL) ? "failure" : "error";
            // If the test failed without a failing actuation, problem is null and the message
            // attribute is empty.
            body = "<" + tag + " message=\"" + esc(problem) + "\"/>";
            if (result == RESULT.FAIL) failures++; else errors++;
        }
        // Example: the third test, taking 1534 ms, gets name test-3 and time 1.534; Locale.ROOT
        // keeps the decimal point whatever the default locale.
        testCases.add(String.format(Locale.ROOT, "  <testcase classname=\"%s\" name=\"test-%d\" time=\"%.3f\">%s</testcase>",
                esc(suiteName), testCases.size() + 1, Duration.between(startTime, endTime).toMillis() / 1000.0, body));
    }

    /** Composes the report from the tests recorded so far. */
    public void testRunFinished() {
        report = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<testsuite name=\"%s\" tests=\"%d\" failures=\"%d\" errors=\"%d\">%n%s%n</testsuite>%n",
                esc(suiteName), testCases.size(), failures, errors, String.join(System.lineSeparator(), testCases));
    }

    public void writeToFile(String fileName) throws IOException {
        Files.writeString(Path.of(fileName), report);
    }

    private static String esc(String s) {
        // Null becomes an empty string, so an attribute is never given the text null.
        return s == null ? "" : StringUtils.htmlSanitize(s, false);
    }
}
