package live.RaceRX;

import org.junit.jupiter.api.Test;

import javax.swing.*;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NotesAndPitsLogTest {

    @Test
    void noteAndMissedPitEventLandInTheDaysLogs() throws Exception {
        // CrewChief.logRootFolder is final, so the day's files under Logs/ are put back afterwards
        String day = LocalDate.now().toString();
        Path notes = CrewChief.logRootFolder.toPath().resolve(day).resolve(day + "_Notes.csv");
        Path pits = notes.resolveSibling(day + "_Pits.csv");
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
            SwingUtilities.invokeAndWait(Components.menuItem(window[0].getJMenuBar(), "Notes")::doClick);
            NoteFrame noteFrame = Components.showing(NoteFrame.class);
            String note = "test note " + System.nanoTime();
            SwingUtilities.invokeAndWait(() -> {
                Components.find(noteFrame.getContentPane(), JTextField.class, f -> true).setText(note);
                Components.find(noteFrame.getContentPane(), JButton.class, b -> "Save Note".equals(b.getText())).doClick();
                noteFrame.dispose();
            });
            assertTrue(added(notes, before).contains("," + note + "\r\n"), added(notes, before));

            SwingUtilities.invokeAndWait(Components.menuItem(window[0].getJMenuBar(), "Pit History")::doClick);
            createPitEventPanel pitPanel = Components.showing(createPitEventPanel.class);
            SwingUtilities.invokeAndWait(() -> {
                pitPanel.timeSpinner.setHours(10);
                pitPanel.timeSpinner.setMinutes(2);
                pitPanel.timeSpinner.setSeconds(3);
                Components.find(pitPanel, JButton.class, b -> "Save".equals(b.getText())).doClick();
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

    private static String added(Path file, Map<Path, String> before) throws IOException {
        return Files.readString(file).substring(before.getOrDefault(file, "").length());
    }
}
