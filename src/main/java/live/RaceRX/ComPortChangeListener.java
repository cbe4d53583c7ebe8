package live.RaceRX;

/**
 * Notified with the name of the newly selected COM port, without its description.
 */
public interface ComPortChangeListener {
    void onComPortChanged(String newComPort);
}
