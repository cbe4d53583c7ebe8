/*
 * Checks that a note and a manual pit in, entered through the demo window, are appended to the
 * day's Notes and Pits CSV files under CrewChief.logRootFolder. It also checks that the pit
 * history edit frame refuses a malformed time, moves a pit out on a valid one, and leaves the time
 * unchanged on a wheel turn under one notch. The first test snapshots the two day files and
 * restores or deletes them afterwards. The second works on an Events in a temporary folder.
 */
package live.RaceRX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.*;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NotesAndPitsLogTest {

    @Test
    void noteAndMissedPitEventLandInTheDaysLogs() throws Exception {
        // CrewChief.logRootFolder is final, so the day's files under Logs/ are put back afterwards
        String day = LocalDate.now().toString();
        // Both files sit in a folder named by today's ISO date, and each file name starts with
        // that date.
        Path notes = CrewChief.logRootFolder.toPath().resolve(day).resolve(day + "_Notes.csv");
        Path pits = notes.resolveSibling(day + "_Pits.csv");
        // Only files that existed are recorded; a missing key tells finally to delete the file.
        Map<Path, String> before = new HashMap<>();
        for (Path file : List.of(notes, pits)) {
            if (Files.exists(file)) {
                before.put(file, Files.readString(file));
            }
        }
        CrewChief[] window = new CrewChief[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new CrewChief(true);
            window[0].setVisible(true);
        });
        try {
            // The click returns once the task has run, and showing then polls for the NoteFrame it
            // opened.
            SwingUtilities.invokeAndWait(Components.menuItem(window[0].getJMenuBar(), "Notes")::doClick);
            NoteFrame noteFrame = Components.showing(NoteFrame.class);
            // nanoTime makes the text unique, so it can only match the line this test wrote.
            String note = "test note " + System.nanoTime();
            SwingUtilities.invokeAndWait(() -> {
                Components.find(noteFrame.getContentPane(), JTextField.class, f -> true).setText(note);
                Components.find(noteFrame.getContentPane(), JButton.class, b -> "Save Note".equals(b.getText())).doClick();
                noteFrame.dispose();
            });
            // added keeps only the text appended since the snapshot; the note must end a CSV line
            // with CRLF.
            assertTrue(added(notes, before).contains("," + note + "\r\n"), added(notes, before));

            SwingUtilities.invokeAndWait(Components.menuItem(window[0].getJMenuBar(), "Pit History")::doClick);
            createPitEventPanel pitPanel = Components.showing(createPitEventPanel.class);
            SwingUtilities.invokeAndWait(() -> {
                // Sets 10:02:03, so the Pits file must gain today's date, that time and Pit In
                // Man.
                pitPanel.timeSpinner.setHours(10);
                pitPanel.timeSpinner.setMinutes(2);
                pitPanel.timeSpinner.setSeconds(3);
                Components.find(pitPanel, JButton.class, b -> "Save".equals(b.getText())).doClick();
                // The panel's window is disposed so it does not outlive the test.
                SwingUtilities.getWindowAncestor(pitPanel).dispose();
            });
            assertTrue(added(pits, before).contains(day + " 10:02:03,Pit In Man"), added(pits, before));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                window[0].shutdown();
                window[0].dispose();
            });
            for (Path file : List.of(notes, pits)) {
                if (before.containsKey(file)) {
                    Files.writeString(file, before.get(file));
                } else {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    @Test
    void pitEditKeepsAnUnchangedEarlierDayPitInAndMovesThePitOut(@TempDir Path dir) throws Exception {
        Events events = new Events(dir.toFile());
        // Yesterday at 10:00 local time plus 123 ms; the extra milliseconds show whether an
        // unchanged pit in keeps its exact stamp.
        long pitIn = LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + 123;
        // One minute later, so the pit out reads 10:01:00, which is how its text field is found
        // below.
        long pitOut = pitIn + 60_000;
        events.addPitEventManual(Events.PitType.PIT_IN, pitIn);
        events.addPitEventManual(Events.PitType.PIT_OUT, pitOut);
        SwingUtilities.invokeAndWait(() -> {
            PitHistoryEditFrame frame = new PitHistoryEditFrame(events, events.pitEvents.getEventAtIndex(0), events.pitEvents.getEventAtIndex(1));
            JTextField out = Components.find(frame.getContentPane(), JTextField.class, f -> "10:01:00".equals(f.getText()));
            JButton save = Components.find(frame.getContentPane(), JButton.class, b -> "Save".equals(b.getText()));
            out.setText("10:03:00 "); // trailing characters are refused, not thrown on
            save.doClick();
            // A well-formed time two minutes after 10:00, which the second Save must apply.
            out.setText("10:02:00");
            save.doClick();
            // a wheel turn of less than a notch leaves the time as it is
            JSpinner hours = Components.find(frame.getContentPane(), JSpinner.class, spinner -> true);
            Object before = hours.getValue();
            // The wheel rotation is 0 whole notches with a precise rotation of 0.25.
            hours.dispatchEvent(new MouseWheelEvent(hours, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 1, 1, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 0, 0.25));
            assertEquals(before, hours.getValue());
            frame.dispose();
        });
        // The pit in keeps its 123 ms; the pit out becomes yesterday at 10:02:00, which is pitIn -
        // 123 + 120000 with no milliseconds.
        assertEquals(List.of(pitIn, pitIn - 123 + 120_000), events.pitEvents.getEventLog().stream().map(Event::getTimeStamp).toList());
        // The old pit out time must be gone from the full event log as well as the pit log.
        assertTrue(events.allEvents.getEventLog().stream().noneMatch(e -> e.getTimeStamp() == pitOut));
    }

    /**
     * Cuts the snapshot's length off the front, or nothing for a file that did not exist, leaving
     * only the appended text.
     */
    private static String added(Path file, Map<Path, String> before) throws IOException {
        return Files.readString(file).substring(before.getOrDefault(file, "").length());
    }
}
