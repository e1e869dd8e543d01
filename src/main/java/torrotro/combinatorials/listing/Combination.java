/*
 * Holds one combination as two maps from a key to a sorted set of values, one for inputs and one
 * for expected results. Values added under the same key accumulate in that key's set. Equality
 * compares both maps, while the hash uses only the inputs, so equal objects still hash alike. The
 * getters return the live maps, not copies.
 */
package torrotro.combinatorials.listing;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class Combination {

    private final Map<String, Set<String>> inputs = new HashMap<>();
    private final Map<String, Set<String>> expecteds = new HashMap<>();

    public void addInput(String key, String value) {
        add(inputs, key, value);
    }

    public void addExpected(String key, String value) {
        add(expecteds, key, value);
    }

    /**
     * The first value for a key creates a TreeSet, so later reads iterate values in sorted order
     * and a repeated value is stored once.
     */
    private void add(Map<String, Set<String>> map, String key, String value) {
        Set<String> existingSet = map.get(key);
        if (existingSet != null) {
            existingSet.add(value);
        } else {
            Set<String> newSet = new TreeSet<>();
            newSet.add(value);
            map.put(key, newSet);
        }
    }

    public Map<String, Set<String>> getInputs() {
        return inputs;
    }

    public Map<String, Set<String>> getExpected() {
        return expecteds;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.inputs);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Combination other = (Combination) obj;
        if (!Objects.equals(this.inputs, other.inputs)) {
            return false;
        }
        return Objects.equals(this.expecteds, other.expecteds);
    }

    
}
