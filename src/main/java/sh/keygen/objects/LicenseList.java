package sh.keygen.objects;

import java.util.List;

/**
 * A page of licenses; only the "data" array is read.
 */
public class LicenseList {
    /**
     * Null when the body has no data array, empty for a page with no licenses.
     */
    private List<License> data;

    public List<License> getData() {
        return data;
    }
}
