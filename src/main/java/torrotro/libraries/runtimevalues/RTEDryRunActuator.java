/*
 * Handles runtime-value events in dry-run mode by only logging them and reporting success, so
 * nothing is extracted, stored or compared. Any other event gets an empty result.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.libraries.runtimevalues.events.RuntimeValuesEvent;
import torrotro.reports.ActuationRecord;

/**
 * Actuator for the Runtime Values library, acting in Dry-Run mode.
 * 
 */
class RTEDryRunActuator implements Actuator {
    @Override
    public Optional<ActuationRecord> actuate(BProgram bp, BEvent event) {
        if (event instanceof RuntimeValuesEvent) {
            Main.log.info("RTVs: " + event);
            return Optional.of(ActuationRecord.ok());
        }
        // An empty result marks the event as not handled by this actuator.
        return Optional.empty();
    }

	@Override
	public void clean() {
		// nothing to do	
	}
}
