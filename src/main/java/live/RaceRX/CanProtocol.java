package live.RaceRX;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * The car config: channels grouped by CAN ID, and the decoding of CAN frames into their DataLogs.
 *
 * Bit numbering: the 8 data bytes are read big-endian, as in DataParser, as one 64-bit word with
 * byte 0 most significant. Bit 0 is the most significant bit of byte 0 and bit 63 the least
 * significant bit of byte 7, so a channel at bitStart 16 with bitLength 16 is bytes 2 and 3, byte 2
 * high. The raw field is unsigned; value = raw * scale + offset.
 */
public class CanProtocol {
    private final TreeMap<Integer, CanIDFormat> canIDFormatMap = new TreeMap<>();
    private DataLog gpsLatLog;
    private DataLog gpsLonLog;
    private boolean newGPS;

    /**
     * Adds the channel to the group of its CAN ID, creating the group if needed. Unless
     * allowDuplicate is set, a channel with the same bit field as one already in its group is
     * refused and false is returned.
     */
    public boolean addCanBusChannel(Channel channel, boolean allowDuplicate) {
        CanIDFormat canIDFormat = canIDFormatMap.computeIfAbsent(channel.canID, CanIDFormat::new);
        if (!allowDuplicate) {
            for (Channel existing : canIDFormat.channels) {
                if (existing.bitStart == channel.bitStart && existing.bitLength == channel.bitLength) {
                    return false;
                }
            }
        }
        canIDFormat.channels.add(channel);
        if (channel.dataLog.getDataField() == RaceData.DataField.GPS_LAT && gpsLatLog == null) {
            gpsLatLog = channel.dataLog;
        } else if (channel.dataLog.getDataField() == RaceData.DataField.GPS_LONG && gpsLonLog == null) {
            gpsLonLog = channel.dataLog;
        }
        return true;
    }

    public Map<Integer, CanIDFormat> getCanIDFormatMap() {
        return canIDFormatMap;
    }

    /** The groups in CAN ID order. */
    public Collection<CanIDFormat> getCanIDFormats() {
        return canIDFormatMap.values();
    }

    /** Moves the group of oldCanID to newCanID and gives each of its channels the new ID. */
    public void changeCanID(int oldCanID, int newCanID) {
        CanIDFormat canIDFormat = canIDFormatMap.remove(oldCanID);
        if (canIDFormat != null) {
            canIDFormat.canID = newCanID;
            for (Channel channel : canIDFormat.channels) {
                channel.canID = newCanID;
            }
            canIDFormatMap.put(newCanID, canIDFormat);
        }
    }

    public void removeCanIdProtocol(CanIDFormat canIDFormat) {
        canIDFormatMap.remove(canIDFormat.getCanID());
    }

    /** Removes the channel from its group, and the group once it has no channel left. */
    public void removeCanBusVariable(Channel channel) {
        CanIDFormat canIDFormat = canIDFormatMap.get(channel.canID);
        if (canIDFormat != null) {
            canIDFormat.channels.remove(channel);
            if (canIDFormat.channels.isEmpty()) {
                canIDFormatMap.remove(channel.canID);
            }
        }
    }

    /**
     * Decodes every channel of the frame's CAN ID into its DataLog. A CAN ID with no group is
     * ignored.
     */
    public void processCanData(int canID, byte[] data, long timeStamp) {
        newGPS = false;
        CanIDFormat canIDFormat = canIDFormatMap.get(canID);
        if (canIDFormat == null) {
            return;
        }
        long word = DataParser.toLong(data, 0, 8);
        boolean gpsDecoded = false;
        for (Channel channel : canIDFormat.channels) {
            long raw = (word >>> (64 - channel.bitStart - channel.bitLength)) & (-1L >>> (64 - channel.bitLength));
            double rawValue = raw >= 0 ? raw : raw + 0x1p64;
            channel.dataLog.addData(rawValue * channel.scale + channel.offset, timeStamp);
            channel.dataLog.setIsData(true);
            gpsDecoded |= channel.dataLog == gpsLatLog || channel.dataLog == gpsLonLog;
        }
        // A position is complete once latitude and longitude have had the same number of values.
        newGPS = gpsDecoded && gpsLatLog != null && gpsLonLog != null
                && gpsLatLog.getCurrentIndex() == gpsLonLog.getCurrentIndex();
    }

    /** True when the frame last decoded completed a new GPS position. */
    public boolean isNewGPS() {
        return newGPS;
    }

    public static class CanIDFormat {
        private int canID;
        final ArrayList<Channel> channels = new ArrayList<>();

        public CanIDFormat(int canID) {
            this.canID = canID;
        }

        public int getCanID() {
            return canID;
        }

        /** Valid when every channel of this CAN ID is valid. */
        public boolean validateProtocol() {
            boolean isValid = true;
            for (Channel channel : channels) {
                isValid &= validateProtocol(channel);
            }
            return isValid;
        }

        /**
         * A channel is valid when its bit field is at least 1 bit long and fits in the 8 data
         * bytes, does not overlap another channel of this CAN ID, and its scale is not 0.
         */
        public boolean validateProtocol(Channel channel) {
            if (channel.bitLength < 1 || channel.bitStart < 0 || channel.bitStart + channel.bitLength > 64
                    || channel.scale == 0) {
                return false;
            }
            for (Channel other : channels) {
                if (other != channel && channel.bitStart < other.bitStart + other.bitLength
                        && other.bitStart < channel.bitStart + channel.bitLength) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "CAN ID " + canID + String.format(" (0x%X)", canID);
        }
    }
}
