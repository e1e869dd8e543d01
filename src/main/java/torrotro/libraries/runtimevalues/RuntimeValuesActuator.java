/*
 * Runs runtime-value events against one storage that all events share until clean is called. Each
 * event does its own work through execute, which receives the storage. clean logs every stored key
 * and value, then replaces the storage with a new one built on the same extractor manager. Other
 * events yield an empty result.
 */
package torrotro.libraries.runtimevalues;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.libraries.runtimevalues.events.RuntimeValuesEvent;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RuntimeValueExtractorManager;
import torrotro.runtimevalues.RuntimeValueStorage;

/**
 * Actuator for the Runtime Values library, containing instance storage and delegating execution to the events, that require it as a parameter.
 * 
 */
class RuntimeValuesActuator implements Actuator {
    private final RuntimeValueExtractorManager rveMgr;
    /**
     * Not final because clean swaps in a new instance, so values stored before clean are no longer
     * visible to later events.
     */
    private RuntimeValueStorage storage;

    public RuntimeValuesActuator(RuntimeValueExtractorManager anRveMgr) {
        rveMgr = anRveMgr;
        storage = new RuntimeValueStorage(rveMgr);
    }

    @Override
    public Optional<ActuationRecord> actuate(BProgram bp, BEvent event) {
        if (event instanceof RuntimeValuesEvent) {
            return Optional.of(((RuntimeValuesEvent) event).execute(storage));
        } else {
            return Optional.empty();
        }
    }
    
	@Override
	public void clean() {
		Main.log.fine("Final Storage Values:");
		// Keys are sorted so the fine-level dump of the storage comes out in a stable order.
		storage.storageKeys().stream().sorted().forEach(k -> Main.log.fine(" " + k + "\t'" + storage.getValue(k) + "'"));
		storage = new RuntimeValueStorage(rveMgr);
	}
}
