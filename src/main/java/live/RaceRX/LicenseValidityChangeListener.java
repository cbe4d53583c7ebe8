/*
 * Callback interface receiving a LicenseValidityChangeEvent when license validity changes.
 */
package live.RaceRX;

import java.util.EventListener;

public interface LicenseValidityChangeListener extends EventListener {
    void licenseValidityChanged(LicenseValidityChangeEvent evt);
}
