/*
 * Drives the Radio Settings dialog of a running CrewChief window built by LiveCrewChief from
 * "Connect". First it picks a missing port and the XBee type: OK must refuse with a message, leave
 * the config file byte for byte unchanged and keep the RFD900 pit radio. Next, closing with
 * unsaved changes and choosing Cancel must keep the dialog open. Finally, OK with the live link
 * must save both properties, swap in an XBeeSXProPitRadio and close the dialog.
 */
package live.RaceRX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.*;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class RadioConnectTest {

    @Test
    void okRefusesAMissingPortAndSavesTheOtherRadioTypeRebuildingThePitRadio(@TempDir Path dir) throws Exception {
        try (LiveCrewChief live = new LiveCrewChief(dir, "CrewChief_RFD", "100,200")) {
            // Snapshot of the config bytes, compared after the refusal to prove nothing was
            // written.
            byte[] written = Files.readAllBytes(LiveCrewChief.CONFIG);
            // invokeLater lets the test thread go on to wait for the dialog the click opens
            // instead of waiting on the click.
            SwingUtilities.invokeLater(live.menuItem("Connect")::doClick);
            JDialog settings = LiveCrewChief.dialog(d -> "Radio Settings".equals(d.getTitle()));
            // The port box is told apart as the editable combo box and the radio type box as the
            // non-editable one.
            JComboBox<?> port = Components.find(settings.getContentPane(), JComboBox.class, JComboBox::isEditable);
            JComboBox<?> radio = Components.find(settings.getContentPane(), JComboBox.class, c -> !c.isEditable());
            JButton ok = Components.find(settings.getContentPane(), JButton.class, b -> "OK".equals(b.getText()));
            String missing = dir.resolve("missing").toString();
            SwingUtilities.invokeAndWait(() -> {
                port.setSelectedItem(missing);
                radio.setSelectedItem("CrewChief_XBSXPRO");
            });
            SwingUtilities.invokeLater(ok::doClick);
            JDialog refusal = LiveCrewChief.dialog(d -> Components.find(d.getContentPane(), JOptionPane.class, p -> true) != null);
            assertEquals("COM port not found: " + missing, Components.find(refusal.getContentPane(), JOptionPane.class, p -> true).getMessage());
            SwingUtilities.invokeAndWait(refusal::dispose);
            assertArrayEquals(written, Files.readAllBytes(LiveCrewChief.CONFIG));
            assertInstanceOf(RFD900PitRadio.class, pitRadio(live.window));
            // closing the window with the changes unsaved, then Cancel in the prompt, keeps it open
            SwingUtilities.invokeLater(() -> settings.dispatchEvent(new WindowEvent(settings, WindowEvent.WINDOW_CLOSING)));
            JDialog prompt = LiveCrewChief.dialog(d -> "Unsaved Changes".equals(d.getTitle()));
            SwingUtilities.invokeAndWait(() -> Components.find(prompt.getContentPane(), JOptionPane.class, p -> true).setValue(JOptionPane.CANCEL_OPTION));
            SwingUtilities.invokeAndWait(() -> { }); // the close ends before this runs
            assertTrue(settings.isShowing());

            // The radio type stays CrewChief_XBSXPRO from the earlier selection. Clicking inside
            // invokeAndWait means the save and rebuild finish before the file is read.
            SwingUtilities.invokeAndWait(() -> {
                port.setSelectedItem(live.link.toString());
                ok.doClick();
            });
            Properties saved = new Properties();
            try (FileReader reader = new FileReader(LiveCrewChief.CONFIG.toFile())) {
                saved.load(reader);
            }
            assertEquals("CrewChief_XBSXPRO", saved.getProperty("raceRx.radioType"));
            assertEquals(live.link.toString(), saved.getProperty("raceRx.comPort"));
            assertInstanceOf(XBeeSXProPitRadio.class, pitRadio(live.window));
            assertFalse(settings.isShowing());
        }
    }

    /**
     * Reads CrewChief's pitRadio field by reflection, with setAccessible granting access, so the
     * test sees the instance the window holds now.
     */
    private static Object pitRadio(CrewChief window) throws Exception {
        Field field = CrewChief.class.getDeclaredField("pitRadio");
        field.setAccessible(true);
        return field.get(window);
    }
}
