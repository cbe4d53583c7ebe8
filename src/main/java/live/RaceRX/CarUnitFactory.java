package live.RaceRX;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.util.Objects;

public class CarUnitFactory {
    /**
     * In TEST_CSV mode a TestCarUnit is returned whatever the radio type. Otherwise the car unit
     * is picked from an exact, case-sensitive match on radioType and opens comPort at once, with
     * the pit radio's listener already attached; any other radio type prints a message and
     * returns null.
     */
    public static ICarUnit getRadioInstance(RaceData.DATAMODE dataMode, String radioType, RaceData raceData, int comBaud, String comPort, SerialPortDataListener listener) {
        if (dataMode == RaceData.DATAMODE.TEST_CSV) {
            return new TestCarUnit(raceData, comBaud, comPort, listener);
        } else if (Objects.equals(radioType, "CrewChief_RFD")) {
            return new RFD900CarUnit(raceData, comBaud, comPort, listener);
        } else if (Objects.equals(radioType, "CrewChief_XBSXPRO")) {
            return new XBeeSXProCarUnit(raceData, comBaud, comPort, listener);
        } else {
            System.out.println("car radio is null");
            return null;
        }
    }
}
