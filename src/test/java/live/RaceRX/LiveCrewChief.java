/*
 * Starts the rxbox.py script on a link path in a temporary folder and points the car config, the
 * last-car-config file and the RaceRX config at it. It then opens a non-demo CrewChief window on
 * the event thread. The fields snapshot the working-directory files and the CrewChief statics at
 * construction. close shuts the window and all other windows, ends the script, and writes the
 * snapshots back. A constructor that fails calls close itself before rethrowing, so partial setup
 * is undone too.
 */
package live.RaceRX;

import javax.swing.*;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A live CrewChief window on the RX-box stand-in (stubs/rxbox.py) with the car config of
 * CanProtocolTest.loadedRaceData (CAN IDs 0x100, 0x200); the fixed files it starts from are put back on close.
 */
class LiveCrewChief implements AutoCloseable {
    /**
     * Resolved against the working directory, so the run overwrites that config file until close
     * writes it back.
     */
    static final Path CONFIG = Path.of("Config/RaceRX.config");
    private static final Path LAST_CAR_CONFIG = Path.of("lastDataFileLocation.txt");
    /**
     * Field initialisers run before the constructor body, so these snapshots are taken before
     * anything is overwritten.
     */
    private final byte[] config = Files.readAllBytes(CONFIG);
    /**
     * null records that the file did not exist, so close deletes it instead of writing it back.
     */
    private final byte[] lastCarConfig = Files.exists(LAST_CAR_CONFIG) ? Files.readAllBytes(LAST_CAR_CONFIG) : null;
    private final File lastCarConfigFile = CrewChief.lastCarConfigFile;
    /**
     * A clone, so later changes to the shared Properties do not reach this snapshot.
     */
    private final Properties raceRXConfig = (Properties) CrewChief.raceRXConfig.clone();
    final Path link;
    private final Path boxLog;
    private final Process box;
    CrewChief window;

    LiveCrewChief(Path dir, String radioType, String boxFilters) throws Exception {
        link = dir.resolve("rxbox");
        boxLog = dir.resolve("box.log");
        // The script's stdout and stderr both go to box.log, which boxOutput reads.
        box = new ProcessBuilder("python3", "stubs/rxbox.py", radioType, link.toString(), "--filters", boxFilters)
                .redirectErrorStream(true).redirectOutput(boxLog.toFile()).start();
        try {
            // The wait ends early once the script has made the link; after 5 s without it, the
            // assertion fails.
            Components.waitFor(() -> Files.exists(link), 5000);
            assertTrue(Files.exists(link), "the stand-in made no link");
            // Called for its effect on dir; the next line names dir's car.rcan as the last car
            // config file.
            CanProtocolTest.loadedRaceData(dir);
            Files.writeString(LAST_CAR_CONFIG, dir.resolve("car.rcan").toString());
            // Written before the window is built, so the constructor sees the link as the COM port
            // and the tested radio type.
            Files.writeString(CONFIG, "raceRx.comPort=" + link + "\nraceRx.radioType=" + radioType
                    + "\nraceRx.radioTypes=[CrewChief_XBSXPRO, CrewChief_RFD]\n");
            SwingUtilities.invokeAndWait(() -> {
                // false selects the non-demo start, unlike the demo-mode tests.
                window = new CrewChief(false);
                window.setVisible(true);
            });
        } catch (Exception | Error e) {
            close();
            throw e;
        }
    }

    JMenuItem menuItem(String text) {
        return Components.menuItem(window.getJMenuBar(), text);
    }

    String boxOutput() {
        try {
            return Files.readString(boxLog);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The showing dialog that matches, waited for as a user waits for it to open. */
    static JDialog dialog(Predicate<JDialog> matches) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        // Each poll scans all windows and keeps the last showing match; the wait ends once one is
        // found.
        Components.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && matches.test(d)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 5000);
        assertNotNull(found[0], "no such dialog");
        return found[0];
    }

    @Override
    public void close() throws Exception {
        try {
            SwingUtilities.invokeAndWait(() -> {
                if (window != null) {
                    window.shutdown();
                }
                // Every window is disposed, including dialogs the test opened, not only the main
                // window.
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            });
            box.destroy();
            // Waits at most 5 s for the script to end after destroy.
            box.waitFor(5, TimeUnit.SECONDS);
        } finally {
            // In finally, so the files and statics are restored even if shutdown or ending the
            // script throws.
            Files.write(CONFIG, config);
            if (lastCarConfig == null) {
                Files.deleteIfExists(LAST_CAR_CONFIG);
            } else {
                Files.write(LAST_CAR_CONFIG, lastCarConfig);
            }
            CrewChief.lastCarConfigFile = lastCarConfigFile;
            CrewChief.raceRXConfig.clear();
            CrewChief.raceRXConfig.putAll(raceRXConfig);
        }
    }
}
