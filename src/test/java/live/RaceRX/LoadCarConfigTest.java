/*
 * Writes a three-channel car config as an .rcan file and loads it through the demo window's Load
 * Car Config menu and file chooser. It checks the channel table rows, a graph for each channel and
 * the remembered file path. The remembered-path file and CrewChief.lastCarConfigFile are
 * snapshotted first and restored in finally.
 */
package live.RaceRX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.*;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LoadCarConfigTest {

    @Test
    void loadedCarConfigFillsTheChannelTableAndTheGraphs(@TempDir Path dir) throws Exception {
        CanProtocol config = new CanProtocol();
        // All three channels share CAN ID 0x100.
        config.addCanBusChannel(CanProtocolTest.channel(RaceData.DataField.SPEED, 0x100, 0, 16, 0.1, 0), false);
        config.addCanBusChannel(CanProtocolTest.channel(RaceData.DataField.RPM, 0x100, 16, 16, 1, 0), false);
        config.addCanBusChannel(CanProtocolTest.channel(RaceData.DataField.COOLANT, 0x100, 32, 8, 1, -40), false);
        File file = dir.resolve("new.rcan").toFile();
        new RCanWriter().writeToFile(config, file);
        Path remembered = CrewChief.lastCarConfigSaveFileLocation.toPath();
        // null marks a file that did not exist, so finally deletes it rather than writing it back.
        byte[] rememberedBefore = Files.exists(remembered) ? Files.readAllBytes(remembered) : null;
        File lastFileBefore = CrewChief.lastCarConfigFile;
        CrewChief[] window = new CrewChief[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new CrewChief(true);
            window[0].setVisible(true);
        });
        try {
            // invokeLater rather than invokeAndWait, because the click opens a modal chooser that
            // would block the event-thread task until it closes; the test thread must stay free to
            // answer it.
            SwingUtilities.invokeLater(Components.menuItem(window[0].getJMenuBar(), "Load Car Config")::doClick);
            // Polls up to 5 s for a shown window holding a JFileChooser.
            JFileChooser chooser = Components.showing(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(file);
                // approveSelection closes the chooser as an Open click would, so the menu action
                // goes on with the file.
                chooser.approveSelection();
            });
            List<Object> rows = new ArrayList<>();
            JTable table = Components.find(Components.find(window[0].getContentPane(), ChannelPanel.class, p -> true), JTable.class, t -> true);
            SwingUtilities.invokeAndWait(() -> {
                for (int row = 0; row < table.getRowCount(); row++) {
                    rows.add(table.getValueAt(row, 0));
                }
            });
            // The three configured channels come first in file order, followed by GPS Distance and
            // Driver Buttons, which the file does not list.
            assertEquals(List.of("Speed", "RPM", "Coolant", "GPS Distance", "Driver Buttons"), rows);
            for (String name : List.of("Speed", "RPM", "Coolant")) {
                // Each configured channel must have a Graph1D whose logName is its name.
                assertNotNull(Components.find(window[0].getContentPane(), Graph1D.class, graph -> name.equals(graph.logName)), name);
            }
            // Loading writes the chosen file's path into the remembered-location file.
            assertEquals(file.toString(), Files.readString(remembered));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                window[0].shutdown();
                window[0].dispose();
            });
            CrewChief.lastCarConfigFile = lastFileBefore;
            if (rememberedBefore == null) {
                Files.deleteIfExists(remembered);
            } else {
                Files.write(remembered, rememberedBefore);
            }
        }
    }
}
