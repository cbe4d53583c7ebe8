/*
 * Reads a run of bytes as one big-endian unsigned integer, the first byte being the most
 * significant.
 */
package live.RaceRX;

public class DataParser {
    public static long toLong(byte[] bytes, int start, int length) {
        long value = 0;
        for (int i = start; i < start + length; i++) {
            // Masking with 0xFF stops sign extension; bytes {0x01, 0x02} yield 258.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static int toInt(byte[] bytes, int start, int length) {
        int value = 0;
        for (int i = start; i < start + length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
