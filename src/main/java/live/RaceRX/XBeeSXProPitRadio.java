package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pit radio implementation that interfaces CruiseControl to a serial
 * port/XBee SX Pro for reading the telemetry output from a car and for
 * sending commands to the car's RX box.
 */

public class XBeeSXProPitRadio implements IPitRadio {

    // Byte offsets within an XBee API transmit request frame
    public static class ApiProtocol {
        public static final int API_OFFSET_DELIMITER = 0;
        public static final int API_OFFSET_LENGTH = 1;
        public static final int API_OFFSET_FRAME_TYPE = 3;
        public static final int API_OFFSET_FRAME_ID = 4;
        public static final int API_OFFSET_DEST_ADDR = 5;
        public static final int API_OFFSET_RESERVED = 13;
        public static final int API_OFFSET_BROAD_RAD = 15;
        public static final int API_OFFSET_TXOPT = 16;
        public static final int API_OFFSET_PAYLOAD = 17;
        public static final int API_TRANSMIT_REQUEST = 0x10;
    }

    /*Variables*/
    private final int pitRadioCanIdCmd = 0x2BD;
    private final byte CAN_FILTER_INFO = 0x02;
    private final byte PITRADIO_STATUS = 0x0A;
    private final byte MSG_FOR_DRIVER = 0x00;
    private final byte CAN_FILTER_ADD = 0x01;
    private final byte CAN_FILTER_GET_ALL = 0x02; //get ALL CAN IDS from rxbox
    private final byte CAN_FILTER_CLEAR = 0x03;
    private CanFilters xbeeSXProCanFilters = new CanFilters();
    /*Objects*/
    ICarUnit carRadio;
    RaceData raceData;
    /*Counters*/
    private long onTimeCounter = 0l;
    private long rxBoxTimeStampOffset = 0l;

    //used to keep track of the timing for the status message between RX box and radio
    private volatile long lastStatusTime = System.currentTimeMillis() - 3501; //prime so the first check fails      

    private volatile boolean isCarRadioConnected;
    private boolean isCCRadioConnected;

    //Timer to periodically check for the status message
    private final Timer connectionCheckTimer;

    private final String selectedComPort;

    private final long reconnectInterval = 2000; // 2 seconds between reconnection attempts
    private byte frameID;

    private static final Logger logger = LoggerFactory.getLogger(XBeeSXProPitRadio.class);

    /**
     * Constructor for a data stream class that will utilize an Xbee to
     * communicate
     *
     * @param raceData the race data to update
     * @param comBaud the baud rate of the port
     * @param selectedComPort the com port to open
     * @param radioType the type of radio to create
     * @param dataMode the data mode of the radio
     */
    public XBeeSXProPitRadio(RaceData raceData, int comBaud, String selectedComPort,
                      String radioType, RaceData.DATAMODE dataMode) {

        this.selectedComPort = selectedComPort;

        this.raceData = raceData;

        // The listener is an inner instance, so it shares this radio's connection flags, time
        // offset and filter list.
        this.carRadio = CarUnitFactory.getRadioInstance(dataMode, radioType, raceData, comBaud, this.selectedComPort, new XBeeSXProPitRadio.radioMessageListener());

        this.isCCRadioConnected = carRadio.isRadioOn();
        this.isCarRadioConnected = false;

        //init timer and schedule the task
        connectionCheckTimer = new Timer(true);
        connectionCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Check if time since last received status message exceeds 3.5 seconds
                long currentTime = System.currentTimeMillis();
                // Outside PRODUCTION mode the else branch runs every second, so the car radio is
                // always reported as connected.
                if (currentTime - lastStatusTime > radioMessageListener.STATUS_UPDATE_THRESHOLD && raceData.dataModeType == RaceData.DATAMODE.PRODUCTION) {
                    // The lost message prints only on the change from connected to disconnected,
                    // not on every check.
                    if (isCarRadioConnected) { // Connection state was true, now lost
                        String readableTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTime));
                        System.out.println("XBee SX Pro PitRadio connection Lost at: " + readableTime);
                    }
                    isCarRadioConnected = false;
                } else {
                    //RX box is transmitting and we have recieved status within last 3.5 seconds
                    isCarRadioConnected = true;
                }
            }
        }, 0, 1000); // Check every second

    }//end constructor

    @Override
    public CanFilters getPitRadioFilters() {
        return this.xbeeSXProCanFilters;
    }

    @Override
    public void getFilters() {
        //clear it
        this.xbeeSXProCanFilters = new CanFilters();
        // build the byte array
        byte[] data = new byte[8];
        // Command byte 2 asks the RX box for its filter list. The remaining seven bytes stay zero.
        data[0] = CAN_FILTER_INFO;
        data[7] = (byte) (0x00);
        data[6] = (byte) (0x00);
        data[5] = (byte) (0x00);
        data[4] = (byte) (0x00);
        data[3] = (byte) (0x00);
        data[2] = (byte) (0x00);
        data[1] = (byte) (0x00);
        carRadio.writeDataToCarRxBox(this.pitRadioCanIdCmd, data);
    }

    @Override
    public void setRadioComPort(String comPort) {
        this.isCCRadioConnected = this.carRadio.setComPort(comPort);
    }

    @Override
    public void close() {
        this.carRadio.close();
        connectionCheckTimer.cancel();
    }

    /**
     *
     * @return the underlying car radio unit
     */
    @Override
    public ICarUnit getCarRadio() {
        return this.carRadio;
    }

    /**
     * **********************************
     * METHODS************************************
     */
    @Override
    public void sendLocalATCmd(byte frameType, byte[] AT_Cmd, byte frameID, byte[] cmdParameter) {
        //delegate to carUnit radio
        carRadio.writeLocalATRequest(frameType, AT_Cmd, frameID, cmdParameter);
    }

    /** Method will send a message from the PitCrew to the Driver 
     * with up to four characters of display text***************/
    @Override
    public void sendPitToDriverMessage(byte ccMessage1, byte ccMessage2, String textToDisplay) {
        //Create a new byte array to hold the packet. 
        byte[] data = new byte[8];
        data[0] = MSG_FOR_DRIVER;
        data[1] = ccMessage1;
        data[2] = ccMessage2;
        data[7] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[3] = (byte) 0x00;
        if (!textToDisplay.isEmpty()) {
            for (int i = 0; i < 4 && i < textToDisplay.length(); i++) {
                // Up to four characters go into bytes 3..6, each cut to its low 8 bits. Byte 7
                // always stays zero, and unused text bytes stay zero.
                data[i + 3] = (byte) textToDisplay.charAt(i);
            }
        }
        carRadio.writeDataToCarRxBox(this.pitRadioCanIdCmd, data);
    }//end method sendPitToDriverMessage()

    /**
     * Sends a pit-to-driver message without display text.
     *
     * @param ccMessage1 first message byte
     * @param ccMessage2 second message byte
     */
    @Override
    public void sendPitToDriverMessage(byte ccMessage1, byte ccMessage2) {
        this.sendPitToDriverMessage(ccMessage1, ccMessage2, "");
    }//end method sendPitToDriverMessage()

    /**
     * This method will handle a pit radio command or pass the CAN data on
     * to the CAN protocol
     *
     * @param timeStamp the time stamp of the packet
     * @param canID the can packet id
     * @param data the can data
     */
    public void processNewCanPacket(long timeStamp, int canID, byte[] data) {
        if (raceData.dataModeType == RaceData.DATAMODE.PRODUCTION) {
            // Commands addressed to the pit radio CAN ID are handled here and never reach the CAN
            // protocol. Outside PRODUCTION mode incoming packets are ignored.
            if (canID == pitRadioCanIdCmd) {
                handlePitRadioCmd(data);
            } else {
                raceData.canProtocol.processCanData(canID, data, timeStamp);
                // Marker events are checked only after a packet that produced a new GPS fix.
                if (raceData.canProtocol.isNewGPS()) {
                    raceData.addGpsDistance(timeStamp);
                    raceData.track.checkMarkerEvents();
                }
            }

        }

    }//end method processNewCanPacket()

    /**
     * This method will handle a pit radio command or pass the CAN data on
     * to the CAN protocol, using the current time as time stamp
     *
     * @param canID the can packet id
     * @param data the can data
     */
    @Override
    @Deprecated
    public void processNewCanPacket(int canID, byte[] data) {
        if (raceData.dataModeType == RaceData.DATAMODE.PRODUCTION) {
            if (canID == pitRadioCanIdCmd) {
                handlePitRadioCmd(data);
            } else {
                long timeStamp = System.currentTimeMillis();
                raceData.canProtocol.processCanData(canID, data, timeStamp);
                if (raceData.canProtocol.isNewGPS()) {
                    raceData.addGpsDistance(timeStamp);
                    raceData.track.checkMarkerEvents();
                }
            }

        }

    }//end method processNewCanPacket()

    /**
     * private method for handling RX box commands
     *
     * @param commandData handles the CAN_FILTER_INFO command; PITRADIO_STATUS
     * is deprecated. Additional commands can be added as needed.
     */
    private void handlePitRadioCmd(byte[] commandData) {

        //handle RX box commands here
        switch (commandData[0]) {

            //we are receiving the filters used by the rx box
            case CAN_FILTER_INFO:
                //the first message contains the total number of filters which we can append to the list 
                //so we use a clear instead of a set to 0 
                System.out.print("RX Box receiving new filter ID: ");
                // A count of -1 is treated as "no count received yet". The first filter message
                // then clears the list and records the expected total from byte 1, which is a
                // signed byte.
                if (xbeeSXProCanFilters.totalFilterCount == -1) {
                    xbeeSXProCanFilters.canList.clear();
                    xbeeSXProCanFilters.totalFilterCount = commandData[1]; //total number of filters expected from RX box
                } else if (xbeeSXProCanFilters.totalFilterCount != commandData[1]) {
                    //this shouln't hit. 
                    System.out.println("This shouldnt happen.");
                }
                //convert the byte array - with offset - to int - offset of 3 due to first byte being the command, second byte the total filters and third the filter index 
                int id = (commandData[3] & 0xFF) << 24 | (commandData[4] & 0xFF) << 16 | (commandData[5] & 0xFF) << 8 | (commandData[6] & 0xFF);
                if (!xbeeSXProCanFilters.recievedAllFilters) {
                    System.out.println(id + " which is " + (commandData[2] + 1) + " of " + commandData[1]);
                    //add the filter
                    xbeeSXProCanFilters.canList.add(id);
                } else {
                    //TODO - CCLOGGER
                    System.out.println(id + " Received too many CAN IDS");
                }
                // Once the list reaches the expected total, it is compared with the protocol's CAN
                // ID map. Threads waiting on this same CanFilters object are then woken. The flag
                // and notifyAll are set under that object's lock.
                if (xbeeSXProCanFilters.canList.size() >= xbeeSXProCanFilters.totalFilterCount) { //all filters received check if we match
                    synchronized (xbeeSXProCanFilters) {
                        CanFilters.inSyncWithPitRadio(raceData.canProtocol.getCanIDFormatMap(), xbeeSXProCanFilters);
                        xbeeSXProCanFilters.recievedAllFilters = true;
                        xbeeSXProCanFilters.notifyAll();
                    }
                }
                break;
            // deprecated: status info is now included in every data packet
            case PITRADIO_STATUS:
                 System.err.println("PITRADIO_STATUS is deprecated. Info is now included in every data packet");
                break;
        }//emd switch

    }//end method handlePitRadioCmd()

    /**
     * returns bool whether this radio is connected to a car radio
     */
    @Override
    public boolean isCarRadioConnected() {
        return this.isCarRadioConnected;
    }

    /**
     * returns bool whether cruisecontrol can find the original com port
     */
    @Override
    public boolean isCCRadioConnected() {
        return this.isCCRadioConnected;
    }

    @Override
    public void clearAllCanIds() {
        byte[] data = new byte[8];
        // Command byte 3 clears the RX box filters. All other bytes are zero.
        data[0] = CAN_FILTER_CLEAR;
        data[7] = (byte) (0x00);
        data[6] = (byte) (0x00);
        data[5] = (byte) (0x00);
        data[4] = (byte) (0x00);
        data[3] = (byte) (0x00);
        data[2] = (byte) (0x00);
        data[1] = (byte) (0x00);
        carRadio.writeDataToCarRxBox(this.pitRadioCanIdCmd, data);
    }

    private void setAllCanIds() {
        //build the set all cmd
        this.raceData.canProtocol.getCanIDFormatMap().keySet()
                .forEach((canId) -> {
                    byte[] data = new byte[8];
                    data[0] = CAN_FILTER_ADD;
                    // The ID is sent high byte first in bytes 1..4, matching how filter IDs are
                    // read back. One 8-byte message is sent per ID in the map.
                    data[1] = (byte) (canId >> 24);
                    data[2] = (byte) (canId >> 16);
                    data[3] = (byte) (canId >> 8);
                    data[4] = (byte) (canId & 0xff);
                    data[7] = (byte) (0x00);
                    data[6] = (byte) (0x00);
                    data[5] = (byte) (0x00);
                    carRadio.writeDataToCarRxBox(this.pitRadioCanIdCmd, data);
                });
    }

    /**
     * will try every X seconds to try to reestablish the port. reconnect will
     * only occur with the same com port. 
     */
    private void reconnect() {
        // Create a thread to handle reconnection
        Thread reconnectThread = new Thread(() -> {
            System.out.println("Attempting to reconnect...");
            boolean reconnected = false;

            // The loop ends only when setComPort succeeds. An interrupt, or a port that is not there
            // yet (getCommPort throws), is logged and the loop carries on, so the thread keeps
            // retrying every 2 seconds on the same port.
            while (!reconnected) {
                try {
                    // Wait for X seconds before attempting to reconnect
                    Thread.sleep(this.reconnectInterval);

                    // Try to set the port again
                    this.isCCRadioConnected = this.carRadio.setComPort(this.selectedComPort);

                    if (this.isCCRadioConnected) {
                        System.out.println("Reconnected to the port.");
                        reconnected = true;
                    } else {
                        System.out.println("Reconnection attempt failed.  "
                                + "Will attempt to reconnect again in " + (this.reconnectInterval / 1000) + " seconds.");
                    }
                } catch (InterruptedException | RuntimeException e) {
                    System.out.println("Exception during reconnection attempt: " + e.getMessage());
                }
            }
        });

        reconnectThread.start();
    }//end method reconnect

    private final class radioMessageListener implements SerialPortDataListener {

        private final byte DELIMITER = (byte) 0x7E; // from datasheet
        private int frameType;
        private final byte RECEIVE_FRAME_0x90 = (byte) 0x90;
        private final byte RECEIVE_FRAME_0x88 = (byte) 0x88;
        private final byte RECEIVE_FRAME_0x97 = (byte) 0x97;
        private final int DATA_FRAME_START_BYTE = 15;
        private final int CAN_PACKET_LENGTH = 12;
        private long sourceRadioAddress;
        private int dataFrameLength; // API frame size
        private int numberOfCanMessages;

        int canID; // incoming CAN packet data

        EventCounter badPackets = new EventCounter();

        private final byte[] message = new byte[300];

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            // The listener starts inside the factory, before carRadio is assigned
            if (carRadio == null) return;
            if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                // Handle the port disconnection here
                if (isCCRadioConnected) {
                    // The port was disconnected
                    handlePortDisconnection();
                }
                return;
            }

            SerialPort sp = carRadio.getSerialPort();
            byte[] data = new byte[1];

            while (sp.bytesAvailable() > 0) {
                // readBytes returns the count read. A result of 0 stops this event's loop, leaving
                // any remaining bytes for a later event.
                if (sp.readBytes(data, 1) == 0) {
                    return;
                }
                processByte(data[0]);
            }
        }

        // State machine states
        private enum State {
            WAIT_SOF,
            READ_LENGTH,
            READ_FRAME,
            VALIDATE_CHECKSUM,
            PROCESS_MESSAGE
        }

        private State currentState = State.WAIT_SOF;
        private byte checksum = 0;
        private byte rxCount = 0;
        private int tempLength = 0;
        private int remainingBytes = 0;
        private int messageIndex = 0;
        private static final int TIMESTAMP_MULTIPLIER = 200;
        private static final long SYNC_THRESHOLD = 3000L;
        private static final long STATUS_UPDATE_THRESHOLD = 3500L;


        // Helper Methods
        private void resetStateMachine() {
            currentState = State.WAIT_SOF;
            checksum = 0;
            rxCount = 0;
            tempLength = 0;
            remainingBytes = 0;
            messageIndex = 0;
        }

        private void processByte(byte data) {
            switch (currentState) {
                case WAIT_SOF:
                    if (data == DELIMITER) {
                        message[messageIndex++] = data;
                        currentState = State.READ_LENGTH;
                    }
                    break;

                case READ_LENGTH:
                    message[messageIndex++] = data;
                    // The length arrives high byte first. For example, 0x00 then 0x2B gives 43
                    // frame bytes to read.
                    tempLength = (tempLength << 8) | (data & 0xFF);
                    rxCount++;
                    if (rxCount >= 2) {
                        rxCount = 0;

                        // Frame length must be at least 5 bytes and the whole frame
                        // (delimiter + 2 length bytes + frame + checksum) must fit in the buffer
                        if (tempLength > message.length - 4 || tempLength < 5) {
                            resetStateMachine();
                        } else {
                            remainingBytes = tempLength;
                            tempLength = 0;
                            currentState = State.READ_FRAME;
                        }
                    }
                    break;

                case READ_FRAME:
                    message[messageIndex++] = data;
                    // Only the length-counted bytes are summed; the delimiter and length bytes are
                    // not. The byte sum wraps modulo 256.
                    checksum += data;
                    remainingBytes--;
                    if (remainingBytes == 0) {
                        currentState = State.VALIDATE_CHECKSUM;
                    }
                    break;

                case VALIDATE_CHECKSUM:
                    message[messageIndex++] = data;
                    // A frame is valid when the checksum byte equals 0xFF minus the low byte of
                    // that sum. For example, a sum of 0x3C needs a checksum of 0xC3. Either way
                    // the state machine resets afterwards, so the next byte is again searched for
                    // a delimiter.
                    if ((byte) (0xFF - checksum) == data) {
                        // The frame is copied out of the shared buffer because that buffer is
                        // reused as soon as the state machine resets.
                        byte[] validMessage = new byte[messageIndex];
                        System.arraycopy(message, 0, validMessage, 0, messageIndex);
                        processValidMessage(validMessage);
                    } else {
                        badPackets.recordEvent();
                        for (int i = 0; i < messageIndex; i++) {
                            System.out.print("0x" + String.format("%02X ", message[i]) + " ");
                        }
                        System.out.println();
                        System.out.println(
                                "Bad Packet: " + badPackets.getEventCount() +
                                        " Calc Checksum: 0x" + String.format("%02X ", checksum) +
                                        " MsgChecksum: 0x" + String.format("%02X ", data));
                    }
                    resetStateMachine();
                    break;

                case PROCESS_MESSAGE:
                    // Messages are processed in processValidMessage; just start over
                    resetStateMachine();
                    break;
            }
        }

        private void processValidMessage(byte[] delimitedMessage) {
            // Index 3 is the frame type, after the delimiter and the two length bytes.
            frameType = delimitedMessage[3];
            logger.debug(".processValidMessage() frame type = 0x{}", Integer.toHexString(frameType & 0xFF));
            logger.debug(".processValidMessage()  Deliminated message: {}", hexStringBuilder(delimitedMessage, 0, delimitedMessage.length));

            switch (frameType) {
                // RxBox frame received - CAN Data
                case RECEIVE_FRAME_0x90:
                    //header (time stamp, state and list information) plus checksum must be present
                    if (delimitedMessage.length < DATA_FRAME_START_BYTE + 7 + 1) {
                        logger.error(".processValidMessage() receive frame too short: {} bytes", delimitedMessage.length);
                        break;
                    }
                    //get RX Box time stamp
                    long rxBoxTimeStamp = DataParser.toInt(delimitedMessage, DATA_FRAME_START_BYTE, 4) * (long) TIMESTAMP_MULTIPLIER;

                    //use offset to calc absolute time
                    long correctedTimeStamp = calculateCorrectedTimeStamp(rxBoxTimeStamp);
                    //State values - set based on the byte in the RxBox firmware
                    //the button 
                    byte buttonState = delimitedMessage[19];
                    //List information
                    byte canIDListCount = delimitedMessage[20];
                    numberOfCanMessages = delimitedMessage[21];
                    // A list count of zero makes the radio resend every known CAN ID. This happens
                    // on every such frame until the RX box reports a non-zero count.
                    if( canIDListCount == 0)
                    {
                        //handle this condition
                        XBeeSXProPitRadio.this.setAllCanIds();
                    }
                    
                    //track time w/ RX box. 
                    updateRaceData(correctedTimeStamp, buttonState);
                    //mark the car radio as connected and record the status time
                    handleConnectionStatusUpdates();
                    //get CAN data and process them - 12 bytes total - 4 arbitration bytes 8 data bytes
                    processCanMessages(delimitedMessage, numberOfCanMessages, correctedTimeStamp);
                    break;

                // Local command confirmation
                case RECEIVE_FRAME_0x88:
                    int messageSize = delimitedMessage.length;
                    //get checksum
                    int payloadSize = messageSize - 8 - 1; //Header size without payload
                    //accumulate the ascii AT command
                    String ATcmd = hexToAscii(Integer.toHexString(delimitedMessage[5] & 0xFF).toUpperCase() + Integer.toHexString(delimitedMessage[6] & 0xFF).toUpperCase());
                    logger.trace("processValidMessage()  AT cmd (HEX)= {}", Integer.toHexString(delimitedMessage[5] & 0xFF).toUpperCase() + Integer.toHexString(delimitedMessage[6] & 0xFF).toUpperCase());
                    logger.trace("processValidMessage()  AT cmd ASCii = {}", ATcmd);
                    logger.trace("processValidMessage()  Frame ID recieved = {}", delimitedMessage[4]);
                    // 0 = ok, 1 = error, 2 = invalid cmd, 3 = invalid param
                    logger.trace("processValidMessage()  Cmd status {}", delimitedMessage[7]);
                    logger.trace("processValidMessage()  Recieved payload hex = {}\n\n", hexStringBuilder(delimitedMessage, 8, payloadSize));
                    // The payload is bytes 8 up to, but not including, the checksum.
                    byte[] payload = Arrays.copyOfRange(delimitedMessage, 8, 8 + payloadSize);
                        
                    //update our data
                    XbSxProAtCommand cmd = XbSxProAtCommand.findByCommand(ATcmd);
                    if (cmd != null) {
                        cmd.setReceivedValue(payload);
                        cmd.setFrameId(delimitedMessage[4]);
                    } else {
                        // WR with status 0 is logged as a completed write. Any other unmatched
                        // command is logged as invalid.
                        if ("WR".equals(ATcmd) && delimitedMessage[7] == 0x00) {
                            logger.info("Radio WRITE (WR) complete");
                        } else {
                            logger.error(".processValidMessage() invalid AT command received: {}", ATcmd);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Helper Methods
        private String hexStringBuilder(byte[] message, int startByte, int payloadLength) {
            String hexStr = "";
            for (int i = startByte; i < startByte + payloadLength; i++) {
                hexStr += Integer.toHexString(message[i] & 0xFF).toUpperCase() + " ";
            }
            return hexStr;
        }

        /**
         * The input is read two hex digits at a time, so it must have an even length.
         */
        private String hexToAscii(String hexString) {
            StringBuilder ascii = new StringBuilder();

            for (int i = 0; i < hexString.length(); i += 2) {
                // Extract two characters (one byte) from the hex string
                String hexByte = hexString.substring(i, i + 2);
                // Convert the hex byte to its decimal equivalent
                int decimalValue = Integer.parseInt(hexByte, 16);
                // Cast the decimal value to its ASCII character and append to the result
                ascii.append((char) decimalValue);
            }

            return ascii.toString();
        }

        private long calculateCorrectedTimeStamp(long rxBoxTimeStamp) {
            long correctedTimeStamp = rxBoxTimeStamp + rxBoxTimeStampOffset;
            long error = (correctedTimeStamp - System.currentTimeMillis());

            // Drift of more than 3 seconds between the corrected time and the local clock resets
            // the offset. Smaller drift is kept as is.
            if (Math.abs(error) > SYNC_THRESHOLD) {
                System.out.println("TimeStamp Out of Sync: Error" + error + "ms   RxBoxTS: " + rxBoxTimeStamp);
                syncTimeStamps(rxBoxTimeStamp);
                correctedTimeStamp = rxBoxTimeStamp + rxBoxTimeStampOffset;
            }

            return correctedTimeStamp;
        }

        private void syncTimeStamps(long rxBoxTimeStamp) {
            // After this, rxBoxTimeStamp + offset equals the local time of reception. For example,
            // a local time of 100000 and a box time of 10000 give an offset of 90000.
            rxBoxTimeStampOffset = System.currentTimeMillis() - rxBoxTimeStamp;
            System.out.println("TimeStamp Syncing: " + rxBoxTimeStampOffset);
        }

        private void updateRaceData(long correctedTimeStamp, byte buttonState) {
            // onTimeCounter always holds the last corrected RX box time.
            onTimeCounter = correctedTimeStamp;
            if (raceData.dataMap.containsKey(RaceData.DataField.DriverMSG)) {
                raceData.dataMap.get(RaceData.DataField.DriverMSG).addData(buttonState, System.currentTimeMillis());
            }
        }

        private void handleConnectionStatusUpdates() {
            long currentTime = System.currentTimeMillis();
            // The restore message only prints after a gap of more than 3.5 s. lastStatusTime is
            // updated on every frame either way.
            if (currentTime - lastStatusTime > STATUS_UPDATE_THRESHOLD) {
                isCarRadioConnected = true;
                String readableTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTime));
                System.out.println("XbeePitRadio connection Restored at: " + readableTime
                        + " Was disconnected: " + ((currentTime - lastStatusTime) / 1000d) + " seconds.");
            }
            lastStatusTime = currentTime;

        }

        private void processCanMessages(byte[] delimitedMessage, int numberOfCanMessages, long correctedTimeStamp) {
            // only as many CAN packets as fit between the header and the trailing checksum
            int availableMessages = (delimitedMessage.length - 1 - (DATA_FRAME_START_BYTE + 7)) / CAN_PACKET_LENGTH;
            if (numberOfCanMessages > availableMessages) {
                logger.error(".processCanMessages() frame announces {} CAN messages but holds {}", numberOfCanMessages, availableMessages);
                numberOfCanMessages = availableMessages;
            }
            for (int i = 0; i < numberOfCanMessages; i++) {
                // Get CAN packet ID (4 arbitration bytes)
                // FrameStart + (ith message * CAN Packet Length) + 7 byte offset
                int canID = DataParser.toInt(delimitedMessage, DATA_FRAME_START_BYTE + (i * CAN_PACKET_LENGTH) + 7, 4);
                byte[] data = extractCanData(delimitedMessage, i);
                processNewCanPacket(correctedTimeStamp, canID, data);
            }
        }

        private byte[] extractCanData(byte[] delimitedMessage, int i) {
            byte[] data = new byte[8];
            for (int k = 0; k < 8; k++) {
                // With i = 1, k = 0 this reads index 38.
                data[k] = (byte) (delimitedMessage[(i * CAN_PACKET_LENGTH) + DATA_FRAME_START_BYTE + 7 + 4 + k] & 0xFF);
            }
            return data;
        }

        private void handlePortDisconnection() {
            isCarRadioConnected = false;
            isCCRadioConnected = false; // Set the flag to indicate that the port is disconnected
            System.out.println("Port disconnected at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            //try to connect again
            reconnect();
        }
    }//end class radioMessageListener

    //********************************************************************** */  
    //Inner class for event counter
    //********************************************************************** */  
    private static class EventCounter {

        private final LinkedList<Long> eventTimestamps = new LinkedList<>();
        private final long timeFrameMillis = 30_000; // 30 seconds in milliseconds

        public synchronized void recordEvent() {
            long currentTime = System.currentTimeMillis();
            // Recording and counting are synchronized, so the list is never pruned and read at the
            // same time.
            eventTimestamps.addLast(currentTime);
            removeOldEvents(currentTime);
        }

        public synchronized int getEventCount() {
            long currentTime = System.currentTimeMillis();
            removeOldEvents(currentTime);
            return eventTimestamps.size();
        }

        private void removeOldEvents(long currentTime) {
            // Events older than 30 s are dropped from the front. Timestamps are appended in time
            // order, so the oldest entry is always first.
            while (!eventTimestamps.isEmpty() && currentTime - eventTimestamps.getFirst() > timeFrameMillis) {
                eventTimestamps.removeFirst();
            }
        }
    }//end inner class EventCounter    
}
