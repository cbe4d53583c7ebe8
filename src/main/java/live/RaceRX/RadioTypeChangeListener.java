/*
 * Callback interface whose single method receives the newly chosen radio type name.
 */
package live.RaceRX;

public interface RadioTypeChangeListener {
    void onRadioTypeChanged(String newRadioType);
}
