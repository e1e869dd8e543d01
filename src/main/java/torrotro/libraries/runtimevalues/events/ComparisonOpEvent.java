/*
 * Base for events that look up two runtime values by name and compare them. execute fetches both
 * values from the given storage and turns a missing value into an error record. Only after both
 * lookups succeed does it pass the two non-null values to the subclass's executeImpl. Equality and
 * hashing depend on the two names and the concrete class.
 */
package torrotro.libraries.runtimevalues.events;

import java.util.Objects;

import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RuntimeValueStorage;

/**
 * (Abstract) Event requesting a comparison between two (e.g, numeric or otherwise) values.
 * <p>
 * This is useful for comparing values known only at runtime, which might be wildcards, or whatnot.
 * </p>
 * 
 */
public abstract class ComparisonOpEvent extends RuntimeValuesEvent {
    /**
     * These are names of entries in storage, not the values themselves. The no-arg constructor and
     * the setters can leave them null.
     */
    protected String v1, v2;

    public ComparisonOpEvent() {
    }

    public ComparisonOpEvent(String aName, String aV1, String aV2) {
        super(aName);
        v1 = aV1;
        v2 = aV2;
    }

    public String getV1() {
        return v1;
    }

    public void setV1(String v1) {
        this.v1 = v1;
    }

    public String getV2() {
        return v2;
    }

    public void setV2(String v2) {
        this.v2 = v2;
    }

    @Override
    public ActuationRecord execute(RuntimeValueStorage rvs) {
        // Both lookups happen before either check, so the storage is queried for v2 even when v1
        // is missing.
        Object actualV1 = rvs.getValue(v1);
        Object actualV2 = rvs.getValue(v2);

        // v1 is checked first, so when both values are missing only v1 is named in the error.
        if (actualV1 == null) {
            return ActuationRecord.error(new NullPointerException("Value lookup error: '" + v1 + "' not found"));
        }
        if (actualV2 == null) {
            return ActuationRecord.error(new NullPointerException("Value lookup error: '" + v2 + "' not found"));
        }
        
        // so now we have both to compare against each other.
        return executeImpl(actualV1, actualV2);
    }

    /**
     * Called only with both values non-null, so implementations may call methods on them directly.
     */
    protected abstract ActuationRecord executeImpl(Object actualV1, Object actualV2);

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.v1);
        hash = 97 * hash + Objects.hashCode(this.v2);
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
        // Comparing exact classes keeps an AssertLt and an AssertLe over the same two names
        // unequal, even though their hash codes match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ComparisonOpEvent other = (ComparisonOpEvent) obj;
        if (!Objects.equals(this.v1, other.v1)) {
            return false;
        }
        return Objects.equals(this.v2, other.v2);
    }
}
