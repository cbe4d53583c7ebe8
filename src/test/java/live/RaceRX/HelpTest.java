/*
 * Runs CrewChief's main class in a separate JVM with --help, using the current JVM's java binary
 * and class path. It checks that the process exits with code 0 within 30 seconds and prints a
 * usage text naming each listed option.
 */
package live.RaceRX;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class HelpTest {

    @Test
    void helpPrintsTheUsageAndEnds() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), CrewChief.class.getName(), "--help")
                .redirectErrorStream(true).start();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "CrewChief --help did not end");
        // Output is read only after the process has ended, with stderr merged in by
        // redirectErrorStream, so readAllBytes does not wait on a live stream.
        String usage = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.exitValue(), usage);
        assertTrue(usage.contains("Usage:"), usage);
        for (String option : new String[] {"-test_mode", "-verbose", "--help"}) {
            assertTrue(usage.contains(option), option + " missing from:\n" + usage);
        }
    }
}
