/*
 * Warning severity; getLevel lets WarningPanel pick the highest.
 */
package live.RaceRX;

enum WarningType {
    CRITICAL(2), CAUTION(1), NONE(0);

    private final int level;

    WarningType(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
