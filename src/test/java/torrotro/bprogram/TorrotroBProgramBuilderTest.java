/*
 * Unit tests for the b-program builder's project loading. Each of these cases must be reported as
 * stated: a missing config file, a spec folder with no JavaScript, a summoned library that is
 * known or unknown, and a source file that is not valid UTF-8.
 */
package torrotro.bprogram;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;
import torrotro.TorrotroException;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;

class TorrotroBProgramBuilderTest {

    @TempDir
    Path tmp;

    /**
     * Each test gets a fresh builder in Analyze mode whose options name the temporary folder as
     * the project.
     */
    private TorrotroBProgramBuilder builder() throws Exception {
        return new TorrotroBProgramBuilder(new RunOptions(new String[]{"analyze", tmp.toString()}))
                .setRunMode(RunModeOption.Analyze);
    }

    @Test
    void missingConfigIsReported() throws Exception {
        TorrotroBProgramBuilder builder = builder();
        // The temporary folder is empty here, so no provengo.yml exists.
        TorrotroException te = assertThrows(TorrotroException.class, () -> builder.setProjectDirectory(tmp));
        assertTrue(te.getMessage().contains("Missing provengo.yml"));
    }

    @Test
    void emptySpecFolderIsReported() throws Exception {
        Provengo.project(tmp, "spec/js/notes.txt", "no code here");
        assertThrows(MissingSourceFilesException.class, () -> builder().setProjectDirectory(tmp));
    }

    @Test
    void summonedLibrariesAreLoadedAndUnknownOnesRejected() throws Exception {
        Provengo.project(tmp, "spec/js/a.js", "// @provengo summon ctrl\n");
        TorrotroBProgramBuilder builder = builder().setProjectDirectory(tmp);
        builder.build();
        // A summon line in a source comment must add that library to the ones in use after build.
        assertTrue(builder.getLibrariesInUse().contains(LibraryManager.instance().get("ctrl")));

        Provengo.project(tmp, "spec/js/a.js", "// @provengo summon no-such-library\n");
        // The same file is overwritten with an unknown library name, and a fresh builder must fail
        // on build.
        TorrotroException te = assertThrows(TorrotroException.class, () -> builder().setProjectDirectory(tmp).build());
        assertTrue(te.getMessage().contains("Cannot find library 'no-such-library'"));
    }

    @Test
    void unreadableSourceIsReported() throws Exception {
        Provengo.project(tmp, "spec/js/a.js", "bp.log.info('hi');\n");
        // A lone 0xE9 byte followed by a newline is not a valid UTF-8 sequence, so reading b.js
        // fails.
        Files.write(tmp.resolve("spec/js/b.js"), new byte[]{'/', '/', ' ', (byte) 0xE9, '\n'}); // not UTF-8
        TorrotroException te = assertThrows(TorrotroException.class, () -> builder().setProjectDirectory(tmp).build());
        assertTrue(te.getMessage().contains("Error while reading path"));
    }
}
