/*
 * Holds one warning's type, level, message and short name, with flags for whether it is new and
 * whether it has already been logged as an event. Equality and hashing use only type, level and
 * short name, so a warning whose message changed still counts as one already held. WarningPanel
 * relies on this to skip repeats.
 */
package live.RaceRX;

import java.util.Objects;

class WarningDetails{

    public WarningType warningType;
    public WarningLevel warningLevel;
    public String msg;
    public String shortName;
    public boolean isNewWarning;
    public boolean isWrittenCSV = false;

    public WarningDetails(WarningType warningType, WarningLevel warningLevel, String msg, String shortName) {
        this.warningType = warningType;
        this.warningLevel = warningLevel;
        this.msg = msg;
        this.shortName = shortName;
        this.isNewWarning = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WarningDetails that = (WarningDetails) o;
        return warningType == that.warningType &&
                warningLevel == that.warningLevel &&
                Objects.equals(shortName, that.shortName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shortName,warningType,warningLevel);
    }
}
