package torrotro.libraries.tn5250;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationRecord;
import torrotro.reports.LoggerArtifact;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

/**
 * Drives a TN5250 terminal, reached over HTTP at a base URL (ending with '/'). Nothing is connected
 * before the first action.
 * <p>
 * Events: data {@code {lib:"TN5250", verb, value}}, where verb is
 * <ul>
 * <li>{@code "type"}: types the text {@code value} into the field at the cursor;</li>
 * <li>{@code "key"}: presses the key {@code value} (e.g. "Enter", "Tab", "F3");</li>
 * <li>{@code "assertText"}: fails unless the screen contains the text {@code value}.</li>
 * </ul>
 * Texts may hold runtime-value placeholders.
 * </p><p>
 * Protocol: {@code GET <url>screen} answers the screen, as text lines;
 * {@code POST <url>type} (the text as body) and {@code POST <url>key} (the key name as body) act,
 * and answer the screen after the action.
 * </p>
 */
public class Tn5250Actuator implements Actuator {

    private final String url;

    public Tn5250Actuator(String url) {
        this.url = url;
    }

    @Override
    public Optional<ActuationRecord> actuate(BProgram bp, BEvent event) {
        // Empty means this actuator does not handle the event: the data is not a map, or its "lib"
        // is not "TN5250".
        if (!(event.getData() instanceof Map) || !Tn5250Library.JS_NAME.equals(((Map<?, ?>) event.getData()).get("lib"))) {
            return Optional.empty();
        }
        Map<?, ?> data = (Map<?, ?>) event.getData();
        // String.valueOf turns a missing key into the text "null" rather than throwing. A missing
        // verb therefore reaches the unknown-verb error.
        String verb = String.valueOf(data.get("verb"));
        // Placeholders are resolved before sending, so the terminal receives the final text.
        String value = RunTimeVarsAndRandomStringsManager.setRuntimeParts(String.valueOf(data.get("value")));
        ActuationRecord record;
        String screen;
        try {
            switch (verb) {
                case "type":
                case "key":
                    // The verb doubles as the path: "type" posts to <url>type and "key" posts to
                    // <url>key. The answer is the screen after the action.
                    screen = send(HttpRequest.newBuilder(URI.create(url + verb)).POST(HttpRequest.BodyPublishers.ofString(value)));
                    record = ActuationRecord.ok();
                    break;
                case "assertText":
                    // assertText only reads the screen and does not act. It reports SUCCESS on a
                    // match, unlike the OK reported by actions.
                    screen = screen();
                    record = screen.contains(value) ? ActuationRecord.success()
                            : ActuationRecord.fail("Screen does not contain '" + value + "'");
                    break;
                default:
                    // An unknown verb yields an error record with no screen artifact.
                    return Optional.of(ActuationRecord.error(new IllegalArgumentException("TN5250: Unknown verb '" + verb + "'")));
            }
        } catch (IOException | InterruptedException e) {
            // Network failures and non-200 answers both end here as an error record, with no
            // screen attached.
            return Optional.of(ActuationRecord.error(e, "TN5250 terminal at " + url + ": " + e));
        }
        // Reached only with a screen in hand. The screen is attached as UTF-8 text to both OK and
        // assert records.
        record.add(new LoggerArtifact("Screen", screen.getBytes(StandardCharsets.UTF_8), "text/plain"));
        return Optional.of(record);
    }

    /** @return the current screen of the terminal. */
    public String screen() throws IOException, InterruptedException {
        // Tn5250RuntimeValueExtractor also reads the screen through this method.
        return send(HttpRequest.newBuilder(URI.create(url + "screen")).GET());
    }

    private String send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // A new HttpClient is built for every request.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status other than 200 becomes an IOException that carries the body, and actuate
        // reports it as an error.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    @Override
    public void clean() {}
}
