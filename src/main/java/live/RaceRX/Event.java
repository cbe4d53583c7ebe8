/*
 * Holds one timestamped race event. It has a general type and, depending on which constructor
 * built it, an integer value, a text detail, or a data or pit subtype. getDetailedType reports the
 * subtype for DATA and PIT events and the general type otherwise. The hidden flag and the
 * timestamp can still be changed after construction.
 */
package live.RaceRX;

public class Event {
    final Events.EventTypes eventType;
    private Events.DataTypes dataType; // Only used for Data events
    private Events.PitType pitType; // Only used for Pit events
    int value;
    private long timeStamp;
    private boolean isHidden;
    // For events
    String details = "";
    // Constructor for most events
    public Event(Events.EventTypes event, int value, long timeStamp) {
        eventType = event;
        this.value = value;
        this.timeStamp = timeStamp;
        isHidden = false;
    }
    // Event carrying a text string
    public Event(Events.EventTypes event, String text, long timeStamp) {
        eventType = event;
        // Text events leave value at its default of 0.
        details = text;
        this.timeStamp = timeStamp;
        isHidden = false;
    }
    // For Data events
    public Event(Events.DataTypes dataType, int value, long timeStamp) {
        // The general type is fixed to DATA here, so getDetailedType returns the given data
        // subtype.
        this.eventType = Events.EventTypes.DATA;
        this.dataType = dataType;
        this.value = value;
        this.timeStamp = timeStamp;
        isHidden = false;
    }
    // For Pit events
    public Event(Events.PitType pitEvent, int value, long timeStamp) {
        this.eventType = Events.EventTypes.PIT;
        this.pitType = pitEvent;
        this.value = value;
        this.timeStamp = timeStamp;
        isHidden = false;
    }
    /**
     * For a DATA or PIT event built by the first constructor, the subtype is unset, so this
     * returns null.
     */
    Enum<? extends Enum<?>> getDetailedType() {
        return switch (eventType) {
            case PIT -> pitType;
            case DATA -> dataType;
            default -> eventType;
        };
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }
}
