/*
 * Catalogues the AT commands of a radio module as enum constants, each pairing its command text
 * with a description and an optional default value, where a null default marks the command
 * read-only and blocks setValueToSet. Each constant also holds mutable state: the value to write,
 * the last value received and a frame id. Because enum constants are single shared instances,
 * every part of the program using a constant sees that same state. Helpers turn command text into
 * bytes, look a constant up by that text, and render or decode byte arrays as hex, integers or
 * ASCII.
 */
package live.RaceRX;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum XbSxProAtCommand {
    // Diagnostic Frames
    AF("Available Frequencies", null), // Read Only
    /**
     * At seven bytes this default is longer than bytesToInt accepts, so bytesToInt returns -1 for
     * it and only bytesToHexString can render it.
     */
    CM("Channel Mask", new byte[] { 0x3F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF }),
    MF("Minimum Frequencies", null), // Read Only
    HP("Preamble ID", new byte[] { 0x00 }),
    /**
     * An empty array, unlike null, still counts as writable, and bytesToHexString shows it as
     * "(empty)".
     */
    ID("Network ID", new byte[] {}),
    MT("Broadcast Multi-Transmits", new byte[] { 0x03 }),
    BR("RF Data Rate", new byte[] { 0x02 }),
    PL("TX Power Level", new byte[] { 0x02 }),
    RR("Unicast Retries", new byte[] { 0x0A }),
    BC("Bytes Transmitted", null), // Read Only
    DB("Last Packet RSSI", null), // Read Only
    ER("Received Error Count", null), // Read Only
    GD("Good Packets Received", null), // Read Only

    EA("Mac ACK Failure Count", null), // Read Only

    TR("Transmission Failure Count", null), // Read Only

    UA("Unicast Attempted Count", null), // Read Only

    /**
     * "%H" cannot be a Java identifier, so the three-argument constructor supplies the text, and
     * findByCommand matches "%H", not "PERCENT_H".
     */
    PERCENT_H("%H", "Custom Command H", null), // Read Only
    PERCENT_8("%8", "Custom Command 8", null), // Read Only

    // Addressing frames
    CE("Routing/Messaging Mode", new byte[] { 0x00 }),

    BH("Broadcast Hops", new byte[] { 0x00 }),

    NH("Network Hops", new byte[] { 0x07 }),

    MR("Mesh Unicast Retries", new byte[] { 0x01 }),

    NN("Network Delay Slots", new byte[] { 0x03 }),

    SH("Serial Number High", null), // Read Only

    SL("Serial Number Low", null), // Read Only
    DH("Dest Address High", new byte[] { 0x00 }),
    DL("Dest Address Low", new byte[] { (byte) 0xFF, (byte) 0xFF }),

    TO("Transmit Options", new byte[] { (byte) 0x80 }),
    NI("Node Identifier", new byte[] { 82, 88 }),

    NT("Network Disc Back-off", new byte[] { (byte) 0x82 }),

    NO("Network Disc Options", new byte[] { 0x00 }),

    CI("Cluster ID", new byte[] { 0x11 }),

    N_Question("N?", "Newtwork Discovery Timeout", null), // Read Only

    EE("Encryption Enable", new byte[] { 0x00 }),

    C8("Compatibility Options", new byte[] { 0x04 }),

    // Serial Interfacing
    BD("Baud Rate", new byte[] { 0x07 }),

    NB("Parity", new byte[] { 0x00 }),
    SB("Stop Bits", new byte[] { 0x00 }),

    RO("Packetization Timeout", new byte[] { 0x03 }),
    FT("Flow Control Threshold", new byte[] { 0x01, 0x1D }),
    AP("API Enable", new byte[] { 0x01 }),
    AO("API Options", new byte[] { 0x00 }),

    // I/O commands

    D0("", new byte[] { 1 }),
    D1("", new byte[] { 0 }),
    D2("", new byte[] { 0 }),
    D3("", new byte[] { 0 }),
    D4("", new byte[] { 0 }),
    D5("DIO5/ASSOC_Indicator", new byte[] { 0x01 }),
    D6("", new byte[] { 0 }),
    D7("", new byte[] { 0x01 }),
    D8("DIO8/Sleep_REQUEST", new byte[] { 0x01 }),
    D9("DIO9/On/Sleep", new byte[] { 0x01 }),
    P0("", new byte[] { 0x01 }),
    P1("", new byte[] { 0x00 }),
    P2("", new byte[] { 0x00 }),
    P3("DOUT", new byte[] { 0x01 }),
    P4("", new byte[] { 0x01 }),
    P5("", new byte[] { 0x01 }),
    P6("", new byte[] { 0x01 }),
    P7("", new byte[] { 0x01 }),
    P8("", new byte[] { 0x01 }),
    P9("DIO19/SPIATTN", new byte[] { 0x01 }),

    PD("Pull Direction", new byte[] {}),

    PR("Pull-Up/Down Resistor Enable", new byte[] {}),

    M0("PWM0 Duty Cycle", new byte[] { 0x00 }),

    M1("PWM1 Duty Cycle", new byte[] { 0x00 }),

    LT("Assoc LED Blink Time", new byte[] { 0x00 }),

    RP("RSSI PWM Timer", new byte[] { 0x28 }),

    AV("Analog Volt Ref", new byte[] { 0x01 }),

    IC("DIO Change Detect", new byte[] { 0x00 }),

    IF("Sleep Sample rate", new byte[] { 0x01 }),

    IR("Sample Rate", new byte[] { 0x00 }),

    /**
     * No Read Only comment here, but the null default still makes isReadOnly return true for TP
     * and PERCENT_V.
     */
    TP("Temperature", null),

    PERCENT_V("%V", "Supply Voltage", null),

    IU("I/O Output Enable", new byte[] { 0x01 }),

    IA("I/O Input Adress", new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF }),

    T0("D0 Timeout", new byte[] { 0x00 }),

    T1("D1 Timeout", new byte[] { 0x00 }),

    T2("D2 Timeout", new byte[] { 0x00 }),

    T3("D3 Timeout", new byte[] { 0x00 }),

    T4("D4 Timeout", new byte[] { 0x00 }),

    T5("D5 Timeout", new byte[] { 0x00 }),

    T6("D6 Timeout", new byte[] { 0x00 }),

    T7("D7 Timeout", new byte[] { 0x00 }),

    T8("D8 Timeout", new byte[] { 0x00 }),

    T9("D9 Timeout", new byte[] { 0x00 }),

    Q0("P0 Timeout", new byte[] { 0x00 }),

    Q1("P1 Timeout", new byte[] { 0x00 }),

    Q2("P2 Timeout", new byte[] { 0x00 }),

    Q3("P3 Timeout", new byte[] { 0x00 }),

    Q4("P4 Timeout", new byte[] { 0x00 }),

    PT("PWM Output Timeout", new byte[] { (byte) 0xFF }),

    // Sleep Modes

    SM("Sleep Mode", new byte[] { 0x00 }),

    SO("Sleep Options", new byte[] { 0x02 }),

    SN("# Cycles Between On/Sleep", new byte[] { 0x01 }),

    /**
     * A two-byte value that bytesToInt reads big-endian: 0x01, 0x2C gives 300.
     */
    SP("Sleep Time", new byte[] { 0x01, 0x2C }),

    ST("Wake Time", new byte[] {}),

    WH("Wake Host Delay", new byte[] { 0x00 }),

    SS("Sleep Status", null), // Read-Only

    OS("Operating Sleep Time", null), // Read-Only

    OW("Operating Wake Time", null), // Read Only

    MS("Missed sync Messages", null), // Read-Only

    SQ("Missed Sleep Sync Count", null), // Read-Only

    // System Information

    CC("Command Sequence, Char", new byte[] { 0x2B }),

    CT("Command Mode Timeout", new byte[] { 0x64 }),

    GT("Guard Times", new byte[] {}),

    VR("Firmware Version", null), // Read Only

    HV("Hardware Version", null), // Read Only

    R_QUESTION("R?", "Region", null), // Read Only

    HS("Hardware Series", null), // Read Only
    DD("Device Type Identifier", new byte[] {}),

    NP("Maximum Packet Payload Bytes (Hex)", null), // Read Only

    CK("Configuration CRC", null); // Read Only

    /**
     * Command text as getCommandByteArray encodes it and findByCommand matches it; equals name()
     * except for constants built with the three-argument constructor.
     */
    private final String command;
    private final String description;
    /**
     * Null means read-only; it is fixed at construction and handed out only as copies.
     */
    private final byte[] defaultValue;
    /**
     * Starts as a copy of the default, so read-only commands start with null here; on writable
     * commands setValueToSet may replace it, including with null.
     */
    private byte[] valueToSet;
    /**
     * Null until setReceivedValue is called, and stored as a copy so later changes to the caller's
     * array don't reach it.
     */
    private byte[] receivedValue;
    /**
     * Zero until setFrameId is called; as state on a shared constant, the last value set is what
     * every user reads.
     */
    private byte frameId;

    private static final Logger logger = LoggerFactory.getLogger(XbSxProAtCommand.class);

    /**
     * Copies the default, then copies that copy for valueToSet, so the two fields start as
     * separate arrays and the enum's array literal is not aliased.
     */
    XbSxProAtCommand(String description, byte[] defaultValue) {
        this.command = name();
        this.description = description;
        this.defaultValue = (defaultValue != null) ? defaultValue.clone() : null;
        this.valueToSet = (defaultValue != null) ? this.defaultValue.clone() : null;
        this.receivedValue = null; // No received value initially
    }

    /**
     * Used where the command text is not a legal identifier, for example "N?"; otherwise the same
     * as the two-argument form.
     */
    XbSxProAtCommand(String command, String description, byte[] defaultValue) {
        this.command = command;
        this.description = description;
        this.defaultValue = (defaultValue != null) ? defaultValue.clone() : null;
        this.valueToSet = (defaultValue != null) ? this.defaultValue.clone() : null;
        this.receivedValue = null; // No received value initially
    }

    // Getter for command
    public String getCommand() {
        return command;
    }

    /**
     * Encodes the command text as US-ASCII, one byte per character, so a two-character command
     * such as "%H" yields two bytes.
     */
    public byte[] getCommandByteArray() {
        return command.getBytes(StandardCharsets.US_ASCII);
    }

    // Getter for description
    public String getDescription() {
        return description;
    }

    // Getter for defaultValue
    public byte[] getDefaultValue() {
        // Returns a fresh copy so callers can't alter the constant's default; null for read-only
        // commands.
        return (defaultValue != null) ? defaultValue.clone() : null;
    }

    // Getter for valueToSet
    public byte[] getValueToSet() {
        return (valueToSet != null) ? valueToSet.clone() : null;
    }

    // Getter for receivedValue
    public byte[] getReceivedValue() {
        return (receivedValue != null) ? receivedValue.clone() : null;
    }

    // Getter for frameId
    public byte getFrameId() {
        return frameId;
    }

    // Setter for valueToSet
    public void setValueToSet(byte[] valueToSet) {
        // Read-only is decided by a null default, so only constants built with a default can be
        // written; a null argument is accepted and clears the value.
        if (!isReadOnly()) {
            // Defensive copying to prevent external modification
            this.valueToSet = (valueToSet != null) ? valueToSet.clone() : null;
        } else {
            // Logs, then throws UnsupportedOperationException, leaving valueToSet at its previous
            // value.
            logger.error(".setValueToSet  AT command '{}' is read-only. Cannot set value.", name());
            throw new UnsupportedOperationException("AT command '" + name() + "' is read-only.");
        }
    }

    // Setter for receivedValue
    public void setReceivedValue(byte[] receivedValue) {
        this.receivedValue = (receivedValue != null) ? receivedValue.clone() : null;
    }

    // Setter for frameId
    public void setFrameId(byte frameId) {
        this.frameId = frameId;
    }

    // Utility method to find an enum by command
    public static XbSxProAtCommand findByCommand(String command) {
        // Linear scan comparing command text; a null or unknown argument matches nothing and
        // returns null, and "%V" finds PERCENT_V while "PERCENT_V" does not.
        for (XbSxProAtCommand atCommand : values()) {
            if (atCommand.command.equals(command)) {
                return atCommand;
            }
        }
        return null;
    }

    // Check if the command is read-only
    public boolean isReadOnly() {
        return defaultValue == null;
    }

    // Convert byte array to hex string
    public String bytesToHexString(byte[] bytes) {
        // Null and empty arrays both print as this placeholder rather than as an empty string.
        if (bytes == null || bytes.length == 0) {
            return "(empty)"; // Placeholder text for null or empty byte arrays
        }
    
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The formatter treats a negative byte as unsigned in 8 bits, so (byte) 0xFF prints
            // FF. Each byte gets a trailing space that trim removes, so {0x01, 0x2C} gives "01
            // 2C".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
    


    // Convert byte array to an integer
    public int bytesToInt(byte[] bytes) {
        // Accepts one to four bytes; otherwise it logs and returns -1. Shorter arrays are
        // right-aligned in a zeroed four-byte buffer read big-endian, so {0x01, 0x2C} becomes 00
        // 00 01 2C = 300, and inputs under four bytes never give a negative result.
        if (bytes == null || bytes.length == 0 || bytes.length > Integer.BYTES) {
            logger.error(".bytesToInt  Invalid byte array length: {}",
                    (bytes == null) ? "null" : bytes.length);
            return -1;
        }
        // Create a ByteBuffer with 4 bytes (size of an integer)
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        // Calculate the position to start writing from (to pad with zeros if needed)
        int position = Integer.BYTES - bytes.length;
        // Set the position in the buffer
        buffer.position(position);
        // Put the bytes into the buffer
        buffer.put(bytes);
        // Reset the position to the beginning of the buffer for reading
        buffer.rewind();
        // Read the integer value from the buffer
        return buffer.getInt();
    }

    /**
     * Takes hex digits two at a time, each pair becoming one char with code 0 to 255, so "4142"
     * gives "AB". An odd length makes substring throw on the last digit, and a non-hex pair makes
     * Integer.parseInt throw NumberFormatException.
     */
    public String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hexStr.length(); i += 2) {
            String hexByte = hexStr.substring(i, i + 2);
            int decimal = Integer.parseInt(hexByte, 16);
            output.append((char) decimal);
        }
        return output.toString();

    }

    /**
     * Decodes as US-ASCII, where bytes above 0x7F become the replacement character; a null array
     * throws NullPointerException.
     */
    public String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
