/*
 * Checks the demo start of CrewChief on the Swing event thread. One test opens a demo window and
 * compares its channel table with the channels listed in the demo car config file. The other test
 * clears the config and points its path at a file that does not exist. Both change shared static
 * state or open windows, and each restores these in a finally block, so later tests in the same
 * JVM see what they started with.
 */
package live.RaceRX;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import javax.swing.*;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class CrewChiefDemoTest {

    @Test
    void demoStartListsTheCarConfigChannelsWithTheirValues() throws Exception {
        // A one-element array lets the lambda passed to invokeAndWait hand the window back, since
        // a lambda can only capture effectively final locals.
        CrewChief[] window = new CrewChief[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new CrewChief(true);
            window[0].setVisible(true);
        });
        try {
            assertTrue(window[0].getTitle().startsWith("**DEMO MODE**"));
            // find searches depth-first and returns the first match, so this is the first
            // ChannelPanel and the first JTable inside it.
            ChannelPanel channelPanel = Components.find(window[0].getContentPane(), ChannelPanel.class, panel -> true);
            JTable table = Components.find(channelPanel, JTable.class, t -> true);
            // Gives the demo data time to reach the table before the RPM value is checked to be
            // above zero.
            Thread.sleep(1500);
            List<String> rows = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // Cells are read on the event thread; column 0 holds the channel name and column 1 its
            // value, both cast to String.
            SwingUtilities.invokeAndWait(() -> {
                for (int row = 0; row < table.getRowCount(); row++) {
                    rows.add((String) table.getValueAt(row, 0));
                    values.add((String) table.getValueAt(row, 1));
                }
            });
            // Every channel in the demo car config must appear by its longName; only the one whose
            // function is RPM is also checked for a positive value.
            for (JsonNode channel : new ObjectMapper().readTree(CrewChief.testCSVcarConfigFile)) {
                String name = channel.get("longName").asText();
                assertTrue(rows.contains(name), name);
                if (channel.get("function").asText().equals("RPM")) {
                    assertTrue(Double.parseDouble(values.get(rows.indexOf(name))) > 0, values.toString());
                }
            }
        } finally {
            // Runs even when an assertion fails, so no demo window outlives the test.
            SwingUtilities.invokeAndWait(() -> {
                window[0].shutdown();
                window[0].dispose();
            });
        }
    }

    @Test
    void firstStartWithoutAConfigFileOpens() throws Exception {
        // The clone and the kept path let the finally block restore both after they are cleared
        // and redirected.
        Properties config = (Properties) CrewChief.raceRXConfig.clone();
        String configPath = CrewChief.raceRXConfigFilePath;
        CrewChief.raceRXConfig.clear();
        // The path begins with the file separator, so it is rooted at the file system root, not
        // the working directory, and names no existing file.
        CrewChief.raceRXConfigFilePath = File.separator + "target" + File.separator + "no.config";
        CrewChief[] window = new CrewChief[1];
        try {
            SwingUtilities.invokeAndWait(() -> window[0] = new CrewChief(true));
            assertTrue(window[0].getTitle().startsWith("**DEMO MODE**"));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                // The null check covers a constructor that threw, which leaves nothing to shut
                // down.
                if (window[0] != null) {
                    window[0].shutdown();
                    window[0].dispose();
                }
            });
            CrewChief.raceRXConfigFilePath = configPath;
            // Clearing before putAll ensures no key set during the test is left behind.
            CrewChief.raceRXConfig.clear();
            CrewChief.raceRXConfig.putAll(config);
        }
    }
}
