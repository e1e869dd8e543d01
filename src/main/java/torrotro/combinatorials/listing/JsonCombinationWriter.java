/*
 * Streams combinations into a JSON array file: start opens the file and writes "[", write appends
 * one object per combination not seen before, and done writes "]" and closes the file. Calls must
 * follow that order, since out exists only after start. Each object holds an "inputs" and an
 * "expected" object built from the combination's maps.
 */
package torrotro.combinatorials.listing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class JsonCombinationWriter implements CombinationWriter {

    private final Path outputFile;
    private final Set<Combination> combinationsWritten
            = new HashSet<>();
    private BufferedWriter out;

    /**
     * The first object gets no leading comma; every later one is preceded by one, so the array
     * stays valid JSON.
     */
    private boolean isFirst = true;

    public JsonCombinationWriter(Path outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    public void start() {
        try {
            out = Files.newBufferedWriter(outputFile);
            out.append("[");
        } catch (IOException ex) {
            throw new RuntimeException("Failed opening output file for writing", ex);
        }
    }

    @Override
    public void write(Combination cmb) {
        // add returns false for a combination equal to one already written, which skips it.
        if (combinationsWritten.add(cmb)) {
            JSONObject inputs = new JSONObject();
            cmb.getInputs().forEach((key, value) -> {
                // A single value is written as a plain string; any other size, including an empty
                // set, becomes a JSON array.
                if (value.size() == 1) {
                    inputs.putOnce(key, value.iterator().next());
                } else {
                    inputs.putOnce(key, value);
                }
            });
            JSONObject expected = new JSONObject();
            cmb.getExpected().forEach((key, value) -> {
                if (value.size() == 1) {
                    expected.putOnce(key, value.iterator().next());
                } else {
                    expected.putOnce(key, value);
                }
            });

            JSONObject testParams = new JSONObject();
            testParams.putOnce("inputs", inputs);
            testParams.putOnce("expected", expected);

            try {
                if (isFirst) {
                    isFirst = false;
                } else {
                    out.append(",");
                }
                out.append("\n").append(testParams.toString());
            } catch (IOException ex) {
                throw new RuntimeException("Failed writing output file", ex);
            }
        }
    }

    @Override
    public void done() {
        try {
            out.append("\n]");
            out.newLine();
            out.close();
        } catch (IOException ex) {
            throw new RuntimeException("Failed writing output file", ex);
        }
    }

}
