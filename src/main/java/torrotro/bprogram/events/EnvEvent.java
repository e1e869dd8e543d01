package torrotro.bprogram.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

/**
 * An event coming from the environment of the b-program. Event selection gives these events priority 0.
 */
public class EnvEvent extends BEvent {
    /**
     * Name and data go to BEvent unchanged; only the class marks the origin.
     */
    public EnvEvent(String name, Object data) {
        super(name, data);
    }
}
