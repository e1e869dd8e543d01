package torrotro.libraries.runtimevalues.events;

import torrotro.reports.ActuationRecord;

/**
 * Event requesting a comparison between two (possibly a generic type of) values.
 * <p>
 * This is useful for comparing values known only at runtime, which might be wildcards, or whatnot.
 * </p>
 * 
 */
public class AssertEq extends ComparisonOpEvent {
    private AssertEq() {
    }

    public AssertEq(String aV1, String aV2) {
        super(("AssertEq(" + aV1 + "," + aV2 + ")"), aV1, aV2);
    }

    @Override
    protected ActuationRecord executeImpl(Object actualV1, Object actualV2) {
        // Uses equals() on the stored objects, so an Integer 5 and a String "5" differ. Null
        // operands are rejected before this point.
        if (actualV1.equals(actualV2)) {
            return ActuationRecord.success();
        } else {
            return ActuationRecord.fail("Expected these values to be the same: " + v1 + ":'" + actualV1 + "', v2:'" + actualV2 + "'.");
        }
    }
}
