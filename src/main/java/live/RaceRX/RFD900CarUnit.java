/*
 * Sends framed data over a serial radio link and configures the radio with text commands over the
 * same port. In normal mode, the writers frame a 32-bit id and eight data bytes with a start
 * marker and a checksum, and a caller-supplied listener takes incoming data. Command mode replaces
 * that listener with the inner CommandModeListener, which writes an AT-style command and collects
 * reply lines for a fixed wait. The isCommandMode flag is shared state: data writes are dropped
 * while it is set, and configuration methods only print a notice while it is clear. enterCmdMode
 * must succeed before configuring, and exitCmdMode restores normal traffic.
 */
package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RFD900CarUnit implements ICarUnit {
    private final RaceData raceData;
    /**
     * Two-byte start-of-message marker that begins every data frame and is counted in its
     * checksum.
     */
    private final byte[] som = new byte[]{(byte) 0xFF, (byte) 0xFE};

    private final String _rfd900PortDescription = "RaceRX Crew Chief";
    private final int COM_BAUD;
    /**
     * Frame buffer that writeByte reuses on each call, so its frames are never allocated.
     */
    private final byte[] msgBuf = new byte[4];
    InputStream inStream;
    OutputStream outStream;
    SerialPortDataListener normalModeListener;
    CommandModeListener commandModeListener;
    private SerialPort comPort;
    private boolean isCommandMode = false;
    /**
     * Base wait in milliseconds for command replies; sendAndRecAtCmdData adds to it, and
     * printAllSettings raises it temporarily.
     */
    private int cmdTimeout = 300;      //AT command response time

    public RFD900CarUnit(RaceData raceData, int comBaud, String selectedComPortName, SerialPortDataListener normalModeListener) {
        this.normalModeListener = normalModeListener;
        this.raceData = raceData;
        this.COM_BAUD = comBaud;

        //create not empty comPort
        if (selectedComPortName != null) {
            // A named port is used as given. It is only opened further below, so an unusable name
            // shows up as an open failure.
            this.comPort = SerialPort.getCommPort(selectedComPortName);
        } else {
            // With no name, the ports are listed and the first one found is used, whatever device
            // it is.
            SerialPort[] comPorts = SerialPort.getCommPorts();

            if (comPorts.length >= 1) {
                for (int i = 0; i < comPorts.length; i++) {
                    System.out.println(i + ": " + comPorts[i].getPortDescription() + " on " + comPorts[i].getDescriptivePortName());
                }

                if (comPorts.length >= 2) {
                    System.out.println("Multiple COM Ports Found! Using first one.");
                }

                this.comPort = comPorts[0];
            } else {
                System.out.println("No Serial Ports Found!");
            }
        }


        // open the port and set the parameters, then start the listener
        if (comPort != null && this.comPort.openPort()) {
            System.out.println("Opening " + this.comPort.getSystemPortName() +
                    " - " + this.comPort.getPortDescription());
            this.comPort.setBaudRate(this.COM_BAUD);
            this.comPort.addDataListener(this.normalModeListener);
            this.inStream = this.comPort.getInputStream();
            this.outStream = this.comPort.getOutputStream();
            // The command listener is built now but not registered; enterCmdMode swaps it in for
            // the normal listener.
            this.commandModeListener = new CommandModeListener(this.inStream, this.outStream);
        } else {
            System.err.println("Failed to open port or comPort is null.");
        }
    }

    /**
     * This constructor leaves the port and listeners null, so any port method called on it throws,
     * except isRadioOn, which reports the radio off.
     */
    public RFD900CarUnit() {
        this.raceData = null;
        this.COM_BAUD = 0;
    }

    @Override
    public boolean isCommandMode() {
        return isCommandMode;
    }

    @Override
    public void writeLocalATRequest(byte frametype, byte[] AT_Cmd, byte frameID, byte[] cmdParameter) {
    }

    @Override
    public void writeRemoteATRequest() {
    }

    @Deprecated
    public void writeByte(byte msg) {
        if (isCommandMode) return;
        // 0x02 is 255 minus (0xFF + 0xFE) mod 256, and the payload byte is subtracted, so this
        // checksum follows the same rule as writeDataToCarRxBox for a single payload byte.
        byte _chk = (byte) 0x02;

        this.msgBuf[0] = (byte) 0xFF;
        this.msgBuf[1] = (byte) 0xFE;
        this.msgBuf[2] = msg;
        _chk -= msg;
        // Example: for a payload of 0x10 the check byte is 0x02 - 0x10 = 0xF2, which matches 0xFF
        // - ((0xFF + 0xFE + 0x10) mod 256) = 0xFF - 0x0D.
        this.msgBuf[3] = _chk;

        try {
            comPort.writeBytes(this.msgBuf, 4);
        } catch (Exception e) {

        }
    }

    @Override
    public void writeDataToCarRxBox(int canId, byte[] data) {
        if (isCommandMode) return;
        // Payloads other than exactly eight bytes are dropped without notice.
        if (data.length != 8) return;
        // The byte sum wraps modulo 256, so only the low eight bits of the total are kept.
        byte checkSum = 0x00;
        byte[] msg = new byte[15];
        int i = 0;

        msg[i] = this.som[0];
        checkSum += msg[i++];
        msg[i] = this.som[1];
        checkSum += msg[i++];
        // The id goes out most significant byte first; the casts keep only the low eight bits, so
        // 0x123 becomes 00 00 01 23.
        msg[i] = (byte) (canId >> 24);
        checkSum += msg[i++];
        msg[i] = (byte) (canId >> 16 & 0xFF);
        checkSum += msg[i++];
        msg[i] = (byte) (canId >> 8 & 0xFF);
        checkSum += msg[i++];
        msg[i] = (byte) (canId & 0xFF);
        checkSum += msg[i++];

        for (int j = 0; j < 8; j++) {
            msg[i] = data[j];
            checkSum += msg[i++];
        }
        // checksum = 0xFF - sum of all preceding bytes
        msg[i] = (byte) (255 - checkSum);

        try {
            // A failed write, or a null port when the open failed, is swallowed, so frames can be
            // lost without notice.
            this.comPort.writeBytes(msg, msg.length);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isRadioOn() {
        return comPort != null && comPort.isOpen();
    }

    @Override
    public String getRadioVersion(RadioType radioType) {
        if (isCommandMode) {
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "TI\r\n");
            // The result is the first reply line, or null when no line arrived within the wait.
            if (!data.isEmpty()) return data.getFirst();
        } else System.out.println("Not in CMD mode");
        return null;
    }

    @Override
    public String printAllSettings(RadioType radioType) {
        StringBuilder settings = new StringBuilder();
        if (isCommandMode) {
            // the remote radio needs extra time to answer
            this.cmdTimeout += (radioType == RadioType.REMOTE) ? 1000 : 0;
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "TI5\r\n");
            this.cmdTimeout -= (radioType == RadioType.REMOTE) ? 1000 : 0;
            for (String line : data) {
                settings.append(line).append("\n");
            }
        } else System.out.println("Not in CMD mode");
        return settings.toString();
    }

    @Override
    public boolean saveToEEPROM(RadioType radioType) {
        if (isCommandMode) {
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "T&W\r\n");
            if (!data.isEmpty()) {
                // Success means the first reply line starts with OK. No reply at all also yields
                // false, but without a message.
                if (data.getFirst().startsWith("OK")) {
                    return true;
                }
                System.out.println("Error Saving to EEPROM: " + radioType.name());
            }
        } else System.out.println("Not in CMD mode");
        return false;
    }

    @Override
    public boolean resetToFactory(RadioType radioType) {
        if (isCommandMode) {
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "T&F\r\n");
            if (!data.isEmpty()) {
                if (data.getFirst().startsWith("OK")) {
                    return true;
                }
                System.out.println("Error Resetting " + radioType.name());
            }
        } else System.out.println("Not in CMD mode");
        return false;
    }

    @Override
    public boolean setParameter(RadioType radioType, int registerNumber, int value) {
        if (isCommandMode) {
            // The command has the form TS<register>=<value>, for example TS1=57 for register 1 set
            // to 57.
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "TS" + registerNumber + "=" + value + "\r\n");
            if (!data.isEmpty()) {
                if (data.getFirst().startsWith("OK")) {
                    return true;
                }
                System.out.println(data.getFirst() + " setting: " + radioType.name() + " register:" + registerNumber + " to " + value);
            }
        } else System.out.println("Not in CMD mode");
        return false;
    }

    @Override
    public void setEncryptionKey(RadioType radioType, String key) {
        // Register 16 is set to 1 before the key is sent. Its result is ignored, and this method
        // reports failure only by printing it.
        setParameter(radioType, 16, 1);
        if (isCommandMode) {
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "T&E=" + key + "\r\n");
            if (!data.isEmpty()) {
                if (!data.getFirst().startsWith("OK")) {
                    System.out.println(data.getFirst() + " setting: " + radioType.name() + " EncryptKey");
                }
            }
        } else System.out.println("Not in CMD mode");
    }

    @Override
    public String getEncryptionKey(RadioType radioType) {
        if (isCommandMode) {
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "T&E?\r\n");
            if (!data.isEmpty()) return data.getFirst();
        } else System.out.println("Not in CMD mode");
        return null;
    }

    @Override
    public int getParameter(RadioType radioType, int registerNumber) {
        if (isCommandMode) {
            ArrayList<String> data = commandModeListener.sendAndRecAtCmdData(radioType.getType() + "TS" + registerNumber + "?\r\n");
            // -1 covers three cases: not in command mode, no reply, or an ERROR reply. A first
            // line that is not a plain integer makes Integer.parseInt throw NumberFormatException
            // to the caller.
            if (!data.isEmpty() && !data.getFirst().startsWith("ERROR")) {
                return Integer.parseInt(data.getFirst());
            }
        } else System.out.println("Not in CMD mode");
        return -1;
    }

    @Override
    public boolean enterCmdMode() {
        try {
            System.out.println("Trying to Enter Command Mode");
            // The flag is raised before the probe below, because getRadioVersion only sends while
            // it is set.
            this.isCommandMode = true;
            // The normal listener is removed so that reply bytes reach only the command listener,
            // and pending bytes are flushed.
            this.comPort.removeDataListener();
            this.comPort.flushIOBuffers();
            this.comPort.setComPortTimeouts(1, 100, 0);
            // The gaps of just over a second on each side of +++ keep it apart from other traffic
            // so the radio can treat it as its escape sequence.
            Thread.sleep(1100);
            this.comPort.writeBytes("+++".getBytes(), 3);
            Thread.sleep(1100);
            this.comPort.writeBytes("\r\n".getBytes(), 2);
            this.comPort.flushIOBuffers();
            this.comPort.addDataListener(this.commandModeListener);
            // Command mode holds only if the local radio's version reply starts with RFD. A
            // missing reply makes getRadioVersion return null, and the resulting
            // NullPointerException is caught below as a failure.
            this.isCommandMode = (getRadioVersion(RadioType.LOCAL).startsWith("RFD"));
        } catch (RuntimeException | InterruptedException ignored) {
            this.isCommandMode = false;
        }
        // After a failed probe, the normal listener is reattached so that data traffic resumes.
        if (!isCommandMode && comPort != null) { // no command mode: the normal listener takes the port back
            this.comPort.removeDataListener();
            this.comPort.addDataListener(this.normalModeListener);
        }
        return isCommandMode;
    }

    @Override
    public void exitCmdMode() {
        if (isCommandMode) {
            // The remote radio gets its TZ before the local one, while the local radio is still in
            // command mode.
            commandModeListener.sendAndRecAtCmdData(RadioType.REMOTE.getType() + "TZ\r\n");
            commandModeListener.sendAndRecAtCmdData(RadioType.LOCAL.getType() + "TZ\r\n");
            this.comPort.removeDataListener();
            this.comPort.flushIOBuffers();
            this.comPort.addDataListener(this.normalModeListener);
            isCommandMode = false;
        } else System.out.println("Not in CMD mode");
    }

    @Override
    public boolean setComPort(String newComPortName) {
        if (comPort != null) {
            comPort.closePort();
            comPort.removeDataListener();
        }
        comPort = SerialPort.getCommPort(newComPortName);
        System.out.println("Opening " + comPort.getSystemPortName() +
                " - " + comPort.getPortDescription());
        // The && chain stops at the first failure, so a port that does not open gets no baud rate
        // or listener.
        boolean opened = comPort.openPort() &&
                comPort.setBaudRate(COM_BAUD) &&
                comPort.addDataListener(normalModeListener);
        // On failure, the old command listener stays bound to the closed port's streams.
        if (opened) { // command mode must talk through the new port's streams, not the closed one's
            inStream = comPort.getInputStream();
            outStream = comPort.getOutputStream();
            commandModeListener = new CommandModeListener(inStream, outStream);
        }
        return opened;
    }

    @Override
    public void close() {
        if (comPort != null) {
            // The listener is removed before closing, so no event fires on the closing port.
            comPort.removeDataListener();
            comPort.closePort();
        }
    }

    @Override
    public String getPortDescription() {
        return this._rfd900PortDescription;
    }

    public void setBaudRate(int baudRate) {
        // Only the open port changes; COM_BAUD stays the same, so setComPort reopens at the
        // constructor's rate.
        comPort.setBaudRate(baudRate);
    }

    @Override
    public boolean setRxDefaults() {
        boolean localOk, remoteOk;
        // &= does not short-circuit, so every command is still sent after a failure, and a flag
        // that has gone false stays false.
        localOk = remoteOk = true;

        //Reset both radios to factory settings
        localOk &= resetToFactory(RadioType.LOCAL);
        remoteOk &= resetToFactory(RadioType.REMOTE);

        //Write the same register values to both radios
        localOk &= setParameter(RadioType.LOCAL, 1, 57);
        remoteOk &= setParameter(RadioType.REMOTE, 1, 57);
        localOk &= setParameter(RadioType.LOCAL, 2, 32);
        remoteOk &= setParameter(RadioType.REMOTE, 2, 32);
        localOk &= setParameter(RadioType.LOCAL, 4, 23);
        remoteOk &= setParameter(RadioType.REMOTE, 4, 23);
        localOk &= setParameter(RadioType.LOCAL, 6, 0);
        remoteOk &= setParameter(RadioType.REMOTE, 6, 0);
        localOk &= setParameter(RadioType.LOCAL, 8, 902000);
        remoteOk &= setParameter(RadioType.REMOTE, 8, 902000);
        localOk &= setParameter(RadioType.LOCAL, 9, 915000);
        remoteOk &= setParameter(RadioType.REMOTE, 9, 915000);
        localOk &= setParameter(RadioType.LOCAL, 10, 20);
        remoteOk &= setParameter(RadioType.REMOTE, 10, 20);
        //Set ecry key & enable it
        String encryptionKey = generateEncryptionKey();
        setEncryptionKey(RadioType.LOCAL, encryptionKey);
        setEncryptionKey(RadioType.REMOTE, encryptionKey);

        if (!localOk) System.out.println("Local Error");
        if (!remoteOk) System.out.println("Remote Error");
        //save to EEPROM if all settings were successful
        if (localOk && remoteOk) {
            // Settings are saved only when every step succeeded; the result then reflects the two
            // saves alone.
            localOk = saveToEEPROM(RadioType.LOCAL);
            remoteOk = saveToEEPROM(RadioType.REMOTE);
        }
        return localOk && remoteOk;
    }

    @Override
    public String generateEncryptionKey() {
        SecureRandom random = new SecureRandom();
        StringBuilder hexString = new StringBuilder();

        // Each pass adds exactly two lowercase hex characters, so the loop stops at 32 characters
        // from 16 random bytes, and setLength never trims anything.
        while (hexString.length() < 32) {
            int randomNum = random.nextInt(256); // Random number between 0 and 255
            String hex = Integer.toHexString(randomNum); // Convert to hex
            if (hex.length() < 2) {
                // Example: 10 becomes a from toHexString, and is padded to 0a.
                hex = "0" + hex; // Ensure two-character format
            }
            hexString.append(hex);
        }

        // Truncate to 32 characters if it exceeds
        hexString.setLength(32);
        return hexString.toString();
    }

    @Override
    public SerialPort getSerialPort() {
        return this.comPort;
    }

    private class CommandModeListener implements SerialPortDataListener {

        private final OutputStream outStream;
        private final LineNumberReader inStreamReader;
        /**
         * Synchronized because serialEvent adds lines on the port's event thread while the calling
         * thread clears and copies the list.
         */
        List<String> atCmdData = Collections.synchronizedList(new ArrayList<>());

        public CommandModeListener(InputStream inStream, OutputStream outStream) {
            this.inStreamReader = new LineNumberReader(new InputStreamReader(inStream));
            this.outStream = outStream;
        }

        /**
         * Writes without clearing or waiting for replies, and returns false only on an
         * IOException.
         */
        public boolean sendAtCmdDontUse(String atCmd) {
            try {
                outStream.write(atCmd.getBytes());
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public ArrayList<String> sendAndRecAtCmdData(String atCmd) {
            // remote (RT) commands get extra time to answer
            int waitTime = (atCmd.startsWith("AT")) ? cmdTimeout : cmdTimeout + 500;
            try {
                // Replies are collected by serialEvent on the port's event thread during the
                // sleep. The shared list is cleared here, and a copy of it is returned, so the
                // caller's list does not change under it.
                this.atCmdData.clear();
                this.outStream.write(atCmd.getBytes());
                Thread.sleep(waitTime);
            } catch (IOException | InterruptedException e) {
                // Failures reach the caller as a RuntimeException, which enterCmdMode catches and
                // treats as a failed entry.
                throw new RuntimeException(e);
            }
            return new ArrayList<>(this.atCmdData);
        }

        @Override
        public int getListeningEvents() {
            // Disconnect events are also delivered, but serialEvent only prints a notice for them.
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                readLine();
            } else
                System.out.println("New serial event received and ignored");
        }

        private void readLine() {
            try {
                String newline;
                // Reads whole lines until the reader reports the end. An IOException ends this
                // batch, and the lines read so far are kept.
                while ((newline = this.inStreamReader.readLine()) != null) {
                    // Lines starting with AT or RT are dropped as echoes, so a reply line that
                    // begins that way is lost too.
                    if (!newline.isEmpty() && !newline.startsWith("AT") && !newline.startsWith("RT")) { //skip echoed commands
                        this.atCmdData.add(newline);
                    }
                }
            } catch (IOException ignored) {
            }
        }

    }
}
