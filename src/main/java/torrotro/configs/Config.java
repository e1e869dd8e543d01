package torrotro.configs;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Config {
  private final Map<String, Object> properties;

  /**
   * An enum of the application's valid configuration keys and overrides namespace keys. It helps
   * avoid typos.
   */

  public enum Keys {
    ACTION_DELAY("selenium.action-delay"),
    AFTER_FAILURE("run.scripts.after-failure"),
    AFTER_SUCCESS("run.scripts.after-success"),
    BATCH_MODE,
    BEFORE_TEST("run.scripts.before-test"),
    COMMAND,
    CONFIG,
    CROSSOVER_PROB("ensemble.genetic.crossover-prob"),
    CUSTOM,
    DELETE_PREVIOUS("sample.delete-previous"),
    DRY_RUN("run.dry"),
    ENSEMBLE_SOURCE("ensemble.dry"),
    FORMAT("output.format"),
    HIGHLIGHT_FILE("source.highlight"),
    ITERATIONS("ensemble.iterations"),
    JUNIT_REPORT_FILE,
    LOGS_OFFLINE("output.offline"),
    MAX_WINDOWS("selenium.max-windows"),
    MAX_DEPTH("run.max-depth"),
    MAX_LENGTH("sample.max-length"),
    MAX_PHENOTYPE_AGE("ensemble.genetic.max-phenotype-age"),
    MUTATION_PROB("ensemble.genetic.mutation-prob"),
    NO_COLOR,
    NOT_GROWING_THRESHOLD("sample.not-growing-threshold"),
    NUM_OF_GENERATIONS("ensemble.genetic.generation-count"),
    NUM_TESTS,
    OBJECT_PROB("sample.object-prob"),
    OPTIMIZER("ensemble.optimizer"),
    OUTPUT_FILE("output.file"),
    VIEWER_HTML("viewer.html"),
    VIEWER_PDF("viewer.pdf"),
    PROFILE,
    PROJECT_PATH,
    RANDOM_SEED,
    RANKING_FUNCTION("ensemble.ranking-function"),
    REPORT_CONF("report.conf"),
    REPORT_TYPE("report.type"),
    RUN_SOURCE("run.source"),
    SAMPLE_SIZE("sample.size"),
    SELENIUM_BROWSER("selenium.browser"),
    SELENIUM_SERVER("selenium.server"),
    SELENIUM_IMPLICIT_WAIT("selenium.implicit-wait"),
    SETUP("run.scripts.setup"),
    SHOW_SESSIONS("selenium.show-sessions"),
    /**
     * Changes the style of the visualized graph. Possible values are:
     * <ul>
     * <li><b>raw</b>
     * <li><b>styled</b>
     * <li><b>full</b>
     * </ul>
     */
    STYLE("visualization.style"),
    GEN_SCRIPTS_SUFFIX("gen-scripts.suffix"),
    SUITE_SIZE("ensemble.size"),
    TEARDOWN("run.scripts.teardown"),
    GEN_BOOK_SOURCE("test-book.source"),
    TN5250("tn5250.server"),
    USE_SHALLOW_EQUALS,
    RUN_ID("source.run-id"),
    VERBOSE,
    WISH_PROB("sample.wish-prob"),
    CHARSET("report.charset"),
    GEN_SCRIPTS_CREATOR_FUNCTION("gen-scripts.creator-function"),
    GEN_SCRIPTS_SOURCE("gen-scripts.source");


    /**
     * Some keys use the config tree structure, some don't. Default return value is the key name in
     * lower case.
     */
    String label;

    Keys(String label) {
      this.label = label;
    }

    Keys() {
    }

    public String getLabel() {
      return label != null ? label : toString().toLowerCase();
    }
  }


  public Config() {
    this.properties = new HashMap<>();
  }

  public Config(Map<String, Object> properties) {
    this.properties = properties;
  }

  public <T> Optional<T> get(String key, Class<T> classType) {
    return Optional.ofNullable((T) properties.get(key));
  }

  public <T> Optional<T> get(Keys key, Class<T> classType) {
    return get(key.getLabel(), classType);
  }

  public void addValue(String key, Object value) {
    properties.putIfAbsent(key, value);
  }

  public void addValue(Keys key, Object value) {
    addValue(key.getLabel(), value);
  }

  public void addValues(Map<String, Object> newProperties) {
    newProperties.forEach(this::addValue);
  }

  public Set<String> getKeys() {
    return properties.keySet();
  }
}
