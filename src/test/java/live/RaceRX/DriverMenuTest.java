/*
 * For each radio type, opens a live CrewChief against the rxbox.py script and clicks Pit Now and
 * Send Custom Msg in the driver menu. It fills in the custom message dialog and waits for the
 * script's log to show the decoded driver message. try-with-resources runs LiveCrewChief's close,
 * which restores the files and statics it changed.
 */
package live.RaceRX;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import javax.swing.*;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DriverMenuTest {

    @ParameterizedTest
    @ValueSource(strings = {"CrewChief_RFD", "CrewChief_XBSXPRO"})
    void pitNowAndCustomMessageReachTheCar(String radioType, @TempDir Path dir) throws Exception {
        // The filter string is passed to the script as its --filters argument.
        try (LiveCrewChief live = new LiveCrewChief(dir, radioType, "100,200")) {
            SwingUtilities.invokeAndWait(() -> {
                live.menuItem("Driver LED / Pit Now!").doClick();
                live.menuItem("Send Custom Msg...").doClick();
            });
            JDialog custom = LiveCrewChief.dialog(d -> "Send Driver a Custom Message".equals(d.getTitle()));
            List<JTextField> fields = new ArrayList<>();
            // The predicate adds each text field and returns false, because ArrayList.add returns
            // true, so find never matches and visits every field in order.
            Components.find(custom.getContentPane(), JTextField.class, field -> !fields.add(field)); // text, seconds
            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText("ABCD");
                fields.get(1).setText("5");
                Components.find(custom.getContentPane(), JButton.class, b -> "Send".equals(b.getText())).doClick();
            });
            // The expected line has pit now=1, set by the earlier click, alongside the typed text.
            String decoded = "driver message: pit now=1 save fuel=0 pace=+0 clear=0 ack=0 text='ABCD'";
            // waitFor returns quietly on timeout, so the assertion after it is what fails, and it
            // prints the log.
            Components.waitFor(() -> live.boxOutput().contains(decoded), 5000);
            assertTrue(live.boxOutput().contains(decoded), live.boxOutput());
        }
    }
}
