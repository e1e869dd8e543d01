package torrotro.libraries.runtimevalues.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RuntimeValueStorage;

/**
 * (Abstract) Event requesting the execution of an action based on the runtime values.
 * 
 */
public abstract class RuntimeValuesEvent extends BEvent {
    protected RuntimeValuesEvent() {
    }
    
    public RuntimeValuesEvent(String aName) {
        super(aName);
    }

    public RuntimeValuesEvent(String aName, Object someData) {
        super(aName, someData);
    }
    
    /**
     * Called by the actuator with its current storage. The returned record is the actuation
     * result.
     */
    public abstract ActuationRecord execute( RuntimeValueStorage rvs );
}
