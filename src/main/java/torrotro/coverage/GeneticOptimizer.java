package torrotro.coverage;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import io.jenetics.EnumGene;
import io.jenetics.Genotype;
import io.jenetics.PartiallyMatchedCrossover;
import io.jenetics.PermutationChromosome;
import io.jenetics.SwapMutator;
import io.jenetics.engine.Codec;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.util.ISeq;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Evolves permutations of the sample set, and returns the best scoring test suite
 * (the first SUITE_SIZE tests of the best permutation).
 */
public class GeneticOptimizer implements OptimizerInterface {
    private final double crossoverProb;
    private final double mutationProb;
    private final int generations;
    private final int maxPhenotypeAge;

    /**
     * Jenetics alterers take probabilities in [0, 1]. A phenotype older than maxPhenotypeAge
     * generations is replaced.
     */
    public GeneticOptimizer(double crossoverProb, double mutationProb, int generations, int maxPhenotypeAge) {
        this.crossoverProb = crossoverProb;
        this.mutationProb = mutationProb;
        this.generations = generations;
        this.maxPhenotypeAge = maxPhenotypeAge;
    }

    @Override
    public Set<List<BEvent>> optimize(Set<List<BEvent>> sample, int SUITE_SIZE, RankingFunction rankingFunction) {
        // A genotype is one permutation of the whole sample, and its phenotype is the set of its
        // first SUITE_SIZE tests. For example, with 10 samples and SUITE_SIZE 3, only positions 0
        // to 2 count. If SUITE_SIZE is at least the sample size, the phenotype is the whole
        // sample.
        Codec<Set<List<BEvent>>, EnumGene<List<BEvent>>> codec = Codec.of(
                Genotype.of(PermutationChromosome.of(ISeq.of(sample))),
                gt -> gt.chromosome().stream().limit(SUITE_SIZE)
                        .map(EnumGene::allele)
                        .collect(Collectors.toCollection(HashSet::new)));

        // The ranking function runs JavaScript, whose contexts are bound to a thread:
        // evaluate (and evolve) on the calling thread.
        Engine<EnumGene<List<BEvent>>, Double> engine = Engine.builder(rankingFunction::rankTestSuite, codec)
                .alterers(new PartiallyMatchedCrossover<>(crossoverProb), new SwapMutator<>(mutationProb))
                .maximalPhenotypeAge(maxPhenotypeAge)
                .executor(Runnable::run)
                .build();

        // Runs exactly `generations` generations and decodes the best genotype seen. Jenetics
        // maximizes by default, so higher ranks win.
        return codec.decode(engine.stream().limit(generations).collect(EvolutionResult.toBestGenotype()));
    }
}
