/*
 * A plain BEvent named "EndOfReportEvent" that carries no data.
 */
package torrotro.reports.goNoGo;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

public class EndOfReportEvent extends BEvent {

    public EndOfReportEvent() {
        super("EndOfReportEvent");
    }
}
