package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Car-side radio unit reached through a serial port, with AT-style command mode, settings and an
 * encryption key for each RadioType.
 */
public interface ICarUnit {
    /**
     * The radio a settings command is meant for: the local one on the serial port or the remote
     * one in the car. The type is the first letter of the radio's AT commands, "A" for the local
     * AT... commands and "R" for the remote RT... commands.
     */
    enum RadioType {
        LOCAL("A"),
        REMOTE("R");

        private final String type;

        RadioType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    boolean isCommandMode();

    void writeDataToCarRxBox(int canId, byte[] data);

    /**
     * The first and third arguments are single bytes and the second and fourth are byte arrays,
     * sent together as one local AT request.
     */
    void writeLocalATRequest(byte frameType, byte[] atCommand, byte frameId, byte[] cmdParameter);

    void writeRemoteATRequest();

    boolean isRadioOn();

    String getRadioVersion(RadioType radioType);

    String printAllSettings(RadioType radioType);

    boolean saveToEEPROM(RadioType radioType);

    boolean resetToFactory(RadioType radioType);

    boolean setParameter(RadioType radioType, int parameter, int value);

    void setEncryptionKey(RadioType radioType, String key);

    String getEncryptionKey(RadioType radioType);

    int getParameter(RadioType radioType, int parameter);

    /**
     * Settings calls that take a RadioType are expected to need command mode, which is entered
     * here and left with exitCmdMode.
     */
    boolean enterCmdMode();

    void exitCmdMode();

    boolean setComPort(String portName);

    void close();

    String getPortDescription();

    boolean setRxDefaults();

    String generateEncryptionKey();

    SerialPort getSerialPort();
}
