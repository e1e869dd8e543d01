/*
 * Carries out CLI events for a running b-program: a CLIEvent runs itself and its record is
 * returned, any other event gets an empty result, and cleanup does nothing.
 */
package torrotro.libraries.cli;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.libraries.cli.events.CLIEvent;
import torrotro.reports.ActuationRecord;

public class CLIActuator implements Actuator {

    @Override
    public Optional<ActuationRecord> actuate(BProgram aBProgram, BEvent anEvent) {
        if (anEvent instanceof CLIEvent) {
            return Optional.of(((CLIEvent)anEvent).execute());
        } else
            return Optional.empty();
    }

    @Override
    public void clean() {

    }
}
