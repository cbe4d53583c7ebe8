/*
 * Checks three things about the car-side radio. The first test checks that CarUnitFactory picks a
 * car unit class from the data mode and the radio type. The second starts two external box
 * processes that expose links in a temporary directory and opens an RFD900CarUnit on the XBee one.
 * It then checks that a failed command mode gives data back to the telemetry listener, and that
 * command mode works after setComPort moves to the RFD link. The third opens the RadioCfg window
 * over a TEST_CSV pit radio and checks the values it reads.
 */
package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class RadioCfgTest {

    @Test
    void factoryPicksTheCarUnitForModeAndRadioType() {
        // The mode handed to the factory, not this RaceData's own mode, is what the assertions
        // vary.
        RaceData raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
        int baud = CrewChief.RuntimeUtil.getComBaud();
        for (String radioType : new String[]{"CrewChief_RFD", "CrewChief_XBSXPRO"}) {
            // In TEST_CSV mode both radio types give a TestCarUnit, so the type string does not
            // matter there.
            assertInstanceOf(TestCarUnit.class, CarUnitFactory.getRadioInstance(RaceData.DATAMODE.TEST_CSV, radioType, raceData, baud, "", null));
        }
        assertInstanceOf(RFD900CarUnit.class, CarUnitFactory.getRadioInstance(RaceData.DATAMODE.PRODUCTION, "CrewChief_RFD", raceData, baud, "", null));
        assertInstanceOf(XBeeSXProCarUnit.class, CarUnitFactory.getRadioInstance(RaceData.DATAMODE.PRODUCTION, "CrewChief_XBSXPRO", raceData, baud, "", null));
        // Any radio type other than the two known strings gives null in PRODUCTION mode.
        assertNull(CarUnitFactory.getRadioInstance(RaceData.DATAMODE.PRODUCTION, "other", raceData, baud, "", null));
        // a car unit without a port reports its radio off
        assertFalse(new XBeeSXProCarUnit().isRadioOn());
        assertFalse(new RFD900CarUnit().isRadioOn());
    }

    @Test
    void rfdTelemetryGoesOnAfterARadioThatGivesNoCommandModeAndCommandModeFollowsAPortSwitch(@TempDir Path dir) throws Exception {
        // an XBee stand-in gives no answer to "+++", but sends its box's status every second
        Process[] boxes = {box("CrewChief_XBSXPRO", dir.resolve("xbee")), box("CrewChief_RFD", dir.resolve("rfd"))};
        // Counts DATA_RECEIVED events reaching the listener handed to the unit.
        AtomicInteger received = new AtomicInteger();
        RFD900CarUnit unit = new RFD900CarUnit(null, 57600, dir.resolve("xbee").toString(), new SerialPortDataListener() {
            public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }
            public void serialEvent(SerialPortEvent event) { received.incrementAndGet(); }
        });
        try {
            // The box on the XBee link does not answer "+++", so entering command mode fails.
            assertFalse(unit.enterCmdMode());
            // Clearing the count drops events from before and during the attempt, so a later count
            // above zero shows the listener receives again afterwards.
            received.set(0);
            Components.waitFor(() -> received.get() > 0, 3000);
            assertTrue(received.get() > 0, "the telemetry listener is not back after the failed command mode");
            assertTrue(unit.setComPort(dir.resolve("rfd").toString()));
            assertTrue(unit.enterCmdMode(), "no command mode through the new port");
        } finally {
            // The finally block closes the unit and kills both boxes even when an assertion fails,
            // waiting at most 5 seconds for each to exit.
            unit.close();
            for (Process box : boxes) {
                box.destroy();
                box.waitFor(5, TimeUnit.SECONDS);
            }
        }
    }

    private static Process box(String radioType, Path link) throws Exception {
        // Merging stderr into stdout and discarding it means the child never blocks on a full
        // output pipe.
        Process box = new ProcessBuilder("python3", "stubs/rxbox.py", radioType, link.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The box creates the link path itself, so callers must not open it until it exists.
        Components.waitFor(() -> Files.exists(link), 5000);
        return box;
    }

    @Test
    void radioWindowReadsTheDemoCarUnit() throws Exception {
        RaceData raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
        Properties config = new Properties();
        config.setProperty("raceRx.radioType", "CrewChief_RFD");
        // The radio type goes both into the Properties handed to the window and into the static
        // CrewChief.raceRXConfig, which keeps it for later tests in the same JVM.
        CrewChief.raceRXConfig.setProperty("raceRx.radioType", "CrewChief_RFD");
        IPitRadio pitRadio = PitRadioFactory.createPitRadio(raceData, CrewChief.RuntimeUtil.getComBaud(), "", "CrewChief_RFD", RaceData.DATAMODE.TEST_CSV);
        RadioCfg[] window = new RadioCfg[1];
        // The window is built on the event thread, and a one-element array carries it out because
        // a lambda cannot assign a local.
        SwingUtilities.invokeAndWait(() -> window[0] = new RadioCfg(pitRadio.getCarRadio(), pitRadio, config));
        RadioCfgPanel panel = Components.find(window[0].getContentPane(), RadioCfgPanel.class, p -> true);
        // Polls at most 50 times, 100 ms apart, for the status label. Each round runs an empty
        // invokeAndWait so queued event-thread updates land before the next search.
        for (int i = 0; i < 50 && Components.find(window[0].getContentPane(), JLabel.class,
                label -> "Radio settings read".equals(label.getText())) == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertEquals("TestCarUnit", panel.versionLabel.getText());
        assertEquals("0", panel.networkIdLabel.getText());
        // After reading the settings, the car radio must have left command mode.
        assertFalse(pitRadio.getCarRadio().isCommandMode());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
