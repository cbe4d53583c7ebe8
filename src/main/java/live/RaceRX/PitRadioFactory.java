/*
 * Builds the pit radio named by radioType. The match is exact and case-sensitive, and a null or
 * unknown type prints a message and returns null, so callers must check for null.
 */
package live.RaceRX;

import java.util.Objects;

public class PitRadioFactory {
    public static IPitRadio createPitRadio(RaceData raceData, int comBaud, String selectedComPort, String radioType, RaceData.DATAMODE dataMode) {
        if (Objects.equals(radioType, "CrewChief_XBSXPRO")) {
            return new XBeeSXProPitRadio(raceData, comBaud, selectedComPort, radioType, dataMode);
        } else if (Objects.equals(radioType, "CrewChief_RFD")) {
            return new RFD900PitRadio(raceData, comBaud, selectedComPort, radioType, dataMode);
        } else {
            System.out.println("radio is null");
            return null;
        }
    }
}
