/*
 * Scores a set of event sequences; optimizers treat higher as better.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Set;

public interface RankingFunction {
    double rankTestSuite(Set<List<BEvent>> testCollection);
}
