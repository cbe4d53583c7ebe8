package live.RaceRX;

import java.util.EventObject;

/**
 * Event passed to a LicenseValidityChangeListener when the license validity changes.
 */
public class LicenseValidityChangeEvent extends EventObject {

    public LicenseValidityChangeEvent(Object source) {
        super(source);
    }
}
