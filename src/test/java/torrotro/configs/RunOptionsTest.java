/*
 * Tests how run options are assembled: profiles merged along their parent chains, and cyclic
 * parents rejected. It also covers rejecting a config with no version, mapping environment
 * variables to config keys, reading -c values as the requested type, and resolving output folders
 * against the project.
 */
package torrotro.configs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

class RunOptionsTest {

    @TempDir
    Path tmp;

    /**
     * Profile c has parent b, whose parent is a, while x and y name each other as parent to form a
     * cycle. The top-level value base applies when no profile is chosen.
     */
    private static final String PROFILES = "version: 1\n"
            + "level: base\n"
            + "profiles:\n"
            + "  a: {level: a, color: red}\n"
            + "  b: {parent: a, level: b}\n"
            + "  c: {parent: b, size: big}\n"
            + "  x: {parent: y}\n"
            + "  y: {parent: x}\n";

    /**
     * Rewrites the config with PROFILES on each call, then appends the analyze command and the
     * project folder after the given arguments.
     */
    private RunOptions options(String... args) throws Exception {
        Provengo.project(tmp, "config/provengo.yml", PROFILES);
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "analyze";
        all[args.length + 1] = tmp.toString();
        return new RunOptions(all);
    }

    @Test
    void profileChainMergesParentsChildFirst() throws Exception {
        // With profile c the chain is c, b, a: level comes from b, which overrides a; color exists
        // only in a; size exists only in c.
        RunOptions opts = options("-p", "c");
        assertEquals("b", opts.getOptional("level", String.class).orElseThrow());
        assertEquals("red", opts.getOptional("color", String.class).orElseThrow());
        assertEquals("big", opts.getOptional("size", String.class).orElseThrow());
        // With no profile, the top-level level is read.
        assertEquals("base", options().getOptional("level", String.class).orElseThrow());
    }

    @Test
    void parentCycleIsRejected() {
        // Selecting x walks x, y, x; the problem must mention the cycle and the exception must
        // name the config file.
        BadConfigurationException bce = assertThrows(BadConfigurationException.class, () -> options("-p", "x"));
        assertTrue(bce.getProblem().contains("cycle"));
        assertEquals("provengo.yml", bce.getFilePath());
    }

    @Test
    void missingVersionIsRejected() throws Exception {
        Provengo.project(tmp, "config/provengo.yml", "level: base\n");
        assertThrows(BadConfigurationException.class, () -> new RunOptions(new String[]{"analyze", tmp.toString()}));
    }

    @Test
    void upperCaseEnvironmentVariablesReachTheirKeys() throws Exception {
        // The subclass replaces the process environment, so each PROVENGO_ variable must reach the
        // config key named by the rest of its name.
        RunOptions opts = new RunOptions(new String[]{"analyze", tmp.toString()}) {
            @Override
            protected Map<String, String> getSystemEnvironment() {
                return Map.of("PROVENGO_SELENIUM_SERVER", "http://grid:4444/",
                        "PROVENGO_GEN_SCRIPTS_CREATOR_FUNCTION", "makeScript");
            }
        };
        assertEquals("http://grid:4444/", opts.get(Config.Keys.SELENIUM_SERVER, String.class));
        assertEquals("makeScript", opts.get(Config.Keys.GEN_SCRIPTS_CREATOR_FUNCTION, String.class));
    }

    @Test
    void customValuesAreReadAsTheRequestedType() throws Exception {
        // Each -c pair is split at its first '=', so greeting=a=b keeps a=b as the value.
        RunOptions opts = options("-c", "run.max-depth=7", "-c", "output.file=out", "-c", "greeting=a=b");
        assertEquals(7, opts.get(Config.Keys.MAX_DEPTH, Integer.class));
        assertEquals(Path.of("out"), opts.getDestination().orElseThrow());
        assertEquals("a=b", opts.get("greeting", String.class));
        // A non-numeric max depth must end in an IllegalStateException when read as an Integer.
        assertThrows(IllegalStateException.class,
                () -> options("-c", "run.max-depth=deep").get(Config.Keys.MAX_DEPTH, Integer.class));
    }

    @Test
    void relativeOutputDirectoryIsFoundInTheProject() throws Exception {
        Files.createDirectories(tmp.resolve("analysis"));
        // The relative -o folder is resolved inside the project, and the file name is joined to
        // it.
        RunOptions opts = new RunOptions(new String[]{"analyze", "-o", "analysis", tmp.toString()});
        assertEquals(tmp.resolve("analysis/testSpace.json"), opts.getDestinationFilePath(Path.of("testSpace.json")));
    }
}
