/*
 * Picks a fixed-size test suite from a sampled set of event sequences by random search. It first
 * scores the prefix taken in the sample's own iteration order. It then shuffles and scores a fresh
 * prefix NUM_OF_ITERATIONS times, keeping the highest-ranked suite. An optional Statistics object
 * receives the mean rank of the shuffled candidates.
 */
package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * run on the sample set n times and return the best scoring test suite
 */
public class BruteForceOptimizer implements OptimizerInterface {
    private final Statistics statistics;
    private final int NUM_OF_ITERATIONS;

    public BruteForceOptimizer(int NUM_OF_ITERATIONS, Statistics statistics) {
        this.NUM_OF_ITERATIONS = NUM_OF_ITERATIONS;
        this.statistics = statistics;
    }
    public BruteForceOptimizer(int NUM_OF_ITERATIONS) {
        this.NUM_OF_ITERATIONS = NUM_OF_ITERATIONS;
        this.statistics = null;
    }

    @Override
    public Set<List<BEvent>> optimize(Set<List<BEvent>> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        ArrayList<List<BEvent>> list = new ArrayList<>(sample);
        // Clamping keeps subList in range when the sample holds fewer sequences than requested,
        // and an empty sample yields an empty suite.
        int suiteSize = Math.min(SUITE_SIZE, list.size());
        HashSet<List<BEvent>> bestSuite = new HashSet<>(list.subList(0, suiteSize));
        double bestRank = rankingFunction.rankTestSuite(bestSuite);

        for (int i = 0; i < NUM_OF_ITERATIONS; i++) {
            Collections.shuffle(list);
            HashSet<List<BEvent>> candidateSuite = new HashSet<>(list.subList(0, suiteSize));
            double candidateRank = rankingFunction.rankTestSuite(candidateSuite);

            // Strict comparison keeps the earlier suite on ties, so the starting suite wins unless
            // a candidate beats it.
            if (candidateRank > bestRank) {
                bestSuite = candidateSuite;
                bestRank = candidateRank;
            }
            if (statistics != null) {
                statistics.average += candidateRank;
            }
        }
        if (statistics != null) {
            // With zero iterations this divides 0.0 by 0 and gives NaN; the starting suite's rank
            // is never part of the average.
            statistics.average /= NUM_OF_ITERATIONS;
        }

        return bestSuite;
    }

    public static class Statistics {
        public double average = 0;
    }
}
