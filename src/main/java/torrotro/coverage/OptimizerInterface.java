/*
 * Contract for choosing at most SUITE_SIZE event sequences from a sample, guided by a ranking
 * function.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Set;

public interface OptimizerInterface {
    Set<List<BEvent>> optimize(
            Set<List<BEvent>> sample,
            int SUITE_SIZE,
            RankingFunction rankingFunction);
}
