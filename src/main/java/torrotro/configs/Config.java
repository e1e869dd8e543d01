/*
 * Holds configuration values in a string-keyed map and hands them out as typed Optionals,
 * converting textual or numeric entries when they are read. Values are added first-come: a key
 * that already holds a non-null value keeps it, so whoever adds first takes precedence. Keys maps
 * each setting to its string label, the same label ArgsParser uses as a namespace destination.
 */
package torrotro.configs;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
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
      // Unlabelled constants fall back to the lower-cased enum name with underscores kept, e.g.
      // BATCH_MODE becomes "batch_mode".
      return label != null ? label : toString().toLowerCase();
    }
  }


  public Config() {
    this.properties = new HashMap<>();
  }

  public Config(Map<String, Object> properties) {
    // The given map is stored by reference, so later addValue calls write into the caller's map.
    this.properties = properties;
  }

  @SuppressWarnings("unchecked")
  public <T> Optional<T> get(String key, Class<T> classType) {
    Object value = properties.get(key);
    // Conversion runs only for String or Number values that are not already the requested type.
    // For example, stored "42" read as Integer yields 42, and stored Integer 3 read as Double
    // yields 3.0 via the text "3". Other stored types are cast unchanged, and a missing key gives
    // an empty Optional.
    if ((value instanceof String || value instanceof Number) && !classType.isInstance(value)) {
      value = convert(key, value.toString(), classType);
    }
    return Optional.ofNullable((T) value);
  }

  /**
   * Converts a textual value (from the environment, a custom value or the YAML file) to the requested type.
   * @throws IllegalStateException if the text cannot be read as that type.
   */
  private static Object convert(String key, String text, Class<?> classType) {
    // Numbers, booleans and enum names are parsed from the trimmed text, while String, File and
    // Path keep the text untouched, surrounding spaces included.
    String trimmed = text.trim();
    try {
      if (classType == String.class) return text;
      if (classType == Integer.class || classType == int.class) return Integer.valueOf(trimmed);
      if (classType == Double.class || classType == double.class) return Double.valueOf(trimmed);
      // Only "true" or "false" in any case is accepted; text such as "yes" falls through to the
      // exception.
      if ((classType == Boolean.class || classType == boolean.class)
          && (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false"))) {
        return Boolean.valueOf(trimmed);
      }
      if (classType == File.class) return new File(text);
      if (classType == Path.class) return Path.of(text);
      if (classType.isEnum()) {
        for (Object constant : classType.getEnumConstants()) {
          if (((Enum<?>) constant).name().equalsIgnoreCase(trimmed)) return constant;
        }
      }
    } catch (NumberFormatException | InvalidPathException e) {
      // reported below
    }
    // Reached for any unparseable text and for any type not handled above, e.g. "3.5" read as
    // Integer.
    throw new IllegalStateException("Illegal value for configuration parameter " + key + ": " + text);
  }

  public <T> Optional<T> get(Keys key, Class<T> classType) {
    return get(key.getLabel(), classType);
  }

  public void addValue(String key, Object value) {
    // putIfAbsent keeps the first value for a key, and it also fills a key currently mapped to
    // null.
    properties.putIfAbsent(key, value);
  }

  public void addValue(Keys key, Object value) {
    addValue(key.getLabel(), value);
  }

  public void addValues(Map<String, Object> newProperties) {
    // Keys already present win over the incoming map, entry by entry.
    newProperties.forEach(this::addValue);
  }

  public Set<String> getKeys() {
    // The returned set is the map's live key view, not a copy.
    return properties.keySet();
  }
}
