/*
 * Integration tests that start the packaged jar as a separate process in a temporary directory.
 * They check its version and help text, and that a project made by create can be configured and
 * turned into JavaScript.
 */
package torrotro;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.configs.RunOptions;

class StartIT {

    @TempDir
    Path tmp;

    @Test
    void versionAndHelp() throws Exception {
        // The -v output must include the version 1.0.0.
        assertTrue(Provengo.run(tmp, "-v").output().contains("1.0.0"));
        String help = Provengo.run(tmp, "--help").output();
        for (String command : new String[]{"create", "gen-js", "run", "report", "analyze", "combi", "sample",
                "ensemble", "gen-scripts", "gen-book"}) {
            assertTrue(help.contains(command), command);
        }
    }

    @Test
    void createWritesAProjectThatLoads() throws Exception {
        Path project = tmp.resolve("hello");
        // The project goes under the temporary folder, and create must exit with 0.
        assertEquals(0, Provengo.run(tmp, "--batch-mode", "create", project.toString()).exitCode());
        for (String file : new String[]{"README.md", ".gitignore", "config/provengo.yml", "spec/js/hello-world.js",
                "meta-spec/ensemble-code.js", "meta-spec/script-writer.js", "meta-spec/book-writer.js", "data/data.js"}) {
            assertTrue(Files.isRegularFile(project.resolve(file)), file);
        }
        // Parses options in-process rather than through the jar; the -c key=value pair must come
        // back as the string yes.
        RunOptions options = new RunOptions(new String[]{"-c", "probe=yes", "analyze", project.toString()});
        assertEquals("yes", options.getOptional("probe", String.class).orElseThrow());

        assertEquals(0, Provengo.run(tmp, "gen-js", project.toString()).exitCode());
        // gen-js writes one combined source file, which must hold the base library, the model and
        // the meta-spec code.
        String source = Files.readString(project.resolve("products/test-scripts/generated-source.js"));
        assertTrue(source.contains("function select(name)"), "bp-base is in");
        assertTrue(source.contains("bp.registerBThread(\"hello world\""), "the model is in");
        assertTrue(source.contains("function rankingFunction"), "the meta-spec is in");
    }

}
