/*
 * Callback interface that passes only an event's general type, not its value or timestamp.
 */
package live.RaceRX;

public interface EventListener {
    void onEvent(Events.EventTypes eventType);
}
