/*
 * Defines the life cycle of a test-book writer: startBook once, processSingleScenario once per
 * scenario, then endBook, after which getTestBookPath gives the written book's path.
 */
package torrotro.testbooks;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.nio.file.Path;
import java.util.List;

import torrotro.configs.RunOptions;

public interface TestBookCreator {
    void startBook(List<List<BEvent>> ensemble, Path baseOut, RunOptions options);
    void processSingleScenario(TestBookScenario mdl, List<BEvent> trace, RunOptions options);
    void endBook(List<TestBookScenario> scenarios, List<List<BEvent>> traces, RunOptions options);
    Path getTestBookPath();
}
