/*
 * Lists combinations by running a depth-first verification of the program with a
 * CombinationCompleteInspection attached, so each completed trace becomes a reported combination.
 * The inspection's listener counts results, forwards each to the writer and raises a stop flag at
 * the limit. The progress listener opens the writer when verification starts, closes it when done,
 * and tells the verifier whether to keep going after each finding. setWriter must be called before
 * start, and resultCount is not reset between runs.
 */
package torrotro.combinatorials.listing;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ForgetfulVisitedStateStore;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.concurrent.atomic.AtomicBoolean;

import torrotro.Main;

public class CombinationsGenerator {

    private CombinationWriter writer;
    /**
     * -1 means no limit: resultCount is 1 or more when compared, so it never matches.
     */
    private long maxResults = -1;
    private long resultCount = 0;

    public void start(BProgram bprog) throws Exception {
        DfsBProgramVerifier vfr = new DfsBProgramVerifier();
        CombinationCompleteInspection cci = new CombinationCompleteInspection();
        vfr.addInspection(cci);
        vfr.setMaxTraceLength(-1);
        vfr.setVisitedStateStore(new ForgetfulVisitedStateStore());
        final AtomicBoolean shouldStop = new AtomicBoolean(false);
        cci.setListener(c -> {
            resultCount++;
            // With maxResults 5, the fifth result sets the flag and violationFound then returns
            // false.
            if (resultCount == maxResults) {
                shouldStop.set(true);
            }
            writer.write(c);
            if ((resultCount % 100) == 0) {
                Main.log.info(String.format("%,d combinations", resultCount));
            }
        });
        vfr.setProgressListener(new DfsBProgramVerifier.ProgressListener() {
            @Override
            public void started(DfsBProgramVerifier vfr) {
                writer.start();
            }

            @Override
            public void iterationCount(long count, long statesHit, DfsBProgramVerifier vfr) { /*no op */ }

            @Override
            public void maxTraceLengthHit(ExecutionTrace aTrace, DfsBProgramVerifier vfr) {/*no op */ }

            @Override
            public boolean violationFound(Violation aViolation, DfsBProgramVerifier vfr) {
                return !shouldStop.get();
            }

            @Override
            public void done(DfsBProgramVerifier vfr) {
                writer.done();              
            }
        });

        vfr.verify(bprog);
    }

    public long getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

    public long getResultCount() {
        return resultCount;
    }

    public void setWriter(CombinationWriter writer) {
        this.writer = writer;
    }

}
