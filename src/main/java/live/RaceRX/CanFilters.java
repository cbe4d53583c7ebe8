package live.RaceRX;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

/**
 * The CAN ID filters that the RX box reports, one reply per filter, and how they compare with the
 * car config. The pit radio fills canList and sets recievedAllFilters under this object's lock,
 * then notifies the threads waiting on it.
 */
public class CanFilters {
    final ArrayList<Integer> canList = new ArrayList<>();
    int totalFilterCount = -1;              // -1 until the first reply gives the expected count
    boolean recievedAllFilters = false;
    final TreeSet<Integer> matchingKeys = new TreeSet<>();
    final TreeSet<Integer> keysNotFoundInRxBox = new TreeSet<>();
    final TreeSet<Integer> extraKeysFoundInRxBox = new TreeSet<>();

    /**
     * Compares the car config's CAN IDs with the IDs the RX box reported: IDs in both are
     * matching, config IDs missing from the box are not found, box IDs not in the config are extra.
     */
    public static void inSyncWithPitRadio(Map<Integer, CanProtocol.CanIDFormat> canIDFormatMap, CanFilters filters) {
        filters.matchingKeys.clear();
        filters.keysNotFoundInRxBox.clear();
        filters.extraKeysFoundInRxBox.clear();
        for (Integer canID : canIDFormatMap.keySet()) {
            if (filters.canList.contains(canID)) {
                filters.matchingKeys.add(canID);
            } else {
                filters.keysNotFoundInRxBox.add(canID);
            }
        }
        for (Integer canID : filters.canList) {
            if (!canIDFormatMap.containsKey(canID)) {
                filters.extraKeysFoundInRxBox.add(canID);
            }
        }
    }
}
