package live.RaceRX;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * The type Graph 1 d.
 */
public class Graph1D extends JPanel {

     /**
      * The enum Graph mode.
      */
     public enum GraphMode { //todo: really not sure where this belongs
          SCROLL,
          LAP_TIME,
          LAP_DISTANCE,
          SECTOR, FUELBURN,
     }

     GraphMode graphMode = GraphMode.SCROLL;
     private static int defaultScrollHistory = 65; //make this user editable todo
     /**
      * Visible scroll window in milliseconds: 65 s × 1000 = 65000 ms at zoom factor 1.0.
      * handleZoom rescales it, and resetZoom restores it.
      */
     long scrollHistory = defaultScrollHistory * 1000; //scroll time in milliseconds
     /**
      * Window used by the fuel-burn view and by click-to-time conversion there. It is five times
      * the default: 5 × 65 × 1000 = 325000 ms. setHistoryLength overwrites it.
      */
     long selectableHistory = (long) (5 * defaultScrollHistory * 1000.0); //scroll time in milliseconds

     /**
      * The type Display range.
      *
      * @param startIndex     the start index
      * @param endIndex       the end index
      * @param startTimestamp the start timestamp
      * @param endTimestamp   the end timestamp
      * @param lapColor       the lap color
      */
     record displayRange(int startIndex, int endIndex, long startTimestamp, long endTimestamp, Color lapColor) {
     }

     /**
      * The display ranges.
      */
     final ArrayList<displayRange> tsRange = new ArrayList<>(); // doesn't need to be display ranges can be deleted
     // todo
     private String title = "New Graph";
     /**
      * The Log name.
      */
     String logName;
     //crap todo - default to new empty log.
     private DataLog dataLog;

     /**
      * The Laps.
      */
     LapsData laps;
     /**
      * The Start time.
      */
     private final long startTime = System.currentTimeMillis();

     private double maxValue = 8000;
     private double minValue = 0;
     private double lowCritical;
     private double highCritical;

     private double lowCaution;
     private double highCaution;
     private double range;

     private DataLog distanceLog;

     private double zoomFactor = 1.0;

     private boolean showMouseValueOption = false;

     /**
      * The Show mouse value.
      */
     boolean showMouseValue = false;
     /**
      * The Graph paused.
      */
     boolean graphPaused = false;

     /**
      * The Draw index.
      */
     int drawIndex = 0;
     /**
      * The Previous draw index.
      */
     int previousDrawIndex = 0;
     /**
      * The Current time.
      */
     long currentTime = 0L;
     /**
      * The Previous current time.
      */
     long previousCurrentTime = 0L;

     /**
      * Instantiates a new Graph 1 d.
      *
      * @param dataLog     the data log
      * @param distanceLog the distance log
      */
     public Graph1D(DataLog dataLog, DataLog distanceLog) {
          // A null log falls through to displayLog, which substitutes an empty log. That keeps
          // dataLog non-null for painting.
          displayLog(dataLog);
          // A missing distance log becomes an empty log, so the lap-distance lookups always have
          // an object to query.
          this.distanceLog = Objects.requireNonNullElseGet(distanceLog, () -> new DataLog("D", "D", "d"));

          initComponents();
     }

     /**
      * Instantiates a new Graph 1 d.
      */
     public Graph1D() {
          dataLog = new DataLog("D", "D", "d");
          initComponents();
     }

     /**
      * Define laps.
      *
      * @param laps the laps
      */
     public void defineLaps(LapsData laps) {
          this.laps = laps;
     }

     /**
      * Sets title.
      *
      * @param title the title
      */
     public void setTitle(String title) {
          this.title = title;
     }

     /**
      * Display log.
      *
      * @param dataLog the data log
      */
     public void displayLog(DataLog dataLog) {
          // Copies the display limits from the log. range is derived here, so minDisplay and
          // maxDisplay must differ or every vertical scale divides by zero.
          if (null != dataLog) {
               logName = dataLog.longName;
               title = logName;
               this.dataLog = dataLog;

               highCritical = dataLog.highCritical;
               highCaution = dataLog.highCaution;
               lowCaution = dataLog.lowCaution;
               lowCritical = dataLog.lowCritical;
               maxValue = dataLog.maxDisplay;
               minValue = dataLog.minDisplay;
               // Example: with minDisplay 0 and maxDisplay 8000, range is 8000, which every scaleY
               // uses.
               range = maxValue - minValue;
          } else {
               // The recursion is only one level deep, because the substitute log is non-null.
               displayLog(new DataLog("D", "D", "d"));
          }
     }

     @Override
     public void paintComponent(Graphics g) {

          super.paintComponent(g);
          // Skips all drawing in a GUI builder, where no live log data exists.
          if (!Beans.isDesignTime()) {
               Graphics2D g2d = (Graphics2D) g;
               g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               g2d.setStroke(new BasicStroke(.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));


               Dimension pSize = this.getSize();

               // While paused, the last index and time are kept, so the picture freezes.
               if (!graphPaused) {
                    drawIndex = dataLog.getCurrentIndex();
                    currentTime = dataLog.getTimeAtIndex(drawIndex);
               }

               // Pixels per millisecond. Example: width 650 over 65000 ms gives 0.01 px/ms.
               double scaleX = pSize.width / (double) scrollHistory;
               // Pixels per value unit. Example: height 300 over range 8000 gives 0.0375 px per
               // unit.
               double scaleY = pSize.height / range;
               // Screen row of value zero. With minValue 0 this is the bottom edge. A negative
               // minValue lifts zero up by its scaled size.
               int offY = pSize.height - (int) (-minValue * scaleY);
               // Computed here but not drawn in this method.
               double y1 = pSize.height - (int) (dataLog.getValueAtIndex(drawIndex) * scaleY);

               // draw the warning lines
               g.setColor(Color.yellow);
               // Limit lines are measured from the zero row offY, so they stay aligned when
               // minValue is below zero.
               g.drawLine(0, offY - (int) (highCaution * scaleY), pSize.width,
                         offY - (int) (highCaution * scaleY));
               g.drawLine(0, offY - (int) (lowCaution * scaleY), pSize.width,
                         offY - (int) (lowCaution * scaleY));
               //critical lines
               g.setColor(Color.red);
               g.drawLine(0, offY - (int) (highCritical * scaleY), pSize.width,
                         offY - (int) (highCritical * scaleY));
               g.drawLine(0, offY - (int) (lowCritical * scaleY), pSize.width,
                         offY - (int) (lowCritical * scaleY));

               //paint graph area markers
               g.setColor(Color.lightGray);

               // Calculate dynamic division for Y axis
               double rawStep = range / 7.0;  // Aim for about 7 divisions
               // Example: range 8000 / 7 ≈ 1142.9, which rounds to 1000, so there is a grid line
               // every 1000 units.
               double niceStep = calculateNiceValue(rawStep);

               g.setColor(Color.LIGHT_GRAY);
               // Starts at the largest multiple of the step not above minValue. Example: minValue
               // −250 with step 100 starts at −300.
               double startY = Math.floor(minValue / niceStep) * niceStep;

               // The loop ends once y passes maxValue. Lines below minValue land past the bottom
               // edge.
               for (double y = startY; y <= maxValue; y += niceStep) {
                    int screenY = (int) (pSize.height - ((y - minValue) / range) * pSize.height);

                    // Draw horizontal grid line
                    g.drawLine(0, screenY, pSize.width, screenY);


                    // Labels use the log's own number format and sit 5 px above their line.
                    g.drawString(dataLog.df.format(y), 5, screenY - 5);
               }

               // Calculate time division based on zoom factor
               long timeStep = (long) (10000 * zoomFactor);  // 10 seconds at default zoom

               // Draw time axis labels
               for (long t = scrollHistory; t > 0; t -= timeStep) {
                    // t counts from the left edge. At t = scrollHistory the line is at the right
                    // edge, which is "now".
                    int screenX = (int) (t * scaleX);
                    g.drawLine(screenX, 0, screenX, pSize.height);
                    // Label shows how long ago. Example: at zoom 1.0 the lines are labelled 0:00,
                    // 0:10, 0:20 … moving leftward.
                    long secondsInPast = (scrollHistory - t) / 1000;
                    long minutes = secondsInPast / 60;
                    long seconds = secondsInPast % 60;
                    String timeLabel = String.format("%d:%02d", minutes, seconds);
                    g.drawString(timeLabel, screenX + 5, pSize.height - 5);
               }


               // SECTOR has no branch, so that mode shows only the grid and limit lines.
               switch (graphMode) {
                    case SCROLL -> {
                         drawSimpleDataGraph(g2d);
                         break;
                    }
                    case LAP_TIME -> {
                         drawLapTimeGraph(g2d);
                         break;
                    }
                    case LAP_DISTANCE -> {
                         drawLapDistanceGraph(g2d);
                         break;
                    }
                    case FUELBURN -> {
                         drawFuelBurn(g2d);
                         break;
                    }
               }

          }

     }

     /**
      * Rounds a raw step to 1, 2, 5 or 10 times a power of ten. The argument must be positive, or
      * log10 is undefined.
      */
     private double calculateNiceValue(double range) {
          // Find the order of magnitude
          double exponent = Math.floor(Math.log10(range));
          // Example: 1142.9 has exponent 3 and fraction 1.1429.
          double fraction = range / Math.pow(10, exponent);

          // Round to a nice number (1, 2, 5, or 10)
          double niceFraction;
          // The upper bounds 1.5, 3 and 7 decide where rounding jumps. For example, a fraction of
          // 3.2 becomes 5, not 2.
          if (fraction <= 1.5) niceFraction = 1;
          else if (fraction <= 3) niceFraction = 2;
          else if (fraction <= 7) niceFraction = 5;
          else niceFraction = 10;

          return niceFraction * Math.pow(10, exponent);
     }

     /**
      * Draws the fuel burn rate in units per hour over selectableHistory, with the raw fuel level
      * over it. It also draws any click markers and computes customBurnRate.
      */
     private void drawFuelBurn(Graphics2D g2d) {
          Dimension pSize = getSize();
          int drawIndex = dataLog.getCurrentIndex();
          long currentTime = dataLog.getTimeAtIndex(drawIndex);
          // The left edge is selectableHistory before the newest sample's time, so x = (t −
          // timeOffset) × scaleX.
          long timeOffset = currentTime - selectableHistory;
          double scaleY = pSize.height / range;
          double y1 = pSize.height - (int) (dataLog.getValueAtIndex(drawIndex) * scaleY);
          double scaleX = pSize.width / (double) selectableHistory;
          int offY = pSize.height - (int) (-minValue * scaleY);

          //todo: Draw a grid to ensure this is working
          g2d.setColor(Color.lightGray);
          // Vertical lines every minute: 60000 ms × scaleX. A step under 1 px is drawn every pixel,
          // so the loop always advances.
          for (int i = 0; i < pSize.width; i += Math.max(1, (int) (60000 * scaleX))) {
               g2d.drawLine(i, 0, i, pSize.height);
          }
          // The same 1 px floor applies here when scaleY is under 1 px per unit.
          for (int i = 0; i < pSize.height; i += Math.max(1, (int) (scaleY))) {
               g2d.drawLine(0, i, pSize.width, i);
          }


          g2d.setColor(Color.BLUE);
          // The burn-rate axis is fixed: 60 units per hour spans the full height.
          scaleY = pSize.height / 60.0;


          // Calculate burn rate points and draw lines
          long timeAvgMs = 30000; // 30-second average window

          //TODO: this would be better if taken from config
          int jumpIndex = (int) selectableHistory / 4000;
          if (jumpIndex <= 0) jumpIndex = 1;
          // Snapping to a multiple of jumpIndex keeps segment endpoints on the same samples
          // between repaints, so the curve does not shimmer as new samples arrive.
          drawIndex = drawIndex - drawIndex % jumpIndex; // align to a multiple of jumpIndex
          long time1 = dataLog.getTimeAtIndex(drawIndex);
          double fuel1 = dataLog.getValueAtIndex(drawIndex);
          long time2 = dataLog.getTimeAtIndex(drawIndex - jumpIndex);
          double fuel2 = dataLog.getValueAtIndex(drawIndex - jumpIndex);

          // Burn rate is fuel drop divided by elapsed hours. Example: 0.5 units over 60000 ms
          // (1/60 h) gives 30 units per hour. A falling level gives a positive rate.
          double burn2 = (fuel2 - fuel1) / ((time1 - time2) / (3600.0 * 1000.0));
          drawIndex = drawIndex - jumpIndex;
          // Walks backward one segment at a time until the window is covered or the log start is
          // reached.
          while (drawIndex > 0 && currentTime - dataLog.getTimeAtIndex(drawIndex) < selectableHistory) {
               try {
                    // The previous segment's older point becomes this segment's newer point, so
                    // each sample pair is read once.
                    time1 = time2;
                    fuel1 = fuel2;
                    double burn1 = burn2;
                    time2 = dataLog.getTimeAtIndex(drawIndex - jumpIndex);
                    fuel2 = dataLog.getValueAtIndex(drawIndex - jumpIndex);
                    burn2 = (fuel2 - fuel1) / ((time1 - time2) / (3600.0 * 1000.0));

                    double x1 = (dataLog.getTimeAtIndex(drawIndex) - timeOffset) * scaleX;
                    double x2 = (dataLog.getTimeAtIndex(drawIndex - jumpIndex) - timeOffset) * scaleX;
                    y1 = offY - burn1 * scaleY;
                    double y2 = offY - burn2 * scaleY;

                    g2d.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));

               } catch (Exception e) {
               }
               drawIndex = drawIndex - jumpIndex;
          }
          // Draw current value
          g2d.setColor(Color.BLACK);
          // Switches back to the value scale for the raw fuel-level trace.
          scaleY = pSize.height / range;

          drawIndex = dataLog.getCurrentIndex();
          // This loop goes sample by sample, unlike the burn loop, which steps by jumpIndex.
          while (drawIndex > 0 && (currentTime - dataLog.getTimeAtIndex(drawIndex) < selectableHistory)) {
               try {
                    double x1;
                    x1 = (dataLog.getTimeAtIndex(drawIndex) - timeOffset) * scaleX;
                    double x2 = (dataLog.getTimeAtIndex(drawIndex - 1) - timeOffset) * scaleX;
                    y1 = offY - dataLog.getValueAtIndex(drawIndex) * scaleY;
                    double y2 = offY - dataLog.getValueAtIndex(drawIndex - 1) * scaleY;

                    g2d.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
               } catch (Exception e) {
               }
               drawIndex--;
          }
          if (showMouseValue) {
               // Converts mouse x to a time by taking the pixels from the right edge as
               // milliseconds before the newest sample, as the traces do. Example: 100 px at
               // 0.002 px/ms is 50000 ms before it.
               long calcTimeStamp = (currentTime - (long) ((pSize.width - mouseX) / scaleX));
               double value = dataLog.getValueAtIndex(dataLog.getIndexAtTime(calcTimeStamp));
               double x = mouseX;
               double y = offY - value * scaleY;
               g2d.drawString(value + dataLog.getUnit(), 15, 15);
               g2d.draw(new java.awt.geom.Ellipse2D.Double(x - 3, y - 3, 6, 6));
               g2d.draw(new java.awt.geom.Line2D.Double(x, 0, x, pSize.height)); // mouse line
          }
          if (haveFirstClick) {
               g2d.setColor(Color.RED);
               // Converts the stored click time back to x with the same offset and scale as the
               // traces.
               double x1 = (int) ((firstClickTime - timeOffset) * scaleX);
               double firstClickFuel = dataLog.getValueAtTime(firstClickTime);
               g2d.draw(new java.awt.geom.Line2D.Double(x1, 0, x1, pSize.height)); // first mouse line
               if (customRange) {
                    double x2 = (int) ((secondClickTime - timeOffset) * scaleX);
                    double secondClickFuel = dataLog.getValueAtTime(secondClickTime);
                    g2d.draw(new java.awt.geom.Line2D.Double(x2, 0, x2, pSize.height)); // second mouse line
                    // The average burn between the two clicks, per hour. The sign flips if the
                    // second click is earlier than the first.
                    customBurnRate = (firstClickFuel - secondClickFuel) / ((secondClickTime - firstClickTime) / (3600.0 * 1000.0));
               }
          }
          g2d.setColor(Color.BLACK);
          // Shows the newest sample's value above its point.
          double currentFuel = dataLog.getValueAtIndex(dataLog.getCurrentIndex());
          g2d.drawString(String.format("%.2f", currentFuel) + dataLog.getUnit(),
                    pSize.width - 150, (int) (offY - currentFuel * scaleY - 10)

          );

     }

     /**
      * The Mouse time stamp.
      */
     long mouseTimeStamp = 0;

     /**
      * Draws the scrolling trace ending at "now", plus the mouse readout and the ±5 s max/min
      * markers when enabled.
      */
     private void drawSimpleDataGraph(Graphics2D g2d) {

          FontMetrics fontMetrics = g2d.getFontMetrics();
          Dimension pSize = this.getSize();

          // todo fix all this - too similar in most places

          if (graphPaused) {
               drawIndex = previousDrawIndex;
               currentTime = previousCurrentTime;
          } else {
               drawIndex = dataLog.getCurrentIndex();
               previousDrawIndex = drawIndex;
               // Uses wall-clock time, not the sample time, so the trace keeps sliding left even
               // if samples stop.
               currentTime = System.currentTimeMillis();
               previousCurrentTime = currentTime;
          }
          double scaleX = pSize.width / (double) scrollHistory;
          double scaleY = pSize.height / range;
          //offset for value below zero
          int offY = pSize.height - (int) (-minValue * scaleY);
          // Time at the left edge. Any time t maps to x = (t − timeOffset) × scaleX.
          long timeOffset = currentTime - scrollHistory;

          g2d.setColor(Color.BLACK);

          String currentValue = dataLog.shortName + ": " + dataLog.getFormattedTextAtIndex(drawIndex);
          g2d.drawString(currentValue, pSize.width - fontMetrics.stringWidth(currentValue) - 5, 25);

          Line2D.Double line = new Line2D.Double();
          // Walks backward from the newest sample until a sample is older than the window or index
          // 0 is reached.
          while (drawIndex > 0 && currentTime - dataLog.getTimeAtIndex(drawIndex) < scrollHistory) {
               try {
                    long t1 = dataLog.getTimeAtIndex(drawIndex);
                    long t2 = dataLog.getTimeAtIndex(drawIndex - 1);
                    double x1 = (t1 - timeOffset) * scaleX;
                    double x2 = (t2 - timeOffset) * scaleX;
                    double y1 = offY - dataLog.getValueAtIndex(drawIndex) * scaleY;
                    double y2 = offY - dataLog.getValueAtIndex(drawIndex - 1) * scaleY;

                    // Samples 1000 ms or more apart are not joined. Only a 1 px tick is drawn at
                    // the older sample, so gaps stay visible.
                    if (t1 - t2 < 1000) {  // connect samples less than a second apart, otherwise just mark the point
                         line.setLine(x1, y1, x2, y2);
                    } else {
                         line.setLine(x2, y2, x2 - 1, y2);
                    }
                    g2d.draw(line);
               } catch (Exception e) {
               }
               drawIndex--;
          }


          if (showMouseValue) {

               if (!graphPaused) {
                    // Example: width 650, mouseX 325, scale 0.01 px/ms puts the cursor 32500 ms
                    // before now.
                    mouseTimeStamp = (System.currentTimeMillis() - (long) ((pSize.width - mouseX) / scaleX));
               } else {
                    mouseTimeStamp = previousCurrentTime - (long) ((pSize.width - mouseX) / scaleX);
               }

               int index = dataLog.getIndexAtTime(mouseTimeStamp);
               double value0 = dataLog.getValueAtIndex(index - 1);
               long ts0 = dataLog.getTimeAtIndex(index - 1);
               double value1 = dataLog.getValueAtIndex(index);
               long ts1 = dataLog.getTimeAtIndex(index);
               // Linear interpolation between the samples on either side of the cursor time, so
               // the marker sits on the drawn line.
               double mouseInterpolatedValue = value0 + ((mouseTimeStamp - ts0) * ((value1 - value0) / (ts1 - ts0)));


               double x = mouseX;
               double y = offY - mouseInterpolatedValue * scaleY;

               // The text shows the sample value at the lookup index, not the interpolated value.
               String mouseValue = dataLog.getFormattedTextAtIndex(dataLog.getIndexAtTime(mouseTimeStamp));

               g2d.drawString(mouseValue, (pSize.width - fontMetrics.stringWidth(mouseValue)) / 2, 25);

               g2d.setColor(Color.RED);
               g2d.draw(new java.awt.geom.Ellipse2D.Double(x - 3, y - 3, 6, 6));
               g2d.draw(new java.awt.geom.Line2D.Double(x, 0, x, pSize.height)); // mouse line

               // Find max/min values within 5 seconds of mouse position
               final int searchWindowMs = 5000; // 5 seconds
               // A 10 s span centred on the cursor.
               long rangeStart = mouseTimeStamp - searchWindowMs;
               long rangeEnd = mouseTimeStamp + searchWindowMs;
               // These locals shadow the display-limit fields within this block.
               double maxValue = Double.NEGATIVE_INFINITY;
               double minValue = Double.POSITIVE_INFINITY;
               long maxTime = 0;
               long minTime = 0;

               // Search for max/min values in the time range
               for (int i = dataLog.getIndexAtTime(rangeStart);
                    i <= dataLog.getIndexAtTime(rangeEnd); i++) {
                    double value = dataLog.getValueAtIndex(i);
                    long time = dataLog.getTimeAtIndex(i);

                    if (value > maxValue) {
                         maxValue = value;
                         maxTime = time;
                    }
                    if (value < minValue) {
                         minValue = value;
                         minTime = time;
                    }
               }

               // Draw circles for max/min values
               double maxScreenX = (maxTime - timeOffset) * scaleX;
               double maxScreenY = offY - maxValue * scaleY;
               double minScreenX = (minTime - timeOffset) * scaleX;
               double minScreenY = offY - minValue * scaleY;


               g2d.setColor(Color.BLUE);



               // Display max/min values as text near their respective points
               drawTextNearPoint(g2d, fontMetrics, "Max: " + dataLog.df.format(maxValue),
                         maxScreenX, maxScreenY - 5, pSize);
               drawTextNearPoint(g2d, fontMetrics, "Min: " + dataLog.df.format(minValue),
                         minScreenX, minScreenY + 10, pSize);

               g2d.draw(new java.awt.geom.Ellipse2D.Double(maxScreenX - 3, maxScreenY - 3, 6, 6));
               g2d.draw(new java.awt.geom.Ellipse2D.Double(minScreenX - 3, minScreenY - 3, 6, 6));

               // Short vertical bars, 40 px tall, mark the search-window edges at the trace height
               // there.
               double rangeStartX = (rangeStart - timeOffset) * scaleX;
               double rangeStartY = offY - dataLog.getValueAtIndex(dataLog.getIndexAtTime(rangeStart)) * scaleY;
               double rangeEndX = (rangeEnd - timeOffset) * scaleX;
               double rangeEndY = offY - dataLog.getValueAtIndex(dataLog.getIndexAtTime(rangeEnd)) * scaleY;
               g2d.draw(new Line2D.Double(rangeStartX, rangeStartY - 20, rangeStartX, rangeStartY + 20));
               g2d.draw(new Line2D.Double(rangeEndX, rangeEndY - 20, rangeEndX, rangeEndY + 20));

               g2d.setColor(Color.RED);
               drawTextNearPoint(g2d, fontMetrics, mouseValue, x, y, pSize);

          }


     }

     /**
      * Helper method to draw text near a point while avoiding overlap
      *
      * @param g2d        the g 2 d
      * @param fontMetrics    the font metrics
      * @param text       the text
      * @param x          the x
      * @param y          the y
      * @param windowSize the window size
      */
     private void drawTextNearPoint(Graphics2D g2d, FontMetrics fontMetrics, String text, double x, double y, Dimension windowSize) {
          // Places a label 8 px to the right of the point. It flips left when it would pass the
          // right edge, and drops below when it would pass the top. Only those two edges are
          // checked.
          int textWidth = fontMetrics.stringWidth(text);
          int textHeight = fontMetrics.getHeight();
          int offsetX = 8;  // Offset from the point
          int offsetY = 0;

          // Try to position text to the right and above the point
          double adjustedX = x + offsetX;
          double adjustedY = y + offsetY;

          // Check if text would go off the right edge of the window
          if (adjustedX + textWidth > windowSize.width) {
               // Try positioning to the left instead
               adjustedX = x - textWidth - offsetX;
          }

          // Check if text would go off the top of the window
          if (adjustedY - textHeight < 0) {
               // Try positioning below instead
               adjustedY = y + textHeight - offsetY;
          }

          // drawString takes the baseline, so y is the bottom of the text.
          g2d.drawString(text, (int) adjustedX, (int) adjustedY);
     }

     /**
      * Overlays each stored range against time since that range started. The longest range fills
      * the width, and the current lap is drawn in black from the last lap timestamp.
      */
     private void drawLapTimeGraph(Graphics2D g2d) {
          Dimension pSize = this.getSize();
          int drawIndex = dataLog.getCurrentIndex();
          long currentTime = dataLog.getTimeAtIndex(drawIndex);
          double scaleY = pSize.height / this.range;
          int offY = pSize.height - (int) (-minValue * scaleY);

          g2d.setColor(Color.pink);

          long longestLapTime = 0;
          long laptime;
          // The widest range sets the x scale. With no ranges, longestLapTime stays 0 and the
          // scale divides by zero.
          for (displayRange range : tsRange) {
               laptime = dataLog.getTimeAtIndex(range.endIndex) - dataLog.getTimeAtIndex(range.startIndex);
               if (laptime > longestLapTime) {
                    longestLapTime = laptime;
               }
          }
          double scaleX = pSize.width / (double) longestLapTime;

          for (displayRange range : tsRange) {
               g2d.setColor(range.lapColor);
               long timeOffset = dataLog.getTimeAtIndex(range.startIndex);
               // Starts one sample after the range start. Each line runs from the previous point
               // to the current one.
               int index = range.startIndex + 1;
               double x1 = (dataLog.getTimeAtIndex(index) - timeOffset) * scaleX;
               double y1 = offY - dataLog.getValueAtIndex(index) * scaleY;

               for (int i = index; i < range.endIndex; i++) {
                    double x2 = x1;
                    double y2 = y1;

                    x1 = (dataLog.getTimeAtIndex(i) - timeOffset) * scaleX;
                    y1 = offY - dataLog.getValueAtIndex(i) * scaleY;
                    g2d.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
               }
          }
          //draw current lap
          int index = dataLog.getIndexAtTime(laps.lapTimes.getLast().getTimeStamp());
          long timeOffset = dataLog.getTimeAtIndex(index);
          double x1 = (dataLog.getTimeAtIndex(index) - timeOffset) * scaleX;
          double y1 = offY - dataLog.getValueAtIndex(index) * scaleY;

          g2d.setColor(Color.black);
          for (int i = index; i < dataLog.getCurrentIndex(); i++) {
               double x2 = x1;
               double y2 = y1;

               x1 = (dataLog.getTimeAtIndex(i) - timeOffset) * scaleX;
               y1 = offY - dataLog.getValueAtIndex(i) * scaleY;
               g2d.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
          }

     }

     /**
      * Like the lap-time view, but x is distance covered since the range start. Distance is found
      * by looking up distanceLog at each data sample's time.
      */
     private void drawLapDistanceGraph(Graphics2D g2d) {
          Dimension pSize = this.getSize();
          int drawIndex = dataLog.getCurrentIndex();
          long currentTime = dataLog.getTimeAtIndex(drawIndex);
          double scaleY = pSize.height / this.range;
          int offY = pSize.height - (int) (-minValue * scaleY);

          g2d.setColor(Color.pink);

          double longestLapDistance = 0;
          double lapDist = 0;

          for (displayRange range : tsRange) { // Find longest lap distance
               int distStartIndex = distanceLog.getIndexAtTime(range.startTimestamp);
               int distEndIndex = distanceLog.getIndexAtTime(range.endTimestamp);
               // Lap distance is the difference of cumulative distance readings at the range's
               // start and end times.
               lapDist = distanceLog.getValueAtIndex(distEndIndex) - distanceLog.getValueAtIndex(distStartIndex);
               if (lapDist > longestLapDistance) {
                    longestLapDistance = lapDist;
               }
          }

          // The longest lap fills the width.
          double scaleX = pSize.width / longestLapDistance;

          for (displayRange range : tsRange) {
               g2d.setColor(range.lapColor);

               int distStartIndex = distanceLog.getIndexAtTime(range.startTimestamp);
               double distOffset = distanceLog.getValueAtIndex(distStartIndex);
               int index = range.startIndex + 1;
               long ts = dataLog.getTimeAtIndex(index);
               // Each data sample's x comes from the distance reading at the same timestamp, minus
               // the distance at lap start.
               double x1 = (distanceLog.getValueAtIndex(distanceLog.getIndexAtTime(ts)) - distOffset) * scaleX;
               double y1 = offY - dataLog.getValueAtIndex(index) * scaleY;

               for (int i = index; i < range.endIndex; i++) {
                    double x2 = x1;
                    double y2 = y1;
                    ts = dataLog.getTimeAtIndex(i);
                    x1 = (distanceLog.getValueAtIndex(distanceLog.getIndexAtTime(ts)) - distOffset) * scaleX;
                    y1 = offY - dataLog.getValueAtIndex(i) * scaleY;
                    g2d.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
               }

          }
          // The current lap is measured from the last lap timestamp in both logs.
          int index = dataLog.getIndexAtTime(laps.lapTimes.getLast().getTimeStamp()); // Draw current lap

           int distStartIndex = distanceLog.getIndexAtTime(laps.lapTimes.getLast().getTimeStamp());
          double distOffset = distanceLog.getValueAtIndex(distStartIndex);
          long ts = dataLog.getTimeAtIndex(index);
          double x1 = (distanceLog.getValueAtIndex(distanceLog.getIndexAtTime(ts)) - distOffset) * scaleX;
          double y1 = offY - dataLog.getValueAtIndex(index) * scaleY;

          g2d.setColor(Color.black);
          for (int i = index; i < dataLog.getCurrentIndex(); i++) {
               double x2 = x1;
               double y2 = y1;
               ts = dataLog.getTimeAtIndex(i);
               x1 = (distanceLog.getValueAtIndex(distanceLog.getIndexAtTime(ts)) - distOffset) * scaleX;
               y1 = offY - dataLog.getValueAtIndex(i) * scaleY;
               g2d.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
          }

     }

     /**
      * Gets mouse time stamp.
      *
      * @return the mouse time stamp
      */
     long getMouseTimeStamp() {
          // Returns −1 when the cursor readout is off, so callers can tell there is no cursor
          // time.
          if (showMouseValue) {
               return mouseTimeStamp;
          }
          return -1;
     }

     /**
      * Gets custom burn rate.
      *
      * @return the custom burn rate
      */
     public double getCustomBurnRate() {
          // Returns 0 until both clicks have set a range.
          if (customRange) {
               return customBurnRate;
          }
          return 0;
     }

     /**
      * Sets history length.
      *
      * @param selectableHistory the selectable history
      */
     public void setHistoryLength(double selectableHistory) {
          // The argument is in minutes, so 1.5 gives 90000 ms.
          this.selectableHistory = (long) (selectableHistory * 60 * 1000);
     }

     /**
      * The Custom burn rate.
      */
     double customBurnRate = 0;


     /**
      * The Mouse x.
      */
     int mouseX = 0;
     /**
      * The Mouse y.
      */
     int mouseY = 0;

     private void thisMouseMoved(java.awt.event.MouseEvent e) {
          // Converting to the same component keeps the coordinates in this panel's space. The
          // parent then receives the move.
          var convertedEvent = SwingUtilities.convertMouseEvent(e.getComponent(), e, e.getComponent());
          this.getParent().dispatchEvent(convertedEvent);
     }

     /**
      * Sets mouse location.
      *
      * @param x the x
      * @param y the y
      */
     public void setMouseLocation(int x, int y) {
          // The readout appears only when the option is on. The position is stored either way.
          if (showMouseValueOption) {
               showMouseValue = true;
          }
          mouseX = x;
          mouseY = y; //todo figure out what this is used for
          repaint();
     }

     /**
      * Hide mouse value.
      */
     public void hideMouseValue() {
          showMouseValue = false;

     }


     //TODO: Stop using Bean Mode. It's a cluster. Will need to update in contructors, displayLog, and certain functions here


     private void thisMouseExited(java.awt.event.MouseEvent evt) {
          // Here the coordinates are converted into the parent's space before forwarding.
          var convertedEvent = SwingUtilities.convertMouseEvent(evt.getComponent(), evt, this.getParent());
          this.getParent().dispatchEvent(convertedEvent);

     }

     /**
      * Sets graph mode.
      *
      * @param graphMode the graph mode
      */
     public void setGraphMode(GraphMode graphMode) {
          // LAP_DISTANCE is refused when either laps or tsRange is missing, since painting needs
          // both.
          if (graphMode == GraphMode.LAP_DISTANCE && (laps == null || tsRange.isEmpty())) {
               System.out.println("GRAPH1D error: Laps Data or tsRange is undefined");
          } else {
               this.graphMode = graphMode;
          }

     }

     /**
      * The Graph time range.
      */
     long graphTimeRange = 0;

     /**
      * Add display range.
      *
      * @param startTimestamp the start timestamp
      * @param endTimestamp   the end timestamp
      * @param lapColor       the lap color
      */
     public void addDisplayRange(long startTimestamp, long endTimestamp, Color lapColor) {

          // Tracks the longest range added, in milliseconds.
          if (endTimestamp - startTimestamp > graphTimeRange) {
               graphTimeRange = endTimestamp - startTimestamp;
          }

          // Indices are resolved once, when the range is added, against the log's contents at that
          // moment.
          int startIndex = dataLog.getIndexAtTime(startTimestamp);
          int endIndex = dataLog.getIndexAtTime(endTimestamp);

          // Duplicates are kept, and each one is drawn again.
          tsRange.add(new displayRange(startIndex, endIndex, startTimestamp, endTimestamp, lapColor));
     }

     /**
      * Clear display ranges.
      */
     public void clearDisplayRanges() {
          tsRange.clear();
          // Resets the longest-range tracker along with the list.
          graphTimeRange = 0;
     }

     /**
      * The Custom range.
      */
     boolean customRange = false;
     /**
      * The Have first click.
      */
     boolean haveFirstClick = false;
     /**
      * The First click time.
      */
     long firstClickTime = 0;
     /**
      * The Second click time.
      */
     long secondClickTime = 0;
     /**
      * The Min zoom factor.
      */
     double minZoomFactor = 6500.0 / (defaultScrollHistory * 1000);
     /**
      * The Max zoom factor.
      */
     double maxZoomFactor = 650000.0 / (defaultScrollHistory * 1000);

     /**
      * The menu is shown only in SCROLL mode. It offers mouse value, zoom reset and pause.
      */
     private JPopupMenu contextMenu;
     private JMenuItem menuItemShowMouseValue;
     private JMenuItem menuItemResetZoom;
     private JMenuItem menuItemPauseGraphs;


     /**
      * Each wheel notch scales zoom by 1.1, clamped to 0.1–10, giving a window of 6.5 s to 650 s.
      * The new window goes to the owning window so it can be shared.
      */
     private void handleZoom (MouseWheelEvent e) {
          int rotation = e.getWheelRotation();

          if (rotation > 0) {
               // Mouse wheel moved backward/down - zoom out
               zoomFactor *= 1.1;
          } else if (rotation < 0) {
               // Mouse wheel moved forward/up - zoom in
               zoomFactor /= 1.1;
          }

          // Limit zoom factor to reasonable ranges
          zoomFactor = Math.max(minZoomFactor, Math.min(maxZoomFactor, zoomFactor));

          // Update scroll history based on zoom
          scrollHistory = (long) (defaultScrollHistory * 1000 * zoomFactor);

          // The window ancestor must be a CrewChief. Otherwise this cast fails.
          CrewChief cc = (CrewChief) SwingUtilities.getWindowAncestor(this);
          cc.updateScrollHistory(scrollHistory, zoomFactor);

          // Request repaint to show new zoom level
          repaint();
     }

     private void thisMouseClicked(MouseEvent e) {

          switch (graphMode) {

               case SCROLL:
                    //todo: perhaps selectable display range?
                    break;

               case LAP_TIME:
                    //todo: perhaps if point show data for that lap. Maybe even set that lap as current selected lap?
                    break;

               case LAP_DISTANCE:
                    //todo if point show data for that lap. Maybe even set that lap as current selected lap?
                    break;

               case SECTOR:
                    //todo if point: show data for that sector. Maybe even set that sector as current selected sector?
                    break;
               case FUELBURN: {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                         Dimension pSize = this.getSize();
                         double scaleX = pSize.width / (double) selectableHistory;
                         // Measured back from the newest sample, as drawFuelBurn places its traces.
                         long currentTime = dataLog.getTimeAtIndex(dataLog.getCurrentIndex());

                         if (!haveFirstClick) {
                              haveFirstClick = true;
                              firstClickTime = (currentTime - (long) ((pSize.width - e.getX()) / scaleX));
                         } else {
                              secondClickTime = (currentTime - (long) ((pSize.width - e.getX()) / scaleX));
                              customRange = true;
                         }
                    } else if (e.getButton() == MouseEvent.BUTTON3) {
                         haveFirstClick = false;
                         customRange = false;
                         secondClickTime = 0;
                         firstClickTime = 0;
                     } //end mouse button
                    break;
               }

          }  //end GraphMode switch
     } //End thisMouseClicked


     /**
      * Sets scroll history.
      *
      * @param newScrollHistory the new scroll history
      * @param zoomFactor       the zoom factor
      */
     public void setScrollHistory(long newScrollHistory, double zoomFactor) {
          // Applies a window chosen elsewhere without clamping it.
          this.scrollHistory = newScrollHistory;
          this.zoomFactor = zoomFactor;
          repaint();
     }

     /**
      * Sets show mouse value option.
      *
      * @param newShowMouseValueOption the new show mouse value option
      */
     public void setShowMouseValueOption(boolean newShowMouseValueOption) {
          this.showMouseValueOption = newShowMouseValueOption;

          repaint(); //todo kinda wasteful. Figure out a better way.

     }

     private void thisMouseWheelMoved(MouseWheelEvent e) {
          if (graphMode == GraphMode.SCROLL) {
               handleZoom(e);
          }
     }

     private void thisMousePressed(MouseEvent e) {
          // The popup trigger is checked on both press and release, because platforms raise it on
          // different events.
          if (e.isPopupTrigger()) {
               showContextMenu(e);
          }
     }

     private void showContextMenu(MouseEvent e) {
          if (graphMode == GraphMode.SCROLL) {
               contextMenu.show(this, e.getX(), e.getY());
          }
     }

     private void resetZoom(ActionEvent e) {
          zoomFactor = 1.0;
          // 65000 ms equals the default: 65 × 1000.
          scrollHistory = 65000; //todo fix hardcoded value

          // Tells the owning window about the reset as well.
          CrewChief cc = (CrewChief) SwingUtilities.getWindowAncestor(this);
          cc.updateScrollHistory(scrollHistory, zoomFactor);

          repaint();
     }


     private void thisMouseReleased(MouseEvent e) {
          if (e.isPopupTrigger()) {
               showContextMenu(e);
          }
     }

     /**
      * Sets show mouse menu item text.
      *
      * @param newText the new text
      */
     public void setShowMouseMenuItemText(String newText) {
          // The menu text is set directly, separate from the option state.
          menuItemShowMouseValue.setText(newText);
     }

     /**
      * Sets graph paused.
      *
      * @param newGraphPausedValue the new graph paused value
      */
     public void setGraphPaused(boolean newGraphPausedValue) {
          // Updates this graph's flag and menu label. It does not notify the window.
          this.graphPaused = newGraphPausedValue;
          if (graphPaused) {
               menuItemPauseGraphs.setText("Resume Graphs");
          } else {
               menuItemPauseGraphs.setText("Pause Graphs");
          }
          repaint();
     }

     private void toggleShowMouseValue(ActionEvent e) {
          // Toggle the showMouseValueOption state
          showMouseValue = !showMouseValueOption;
          showMouseValueOption = !showMouseValueOption;

          // Get reference to parent CrewChief
          CrewChief cc = (CrewChief) SwingUtilities.getWindowAncestor(this);

          // Update CrewChief's showMouseValueOption
          cc.updateShowMouseValueOption(showMouseValueOption);

          // Update menu item text based on new state
          if (!showMouseValueOption) {
               cc.updateShowMouseMenuItemText("Show Mouse Value");
          } else {
               cc.updateShowMouseMenuItemText("Hide Mouse Value");
          }
     }

     /**
      * Flips this graph's flag and then hands the new state to the window.
      */
     private void pauseGraphs(ActionEvent e) {
          // Toggle the graphPaused state
          graphPaused = !graphPaused;


          CrewChief cc = (CrewChief) SwingUtilities.getWindowAncestor(this);

          cc.updateGraphPaused(graphPaused);

     }


     /**
      * Builds the context menu and wires the move, exit, click, press, release and wheel handlers.
      */
     private void initComponents() {

          contextMenu = new JPopupMenu();
          menuItemShowMouseValue = new JMenuItem();
          menuItemResetZoom = new JMenuItem();
          menuItemPauseGraphs = new JMenuItem();

          //======== this ========
          setBorder(LineBorder.createBlackLineBorder());
          addMouseMotionListener(new MouseMotionAdapter() {
               @Override
               public void mouseMoved(MouseEvent e) {
                    thisMouseMoved(e);
               }
          });
          addMouseListener(new MouseAdapter() {
               @Override
               public void mouseExited(MouseEvent e) {
                    thisMouseExited(e);
               }

               @Override
               public void mouseClicked(MouseEvent e) {
                    thisMouseClicked(e);
               }

               @Override
               public void mousePressed(MouseEvent e) {
                    thisMousePressed(e);
               }

               @Override
               public void mouseReleased(MouseEvent e) {
                    thisMouseReleased(e);
               }
          });
          addMouseWheelListener(this::thisMouseWheelMoved);
          var thisLayout = new GroupLayout(this);
          this.setLayout(thisLayout);
          // Preferred size is 398 × 298, stretching freely and shrinking to zero.
          thisLayout.setHorizontalGroup(
                    thisLayout.createParallelGroup()
                              .addGap(0, 398, Short.MAX_VALUE)
          );
          thisLayout.setVerticalGroup(
                    thisLayout.createParallelGroup()
                              .addGap(0, 298, Short.MAX_VALUE)
          );

          //======== contextMenu ========
          {
               contextMenu.setEnabled(false);

               //---- menuItemShowMouseValue ----
               menuItemShowMouseValue.setText("Show Mouse Value");
               menuItemShowMouseValue.addActionListener(e -> toggleShowMouseValue(e));
               contextMenu.add(menuItemShowMouseValue);

               //---- menuItemResetZoom ----
               menuItemResetZoom.setText("Reset Zoom");
               menuItemResetZoom.addActionListener(e -> resetZoom(e));
               contextMenu.add(menuItemResetZoom);

               //---- menuItemPauseGraphs ----
               menuItemPauseGraphs.setText("Pause Graphs");
               menuItemPauseGraphs.addActionListener(e -> pauseGraphs(e));
               contextMenu.add(menuItemPauseGraphs);
          }

     }


}
