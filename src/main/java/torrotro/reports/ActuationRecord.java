/*
 * Pairs an ActuationResult with a list of artifacts; the factory methods build the common result
 * types, the result can be replaced later, and artifacts stay in the order they are added.
 */
package torrotro.reports;

import java.util.ArrayList;
import java.util.List;

import torrotro.reports.ActuationResult.RESULT;

/**
 * What an actuator reports on a single actuation: its result, and the artifacts (screenshots,
 * requests, responses...) logged during it.
 */
public class ActuationRecord {

    private ActuationResult result;
    /**
     * getArtifacts hands out this list itself, so entries a caller adds to it show up in the
     * record.
     */
    private final List<LoggerArtifact> artifacts = new ArrayList<>();

    public ActuationRecord(ActuationResult result) {
        this.result = result;
    }

    public static ActuationRecord ok() {
        return new ActuationRecord(new ActuationResult(RESULT.OK, null));
    }

    public static ActuationRecord success() {
        return new ActuationRecord(new ActuationResult(RESULT.SUCCESS, null));
    }

    public static ActuationRecord fail(String message) {
        return new ActuationRecord(ActuationResult.fail(message));
    }

    public static ActuationRecord fail(String expected, String actual) {
        // Example: fail("200", "404") gives the message Expected '200', but got '404'.
        return fail("Expected '" + expected + "', but got '" + actual + "'");
    }

    public static ActuationRecord error(Throwable cause) {
        return new ActuationRecord(ActuationResult.error(cause));
    }

    public static ActuationRecord error(Throwable cause, String message) {
        return new ActuationRecord(ActuationResult.error(cause, message));
    }

    public ActuationResult getResult() {
        return result;
    }

    public void setResult(ActuationResult result) {
        this.result = result;
    }

    public void add(LoggerArtifact artifact) {
        artifacts.add(artifact);
    }

    public List<LoggerArtifact> getArtifacts() {
        return artifacts;
    }

    /** @return {@code true} iff the actuation failed or had an error. */
    public boolean notOk() {
        // OK, SUCCESS, SKIP and TERMINATED all count as ok here; a record whose result was set to
        // null throws NullPointerException.
        return result.getType() == RESULT.FAIL || result.getType() == RESULT.ERROR;
    }
}
