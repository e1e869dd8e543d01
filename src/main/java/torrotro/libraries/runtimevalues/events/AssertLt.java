/*
 * Succeeds only when the first runtime value is strictly smaller than the second, after both are
 * turned into doubles. Numbers are used as they are, and other values are parsed from their
 * trimmed text with root-locale rules. A parse failure produces an error record that names the
 * offending operand.
 */
package torrotro.libraries.runtimevalues.events;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import torrotro.reports.ActuationRecord;

/**
 * Event requesting a comparison between two numeric values.
 * <p>
 * This is useful for comparing values known only at runtime, which might be wildcards, or whatnot.
 * </p>
 * 
 */
public class AssertLt extends ComparisonOpEvent {
    private AssertLt() {
    }

    public AssertLt(String aV1, String aV2) {
        super(("AssertLt(" + aV1 + "," + aV2 + ")"), aV1, aV2);
    }

    @Override
    protected ActuationRecord executeImpl(Object actualV1, Object actualV2) {
        // Starts at v1 and moves to v2 once the first parse succeeds, so the catch block knows
        // which operand failed.
        String cur = v1;
        try {
            // Only the leading numeric part of the text is read: "7 items" parses as 7, while "x7"
            // throws ParseException.
            Number n1 = (actualV1 instanceof Number) ? (Number)actualV1 : NumberFormat.getNumberInstance(Locale.ROOT).parse(actualV1.toString().trim());
            cur = v2;
            Number n2 = (actualV2 instanceof Number) ? (Number)actualV2 : NumberFormat.getNumberInstance(Locale.ROOT).parse(actualV2.toString().trim());
            
            // Strict comparison: 3 versus 3 fails here, but the same pair passes AssertLe.
            if ( n1.doubleValue() < n2.doubleValue() ) {
                return ActuationRecord.success();
            } else {
                return ActuationRecord.fail(n1 + " is not less than " + n2);
            }
        } catch ( ParseException | NumberFormatException nfe ) {
            // The reported actual value is the raw object that failed to parse, not its trimmed
            // text.
            String explanation = "Expecting '" + cur + "' to have numeric values. Actual:'" + (cur.equals(v1)? actualV1: actualV2) + "'";
            return ActuationRecord.error(nfe, explanation );
        }
    }
}
