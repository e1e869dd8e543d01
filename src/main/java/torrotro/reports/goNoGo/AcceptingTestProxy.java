/*
 * Lets a b-thread end the current test as accepted: accepting throws AcceptingTest, a
 * FailedAssertionException, when the given name belongs to the row set by setCurrentRowTitle.
 */
package torrotro.reports.goNoGo;

import il.ac.bgu.cs.bp.bpjs.execution.tasks.FailedAssertionException;

import java.io.Serializable;

public class AcceptingTestProxy implements Serializable {
    public static final EndOfReportEvent EndOfReportEvent = new EndOfReportEvent();

    private String currentRowTitle = "";

    void setCurrentRowTitle(String rowTitle) {
        currentRowTitle = rowTitle;
    }

    public void accepting(String btName) {
        // For row "R1", the names "R1" and "R1:a" match but "R12" does not.
        if (btName.equals(currentRowTitle) || btName.startsWith(currentRowTitle + ":")) {
            throw new AcceptingTest();
        }
    }

    @SuppressWarnings("serial")
    public static class AcceptingTest extends FailedAssertionException {
        public AcceptingTest() {
            super("Test is accepted by criterion");
        }
    }

}
