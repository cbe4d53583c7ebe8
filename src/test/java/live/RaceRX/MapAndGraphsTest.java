/*
 * Runs all its tests against one demo CrewChief window opened in BeforeAll and closed in AfterAll,
 * so they share its track, GPS panel, graphs and channel table. The current-map files named from
 * CrewChief.mapLastFile are snapshotted before the window opens and written back or deleted
 * afterwards. Menu-driven tests click with invokeLater and answer the dialogs from the test
 * thread. Popup tests dispatch mouse events on the event thread. The last test builds its own
 * Graph1D outside any window.
 */
package live.RaceRX;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Map Config, the channel table's graph popup and the GPS panel's start/finish, on one demo window. */
class MapAndGraphsTest {
    /**
     * The current map is stored as an .rmap file plus an .rmap.jpg image; both are snapshotted and
     * restored.
     */
    private static final List<Path> currentMapFiles = List.of(Path.of(CrewChief.mapLastFile + ".rmap"), Path.of(CrewChief.mapLastFile + ".rmap.jpg"));
    /**
     * Parallel to currentMapFiles; a null entry marks a file that did not exist.
     */
    private static final List<byte[]> savedCurrentMap = new ArrayList<>();
    private static final ObjectMapper json = new ObjectMapper();
    private static CrewChief window;
    private static Track track;

    @BeforeAll
    static void openDemoWindow() throws Exception {
        for (Path file : currentMapFiles) {
            savedCurrentMap.add(Files.exists(file) ? Files.readAllBytes(file) : null);
        }
        SwingUtilities.invokeAndWait(() -> {
            window = new CrewChief(true);
            window.setVisible(true);
        });
        // Taken from the first LapPanel; tests change this track directly and through the menus.
        track = Components.find(window.getContentPane(), LapPanel.class, panel -> true).track;
    }

    @AfterAll
    static void closeDemoWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            window.shutdown();
            window.dispose();
        });
        // Restored by index, pairing each path with its saved bytes.
        for (int i = 0; i < currentMapFiles.size(); i++) {
            if (savedCurrentMap.get(i) == null) {
                Files.deleteIfExists(currentMapFiles.get(i));
            } else {
                Files.write(currentMapFiles.get(i), savedCurrentMap.get(i));
            }
        }
    }

    @Test
    void savedMapConfigLoadsBackItsMarkersAndImage(@TempDir Path dir) throws Exception {
        GpsPanel gps = Components.find(window.getContentPane(), GpsPanel.class, panel -> true);
        // Serialising the track to JSON gives a snapshot of all markers to compare after the round
        // trip.
        String markers = json.writeValueAsString(track);
        Dimension imageSize = new Dimension(gps.mapBox.getImage().getWidth(), gps.mapBox.getImage().getHeight());
        // The demo track must hold every marker type, so the round trip covers each.
        assertTrue(markers.contains("START_FINISH") && markers.contains("PIT_IN") && markers.contains("PIT_OUT") && markers.contains("SECTOR"), markers);
        File file = dir.resolve("track.rmap").toFile();
        choose(file, "Save Map Config");
        SwingUtilities.invokeAndWait(() -> {
            // Every marker is replaced by an empty one and the image by an 8x8 blank, so only the
            // load can bring back the saved values.
            track.setStartFinishMarker(new Track.Marker(Track.MarkerType.START_FINISH));
            track.setPitInMarker(new Track.Marker(Track.MarkerType.PIT_IN));
            track.setPitOutMarker(new Track.Marker(Track.MarkerType.PIT_OUT));
            track.setSectorMarkers(new ArrayList<>());
            gps.mapBox.setImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        });
        choose(file, "Load Map Config");
        // The reloaded markers must serialise to the same JSON, and the image must have its former
        // size.
        assertEquals(markers, json.writeValueAsString(track));
        assertEquals(imageSize, new Dimension(gps.mapBox.getImage().getWidth(), gps.mapBox.getImage().getHeight()));
    }

    @Test
    void channelChosenFromTheTablePopupShowsOnGraph2() throws Exception {
        JTable table = Components.find(Components.find(window.getContentPane(), ChannelPanel.class, panel -> true), JTable.class, t -> true);
        Graph1D graph1 = Components.find(window.getContentPane(), Graph1D.class, graph -> true);
        // Graph 2 is taken to be the second child of the first graph's parent.
        Graph1D graph2 = (Graph1D) graph1.getParent().getComponent(1);
        String before = graph2.logName;
        String[] chosen = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            // The last row is chosen, and assertNotEquals below checks it was not already on graph
            // 2, so the final check shows a real change.
            int row = table.getRowCount() - 1;
            chosen[0] = (String) table.getValueAt(row, 0);
            Rectangle cell = table.getCellRect(row, 0, true);
            // A right-button press with popupTrigger set opens the table's popup, which becomes
            // the MenuSelectionManager's selected path.
            table.dispatchEvent(mouse(table, MouseEvent.MOUSE_PRESSED, cell.x + 5, cell.y + 5, MouseEvent.BUTTON3));
            Components.menuItem(shownPopup(), "Show on Graph 2").doClick();
            // Clearing the selected path closes the popup so it is not left open for later tests.
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        assertNotEquals(before, chosen[0]);
        assertEquals(chosen[0], graph2.logName);
    }

    @Test
    void startFinishSetFromTheMapMenuIsTheTrackMarkerAndIsSaved() throws Exception {
        GpsPanel gps = Components.find(window.getContentPane(), GpsPanel.class, panel -> true);
        int x = gps.getWidth() / 2, y = gps.getHeight() / 2;
        // Deleted first, so the file read at the end can only have been written during this test.
        Files.deleteIfExists(currentMapFiles.get(0));
        SwingUtilities.invokeAndWait(() -> {
            gps.dispatchEvent(mouse(gps, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3));
            JPopupMenu popup = shownPopup();
            Components.menuItem(popup, "Set Start Finish").doClick();
            MenuSelectionManager.defaultManager().clearSelectedPath();
            // After Set Start Finish, a move and a left press and release 20 px right and 10 px
            // down set the marker's first end point.
            gps.dispatchEvent(mouse(gps, MouseEvent.MOUSE_MOVED, x + 20, y + 10, MouseEvent.NOBUTTON));
            gps.dispatchEvent(mouse(gps, MouseEvent.MOUSE_PRESSED, x + 20, y + 10, MouseEvent.BUTTON1));
            gps.dispatchEvent(mouse(gps, MouseEvent.MOUSE_RELEASED, x + 20, y + 10, MouseEvent.BUTTON1));
            Components.menuItem(popup, "Map Settings...").doClick();
        });
        // latLon formats both sides the same way, so latitude and longitude are compared as exact
        // doubles.
        String center = latLon(gps.mapBox.XYtoGps(new Dimension(x, y)));
        assertEquals(center, latLon(track.startFinishMarker.center));
        assertEquals(latLon(gps.mapBox.XYtoGps(new Dimension(x + 20, y + 10))), latLon(track.startFinishMarker.endPoint1));

        // The first showing JDialog titled Map Settings; orElseThrow fails the test if there is
        // none.
        JDialog settings = (JDialog) List.of(Window.getWindows()).stream()
                .filter(w -> w.isShowing() && w instanceof JDialog d && "Map Settings".equals(d.getTitle())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> {
            // Picks the field whose value is 10; 5000.0 must then appear as channelThreshold in
            // the saved file.
            Components.find(settings.getContentPane(), JFormattedTextField.class, f -> Double.valueOf(10).equals(f.getValue())).setValue(5000.0); // shows "5,000"
            Components.find(settings.getContentPane(), JButton.class, b -> "Done".equals(b.getText())).doClick();
        });
        // Done must have written the current .rmap, which was deleted at the start.
        JsonNode saved = json.readTree(currentMapFiles.get(0).toFile());
        JsonNode savedCenter = saved.path("TrackInfo").path("startFinishMarker").path("center");
        assertEquals(center, savedCenter.path("Latitude").asDouble() + "," + savedCenter.path("Longitude").asDouble());
        assertEquals(5000, saved.path("MapPreferences").path("channelThreshold").asDouble());
    }

    @Test
    void goToGpsWhoseMapImageCannotBeDownloadedSaysSo() throws Exception {
        // invokeLater keeps the event thread free while the input dialogs opened by GoTo GPS are
        // answered.
        SwingUtilities.invokeLater(Components.menuItem(window.getJMenuBar(), "GoTo GPS")::doClick);
        // The first dialog gets the coordinates and the second gets 16; each is answered by
        // setting its input value and then OK.
        for (String input : new String[] {"32.5044, -97.7862", "16"}) {
            JOptionPane dialog = Components.showing(JOptionPane.class);
            SwingUtilities.invokeAndWait(() -> {
                dialog.setInputValue(input);
                dialog.setValue(JOptionPane.OK_OPTION);
            });
        }
        // A third JOptionPane carries the download warning, and it is closed with OK so no dialog
        // is left open.
        JOptionPane warning = Components.showing(JOptionPane.class);
        assertTrue(warning.getMessage().toString().startsWith("The map image could not be downloaded"), warning.getMessage().toString());
        SwingUtilities.invokeAndWait(() -> warning.setValue(JOptionPane.OK_OPTION));
    }

    @Test
    void fuelBurnGraphTakesTwoClicksAsItsRangeAndLapDistanceNeedsLaps() {
        DataLog fuel = new DataLog.DataLogBuilder().longName("Fuel").maxDisplay(1000).build(); // 300 px for 1000: under 1 px a unit
        long now = System.currentTimeMillis();
        // 601 samples 500 ms apart, ending now and falling by 0.01 each: 0.02 a second, 72 an
        // hour.
        for (int i = 0; i <= 600; i++) {
            fuel.addData(20 - i * 0.01, now - (600 - i) * 500L); // 0.02 a second is 72 an hour
        }
        Graph1D graph = new Graph1D(fuel, null);
        graph.setGraphMode(Graph1D.GraphMode.FUELBURN);
        graph.setSize(400, 300);
        // Left clicks at x 100 and 300 mark the range the custom burn rate is measured over.
        for (int x : new int[] {100, 300}) {
            graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, now, 0, x, 150, 1, false, MouseEvent.BUTTON1));
        }
        // paint runs on another thread and fails the test if it takes over 5 s.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> graph.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics()));
        assertEquals(72, graph.getCustomBurnRate(), 1);

        // A red display range covering the last minute is added before the mode switch is tried.
        graph.addDisplayRange(now - 60_000, now, Color.RED);
        graph.setGraphMode(Graph1D.GraphMode.LAP_DISTANCE); // no laps defined, so refused
        assertEquals(Graph1D.GraphMode.FUELBURN, graph.graphMode);
    }

    private static String latLon(Coordinate c) {
        return c.latitude + "," + c.longitude;
    }

    /**
     * popupTrigger is set only for the right button, so a BUTTON3 press opens popups and other
     * buttons act as plain presses.
     */
    private static MouseEvent mouse(Component on, int id, int x, int y, int button) {
        return new MouseEvent(on, id, System.currentTimeMillis(), 0, x, y, 1, button == MouseEvent.BUTTON3, button);
    }

    private static JPopupMenu shownPopup() {
        // Element 0 of the selected path is cast to JPopupMenu; this throws if no popup is open.
        return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
    }

    /** Clicks the main window's menu item and answers the file chooser it opens with the file, as a user would. */
    private static void choose(File file, String menuItem) throws Exception {
        // invokeLater so the modal chooser does not block the test thread that answers it.
        SwingUtilities.invokeLater(Components.menuItem(window.getJMenuBar(), menuItem)::doClick);
        JFileChooser chooser = Components.showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { }); // the menu action ends before this runs
    }
}
