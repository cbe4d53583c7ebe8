/*
 * Level stored in WarningDetails and part of its equality.
 */
package live.RaceRX;

enum WarningLevel {
    LOW, HIGH, NONE
}
