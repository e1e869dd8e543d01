/*
 * Collects combinations in a set, dropping equal ones, and writes them all as delimited text only
 * when done is called. The header holds the sorted union of input keys followed by the sorted
 * expected keys in parentheses. Each row gives, per column, that key's values joined by
 * subDelimiter, or an empty field when the combination lacks the key.
 */
package torrotro.combinatorials.listing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DelimitedCombinationWriter implements CombinationWriter {

    private final Path outputFile;
    private final Set<Combination> combinations = new HashSet<>();
    private final String delimiter;
    private final String subDelimiter;

    public DelimitedCombinationWriter(String aDelimiter, String aSubDelimiter, Path outputFile) {
        this.outputFile = outputFile;
        delimiter = aDelimiter;
        subDelimiter = aSubDelimiter;
    }

    @Override
    public void start() {
        /*no op*/
    }

    @Override
    public void write(Combination cmb) {
        combinations.add(cmb);
    }

    @Override
    public void done() {
        Set<String> inputHeaders = new HashSet<>();
        Set<String> expectedHeaders = new HashSet<>();
        combinations.forEach(c -> {
            inputHeaders.addAll(c.getInputs().keySet());
            expectedHeaders.addAll(c.getExpected().keySet());
        });
        List<String> inputTitles = inputHeaders.stream().sorted()
                .collect(Collectors.toList());

        // The bare expected keys are kept for value lookup, since the parenthesized titles are
        // only for the header.
        List<String> expectedKeys = expectedHeaders.stream().sorted()
                .collect(Collectors.toList());
        List<String> expectedTitles = expectedKeys.stream()
                .map(s -> "(" + s + ")")
                .collect(Collectors.toList());
        // newBufferedWriter with no options replaces any existing file; an IOException is rethrown
        // unchecked.
        try (BufferedWriter out = Files.newBufferedWriter(outputFile)) {

            out.write(Stream.concat(inputTitles.stream(), expectedTitles.stream())
                    .collect(Collectors.joining(delimiter)));
            out.newLine();

            // Rows follow HashSet iteration order, not the order combinations arrived in.
            for (Combination c : combinations) {

                out.write(Stream.concat(mapToLine(c.getInputs(), inputTitles),
                        mapToLine(c.getExpected(), expectedKeys))
                        .collect(Collectors.joining(delimiter)));
                out.newLine();
            }
        } catch (IOException ex) {
            throw new RuntimeException("Failed writing output file", ex);
        }

    }

    private Stream<String> mapToLine(Map<String, Set<String>> map,
            List<String> keys) {
        return keys
                .stream()
                .map(k -> map.containsKey(k) ? stringify(map.get(k)) : "");
    }

    /**
     * Values come out in the set's iteration order, which is sorted for sets built by Combination;
     * for example {"a","b"} with "|" gives "a|b".
     */
    private String stringify(Set<String> set) {
        if (set.isEmpty()) {
            return "";
        } else if (set.size() == 1) {
            return set.iterator().next();
        } else {
            return String.join(subDelimiter, set);
        }
    }

}
