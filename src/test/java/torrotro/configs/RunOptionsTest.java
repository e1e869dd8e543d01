package torrotro.configs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torrotro.Provengo;

class RunOptionsTest {

    @TempDir
    Path tmp;

    private static final String PROFILES = "version: 1\n"
            + "level: base\n"
            + "profiles:\n"
            + "  a: {level: a, color: red}\n"
            + "  b: {parent: a, level: b}\n"
            + "  c: {parent: b, size: big}\n"
            + "  x: {parent: y}\n"
            + "  y: {parent: x}\n";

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
        RunOptions opts = options("-p", "c");
        assertEquals("b", opts.getOptional("level", String.class).orElseThrow());
        assertEquals("red", opts.getOptional("color", String.class).orElseThrow());
        assertEquals("big", opts.getOptional("size", String.class).orElseThrow());
        assertEquals("base", options().getOptional("level", String.class).orElseThrow());
    }

    @Test
    void parentCycleIsRejected() {
        BadConfigurationException bce = assertThrows(BadConfigurationException.class, () -> options("-p", "x"));
        assertTrue(bce.getProblem().contains("cycle"));
        assertEquals("provengo.yml", bce.getFilePath());
    }

    @Test
    void missingVersionIsRejected() throws Exception {
        Provengo.project(tmp, "config/provengo.yml", "level: base\n");
        assertThrows(BadConfigurationException.class, () -> new RunOptions(new String[]{"analyze", tmp.toString()}));
    }
}
