/*
 * Picks a fixed-size subset of recorded test traces that scores best under a JavaScript ranking
 * function defined in the model. go sets up the model program and looks up that function in its
 * global scope. It then builds the configured optimizer, reads and deduplicates the samples, and
 * passes them to the optimizer with rankATestSuite as the scoring callback. rankATestSuite uses
 * the rankFunc and scope fields that go sets, so it can only run after go has found the function.
 * The chosen suite is scored once more for the log and then written out as JSON.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.coverage.BruteForceOptimizer;
import torrotro.coverage.GeneticOptimizer;
import torrotro.coverage.OptimizerInterface;
import torrotro.runsourceio.JsonTraceCodec;

public class EnsembleMode implements RunMode {

    public static final String DEFAULT_OUTPUT_NAME = "ensemble.json";
    /**
     * Set when the object is built, so the logged duration counts from construction rather than
     * from the start of go.
     */
    Instant start = Instant.now();
    /**
     * Static, so the cast warning is printed at most once per JVM, across all instances.
     */
    private static boolean warned = false;
    private Function rankFunc;
    private Scriptable scope;

    /**
     * Uses the configured optimizer to compute an optimal ensemble of tests from the samples file,
     * and writes the ensemble to a file.
     *
     * @param opt           run options
     * @throws TorrotroException when the output directory cannot be prepared
     */
    @Override
    public void go(RunOptions opt) throws TorrotroException {

        TorrotroBProgram program = Main.setupBProgram(opt);
        program.setup();
        this.scope = program.getGlobalScope();

        // Extract the RANKING_FUNCTION
        String rankingFunctionName = opt.get(Config.Keys.RANKING_FUNCTION, String.class);
        // The function is looked up by name in the model's global scope. A missing name or a
        // non-function value leaves rankFunc null, and the branch below reports that as an error.
        Object fct = scope.get(rankingFunctionName, scope); // get the function

        if (fct instanceof Function) {
            rankFunc = (Function) fct;   // get the function
        }

        Main.log.swapStage("ENSEMBLER");
        if (rankFunc == null) {
            Main.log.error("Could not find Ranking Function called: " + opt.get(Config.Keys.RANKING_FUNCTION, String.class));
        } else {
            // Only the brute-force optimizer is given this object; the genetic optimizer never
            // receives it.
            BruteForceOptimizer.Statistics statistics = new BruteForceOptimizer.Statistics();
            OptimizerInterface optimizer = null;
            switch (opt.get(Config.Keys.OPTIMIZER, String.class)) {
                case "brute-force":
                    optimizer = new BruteForceOptimizer(opt.get(Config.Keys.ITERATIONS, int.class), statistics);
                    break;
                case "genetic":
                    optimizer = new GeneticOptimizer(
                            opt.get(Config.Keys.CROSSOVER_PROB, double.class),
                            opt.get(Config.Keys.MUTATION_PROB, double.class),
                            opt.get(Config.Keys.NUM_OF_GENERATIONS, int.class),
                            opt.get(Config.Keys.MAX_PHENOTYPE_AGE, int.class));
                    break;
                default:
                    Main.log.error("Unknown optimizer: " + opt.get(Config.Keys.OPTIMIZER, String.class));
                    Main.halt(ExitCode.BadRequest);
            }

            // Read samples from file
            JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(this.scope);
            Path sampleFile = opt.getRunSourceFilePath("samples.json", Config.Keys.ENSEMBLE_SOURCE);
            Main.log.info(String.format("Reading samples file %s.", sampleFile));
            List<List<BEvent>> sampleEvents = jsonTraceCodec.decode(sampleFile);
            // The LinkedHashSet drops duplicate traces and keeps file order, so three identical
            // traces count as one sample in the size check below.
            LinkedHashSet<List<BEvent>> samples = new LinkedHashSet<>(sampleEvents);
            Main.log.info(String.format("Read %,d samples.", samples.size()));

            Main.log.info("Computing an optimal ensemble of tests.");
            int suiteSize = opt.get(Config.Keys.SUITE_SIZE, int.class); // desired suite size
            // For example, asking for a suite of 10 from 8 distinct samples halts with BadRequest,
            // because no subset of that size exists.
            if (suiteSize > samples.size()) {
                Main.log.error("Desired suite size is larger than the number of samples.");
                Main.halt(ExitCode.BadRequest);
            }
            Set<List<BEvent>> testSuite = optimizer.optimize(samples, suiteSize, this::rankATestSuite);

            Main.log.info(String.format("Ensemble created (duration %,d seconds).", Duration.between(start, Instant.now()).getSeconds()));
            if (statistics.average != 0) {
                Main.log.info(String.format("Average score of a random ensemble is %.3f.", statistics.average));
            }
            // rankATestSuite is called again here to report the score of the final suite.
            Main.log.info(String.format("%s generated an ensemble of size %d with rank %.3f.", optimizer.getClass().getSimpleName(), testSuite.size(), rankATestSuite(testSuite)));


            //Write ensemble to file
            Path defaultOutputPath = opt.getLocation(RunOptions.ProjectLocation.RunSource).resolve(DEFAULT_OUTPUT_NAME);
            Path outFile = opt.getDestinationFilePath(defaultOutputPath);
            RunMode.handleOutputDirectory(defaultOutputPath, outFile);
            Main.log.info("Writing the generated ensemble to " + outFile.toAbsolutePath().normalize());
            jsonTraceCodec.encode(outFile, testSuite);
        }
    }

    /**
     * Scores a suite by calling the JavaScript ranking function with one array argument that holds
     * one event array per trace. Needs go to have set rankFunc and scope first.
     */
    public double rankATestSuite(Set<List<BEvent>> testSuite) {
        // Each enter is matched by the exit in the finally block, so the Rhino context is released
        // on every path.
        Context context = Context.enter();
        double rank;
        try {
            Object result = rankFunc.call(context, scope, scope, new Object[]{testSuite.stream().map(List::toArray).toArray()});

            // A JavaScript integer comes back as an Integer and is widened here. Any other result
            // that is not a Double makes the cast throw ClassCastException, which is caught below.
            if (result instanceof Integer) {
                rank = (double) ((Integer) result);
            } else {
                rank = (double) result;
            }
        } catch (ClassCastException cce) {
            if (!warned) {
                warned = true;
                Main.log.warn("Some (possibly all) answers of ranking_function could not be casted to double. Assuming that the rank is 0 for these cases.");
            }
            // A result that cannot be converted scores 0 instead of stopping the run.
            rank = 0;
        } catch (RhinoException ecmaError) {
            // A script error in the ranking function stops the run with JSError. The assignment
            // after halt only keeps rank assigned on this path for the return below.
            Main.log.logError(ecmaError);
            Main.halt(ExitCode.JSError);
            rank = 0;
        } finally {
            Context.exit();
        }
        return rank;
    }
}
