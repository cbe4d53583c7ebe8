package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class TestCarUnit implements ICarUnit {
     private boolean isCommandMode = false;

    /**
     * Constructs a new TestCarUnit instance; the parameters are ignored.
     *
     * @param raceData           the RaceData object containing race-related data
     * @param comBaud            the baud rate of the serial port
     * @param selectedComPort    the name of the serial port
     * @param normalModeListener the listener for data events on the serial port
     */

    public TestCarUnit(RaceData raceData, int comBaud, String selectedComPort , SerialPortDataListener normalModeListener) {

    }
    /**
     * Same as the four-argument constructor; there is nothing to set up.
     */
    public TestCarUnit()  {

    }

    @Override
    public void writeDataToCarRxBox(int canId, byte[] data) {
    }


    @Override
    public void writeLocalATRequest(byte frameType, byte[] AT_Cmd, byte frameId, byte[] cmdParameter) {
    }

    @Override
    public void writeRemoteATRequest() {
    }

    @Override
    public boolean isCommandMode() {
        return isCommandMode;
    }

    @Override
    public boolean isRadioOn() {
        return true;
    }


    @Override
    public String getRadioVersion(RadioType radioType) {
        return "TestCarUnit";
    }

    @Override
    public String printAllSettings(RadioType radioType) {
        return "TestCarUnit";
    }

    @Override
    public boolean saveToEEPROM(ICarUnit.RadioType radioType) {
        return true;
    }

    @Override
    public boolean resetToFactory(ICarUnit.RadioType radioType) {
        return true;
    }

    @Override
    public boolean setParameter(RadioType radioType, int registerNumber, int value)
    {
        return true;
    }

    @Override
    public void setEncryptionKey(RadioType radioType, String key)
    {
    }

    @Override
    public String getEncryptionKey(RadioType radioType)
    {
        return "TestCarUnit";
    }

    @Override
    public int getParameter(RadioType radioType, int registerNumber)
    {
        // Every register reads as 0 regardless of number or radio.
        return 0;
    }

    /**
     * Enters command mode.
     *
     * @return always true
     */
    @Override
    public boolean enterCmdMode() {
        isCommandMode = true;
        return true;
    }
    /**
     * Exits command mode.
     */
    @Override
    public void exitCmdMode() {
        isCommandMode = false;
    }

    @Override
    public boolean setComPort(String newComPort) {
        return true;
    }

    @Override
    public void close() {
    }

    /**
     * Returns a fixed test description instead of a COM port description.
     */
    @Override
    public String getPortDescription() {
        return "TestCarUnit";
    }


    @Override
    public boolean setRxDefaults() {
        return true;
    }

    @Override
    public String generateEncryptionKey() {
        return "TestCarUnit";
    }

    @Override
    public com.fazecast.jSerialComm.SerialPort getSerialPort() {
        // Callers that use the serial port directly must handle null from this unit.
        return null;
    }

    /**
     * Listener with no behaviour beyond raw writes; it is never instantiated in this class.
     */
    private static class CommandModeListener implements SerialPortDataListener {
        private final OutputStream outStream;
        private final LineNumberReader inStreamReader;
        ArrayList<String> atCmdData = new ArrayList<>();

        public CommandModeListener(InputStream inStream, OutputStream outStream){
            this.inStreamReader = new LineNumberReader(new InputStreamReader(inStream));
            this.outStream = outStream;
        }

        /**
         * Sends an AT command to the serial port.
         *
         * @param atCmd the AT command to send
         * @return true if the command is sent successfully, false otherwise
         */
        public boolean sendAtCmdDontUse(String atCmd) {
            try {
                // Uses the platform default charset to encode the command.
                outStream.write(atCmd.getBytes());
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Test stub; sends nothing.
         *
         * @param atCmd the AT command
         * @return an empty list
         */
        public ArrayList<String> sendAndRecAtCmdData(String atCmd) {
            return new ArrayList<>();
        }

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        @Override
        public void serialEvent(SerialPortEvent event)
        {
        }

        private void readLine()
        {
        }
    }


}
