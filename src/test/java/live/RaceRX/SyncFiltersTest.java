/*
 * Runs once per radio type with box filters 0x100 and 0x300 through 0x31F. It opens "Sync ID
 * Filters" and expects the three areas to hold the box-only IDs, the synced 0x100 and the
 * config-only 0x200. It checks this on the first read and again after four presses of Validate.
 */
package live.RaceRX;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import javax.swing.*;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class SyncFiltersTest {
    // many IDs only in the box, so a repeated answer of the box overlaps the window reading the first one
    private static final List<Integer> BOX_ONLY = IntStream.rangeClosed(0x300, 0x31F).boxed().toList();

    @ParameterizedTest
    @ValueSource(strings = {"CrewChief_RFD", "CrewChief_XBSXPRO"})
    void syncWindowListsSyncedBoxOnlyAndConfigOnlyIds(String radioType, @TempDir Path dir) throws Exception {
        // toHexString gives lowercase digits with no prefix, so the list reads
        // "100,300,301,…,31f".
        String boxFilters = "100," + BOX_ONLY.stream().map(Integer::toHexString).collect(Collectors.joining(","));
        try (LiveCrewChief live = new LiveCrewChief(dir, radioType, boxFilters)) {
            SwingUtilities.invokeAndWait(live.menuItem("Sync ID Filters")::doClick);
            JDialog sync = LiveCrewChief.dialog(d -> "Sync Can ID Filters".equals(d.getTitle()));
            List<JTextArea> areas = new ArrayList<>();
            // ArrayList.add always returns true, so the predicate is always false and every area
            // is gathered into the list.
            Components.find(sync.getContentPane(), JTextArea.class, area -> !areas.add(area)); // RX box, synced, car config
            JButton validate = Components.find(sync.getContentPane(), JButton.class, b -> "Validate".equals(b.getText()));
            // Uppercase with a 0x prefix and a newline each, for example 0x30A becomes "0x30A\n".
            String boxOnly = BOX_ONLY.stream().map(id -> String.format("0x%X\n", id)).collect(Collectors.joining());
            List<String> expected = List.of(boxOnly, "0x100\n", "0x200\n");
            // Round 0 checks the opening read. Rounds 1 to 4 press Validate, and each repeat must
            // give the same lists, not duplicates.
            for (int round = 0; round < 5; round++) {
                if (round > 0) {
                    SwingUtilities.invokeAndWait(validate::doClick);
                }
                Components.waitFor(() -> expected.equals(areas.stream().map(JTextArea::getText).toList()), 5000);
                assertEquals(expected, areas.stream().map(JTextArea::getText).toList(), "Validate " + round);
            }
        }
    }
}
