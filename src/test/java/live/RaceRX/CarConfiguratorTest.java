/*
 * Opens the configurator on the car.rcan from CanProtocolTest.loadedRaceData and drives it on the
 * event thread. An edit making coolant overlap RPM is marked red and its save is refused, leaving
 * the file unchanged. A save into a missing folder is reported and leaves the title alone, and a
 * valid Save As writes a file that loads back with the edit.
 */
package live.RaceRX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.*;
import javax.swing.tree.DefaultTreeCellRenderer;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class CarConfiguratorTest {

    @Test
    void overlappingChannelIsRefusedAndAValidEditIsSavedAndReadBack(@TempDir Path dir) throws Exception {
        RaceData raceData = CanProtocolTest.loadedRaceData(dir);
        File file = dir.resolve("car.rcan").toFile();
        // Kept to show that the refused save leaves car.rcan byte for byte as it was.
        byte[] original = Files.readAllBytes(file.toPath());
        CarConfigurator[] window = new CarConfigurator[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new CarConfigurator(raceData, new Properties(), file);
            window[0].setVisible(true);
        });
        JTree tree = Components.find(window[0].getContentPane(), JTree.class, t -> true);
        ChannelEditPanel editPanel = Components.find(window[0].getContentPane(), ChannelEditPanel.class, p -> true);
        JTextField name = Components.find(editPanel, JTextField.class, f -> true);
        JFormattedTextField bitStart = Components.find(editPanel, JFormattedTextField.class, f -> true);
        JButton setValues = Components.find(editPanel, JButton.class, b -> "Set Values".equals(b.getText()));
        try {
            // row 2 is Coolant (bits 16-23) under CAN ID 0x100; bit 8 makes it overlap RPM (bits 0-15)
            SwingUtilities.invokeAndWait(() -> {
                tree.expandRow(0);
                tree.setSelectionRow(2);
                bitStart.setValue(8);
                setValues.doClick();
            });
            // Renders row 2 unselected so its background shows how the invalid channel is marked.
            DefaultTreeCellRenderer cell = (DefaultTreeCellRenderer) tree.getCellRenderer().getTreeCellRendererComponent(
                    tree, tree.getPathForRow(2).getLastPathComponent(), false, false, true, 2, false);
            assertEquals(Color.RED, cell.getBackgroundNonSelectionColor());
            // invokeLater, not invokeAndWait: Save opens a modal dialog that would block an
            // event-thread call until it closes, so the test waits for the dialog and answers it.
            SwingUtilities.invokeLater(Components.menuItem(window[0].getJMenuBar(), "Save")::doClick);
            JOptionPane error = Components.showing(JOptionPane.class);
            assertEquals("Error: Invalid Car Config", error.getMessage());
            SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
            assertArrayEquals(original, Files.readAllBytes(file.toPath()));
            // New, and Yes to saving the unsaved edits: the refused save keeps them unsaved, so New asks again
            JMenuItem newItem = Components.menuItem(window[0].getJMenuBar(), "New");
            SwingUtilities.invokeLater(newItem::doClick);
            answer(JOptionPane.YES_OPTION);
            answer(JOptionPane.OK_OPTION);
            SwingUtilities.invokeLater(newItem::doClick);
            answer(JOptionPane.CANCEL_OPTION);

            File edited = dir.resolve("edited.rcan").toFile();
            SwingUtilities.invokeAndWait(() -> {
                tree.expandRow(0);
                tree.setSelectionRow(2);
                name.setText("Water Temp");
                // Bits 24-31 are clear of RPM's bits 0-15, so this edit is valid.
                bitStart.setValue(24);
                setValues.doClick();
            });
            // a folder that is gone: the failed save is reported, and the config is not taken as saved to it
            SwingUtilities.invokeLater(Components.menuItem(window[0].getJMenuBar(), "Save As...")::doClick);
            JFileChooser goneChooser = Components.showing(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                goneChooser.setSelectedFile(dir.resolve("gone").resolve("edited.rcan").toFile());
                goneChooser.approveSelection();
            });
            assertTrue(Components.showing(JOptionPane.class).getMessage().toString().startsWith("Car config not saved"));
            answer(JOptionPane.OK_OPTION);
            // The title still names car.rcan and changes to "edited" only after a save that
            // succeeds.
            assertEquals("car", window[0].getTitle());

            SwingUtilities.invokeLater(Components.menuItem(window[0].getJMenuBar(), "Save As...")::doClick);
            JFileChooser chooser = Components.showing(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(edited);
                chooser.approveSelection();
            });
            // An empty task returns only after the events queued ahead of it, the save among them,
            // have run.
            SwingUtilities.invokeAndWait(() -> { });
            raceData.loadCarConfig(edited);
            Channel coolant = raceData.canProtocol.getCanIDFormatMap().get(0x100).channels.get(1);
            assertEquals(List.of("Water Temp", 24, 8), List.of(coolant.dataLog.longName, coolant.bitStart, coolant.bitLength));
            File again = dir.resolve("again.rcan").toFile();
            new RCanWriter().writeToFile(raceData.canProtocol, again);
            // Rewriting the loaded config must give the same text, so nothing is lost or reordered
            // between save and load.
            assertEquals(Files.readString(edited.toPath()), Files.readString(again.toPath()));
            assertEquals("edited", window[0].getTitle());
        } finally {
            SwingUtilities.invokeAndWait(window[0]::dispose);
        }
    }

    /**
     * Waits for the showing option pane and sets the answer on the event thread, which closes its
     * dialog.
     */
    private static void answer(int option) throws Exception {
        JOptionPane shown = Components.showing(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> shown.setValue(option));
    }
}
