/*
 * Assembles the run configuration into one Config from four sources in a fixed order: parsed
 * command-line arguments, environment variables starting with PROVENGO_, the YAML config file
 * (skipped for the Create command), and finally built-in defaults. YAML sections are flattened
 * into dotted keys, and an optional profile, with parent inheritance, is laid over them. Typed
 * getters read values back by key or label. getLocation derives the project's standard folders
 * from the project path, which the other path helpers use to resolve relative paths.
 */
package torrotro.configs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.Namespace;

import org.yaml.snakeyaml.Yaml;

import torrotro.Main;
import torrotro.TorrotroException;

/**
 * decodes the command line parameters
 */

public class RunOptions {

    public final static int DEFAULT_MAX_DEPTH = 60;

    /**
     * Environment variables with this prefix are read as settings; the prefix is stripped before
     * the key is matched.
     */
    public static final String PROVENGO_ENV_PREFIX = "PROVENGO_";

    /**
     * Looked for in the project's config folder, and part of the default CONFIG value.
     */
    public final static String CONFIG_FILE_NAME = "provengo.yml";

    /**
     * Receives the values from every source; configure replaces it with a fresh instance each
     * time.
     */
    private Config config;

    /**
     * Named project folders; getLocation maps each one to a path under the project root.
     */
    public enum ProjectLocation {
        Root,
        Config,
        Spec,
        MetaSpec,
        Lib,
        Data,
        Products,
        Internal,
        RunSource,
        Reports,
        TestBook,
        SourceFiles,
        TestScript,
        Combies
    }

    /**
     * Same as the three-argument form with isLenient false and exitOnFail true.
     */
    public RunOptions(String[] args) throws TorrotroException {
        configure(args, false, true);
    }

    public RunOptions(String[] args, boolean isLenient, boolean exitOnFail) throws TorrotroException {
        configure(args, isLenient, exitOnFail);
    }

    /**
     * The steps depend on their order. COMMAND must already come from the arguments or the
     * environment, because get throws IllegalStateException when it is unset. getConfigPath and
     * the PROFILE lookup read values added by the earlier steps. Defaults are added last.
     */
    protected void configure(String[] args, boolean isLenient, boolean exitOnFail) throws TorrotroException {
        this.config = new Config();
        setCommandlineParameter(args, isLenient, exitOnFail);
        setEnvironmentVariable();
        if (!get(Config.Keys.COMMAND, RunModeOption.class).equals(RunModeOption.Create)) {
            readYamlConfigurationFile();
        }
        setDefaultValues();
    }

    @SuppressWarnings("unchecked")
    private void setCommandlineParameter(String[] args, boolean isLenient, boolean exitOnFail) throws TorrotroException {
        ArgsParser argsParser = new ArgsParser();
        // A null result is reported as invalid arguments rather than passed on.
        Namespace namespace = argsParser.parse(args, exitOnFail);
        if (null == namespace) {
            throw new TorrotroException("Invalid arguments");
        }
        var attributes = handleCustomValues(namespace.getAttrs());
        config.addValues(attributes);
    }

    /**
     * Expands the list stored under the CUSTOM label into separate entries of the same map, which
     * is mutated and returned. Each entry is split at its first '=' only, so "a.b=x=y" gives key
     * "a.b" with value "x=y". Entries without '=' are dropped, and a later duplicate replaces an
     * earlier entry or an argument of the same name. The CUSTOM entry is then removed; a null
     * CUSTOM value is left as it is.
     */
    private Map<String, Object> handleCustomValues(Map<String, Object> attrs) {
        String custom = Config.Keys.CUSTOM.getLabel();
        if (attrs.containsKey(custom) && attrs.get(custom) != null) {
            List<String> customValues = (List<String>) attrs.get(custom);
            customValues.forEach(value -> {
                String[] keyValue = value.split("=", 2);
                if (keyValue.length == 2)
                    attrs.put(keyValue[0], keyValue[1]);
            });
            attrs.remove( custom);
        }
        return attrs;
    }

    /**
     * PROVENGO_FOO_BAR becomes foo_bar. If a known label such as foo-bar or foo.bar reads foo_bar
     * once its dots and hyphens become underscores, that label is used; otherwise every underscore
     * becomes a dot, giving foo.bar.
     */
    private void setEnvironmentVariable() {
        Map<String, String> environmentVariable = getSystemEnvironment();
        environmentVariable.forEach((key, value) -> {
            if (key.startsWith(PROVENGO_ENV_PREFIX)) {
                String envKey = key.substring(PROVENGO_ENV_PREFIX.length()).toLowerCase();
                // a known key is matched with its dots and hyphens written as underscores
                String configKey = Arrays.stream(Config.Keys.values()).map(Config.Keys::getLabel)
                        .filter(label -> label.replaceAll("[.-]", "_").equals(envKey))
                        .findFirst().orElse(envKey.replaceAll("_", "."));
                config.addValue(configKey, value);
            }
        });
    }

    /**
     * Subclasses can override this to supply another environment map.
     */
    protected Map<String, String> getSystemEnvironment() {
        return System.getenv();
    }

    /**
     * Runs after every other source. PROJECT_PATH defaults to an empty relative path, so derived
     * locations stay relative to the working directory.
     */
    private void setDefaultValues() {
        config.addValue(Config.Keys.SELENIUM_SERVER, "http://localhost:4444/wd/hub");
        config.addValue(Config.Keys.SELENIUM_BROWSER, "chrome");
        config.addValue(Config.Keys.TN5250, "http://localhost:8421/");
        config.addValue(Config.Keys.RANKING_FUNCTION, "rankingFunction");
        config.addValue(Config.Keys.SAMPLE_SIZE, 1500);
        config.addValue(Config.Keys.WISH_PROB, 0.5);
        config.addValue(Config.Keys.OBJECT_PROB, 0.5);
        config.addValue(Config.Keys.NOT_GROWING_THRESHOLD, 100);
        config.addValue(Config.Keys.SUITE_SIZE, 10);
        config.addValue(Config.Keys.ITERATIONS, 50000);
        config.addValue(Config.Keys.CROSSOVER_PROB, 0.7);
        config.addValue(Config.Keys.MUTATION_PROB, 0.05);
        config.addValue(Config.Keys.NUM_OF_GENERATIONS, 3000);
        config.addValue(Config.Keys.MAX_PHENOTYPE_AGE, 5);
        config.addValue(Config.Keys.MAX_DEPTH, DEFAULT_MAX_DEPTH);
        config.addValue(Config.Keys.MAX_LENGTH, 500);
        config.addValue(Config.Keys.GEN_SCRIPTS_SUFFIX, "py");
        config.addValue(Config.Keys.CHARSET, "UTF-8");
        // Relative default path of the config file, config/provengo.yml.
        config.addValue(Config.Keys.CONFIG, "config/" + CONFIG_FILE_NAME);
        config.addValue(Config.Keys.OPTIMIZER, "genetic");
        config.addValue(Config.Keys.PROJECT_PATH, new File(""));
        config.addValue(Config.Keys.GEN_SCRIPTS_CREATOR_FUNCTION, "generateScript");
        setBooleanDefaults();
        setFormatDefaults();
    }

    private void setBooleanDefaults() {
        config.addValue(Config.Keys.BATCH_MODE, false);
        config.addValue(Config.Keys.DELETE_PREVIOUS, false);
        config.addValue(Config.Keys.DRY_RUN, false);
        config.addValue(Config.Keys.MAX_WINDOWS, false);
        config.addValue(Config.Keys.NO_COLOR, false);
        config.addValue(Config.Keys.VERBOSE, false);
        config.addValue(Config.Keys.USE_SHALLOW_EQUALS, false);
        config.addValue(Config.Keys.SHOW_SESSIONS, false);
    }

    /**
     * Only Analyze, GenScripts, Combi and GenTestBook get a default format. Other commands, or no
     * command, get none, so getOutputFormats is empty unless FORMAT came from another source.
     */
    private void setFormatDefaults() {
        RunModeOption command = config.get(Config.Keys.COMMAND, RunModeOption.class).orElse(null);
        if (null != command) {
            switch (command) {
                case Analyze, GenScripts -> config.addValue(Config.Keys.FORMAT, "json");
                case Combi -> config.addValue(Config.Keys.FORMAT, "gv");
                case GenTestBook -> config.addValue(Config.Keys.FORMAT, "html");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readYamlConfigurationFile() throws BadConfigurationException {
        @SuppressWarnings("SpellCheckingInspection")
		Path configFilePath = getConfigPath();
        String fileName = configFilePath.getFileName().toString();
        try {
            if (Files.exists(configFilePath) && Files.size(configFilePath) > 0) {
                try (BufferedReader inputStream = Files.newBufferedReader(configFilePath,
                        StandardCharsets.UTF_8)) {
                    // load infers the Map type, so a top-level list or scalar fails the cast here
                    // and reaches the ClassCastException branch.
                    Map<String, Object> yamlProperties = new Yaml().load(inputStream);
                    if (yamlProperties != null) { // null when the file holds only comments
                        config.addValues(getYamlProperties(yamlProperties));
                    }
                } catch (IOException iox) {
                    Main.log.error("Error reading config file " + configFilePath).logError(iox);
                } catch (BadConfigurationException bce) {
                    bce.setFilePath(fileName);
                    throw bce;
                } catch (ClassCastException cce) {
                    throw new BadConfigurationException(fileName,
                            fileName + " is not a valid YAML dictionary.");
                }
            }
        } catch (IOException e) {
            throw new BadConfigurationException(fileName, e.getMessage());
        }
    }

    /**
     * At this point CONFIG can only come from the arguments or the environment, since defaults are
     * added later. When it is set, it is used as given; otherwise provengo.yml in the project's
     * config folder is used.
     */
    private Path getConfigPath() {
        return getOptional(Config.Keys.CONFIG, String.class)
                .map(path -> Paths.get(path))
                .orElse(getLocation(ProjectLocation.Config).resolve(CONFIG_FILE_NAME));
    }

    /**
     * Requires a version key, then drops version and profiles and flattens the rest. If PROFILE is
     * set, the chosen profile's flattened values replace base keys of the same name. For example
     * {version: 1, selenium: {browser: firefox}} yields selenium.browser=firefox.
     */
    private Map<String,Object> getYamlProperties(Map<String, Object> yaml) throws BadConfigurationException {
        if (!yaml.containsKey("version")) {
            throw new BadConfigurationException(null, "Configuration format version number is missing");
        }
        String profileKey = "profiles";
        Map<String,Object> output = new HashMap<>(yaml);
        output.remove("version");
        output.remove(profileKey);
        output = flattenYaml(output, "");
        Optional<String> profile = getOptional(Config.Keys.PROFILE, String.class);
        if (profile.isPresent()) {
            Map<String, Object> profileValues = getYamlProfile(yaml, profile.get(), new LinkedList<>());
            Map<String, Object> flattenProfileValues = flattenYaml(profileValues, "");
            output.putAll(flattenProfileValues);
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String,Object> flattenYaml(Map<String, Object> originalMap, String keyPrefix) {
        Map<String,Object> output = new HashMap<>();
        for (String key : originalMap.keySet()) {
            Object value = originalMap.get(key);
            if(value instanceof Map) {
                output.putAll(flattenYaml((Map<String, Object>) value, keyPrefix + key + "."));
            } else {
                output.putIfAbsent(keyPrefix + key, value);
            }
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String,Object> getYamlProfile(Map<String, Object> yaml, String profile, List<String> parents) throws BadConfigurationException {
        String parent = "parent";
        try {
            Map<String, Object> profiles = (Map<String, Object>) yaml.get("profiles");
            Map<String, Object> profileProperties = (Map<String, Object>) Optional
                    .ofNullable(profiles == null ? null : (Map<String,Object>) profiles.get(profile))
                    .orElseThrow(() -> new BadConfigurationException(null,
                            "profile " + profile + " is missing."));

            Map<String, Object> output;

            if (profileProperties.containsKey(parent)) {
                parents.add(profile);
                String currentParent = (String) profileProperties.get(parent);
                validateNonCyclicParents(parents, currentParent);
                output = getYamlProfile(yaml, currentParent, parents);
                // Removing the parent entry keeps it from being merged as a setting.
                profileProperties.remove(parent);
                output.putAll(profileProperties);
            } else {
                output = profileProperties;
            }
            return output;

        } catch (ClassCastException e) {
            throw new BadConfigurationException(null, "Profiles section structure is invalid");
        }
    }

    /**
     * Without this check a repeated parent would make getYamlProfile recurse without end.
     */
    private void validateNonCyclicParents(List<String> parents, String currentParent) throws BadConfigurationException {
        if (parents.contains(currentParent)) {
            throw new BadConfigurationException(null, String.format("Dependency cycle was detected. Parent %s was already in used, parents list :%s", currentParent, parents));
        }
    }



    public <T> Optional<T> getOptional(Config.Keys key, Class<T> classType) {
        return config.get(key.getLabel(), classType);
    }


    public <T> Optional<T> getOptional(String key, Class<T> classType) {
        return config.get(key, classType);
    }

    public <T> T get(Config.Keys key, Class<T> classType) {
        return get(key.getLabel(), classType);
    }

    /**
     * Throws IllegalStateException for an unset key, with underscores shown as hyphens; for
     * example max_depth is reported as max-depth.
     */
    public <T> T get(String key, Class<T> classType) {
        return config.get(key, classType).orElseThrow(
                () -> new IllegalStateException("Unspecified configuration parameter " + key.replaceAll("_", "-")));
    }

    public Set<String> getConfiguredKeys() {
        return config.getKeys();
    }

    /**
     * Returns null when PROJECT_PATH is absent; the path helpers below resolve against this value.
     */
    public Path getProjectPath() {
        Optional<File> file = config.get(Config.Keys.PROJECT_PATH, File.class);
        return file.map(File::toPath).orElse(null);
    }

    /**
     * Each location is built recursively from Root: TestScript is root/products/test-scripts and
     * SourceFiles is root/spec/js. With the default empty project path these stay relative, such
     * as products/reports.
     */
    public Path getLocation(ProjectLocation loc) {
        return switch (loc) {
            case Root -> getProjectPath();
            case Config -> getLocation(ProjectLocation.Root).resolve("config");
            case Spec -> getLocation(ProjectLocation.Root).resolve("spec");
            case MetaSpec -> getLocation(ProjectLocation.Root).resolve("meta-spec");
            case Lib -> getLocation(ProjectLocation.Root).resolve("lib");
            case Data -> getLocation(ProjectLocation.Root).resolve("data");
            case Products -> getLocation(ProjectLocation.Root).resolve("products");
            case SourceFiles -> getLocation(ProjectLocation.Spec).resolve("js");
            case Internal -> getLocation(ProjectLocation.Products).resolve("internal");
            case RunSource -> getLocation(ProjectLocation.Products).resolve("run-source");
            case Reports -> getLocation(ProjectLocation.Products).resolve("reports");
            case TestBook -> getLocation(ProjectLocation.Products).resolve("test-book");
            case TestScript -> getLocation(ProjectLocation.Products).resolve("test-scripts");
            case Combies -> getLocation(ProjectLocation.Spec).resolve("combies");
            default -> throw new IllegalArgumentException("Unknown project location " + loc);
        };
    }

    /**
     * Fixed at false.
     */
    public boolean isWaitForExternalEvents() {
        return false;
    }

    /**
     * Splits FORMAT on '+' after lowercasing and trims each part into a set, so "JSON + gv" gives
     * {json, gv}. The -1 limit keeps empty parts, so "json+" also yields an empty string.
     * Duplicates collapse. An unset format gives an empty set, and an exception during the split
     * becomes IllegalStateException.
     */
    public Set<String> getOutputFormats() {
        Optional<String> raw = config.get(Config.Keys.FORMAT, String.class);
        try {
            if (raw.isEmpty()) {
                return Collections.emptySet();
            }
            var comps = raw.get().toLowerCase().split("\\+", -1);
            return Arrays.stream(comps).map(String::trim).collect(Collectors.toSet());
        } catch (Exception e) {
            throw new IllegalStateException("Illegal --format argument: " + raw.orElse("of raw"));
        }
    }

    public Optional<Path> getDestination() {
        Optional<File> file = config.get(Config.Keys.OUTPUT_FILE, File.class);
        return file.map(File::toPath);
    }

    /**
     * A relative OUTPUT_FILE is resolved against the project path. If the result is an existing
     * directory, the default file name is appended. Without OUTPUT_FILE the default path is used,
     * and the result is normalized. For example, output "out" that is a directory plus default
     * .../report.json gives project/out/report.json.
     */
    public Path getDestinationFilePath(Path defaultFilePath) {
        String defaultFileName = defaultFilePath.getFileName().toString();
        return getDestination()
                .map(p -> p.isAbsolute() ? p : getProjectPath().resolve(p))
                .map(p -> Files.isDirectory(p) ? p.resolve(defaultFileName) : p)
                .orElse(defaultFilePath)
                .normalize();
    }

    /**
     * A relative path is resolved against the project path before normalizing, so "a/../b.js"
     * becomes project/b.js.
     */
    public Path adjustPathToProject(Path resPath) {
        if (!resPath.isAbsolute())
            resPath = getProjectPath().resolve(resPath);
        return resPath.normalize();
    }

    /**
     * Uses the path stored under key, adjusted to the project; otherwise defaultValue inside the
     * run-source folder.
     */
    public Path getRunSourceFilePath(String defaultValue, Config.Keys key) {
        return getOptional(key, String.class)
                .map(Path::of)
                .map(this::adjustPathToProject)
                .orElse(getLocation(ProjectLocation.RunSource).resolve(defaultValue));
    }

    /**
     * Returns null when HIGHLIGHT_FILE is unset; otherwise the file is resolved against the
     * project path without normalizing.
     */
    public Path getHighlightFileName() {
        return config.get(Config.Keys.HIGHLIGHT_FILE, String.class)
                .map(x -> getProjectPath().resolve(x))
                .orElse(null);
    }
}
