/*
 * Lets any BPjs runner listener be used where this listener type is required, by wrapping it in an
 * adapter that forwards each callback unchanged to the wrapped listener. The adapter adds no
 * state, filtering or reordering, so the wrapped listener sees exactly the calls, in the same
 * order, that the runner makes on the adapter.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

public interface TorrotroScenarioListener extends BProgramRunnerListener {
    /**
     * The returned object keeps only the captured lst; a null lst is not rejected here, and the
     * failure appears as a NullPointerException on the first forwarded callback.
     */
    public static TorrotroScenarioListener wrap(BProgramRunnerListener lst) {
        return new TorrotroScenarioListener(){

            // Each override passes its arguments straight through and returns nothing of its own,
            // so exceptions thrown by the wrapped listener propagate to the caller.
            @Override
            public void starting(BProgram bprog) {
                lst.starting(bprog);
            }

            @Override
            public void started(BProgram bp) {
                lst.started(bp);
            }

            @Override
            public void superstepDone(BProgram bp) {
                lst.superstepDone(bp);
            }

            @Override
            public void ended(BProgram bp) {
                lst.ended(bp);
            }

            @Override
            public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
                lst.assertionFailed(bp, theFailedAssertion);
            }

            @Override
            public void bthreadAdded(BProgram bp, BThreadSyncSnapshot theBThread) {
                lst.bthreadAdded(bp,theBThread);
            }

            @Override
            public void bthreadRemoved(BProgram bp, BThreadSyncSnapshot theBThread) {
                lst.bthreadRemoved(bp,theBThread);
            }

            @Override
            public void bthreadDone(BProgram bp, BThreadSyncSnapshot theBThread) {
                lst.bthreadDone(bp,theBThread);
            }

            @Override
            public void eventSelected(BProgram bp, BEvent theEvent) {
                lst.eventSelected(bp, theEvent);
            }

            @Override
            public void halted(BProgram bp) {
                lst.halted(bp);
            }
        };
    }

}
