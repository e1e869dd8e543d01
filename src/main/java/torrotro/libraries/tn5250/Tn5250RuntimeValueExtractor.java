package torrotro.libraries.tn5250;

import torrotro.runtimevalues.RuntimeValueExtractionException;
import torrotro.runtimevalues.RuntimeValueExtractor;

/**
 * Extracts a value from the current screen of a TN5250 terminal. URL format:
 * {@code tn5250:<row>,<column>,<length>} (1-based, as on the screen), e.g. {@code tn5250:3,10,8}.
 * The value is the text at that place, trimmed.
 */
public class Tn5250RuntimeValueExtractor implements RuntimeValueExtractor {

    private final Tn5250Actuator actuator;

    public Tn5250RuntimeValueExtractor(Tn5250Actuator actuator) {
        this.actuator = actuator;
    }

    @Override
    public Object extract(String url) throws RuntimeValueExtractionException {
        try {
            // Everything after the first ':' is split on commas: "tn5250:3,10,8" gives row 3,
            // column 10, length 8.
            String[] place = url.substring(url.indexOf(':') + 1).split(",");
            // Rows are 1-based, so row 3 is line index 2. Lines are split on "\n" only.
            String line = actuator.screen().split("\n")[Integer.parseInt(place[0].trim()) - 1];
            int column = Integer.parseInt(place[1].trim()) - 1;
            // Column 10 with length 8 is substring(9, 17). A line too short for the span throws.
            return line.substring(column, column + Integer.parseInt(place[2].trim())).trim();
        } catch (Exception e) {
            throw new RuntimeValueExtractionException("Cannot extract '" + url + "' from the TN5250 screen: " + e, e);
        }
    }
}
