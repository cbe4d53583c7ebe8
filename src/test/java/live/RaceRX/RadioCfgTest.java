package live.RaceRX;

import org.junit.jupiter.api.Test;

import javax.swing.*;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class RadioCfgTest {

    @Test
    void factoryPicksTheCarUnitForModeAndRadioType() {
        RaceData raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
        int baud = CrewChief.RuntimeUtil.getComBaud();
        for (String radioType : new String[]{"CrewChief_RFD", "CrewChief_XBSXPRO"}) {
            assertInstanceOf(TestCarUnit.class, CarUnitFactory.getRadioInstance(RaceData.DATAMODE.TEST_CSV, radioType, raceData, baud, "", null));
        }
        assertInstanceOf(RFD900CarUnit.class, CarUnitFactory.getRadioInstance(RaceData.DATAMODE.PRODUCTION, "CrewChief_RFD", raceData, baud, "", null));
        assertInstanceOf(XBeeSXProCarUnit.class, CarUnitFactory.getRadioInstance(RaceData.DATAMODE.PRODUCTION, "CrewChief_XBSXPRO", raceData, baud, "", null));
        assertNull(CarUnitFactory.getRadioInstance(RaceData.DATAMODE.PRODUCTION, "other", raceData, baud, "", null));
    }

    @Test
    void radioWindowReadsTheDemoCarUnit() throws Exception {
        RaceData raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
        Properties config = new Properties();
        config.setProperty("raceRx.radioType", "CrewChief_RFD");
        CrewChief.raceRXConfig.setProperty("raceRx.radioType", "CrewChief_RFD");
        IPitRadio pitRadio = PitRadioFactory.createPitRadio(raceData, CrewChief.RuntimeUtil.getComBaud(), "", "CrewChief_RFD", RaceData.DATAMODE.TEST_CSV);
        RadioCfg[] window = new RadioCfg[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new RadioCfg(pitRadio.getCarRadio(), pitRadio, config));
        RadioCfgPanel panel = Components.find(window[0].getContentPane(), RadioCfgPanel.class, p -> true);
        for (int i = 0; i < 50 && Components.find(window[0].getContentPane(), JLabel.class,
                label -> "Radio settings read".equals(label.getText())) == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertEquals("TestCarUnit", panel.versionLabel.getText());
        assertEquals("0", panel.networkIdLabel.getText());
        assertFalse(pitRadio.getCarRadio().isCommandMode());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
