package live.RaceRX;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.github.underscore.U;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

public class GpsPanel extends JPanel {

    public enum MouseState {
        MOVE_MAP,
        REMOVE_MARKER,
        CREATE_MARKER,
        MOVE_SECTOR,
        REMOVE_SECTOR,
        DRAG_MARKER,
        SET_ENDPOINTS
    }

    final MapBoxProcessor mapBox;               // Create MapBox Object
    private final RaceData raceData;            // Local instance of RaceData
    private final Track track;                  // Local instance of track
    int startX, startY;                         // Starting Coordinates for Panning MapBox Image
    int imgStartOffsetX, imgStartOffsetY;       // Starting X,Y offset for Panning images
    final int removeMarkerSize = 60;            // Size for Mouse click when removing markers
    final ArrayList<displayRange> tsRange = new ArrayList<>();     // Holds a list of start/end timestamps and a color
    MapPreferences mapPref = new MapPreferences();                  // Hold local instance of map preferences
    MouseState mouseState = MouseState.MOVE_MAP;                    // Holds our current mouse click state
    Dimension tempXY = new Dimension(0, 0);                         // Temporarily holds XY coordinate of mouse
    Dimension originalLocation = new Dimension(0, 0);               // Original Cursor Location
    Coordinate tempXYCoord = new Coordinate();                      // Temp Coordinate when dragging sectors
    final Track.Marker tempMarker;                                  // Temp marker placeholder

    /**
     * Constructor for GpsPanel takes in RaceData object
     * and displays it on the panel.
     *
     * @param raceData - Instance of RaceData
     */
    public GpsPanel(RaceData raceData) {
        initComponents();                                                   // Initialize all UI Components
        this.raceData = raceData;
        track = raceData.track;
        tempMarker = new Track.Marker(Track.MarkerType.DEFAULT);            // Temp marker placeholder
        mapBox = new MapBoxProcessor();
        mapBox.setImgZoom(1.0);                                   // Setup Image Zoom Ratio on Clean Start
        repaint();
    }

    /**
     * Default constructor - used for GUI Designer
     */
    public GpsPanel() {
        initComponents();                                           // Initialize all UI Components
        raceData = new RaceData(null);
        track = new Track(null, null);
        tempMarker = new Track.Marker(Track.MarkerType.DEFAULT);    // Temp marker placeholder
        mapBox = new MapBoxProcessor();
        mapBox.setImgZoom(1.0);                        // Setup Image Zoom Ratio on Clean Start
    }

    /**
     * Paint the map image, display ranges, trace, car positions and markers
     *
     * @param g - Graphics Object
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!Beans.isDesignTime()) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Draw map image
            mapBox.drawMap(g, this);

            //draw the display range lines
            for (displayRange range : tsRange) {
                g.setColor(range.lapColor);
                int index = range.startIndex;
                Dimension p1 = mapBox.GpsToXY(raceData.gpsCoordinate.getValueAtIndex(index));
                // Each step draws from the previous point p2 to the current one; the first pass
                // draws a zero-length segment at startIndex. The endIndex sample itself is never
                // reached.
                for (int i = index; i < range.endIndex; i++) {
                    Dimension p2 = p1;
                    p1 = mapBox.GpsToXY(raceData.gpsCoordinate.getValueAtIndex(i));
                    g.drawLine(p1.width, p1.height, p2.width, p2.height);
                }
            }

            // Draw our traces
            int newestIndex = raceData.gpsCoordinate.getCurrentIndex();          //indicate where our car is on the map
            long newestTime = raceData.gpsCoordinate.getTimeAtIndex(newestIndex);

            // traceLength is in minutes; 2 minutes gives 2 * 60 * 1000 = 120000 ms back from the
            // newest sample.
            long oldestTime = newestTime - (long) (mapPref.traceLength * 60 * 1000.0);        // get the time stamp at the start of the trace length (minutes)

            int oldestIndex = raceData.gpsCoordinate.getIndexAtTime(oldestTime);
            // Fade zone is the oldest quarter of the trace window: newestIndex 100 and oldestIndex
            // 20 give fadeIndex 20 + (80 >> 2) = 40.
            int fadeIndex = ((newestIndex - oldestIndex) >> 2) + oldestIndex;
            int drawIndex = oldestIndex;

            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(new BasicStroke(mapPref.traceThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));

            var p1 = mapBox.GpsToDoubleXY(raceData.gpsCoordinate.getValueAtIndex(oldestIndex));

            long drawtime1 = raceData.gpsCoordinate.getTimeAtIndex(drawIndex);
            while (drawIndex < newestIndex) {
                drawIndex++;
                long drawtime2 = drawtime1;
                drawtime1 = raceData.gpsCoordinate.getTimeAtIndex(drawIndex);

                var p2 = p1;
                p1 = mapBox.GpsToDoubleXY(raceData.gpsCoordinate.getValueAtIndex(drawIndex));

                // If we are fading the trace alpha changes from 0->255 after fade index
                int alpha = 255;

                // Default trace color
                Color color = mapPref.traceColor;

                // If we are fading the trace calculate the alpha value
                if (mapPref.fadeTrace && drawIndex < fadeIndex) {
                    // Alpha grows linearly from 0 at oldestIndex to 256 at fadeIndex; since
                    // drawIndex < fadeIndex here the result stays below 256, e.g. 10 steps into a
                    // 20-step fade gives (10 << 8) / 20 = 128. fadeIndex never equals oldestIndex
                    // inside this branch because drawIndex > oldestIndex.
                    alpha = ((drawIndex - oldestIndex) << 8) / (fadeIndex - oldestIndex);
                }

                // See if we should set the channel color
                try {
                    double channelValue = raceData.dataMap.get(mapPref.traceChannelFunction).getValueAtTime(drawtime1);

                    // Check to see if we are less than (true) or greater than (false)
                    // Then check to see if return is greater than or less than
                    if (channelValue < mapPref.channelThreshold ^ mapPref.greaterThan) {
                        color = mapPref.channelColor;
                    }
                } catch (Exception e) {
                    // No channel data available, keep the trace color
                }

                g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                Line2D line2D;
                // Samples more than one second apart are treated as a gap, so only a dot is drawn
                // at the new point rather than a line bridging the missing data.
                if (drawtime1 - drawtime2 < 1000) {
                    line2D = new Line2D.Double(p2.getX(), p2.getY(), p1.getX(), p1.getY());
                } else {
                    line2D = new Line2D.Double(p1.getX(), p1.getY(), p1.getX(), p1.getY());
                }
                g2d.draw(line2D);
            }
            g2d.setStroke(oldStroke);

            // After the loop drawIndex equals newestIndex whenever the trace window is non-empty,
            // so the car dot sits at the newest sample.
            var newCarLocation = mapBox.GpsToDoubleXY(raceData.gpsCoordinate.getValueAtIndex(drawIndex));

            //if we have a ghost car drawn, draw it first.
            if (ghostCarTimeStamp != -1) {
                int index = raceData.gpsCoordinate.getIndexAtTime(ghostCarTimeStamp);
                var ghostCarLocation = mapBox.GpsToDoubleXY(raceData.gpsCoordinate.getValueAtIndex(index));

                g2d.setColor(Color.DARK_GRAY);
                g2d.fill(new Ellipse2D.Double(ghostCarLocation.x - 6, ghostCarLocation.y - 6, 12, 12));

                // Both colors are constants here, so the outline color is fixed; the test mirrors
                // the one used for the real car.
                if (compareColors(Color.GRAY, Color.BLACK, 175)) {
                    g2d.setColor(Color.WHITE);
                } else {
                    g2d.setColor(Color.BLACK);
                }
                g2d.draw(new Ellipse2D.Double(ghostCarLocation.x - 6, ghostCarLocation.y - 6, 12, 12));
            }

            //draw the real car
            g2d.setColor(mapPref.traceColor);
            g2d.fill(new Ellipse2D.Double(newCarLocation.x-6,newCarLocation.y-6,12,12));

            // A trace color within distance 175 of black gets a white outline so the car dot stays
            // visible; lighter colors get a black outline.
            if (compareColors(mapPref.traceColor, Color.BLACK, 175)) {
                g2d.setColor(Color.WHITE);
            } else {
                g2d.setColor(Color.BLACK);
            }
            g2d.draw(new Ellipse2D.Double(newCarLocation.x-6,newCarLocation.y-6,12,12));

            g2d.setColor(new Color(0,136,255,255));
            // Fixed blue dot at the center of the drawn map image, which is where mapCenter
            // projects.
            g2d.fillOval((mapBox.xPos + (mapBox.mapWidth >> 1) - 5), (mapBox.yPos + (mapBox.mapHeight >> 1) - 5),10,10);

            // Draw our markers
            switch (mouseState) {
                case REMOVE_MARKER:
                    drawSelectionBoxes(g);
                    break;
                case CREATE_MARKER:
                    drawMarker(g, tempMarker);
                    break;
                case MOVE_SECTOR, REMOVE_SECTOR:
                    drawSectorSelectionBoxes(g);
                    break;
                default:
                    break;
            }
            drawMarker(g, track.startFinishMarker);
            drawMarker(g, track.pitInMarker);
            drawMarker(g, track.pitOutMarker);
            // Sector colors start at the sector base color and get darker per sector in list
            // order, so drawMarker must read scaledColor before it is darkened. Reset each paint
            // so the shading does not accumulate across repaints.
            scaledColor = Track.MarkerType.SECTOR.markerColor;
            for (Track.Marker sector : track.sectorMarkers) {
                drawMarker(g, sector);
                scaledColor = scaledColor.darker();
            }
        }
    }

    /**
     * Compare Two Colors using Euclidean distance.
     *
     * @param c1        Color 1
     * @param c2        Color 2
     * @param threshold Distance Threshold (175)
     * @return True if colors are within given threshold
     */
    private boolean compareColors(Color c1, Color c2, double threshold) {
        int redDifference = c1.getRed() - c2.getRed();
        int greenDifference = c1.getGreen() - c2.getGreen();
        int blueDifference = c1.getBlue() - c2.getBlue();
        // Euclidean RGB distance; black to white is about 441.7, so 175 covers darker colors only.
        double distance = Math.sqrt(redDifference * redDifference + greenDifference * greenDifference + blueDifference * blueDifference);
        return distance < threshold;
    }


    /**
     * Draw Selection Boxes for Markers - Meant to delete Marker.
     *
     * @param g Main Graphics Object
     */
    private void drawSelectionBoxes(Graphics g) {
        g.setColor(Color.RED);
        // Draw boxes around markers so it's easier to select them
        Dimension center = mapBox.GpsToXY(track.startFinishMarker.getCenter());
        // 60-pixel boxes, centered, match removeMarkerSize so the drawn box is the click area
        // tested by isInBounds.
        g.drawRect(center.width - removeMarkerSize / 2, center.height - removeMarkerSize / 2, removeMarkerSize, removeMarkerSize);

        center = mapBox.GpsToXY(track.pitInMarker.getCenter());
        g.drawRect(center.width - removeMarkerSize / 2, center.height - removeMarkerSize / 2, removeMarkerSize, removeMarkerSize);

        center = mapBox.GpsToXY(track.pitOutMarker.getCenter());
        g.drawRect(center.width - removeMarkerSize / 2, center.height - removeMarkerSize / 2, removeMarkerSize, removeMarkerSize);
    }

    /**
     * Loop through sectors and draw selection box
     *
     * @param g Main Graphics Object
     */
    private void drawSectorSelectionBoxes(Graphics g) {
        g.setColor(Color.RED);
        // Draw boxes around sectors so it's easier to select them
        for (Track.Marker sector : track.sectorMarkers) {
            Dimension center = mapBox.GpsToXY(sector.getCenter());
            g.drawRect(center.width - removeMarkerSize / 2, center.height - removeMarkerSize / 2, removeMarkerSize, removeMarkerSize);
        }
    }

    /**
     * Shared with drawMarker: the fill color for the next sector marker, set and darkened by
     * paintComponent.
     */
    Color scaledColor = Color.BLACK;

    /**
     * Draw a marker using the passed in Marker object
     *
     * @param g      Main Graphics Object
     * @param marker Marker object to draw with all information
     */
    private void drawMarker(Graphics g, Track.Marker marker) {
        // Get location of marker on panel
        Dimension dimCenter = mapBox.GpsToXY(marker.getCenter());
        Dimension dimEnd1 = mapBox.GpsToXY(marker.getEndPoint1());
        Dimension dimEnd2 = mapBox.GpsToXY(marker.getEndPoint2());

        // Now draw the marker on the panel
        if (marker.markerType == Track.MarkerType.SECTOR) {
            g.setColor(scaledColor);                                                // Circle
            g.fillOval(dimCenter.width - 8, dimCenter.height - 8, 15, 15);
            g.drawLine(dimEnd1.width, dimEnd1.height, dimEnd2.width, dimEnd2.height);     // Line
            g.setColor(Color.WHITE);                                                // Sector Number
            g.setFont(new Font("default", Font.BOLD, 14));
            g.drawString(String.valueOf(marker.getSectorNumber()), dimCenter.width - 4, dimCenter.height + 4);
        } else {
            g.setColor(marker.markerType.markerColor);
            g.fillOval(dimCenter.width - 5, dimCenter.height - 5, 10, 10);
            g.drawLine(dimEnd1.width, dimEnd1.height, dimEnd2.width, dimEnd2.height);
        }
    }

    /**
     * Handle mouse drag: pan the map or drag the selected sector marker.
     *
     * @param e - Mouse Event
     */
    private void thisMouseDragged(MouseEvent e) {
        switch (mouseState) {
            case MOVE_MAP:
                if (SwingUtilities.isLeftMouseButton(e)) {
                    //update the map image position when panning
                    mapBox.xPos = imgStartOffsetX - startX + e.getX();
                    mapBox.yPos = imgStartOffsetY - startY + e.getY();

                    repaint();
                }
                break;
            case DRAG_MARKER:
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // The dragged sector is found by the id copied into tempMarker on press; get()
                    // throws if no sector with that id remains.
                    Track.Marker selectedMarker = U.find(track.sectorMarkers, (p) -> Objects.equals(p.id, tempMarker.id)).get();
                    Dimension cpXY1 = new Dimension(e.getX(), e.getY());
                    // Endpoint 2 is endpoint 1 mirrored through the previous center, so the marker
                    // line stays symmetric about its center.
                    Dimension cpXY2 = new Dimension(tempXY.width - (cpXY1.width - tempXY.width), tempXY.height - (cpXY1.height - tempXY.height));
                    selectedMarker.setEndPoint1(mapBox.XYtoGps(cpXY1));
                    selectedMarker.setEndPoint2(mapBox.XYtoGps(cpXY2));
                    // The center follows the mouse; tempXY is updated after the endpoints so they
                    // are mirrored around the old position.
                    tempXY = new Dimension(e.getX(), e.getY());
                    tempXYCoord = mapBox.XYtoGps(tempXY);
                    selectedMarker.setCenter(mapBox.XYtoGps(tempXY));
                    repaint();
                }
                break;
        }
    }

    /**
     * Gets called when mouse is moved across the panel.
     *
     * @param e - Mouse Event
     */
    private void thisMouseMoved(MouseEvent e) {
        switch (mouseState) {
            case CREATE_MARKER: {
                // Get XY location of marker center
                Dimension localTempXY = mapBox.GpsToXY(tempXYCoord);
                Dimension cpXY1 = new Dimension(e.getX(), e.getY());
                // Endpoint 2 mirrors the cursor through the marker center, e.g. center (100,100)
                // and cursor (120,90) give endpoint 2 at (80,110).
                Dimension cpXY2 = new Dimension(localTempXY.width - (cpXY1.width - localTempXY.width), localTempXY.height - (cpXY1.height - localTempXY.height));
                tempMarker.setEndPoint1(mapBox.XYtoGps(cpXY1));
                tempMarker.setEndPoint2(mapBox.XYtoGps(cpXY2));
                repaint();
                break;
            }
            case SET_ENDPOINTS: {
                // Reshapes the sector found by id while its center stays at tempXYCoord; get()
                // throws if the id is not in the list.
                Track.Marker selectedMarker = U.find(track.sectorMarkers, (p) -> Objects.equals(p.id, tempMarker.id)).get();
                Dimension localTempXY = mapBox.GpsToXY(tempXYCoord);
                Dimension cpXY1 = new Dimension(e.getX(), e.getY());
                Dimension cpXY2 = new Dimension(localTempXY.width - (cpXY1.width - localTempXY.width), localTempXY.height - (cpXY1.height - localTempXY.height));
                selectedMarker.setEndPoint1(mapBox.XYtoGps(cpXY1));
                selectedMarker.setEndPoint2(mapBox.XYtoGps(cpXY2));
                repaint();
                break;
            }
        }
    }

    /**
     * Handle Mouse click behaviors, mainly marker events.
     *
     * @param e - Mouse Event
     */
    private void thisMousePressed(MouseEvent e) {

        if (e.getButton() == MouseEvent.BUTTON1) {
            switch (mouseState) {
                case MOVE_MAP:
                    startX = e.getX();         // Initialize our start mouse X and Y for panning
                    startY = e.getY();
                    imgStartOffsetX = mapBox.xPos;
                    imgStartOffsetY = mapBox.yPos;
                    break;
                case REMOVE_MARKER:
                    // Checks run pit out, pit in, start/finish in that order, so with overlapping
                    // boxes only the first match is reset to an empty marker.
                    if (isInBounds(e, mapBox.GpsToXY(track.pitOutMarker.getCenter()))) {
                        track.pitOutMarker = new Track.Marker(Track.MarkerType.PIT_OUT);
                    } else if (isInBounds(e, mapBox.GpsToXY(track.pitInMarker.getCenter()))) {
                        track.pitInMarker = new Track.Marker(Track.MarkerType.PIT_IN);
                    } else if (isInBounds(e, mapBox.GpsToXY(track.startFinishMarker.getCenter()))) {
                        track.startFinishMarker = new Track.Marker(Track.MarkerType.START_FINISH);
                    }
                    break;
                case CREATE_MARKER:
                    switch (tempMarker.markerType) {
                        case START_FINISH:
                            track.startFinishMarker.saveMarkerPosition(tempMarker);
                            break;
                        case SECTOR: {
                            // The new sector takes the next number and copies the position from
                            // the placed temp marker; the temp marker is reused for later
                            // placements.
                            Track.Marker newSector = new Track.Marker(Track.MarkerType.SECTOR, track.getNextSectorNumber());
                            newSector.saveMarkerPosition(tempMarker);
                            track.sectorMarkers.add(newSector);
                            break;
                        }
                        case PIT_IN:
                            track.pitInMarker.saveMarkerPosition(tempMarker);
                            break;
                        case PIT_OUT:
                            track.pitOutMarker.saveMarkerPosition(tempMarker);
                            break;
                    }
                    break;
                case MOVE_SECTOR:
                    // The loop does not stop on a hit, so with overlapping sectors the last match
                    // in list order is the one selected.
                    for (int i = 0; i < track.sectorMarkers.size(); i++) {
                        if (isInBounds(e, mapBox.GpsToXY(track.sectorMarkers.get(i).getCenter()))) {
                            tempXY = new Dimension(e.getX(), e.getY());
                            tempXYCoord = mapBox.XYtoGps(tempXY);
                            originalLocation = new Dimension(e.getX(), e.getY());
                            Track.Marker selectedMarker = track.sectorMarkers.get(i);
                            tempMarker.setMarkerType(selectedMarker.getMarkerType());
                            switch (tempMarker.markerType) {
                                case SECTOR: {
                                    tempMarker.setId(selectedMarker.getId());
                                    tempMarker.saveMarkerPosition(selectedMarker);
                                    tempMarker.setMarkerType(selectedMarker.getMarkerType());
                                    tempMarker.setSectorNumber(selectedMarker.getSectorNumber());
                                    mouseState = MouseState.DRAG_MARKER;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case REMOVE_SECTOR:
                    for (int i = 0; i < track.sectorMarkers.size(); i++) {
                        if (isInBounds(e, mapBox.GpsToXY(track.sectorMarkers.get(i).getCenter()))) {
                            // Stops after the first hit so indexes are not shifted mid-loop; the
                            // remaining sectors are then renumbered.
                            track.sectorMarkers.remove(i);
                            track.reNumberSectors();
                            break;
                        }
                    }
                    break;
                case SET_ENDPOINTS:
                    // The click that ends endpoint editing only returns to map panning.
                    mouseState = MouseState.MOVE_MAP;
                    repaint();
                    break;
            }
        }

        if (e.getButton() == MouseEvent.BUTTON2) {
            switch (mouseState) {
                // Middle click cancels a pending marker action; otherwise it reloads the map
                // centered on the click at the current zoom.
                case REMOVE_MARKER:
                case CREATE_MARKER:
                case REMOVE_SECTOR:
                    mouseState = MouseState.MOVE_MAP;
                    break;
                default:
                    // Reload the map centered on the clicked location
                    Dimension buttonXY = new Dimension(e.getX(), e.getY());
                    Coordinate buttonLocation = mapBox.XYtoGps(buttonXY);
                    mapBox.updateMap(buttonLocation, mapBox.zoom);
                    break;
            }
        }

        if (e.getButton() == MouseEvent.BUTTON3) {
            switch (mouseState) {
                // Right click cancels a pending marker action; otherwise it opens the menu and
                // stores the click position for the menu actions.
                case REMOVE_MARKER:
                case CREATE_MARKER:
                case REMOVE_SECTOR:
                    mouseState = MouseState.MOVE_MAP;
                    break;
                default:
                    // Show the popup menu and remember the clicked location
                    Dimension buttonXY = new Dimension(e.getX(), e.getY());
                    rightClickPopUpMenu.show(e.getComponent(), e.getX(), e.getY());

                    tempXY = buttonXY;
                    tempXYCoord = mapBox.XYtoGps(tempXY);
                    break;
            }
        }
    }

    /**
     * Check to see if the mouse click is in bounds.
     *
     * @param e      Mouse Event from mouse click
     * @param center Center XY of item to determine if mouse is in bounds
     * @return True if we are in bounds
     */
    private boolean isInBounds(MouseEvent e, Dimension center) {
        // Hit test is a square with sides of removeMarkerSize (60) around the center, edges
        // excluded.
        return (e.getX() > center.width - removeMarkerSize / 2 &&
                e.getX() < center.width + removeMarkerSize / 2 &&
                e.getY() > center.height - removeMarkerSize / 2 &&
                e.getY() < center.height + removeMarkerSize / 2);
    }

    /**
     * Gets called when mouse is released.
     *
     * @param e - Mouse Event
     */
    private void thisMouseReleased(MouseEvent e) {
        switch (mouseState) {
            case DRAG_MARKER -> {
                switch (tempMarker.markerType) {
                    case SECTOR -> {
                        // A press and release at the same spot keeps DRAG_MARKER; moving before
                        // release switches to endpoint editing, driven by mouse moves until the
                        // next left click.
                        if (!originalLocation.equals(new Dimension(e.getX(), e.getY()))) {
                            mouseState = MouseState.SET_ENDPOINTS;
                        }
                    }
                }

            }
            // Any other state returns to map panning on release, so pending marker and removal
            // modes end after one press and release.
            default -> mouseState = MouseState.MOVE_MAP;
        }
    }

    /**
     * Mouse Wheel Moved - Handles zoom of MapBox Image toward the mouse cursor.
     *
     * @param e - Mouse Wheel Event
     */
    private void thisMouseWheelMoved(MouseWheelEvent e) {
        // Each wheel notch scales the image by 5 percent. The offset shifts by the same fraction
        // of the cursor's distance from the image origin, so the point under the cursor stays put;
        // e.g. cursor 200 px from xPos, one notch moves xPos back 10 px.
        double zoomAmt = 0.05 * e.getWheelRotation();
        mapBox.xPos -= (int) (mapBox.mapWidth * zoomAmt * ((double) (e.getX() - mapBox.xPos) / mapBox.mapWidth));
        mapBox.yPos -= (int) (mapBox.mapHeight * zoomAmt * ((double) (e.getY() - mapBox.yPos) / mapBox.mapHeight));
        mapBox.setImgZoom(mapBox.imgZoom + (mapBox.imgZoom * (0.05 * e.getWheelRotation())));

        repaint();        // Repaint map
    }

    /**
     * Grab the location of the mouse and set the StartFinish
     * coordinates with XYtoGPS.
     *
     * @param ignoredE - Mouse Event
     */
    private void SetStartFinish(ActionEvent ignoredE) {
        mouseState = MouseState.CREATE_MARKER;
        tempMarker.markerType = Track.MarkerType.START_FINISH;
        // tempXY holds the right-click location stored when the popup menu was shown, so the
        // marker is centered where the menu opened.
        tempMarker.setCenter(mapBox.XYtoGps(tempXY));
        repaint();
    }

    /**
     * Add Sector Marker to paneView
     *
     * @param ignoredE Menu Item Event
     */
    private void addSector(ActionEvent ignoredE) {
        mouseState = MouseState.CREATE_MARKER;
        tempMarker.setMarkerType(Track.MarkerType.SECTOR);
        // The preview carries the number the sector will receive when placed.
        tempMarker.setSectorNumber(track.getNextSectorNumber());
        tempMarker.setCenter(mapBox.XYtoGps(tempXY));
        repaint();
    }

    /**
     * Set Pit In for car location.
     *
     * @param ignoredE - Mouse Event
     */
    private void SetPitIn(ActionEvent ignoredE) {
        mouseState = MouseState.CREATE_MARKER;
        tempMarker.setMarkerType(Track.MarkerType.PIT_IN);
        tempMarker.setCenter(mapBox.XYtoGps(tempXY));
        repaint();
    }

    /**
     * Set Pit Out for car location.
     *
     * @param ignoredE - Mouse Event
     */
    private void setPitOut(ActionEvent ignoredE) {
        mouseState = MouseState.CREATE_MARKER;
        tempMarker.setMarkerType(Track.MarkerType.PIT_OUT);
        tempMarker.setCenter(mapBox.XYtoGps(tempXY));
        repaint();
    }

    /**
     * Set Car Position for testing.
     *
     * @param ignoredE - Mouse Event
     */
    private void SetCarPos(ActionEvent ignoredE) {
        raceData.gpsCoordinate.addData(mapBox.XYtoGps(tempXY));
        track.currentLapTimeMs();
        repaint();             // TEST: Set Car Position
    }

    /**
     * Set flag to remove sector markers
     */
    private void removeSector(ActionEvent ignoredE) {
        mouseState = MouseState.REMOVE_SECTOR;
        repaint();
    }

    /**
     * Set flag to remove markers.
     */
    private void removeMarker(ActionEvent ignoredE) {
        mouseState = MouseState.REMOVE_MARKER;
        repaint();
    }

    /**
     * Set flag to move sector markers.
     */
    private void moveSector(ActionEvent ignoredE) {
        mouseState = MouseState.MOVE_SECTOR;
        repaint();
    }

    /**
     * Gets called when a key is pressed.
     *
     * @param ignoredE - Key Event
     */
    private void thisKeyPressed(KeyEvent ignoredE) {
    }

    /**
     * Center Map Image around passed in XY coordinate.
     *
     * @param ignoredE - Mouse Event
     */
    private void centerMapImage(ActionEvent ignoredE) {
        Dimension buttonXY = tempXY;
        Coordinate buttonLocation = mapBox.XYtoGps(buttonXY);

        // Returns null when the dialog is cancelled.
        String newZoom = (String) JOptionPane.showInputDialog(
                this,                // Parent component (use null if there is no parent)
                "Current Zoom: " + mapBox.zoom + " Enter New Zoom:", // Message to display
                "Set New Zoom",          // Dialog title
                JOptionPane.PLAIN_MESSAGE,
                null,                       // Icon (null for default)
                null,                       // Selection values (null for free text input)
                mapBox.zoom                         // Initial selection
        );

        // Handle cancelled dialog
        if (newZoom != null) {
            try {
                double zoomValue = Double.parseDouble(newZoom);
                // The map is fetched again around the right-click location at the new zoom.
                mapBox.setZoom(zoomValue);
                mapBox.updateMap(buttonLocation, mapBox.zoom);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "Invalid input. Please enter a valid number for zoom.", "Input Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Zoom update cancelled.", "Cancelled", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Add a display range to the map
     *
     * @param startTimestamp The start of the display range
     * @param endTimestamp   The end of the display range
     * @param lapColor       The color of the lap
     */
    public void addDisplayRange(long startTimestamp, long endTimestamp, Color lapColor) {
        // Timestamps are turned into sample indexes once, so ranges refer to positions in
        // gpsCoordinate.
        int startIndex = raceData.gpsCoordinate.getIndexAtTime(startTimestamp);
        int endIndex = raceData.gpsCoordinate.getIndexAtTime(endTimestamp);
        tsRange.add(new displayRange(startIndex, endIndex, lapColor));
    }

    /**
     * Clear the display list
     */
    public void clearDisplayRanges() {
        tsRange.clear();
    }

    /**
     * One colored span of GPS samples drawn in paintComponent, from startIndex up to but not
     * including endIndex.
     */
    record displayRange(int startIndex, int endIndex, Color lapColor) {
    }

    /**
     * Open Map Settings JDialog
     *
     * @param e - Menu Event
     */
    private void mapSettings(ActionEvent e) {
        // create new decimal format with commas
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");

        // set format factories with decimal format
        traceLengthFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(decimalFormat)));
        ThresholdFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(decimalFormat)));
        // setup initial values
        traceLengthFormattedTextField.setValue((mapPref.traceLength));
        ThresholdFormattedTextField.setValue(mapPref.channelThreshold);
        channelColorPanelSample.setBackground(mapPref.channelColor);
        channelColorPanelSample.setOpaque(true);

        traceColorPanelSample.setBackground(mapPref.traceColor);
        traceColorPanelSample.setOpaque(true);

        setChannelComboBox.setSelectedItem(mapPref.traceChannelFunction.functionName);
        // Index 0 is the "> Greater" entry, matching setValues.
        gtltComboBox.setSelectedIndex(mapPref.greaterThan ? 0 : 1);
        // The spinner's model holds doubles, so the float thickness is widened to step against its bounds.
        lineThicknessSpinner.setValue((double) mapPref.traceThickness);

        // Set dialog visible
        mapSettingsJDialog.setVisible(true);
        repaint();
    }

    /**
     * Done Button - Close Map Settings.
     *
     * @param e - Action Event
     */
    private void done(ActionEvent e) {
        setValues();
        // Signals listeners with a "saveMap" property change.
        firePropertyChange("saveMap", 0, 1);
        mapSettingsJDialog.setVisible(false);
    }

    /**
     * Spinner Value Changed
     *
     * @param e - Change Event
     */
    private void setSpinnerValue(ChangeEvent e) {
        setValues();
    }

    /**
     * Combo Box Values Changed
     *
     * @param e - Action Event
     */
    private void setComboBoxValues(ActionEvent e) {
        setValues();
    }

    /**
     * Input Field Values Changed
     *
     * @param e - Focus Event
     */
    private void setInputBoxValues(FocusEvent e) {
        setValues();
    }

    /**
     * Enter Button Clicked - (Note: Doesn't trigger panel focus lost event)
     *
     * @param e - Action Event
     */
    private void setNewValue(ActionEvent e) {
        setValues();
    }

    /**
     * Set all of our values from the different input components.
     */
    private void setValues() {
        // Parses the raw field text without the DecimalFormat grouping commas, such as "1,000".
        mapPref.traceLength = Double.parseDouble(traceLengthFormattedTextField.getText().replace(",", ""));
        mapPref.channelThreshold = Double.parseDouble(ThresholdFormattedTextField.getText().replace(",", ""));
        // The selected channel name is mapped back to its DataField; requireNonNull throws when
        // nothing is selected.
        mapPref.traceChannelFunction = RaceData.DataField.valueOfFunction(Objects.requireNonNull(setChannelComboBox.getSelectedItem()).toString());
        mapPref.greaterThan = gtltComboBox.getSelectedIndex() == 0;
        mapPref.traceThickness = ((Number) lineThicknessSpinner.getValue()).floatValue();
    }

    /**
     * Set Trace Color From Button Press
     *
     * @param e - Action Event
     */
    private void setTraceColor(ActionEvent e) {
        // Show the color chooser dialog
        Color selectedColor = JColorChooser.showDialog(this, "Choose a color", mapPref.traceColor);
        // A null result means the chooser was cancelled and the color stays as it was.
        if (selectedColor != null) {
            // Set the selected color to the panel's background
            traceColorPanelSample.setBackground(selectedColor);
            mapPref.traceColor = selectedColor;     // Change Color
        }
    }

    /**
     * Set Channel Color From Button Press
     *
     * @param e - Action Event
     */
    private void setChannelColor(ActionEvent e) {
        // Show the color chooser dialog
        Color selectedColor = JColorChooser.showDialog(this, "Choose a color", mapPref.channelColor);
        if (selectedColor != null) {
            // Set the selected color to the panel's background
            channelColorPanelSample.setBackground(selectedColor);
            mapPref.channelColor = selectedColor;   // Change Color
        }
    }

    /**
     * Milliseconds timestamp of the ghost car position, or -1 when hidden.
     */
    private long ghostCarTimeStamp = -1;

    /**
     * Show a ghost car at the given timestamp
     *
     * @param timeStamp Timestamp of the ghost car position
     */
    public void showGhostCar(long timeStamp) {
        this.ghostCarTimeStamp = timeStamp;
    }

    public void hideGhostCar() {
        this.ghostCarTimeStamp = -1;
    }

    /**
     * Holds the fetched static map image, its placement and zoom on the panel, and the
     * pixel-to-degree scales used to convert between panel XY and GPS coordinates.
     */
    public class MapBoxProcessor {
        int xPos = 0;                                       // x position of map
        int yPos = 0;                                       // y position of map
        double imgZoom = 1.0;                               // Zoom amount for image starting
        @JsonIgnore
        BufferedImage image = null;
        Coordinate mapCenter = new Coordinate(-90.20204867849621, 29.884556812633804);        // Default coordinate
        double zoom = 14.81;                 // Default zoom
        /**
         * Requested image size in pixels; mapWidth and mapHeight are these sizes scaled by
         * imgZoom.
         */
        final int xUrlSize = 1280, yUrlSize = 1280;          // x and y URL sizes to pull from Map Box
        int mapWidth = xUrlSize;                       // Native map width from MapBox
        int mapHeight = yUrlSize;                      // Native map height from MapBox
        double lonMetersPerPixel, lonDegPerPixel, latDegPerPixel, latMetersPerPixel;

        final String accessToken = "?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        final String userName = "";
        final String style_id = "satellite-v9";

        /**
         * Grab our current buffered image.
         * @return Current BufferedImage of the map
         */
        public BufferedImage getImage() {
            return image;
        }

        /**
         * Set our current image for the map.
         * @param img - BufferedImage produced from MapBox
         */
        public void setImage(BufferedImage img) {
            this.image = img;
        }


        /**
         * Set image Zoom.
         * Updates mapWidth and mapHeight based on zoom ratio
         *
         * @param imgZoom - Zoom ratio of image.
         */
        public void setImgZoom(double imgZoom) {
            this.imgZoom = imgZoom;
            // Example: imgZoom 1.5 gives 1280 * 1.5 = 1920 pixels wide.
            this.mapWidth = (int) (xUrlSize * imgZoom);     // Update mapWidth
            this.mapHeight = (int) (yUrlSize * imgZoom);    // Update mapHeight
        }

        /**
         * Get XY coordinate in the panel view of the panel based on passed in GPS coordinate
         * Uses the starting coordinates returned from the MapBox API.
         *
         * @param coordinate - GPS coordinate
         * @return XY coordinates in panel view
         */
        public Dimension GpsToXY(Coordinate coordinate) {
            // Longitude offset is center minus point, so the pixel difference is subtracted below;
            // points east of the center land right of it.
            double degLonDiff = mapCenter.getLongitude() - coordinate.getLongitude();
            // The degrees-per-pixel scales are set by updateMap; until it runs they are 0 and this
            // division yields infinity or NaN.
            double diffXInPixels = imgZoom * degLonDiff / lonDegPerPixel;

            // Latitude grows north while panel Y grows downward, so a point north of the center
            // gets a smaller Y.
            double degLatDiff = coordinate.getLatitude() - mapCenter.getLatitude();
            double diffYInPixels = imgZoom * degLatDiff / latDegPerPixel;

            return new Dimension((mapWidth >> 1) - (int) diffXInPixels + xPos, (mapHeight >> 1) - (int) diffYInPixels + yPos);
        }

        /**
         * Get XY coordinate in the panel view of the panel based on passed in GPS coordinate
         * Uses the starting coordinates returned from the MapBox API.
         *
         * @param coordinate - GPS coordinate
         * @return XY coordinates in panel view
         */
        public Point2D.Double GpsToDoubleXY(Coordinate coordinate) {
            double degLonDiff = mapCenter.getLongitude() - coordinate.getLongitude();
            double diffXInPixels = imgZoom * degLonDiff / lonDegPerPixel;

            double degLatDiff = coordinate.getLatitude() - mapCenter.getLatitude();
            double diffYInPixels = imgZoom * degLatDiff / latDegPerPixel;
            return new Point2D.Double((mapWidth >> 1) - diffXInPixels + xPos, (mapHeight >> 1) - diffYInPixels + yPos);
        }

        /**
         * Get Latitude and Longitude of XY coordinate
         *
         * @param dimension - XY coordinate
         * @return Latitude and Longitude
         */
        public Coordinate XYtoGps(Dimension dimension) {
            // Inverse of GpsToXY: offset from the image center, scaled back by imgZoom into
            // degrees.
            double diffXInPixels = dimension.getWidth() - xPos - (mapWidth >> 1);
            double degLonDiff = diffXInPixels * lonDegPerPixel / imgZoom;

            double diffYInPixels = dimension.getHeight() - yPos - (mapHeight >> 1);
            double degLatDiff = diffYInPixels * latDegPerPixel / imgZoom;
            return new Coordinate(mapCenter.getLongitude() + degLonDiff, mapCenter.getLatitude() - degLatDiff);
        }

        /**
         * Generate a new map from the API.
         *
         * @param coordinate - Coordinate for map starting center
         * @param zoom       - Zoom value for this image
         */
        public void updateMap(Coordinate coordinate, double zoom) {
            this.mapCenter = coordinate;
            this.zoom = zoom;

            // Determine meters and degrees per pixel for this zoom level and latitude

            latMetersPerPixel = 156543.03 * Math.cos(Math.toRadians(mapCenter.getLatitude())) / (Math.pow(2, zoom));
            latDegPerPixel = 0.703125 * Math.cos(Math.toRadians(mapCenter.getLatitude())) / (Math.pow(2, zoom));

            lonMetersPerPixel = 156543.03 / (Math.pow(2, zoom));
            lonDegPerPixel = 0.703125 / (Math.pow(2, zoom));

            try {
                // Requests an image of xUrlSize by yUrlSize centered on mapCenter at this zoom.
                String imageUrlString = "https://api.mapbox.com/styles/v1/mapbox"
                        + "/" + style_id + "/static/" + mapCenter.getLongitude() + ","
                        + mapCenter.getLatitude() + "," + zoom + "/" + xUrlSize + "x" + yUrlSize + "@2x"
                        + accessToken;

                URL imageUrl = new URL(imageUrlString);
                try (InputStream in = imageUrl.openStream()) {
                    this.image = ImageIO.read(in);
                }
            } catch (IOException ioExcep) {
                // The centre and scales are already set; the user is told that the image shown is not of them.
                JOptionPane.showMessageDialog(GpsPanel.this, "The map image could not be downloaded (" + ioExcep
                        + "); the map keeps its previous image.", "Map", JOptionPane.WARNING_MESSAGE);
            }
            repaint();      // Repaint the map
        }

        /**
         * Draw the image onto the Graphics Object
         *
         * @param g - Graphic Object
         * @param c - Component
         */
        public void drawMap(Graphics g, GpsPanel c) {
            // A null image draws nothing; the image is stretched to mapWidth by mapHeight at the
            // pan offset.
            g.drawImage(image, xPos, yPos, mapWidth, mapHeight, c);
        }

        public int getxPos() {
            return xPos;
        }

        public void setxPos(int xPos) {
            this.xPos = xPos;
        }

        public int getyPos() {
            return yPos;
        }

        public void setyPos(int yPos) {
            this.yPos = yPos;
        }

        public double getImgZoom() {
            return imgZoom;
        }

        public Coordinate getMapCenter() {
            return mapCenter;
        }

        public void setMapCenter(Coordinate mapCenter) {
            this.mapCenter = mapCenter;
        }

        public double getZoom() {
            return zoom;
        }

        public void setZoom(double zoom) {
            this.zoom = zoom;
        }

        public int getMapWidth() {
            return mapWidth;
        }

        public void setMapWidth(int mapWidth) {
            this.mapWidth = mapWidth;
        }

        public int getMapHeight() {
            return mapHeight;
        }

        public void setMapHeight(int mapHeight) {
            this.mapHeight = mapHeight;
        }

        public double getLonMetersPerPixel() {
            return lonMetersPerPixel;
        }

        public void setLonMetersPerPixel(double lonMetersPerPixel) {
            this.lonMetersPerPixel = lonMetersPerPixel;
        }

        public double getLonDegPerPixel() {
            return lonDegPerPixel;
        }

        public void setLonDegPerPixel(double lonDegPerPixel) {
            this.lonDegPerPixel = lonDegPerPixel;
        }

        public double getLatDegPerPixel() {
            return latDegPerPixel;
        }

        public void setLatDegPerPixel(double latDegPerPixel) {
            this.latDegPerPixel = latDegPerPixel;
        }

        public double getLatMetersPerPixel() {
            return latMetersPerPixel;
        }

        public void setLatMetersPerPixel(double latMetersPerPixel) {
            this.latMetersPerPixel = latMetersPerPixel;
        }
    }

    /**
     * Setup the preferences of the current map
     */
    public static class MapPreferences {
        /**
         * Minutes of history drawn behind the car.
         */
        double traceLength = 2;         // amount of minutes trace is displayed for.
        Color traceColor = Color.BLACK; // color to trace the car path
        boolean fadeTrace = true;       // should we fade the trace as time goes on
        Color channelColor = Color.RED;
        float traceThickness = 2.0f;     // how thick to display the trace
        RaceData.DataField traceChannelFunction = RaceData.DataField.BRAKE;   // Channel used to color the trace
        /**
         * Channel values compared against this decide whether a segment uses channelColor.
         */
        double channelThreshold = 10.0;
        /**
         * True selects the "> Greater" test, false the "< Less" test.
         */
        boolean greaterThan = true;

        public double getTraceLength() {
            return traceLength;
        }

        public void setTraceLength(double traceLength) {
            this.traceLength = traceLength;
        }

        public Color getTraceColor() {
            return traceColor;
        }

        public void setTraceColor(Color traceColor) {
            this.traceColor = traceColor;
        }

        public boolean isFadeTrace() {
            return fadeTrace;
        }

        public void setFadeTrace(boolean fadeTrace) {
            this.fadeTrace = fadeTrace;
        }

        public Color getChannelColor() {
            return channelColor;
        }

        public void setChannelColor(Color channelColor) {
            this.channelColor = channelColor;
        }

        public float getTraceThickness() {
            return traceThickness;
        }

        public void setTraceThickness(float traceThickness) {
            this.traceThickness = traceThickness;
        }

        public RaceData.DataField getTraceChannelFunction() {
            return traceChannelFunction;
        }

        public void setTraceChannelFunction(RaceData.DataField traceChannelFunction) {
            this.traceChannelFunction = traceChannelFunction;
        }

        public double getChannelThreshold() {
            return channelThreshold;
        }

        public void setChannelThreshold(double channelThreshold) {
            this.channelThreshold = channelThreshold;
        }

        public boolean isGreaterThan() {
            return greaterThan;
        }

        public void setGreaterThan(boolean greaterThan) {
            this.greaterThan = greaterThan;
        }
    }

    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    private void initComponents() {
        rightClickPopUpMenu = new JPopupMenu();
        mapSettingsMenuItem = new JMenuItem();
        SetStartFinish = new JMenuItem();
        SetPitIn = new JMenuItem();
        setPitOut = new JMenuItem();
        removeMarker = new JMenuItem();
        separator6 = new JSeparator();
        addSector = new JMenuItem();
        moveSector = new JMenuItem();
        removeSector = new JMenuItem();
        SetCarPos = new JMenuItem();
        centerMapImage = new JMenuItem();
        mapSettingsJDialog = new JDialog();
        label1 = new JLabel();
        traceLengthFormattedTextField = new JFormattedTextField();
        setTraceColorButton = new JButton();
        traceColorPanelSample = new JPanel();
        separator4 = new JSeparator();
        label2 = new JLabel();
        setChannelComboBox = new JComboBox<>(live.RaceRX.RaceData.DataField.enumToStringArray());
        setChannelColorButton = new JButton();
        channelColorPanelSample = new JPanel();
        label3 = new JLabel();
        gtltComboBox = new JComboBox<>();
        ThresholdFormattedTextField = new JFormattedTextField();
        separator5 = new JSeparator();
        label4 = new JLabel();
        lineThicknessSpinner = new JSpinner();
        doneButton = new JButton();

        //======== this ========
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                thisMouseDragged(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                thisMouseMoved(e);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                thisMousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                thisMouseReleased(e);
            }
        });
        addMouseWheelListener(e -> thisMouseWheelMoved(e));
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                thisKeyPressed(e);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addGap(0, 300, Short.MAX_VALUE)
        );

        //======== rightClickPopUpMenu ========
        {
            rightClickPopUpMenu.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click on the popup menu is passed to the press handler too.
                    thisMousePressed(e);
                }
            });

            //---- mapSettingsMenuItem ----
            mapSettingsMenuItem.setText("Map Settings...");
            mapSettingsMenuItem.addActionListener(e -> mapSettings(e));
            rightClickPopUpMenu.add(mapSettingsMenuItem);
            rightClickPopUpMenu.addSeparator();

            //---- SetStartFinish ----
            SetStartFinish.setText("Set Start Finish");
            // The start/finish handler runs twice per click; both calls set the same state.
            SetStartFinish.addActionListener(e -> {SetStartFinish(e);
			SetStartFinish(e);});
            rightClickPopUpMenu.add(SetStartFinish);

            //---- SetPitIn ----
            SetPitIn.setText("Set Pit In");
            SetPitIn.addActionListener(e -> SetPitIn(e));
            rightClickPopUpMenu.add(SetPitIn);

            //---- setPitOut ----
            setPitOut.setText("Set Pit Out");
            setPitOut.addActionListener(e -> setPitOut(e));
            rightClickPopUpMenu.add(setPitOut);

            //---- removeMarker ----
            removeMarker.setText("Remove Marker");
            removeMarker.addActionListener(e -> removeMarker(e));
            rightClickPopUpMenu.add(removeMarker);

            //---- separator6 ----
            rightClickPopUpMenu.add(separator6);

            //---- addSector ----
            addSector.setText("Add Sector");
            addSector.addActionListener(e -> addSector(e));
            rightClickPopUpMenu.add(addSector);

            //---- moveSector ----
            moveSector.setText("Move Sector");
            moveSector.addActionListener(e -> moveSector(e));
            rightClickPopUpMenu.add(moveSector);

            //---- removeSector ----
            removeSector.setText("Remove Sector");
            removeSector.addActionListener(e -> removeSector(e));
            rightClickPopUpMenu.add(removeSector);
            rightClickPopUpMenu.addSeparator();

            //---- SetCarPos ----
            SetCarPos.setText("Set Car Pos");
            // Hidden menu item that appends a GPS sample at the clicked point.
            SetCarPos.setVisible(false);
            SetCarPos.addActionListener(e -> SetCarPos(e));
            rightClickPopUpMenu.add(SetCarPos);

            //---- centerMapImage ----
            centerMapImage.setText("Center Map Image");
            centerMapImage.addActionListener(e -> centerMapImage(e));
            rightClickPopUpMenu.add(centerMapImage);
        }

        //======== mapSettingsJDialog ========
        {
            mapSettingsJDialog.setTitle("Map Settings");
            mapSettingsJDialog.setResizable(false);
            var mapSettingsJDialogContentPane = mapSettingsJDialog.getContentPane();
            mapSettingsJDialogContentPane.setLayout(new MigLayout(
                "fillx,hidemode 3",
                // columns
                "[fill]" +
                "[115,fill]" +
                "[125,fill]" +
                "[22!,fill]",
                // rows
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]"));

            //---- label1 ----
            label1.setText("Trace Time (mins)");
            mapSettingsJDialogContentPane.add(label1, "cell 0 0");

            //---- traceLengthFormattedTextField ----
            traceLengthFormattedTextField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    setInputBoxValues(e);
                }
            });
            mapSettingsJDialogContentPane.add(traceLengthFormattedTextField, "cell 1 0");

            //---- setTraceColorButton ----
            setTraceColorButton.setText("Set Trace Color");
            setTraceColorButton.addActionListener(e -> setTraceColor(e));
            mapSettingsJDialogContentPane.add(setTraceColorButton, "cell 2 0");

            //======== traceColorPanelSample ========
            {
                traceColorPanelSample.setLayout(null);

                { // compute preferred size
                    Dimension preferredSize = new Dimension();
                    for(int i = 0; i < traceColorPanelSample.getComponentCount(); i++) {
                        Rectangle bounds = traceColorPanelSample.getComponent(i).getBounds();
                        preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
                        preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
                    }
                    Insets insets = traceColorPanelSample.getInsets();
                    preferredSize.width += insets.right;
                    preferredSize.height += insets.bottom;
                    traceColorPanelSample.setMinimumSize(preferredSize);
                    traceColorPanelSample.setPreferredSize(preferredSize);
                }
            }
            mapSettingsJDialogContentPane.add(traceColorPanelSample, "cell 3 0,grow");
            mapSettingsJDialogContentPane.add(separator4, "cell 0 1 4 1");

            //---- label2 ----
            label2.setText("Show Channel");
            mapSettingsJDialogContentPane.add(label2, "cell 0 2");

            //---- setChannelComboBox ----
            setChannelComboBox.addActionListener(e -> setComboBoxValues(e));
            mapSettingsJDialogContentPane.add(setChannelComboBox, "cell 1 2");

            //---- setChannelColorButton ----
            setChannelColorButton.setText("Set Channel Color");
            setChannelColorButton.addActionListener(e -> setChannelColor(e));
            mapSettingsJDialogContentPane.add(setChannelColorButton, "cell 2 2");

            //======== channelColorPanelSample ========
            {
                channelColorPanelSample.setLayout(null);

                { // compute preferred size
                    Dimension preferredSize = new Dimension();
                    for(int i = 0; i < channelColorPanelSample.getComponentCount(); i++) {
                        Rectangle bounds = channelColorPanelSample.getComponent(i).getBounds();
                        preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
                        preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
                    }
                    Insets insets = channelColorPanelSample.getInsets();
                    preferredSize.width += insets.right;
                    preferredSize.height += insets.bottom;
                    channelColorPanelSample.setMinimumSize(preferredSize);
                    channelColorPanelSample.setPreferredSize(preferredSize);
                }
            }
            mapSettingsJDialogContentPane.add(channelColorPanelSample, "cell 3 2,grow");

            //---- label3 ----
            label3.setText("Threshold Value");
            mapSettingsJDialogContentPane.add(label3, "cell 0 3");

            //---- gtltComboBox ----
            gtltComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
                "> Greater",
                "< Less"
            }));
            gtltComboBox.addActionListener(e -> setComboBoxValues(e));
            mapSettingsJDialogContentPane.add(gtltComboBox, "cell 1 3");

            //---- ThresholdFormattedTextField ----
            ThresholdFormattedTextField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    setInputBoxValues(e);
                }
            });
            mapSettingsJDialogContentPane.add(ThresholdFormattedTextField, "cell 2 3");
            mapSettingsJDialogContentPane.add(separator5, "cell 0 4 4 1");

            //---- label4 ----
            label4.setText("Thickness");
            mapSettingsJDialogContentPane.add(label4, "cell 0 5");

            //---- lineThicknessSpinner ----
            lineThicknessSpinner.setModel(new SpinnerNumberModel(2.0, 0.1f, 5.1f, 0.5));
            lineThicknessSpinner.addChangeListener(e -> setSpinnerValue(e));
            mapSettingsJDialogContentPane.add(lineThicknessSpinner, "cell 1 5");

            //---- doneButton ----
            doneButton.setText("Done");
            doneButton.addActionListener(e -> done(e));
            mapSettingsJDialogContentPane.add(doneButton, "cell 2 5 2 1,alignx center,growx 0");
            mapSettingsJDialog.pack();
            mapSettingsJDialog.setLocationRelativeTo(mapSettingsJDialog.getOwner());
        }
    }// JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPopupMenu rightClickPopUpMenu;
    private JMenuItem mapSettingsMenuItem;
    private JMenuItem SetStartFinish;
    private JMenuItem SetPitIn;
    private JMenuItem setPitOut;
    private JMenuItem removeMarker;
    private JSeparator separator6;
    private JMenuItem addSector;
    private JMenuItem moveSector;
    private JMenuItem removeSector;
    private JMenuItem SetCarPos;
    private JMenuItem centerMapImage;
    private JDialog mapSettingsJDialog;
    private JLabel label1;
    private JFormattedTextField traceLengthFormattedTextField;
    private JButton setTraceColorButton;
    private JPanel traceColorPanelSample;
    private JSeparator separator4;
    private JLabel label2;
    private JComboBox setChannelComboBox;
    private JButton setChannelColorButton;
    private JPanel channelColorPanelSample;
    private JLabel label3;
    private JComboBox<String> gtltComboBox;
    private JFormattedTextField ThresholdFormattedTextField;
    private JSeparator separator5;
    private JLabel label4;
    private JSpinner lineThicknessSpinner;
    private JButton doneButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
