package sh.keygen.objects;

import java.time.format.DateTimeFormatter;

/**
 * Display helpers for licenses.
 */
public final class LicenseUtil {

    /**
     * No instances; only static helpers.
     */
    private LicenseUtil() {
    }

    /**
     * Text for a license's expiry date, formatted in the JVM's default time zone.
     *
     * @param license   the license; it and its attributes must not be null
     * @param formatter the date format, for example yyyy-MM-dd
     * @return the formatted expiry date, or "No Expiry" when the license has no expiry
     */
    public static String getDateExpiry(License license, DateTimeFormatter formatter) {
        if (license.getAttributes().getExpiry() == null) {
            return "No Expiry";
        }
        // toLocalDateTime reads the instant in the default zone, so the same expiry can print as a
        // different day on another machine.
        return formatter.format(license.getAttributes().getExpiry().toLocalDateTime());
    }
}
