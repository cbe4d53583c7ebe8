package sh.keygen.objects;

import java.sql.Timestamp;

/**
 * The "attributes" object of a license. expiry is null for a license that never expires; Gson
 * reads it from the ISO-8601 text of the JSON through its built-in Timestamp adapter.
 */
public class DatumAttributes {
    private String key;
    private String name;
    private String status;
    private Timestamp expiry;
    /**
     * Gson leaves a missing uses at 0, so 0 can mean either no uses or no field.
     */
    private long uses;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Null means the license never expires; LicenseUtil.getDateExpiry shows that as "No Expiry".
     */
    public Timestamp getExpiry() {
        return expiry;
    }

    public long getUses() {
        return uses;
    }
}
