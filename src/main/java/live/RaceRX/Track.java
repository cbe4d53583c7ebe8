/*
 * Turns the car's GPS track into timing. Each time checkMarkerEvents runs, it tests whether the
 * segment between the two latest GPS fixes crosses the start/finish, sector, pit-in or pit-out
 * line. For each crossing it records an event, plus lap or sector data, stamped with a time
 * interpolated inside that segment. isIntersect finds a crossing with ccw, then intersectPoint and
 * timeDelta place it and leave the stamp in segmentTimestamp for the caller to read straight away.
 * Pit crossings also start and end the shared pit timer window, while timeString and the sector
 * helpers handle display and numbering.
 */
package live.RaceRX;

import com.github.underscore.U;

import java.awt.Color;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JFrame;

public class Track {



    private final double earthRadius = 20902000; // in foot
    private final double degreesToRadians = Math.PI / 180.0;

    /**
     * These markers are public and can be swapped through the setters; checkMarkerEvents tests
     * whichever instances are current when it runs.
     */
    public Track.Marker startFinishMarker = new Track.Marker(Track.MarkerType.START_FINISH);
    /**
     * List order drives numbering: index i reports sector i + 1, and getNextSectorNumber and
     * reNumberSectors both work by position in this list.
     */
    public ArrayList<Marker> sectorMarkers = new ArrayList<Track.Marker>();
    public Track.Marker pitInMarker = new Track.Marker(Track.MarkerType.PIT_IN);
    public Track.Marker pitOutMarker = new Track.Marker(Track.MarkerType.PIT_OUT);

    /**
     * Written by each isIntersect call that finds a crossing and read by checkMarkerEvents right
     * after, so it belongs only to the marker just tested.
     */
    private long segmentTimestamp;

    final LapsData laps;
    final DataLog.GpsLog gpsCoordinate;
    final Events events;
    final PitTimerFrame pitFrame;

    public Track(DataLog.GpsLog gpsCoordinate, Events events) {
        this.events = events;
        this.gpsCoordinate = gpsCoordinate;
        laps = new LapsData();

        // One pit timer window per track, reused across pit stops rather than recreated.
        pitFrame = new PitTimerFrame(events);
    }


    /**
     * Compares the system clock with the latest lap event's stamp, so the result only makes sense
     * when event stamps are on that same millisecond clock.
     */
    public long currentLapTimeMs() {
        return System.currentTimeMillis() - events.lapEvents.getLatestEvent().getTimeStamp();
    }

    public long currentSectorTimeMs() {
        return System.currentTimeMillis() - events.sectorEvents.getLatestEvent().getTimeStamp();
    }

    /**
     * Length of the latest sector, taken as the gap between the two most recent sector event
     * stamps; for example, 61,200 and 92,700 give 31,500 ms. At least two sector events must
     * exist.
     */
    public long sectorTimeMs() {
        int index = events.sectorEvents.getCurrentIndex();
        return events.sectorEvents.getEventAtIndex(index).getTimeStamp() - events.sectorEvents.getEventAtIndex(index - 1).getTimeStamp();


    }

      /**
       * Call after each new GPS fix; every marker is tested against the same latest segment, so
       * one update can log several events when lines lie close together.
       */
      public void checkMarkerEvents() {

        if (isIntersect(startFinishMarker)) {
            // The lap is stamped with the interpolated crossing time, not the time the fix
            // arrived.
            events.addLapEvent(segmentTimestamp, sectorMarkers.size());
            int eventIndex = events.lapEvents.getCurrentIndex();
            if (eventIndex >= 0) {
                // Lap time is the gap between this lap event and the previous one; for example,
                // 185,430 minus 102,010 gives 83,420 ms. The latest sector time and the lap's own
                // stamp are stored with it.
                laps.addLap(events.lapEvents.getTimeAtIndex(eventIndex) - events.lapEvents.getTimeAtIndex(eventIndex - 1), sectorTimeMs(),
                        events.lapEvents.getTimeAtIndex(eventIndex));
            }           
        }

        for (int i = 0; i < sectorMarkers.size(); i++) {

            if (isIntersect(sectorMarkers.get(i))) {
                // Sector events are numbered from 1, while laps.addSector takes the zero-based
                // list index.
                events.addSectorEvent(i + 1, segmentTimestamp);
                laps.addSector(i, sectorTimeMs(),segmentTimestamp);
            }
        }

        if (isIntersect(pitInMarker)) {
            events.addPitEvent(Events.PitType.PIT_IN);
            //pit window
            pitFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // The timer starts only while the window is hidden, so a repeated pit-in crossing does
            // not restart a stop already in progress.
            if(!pitFrame.isVisible()){
                pitFrame.pitStart();
                // Showing the window is queued on the Swing event thread, so isVisible may still
                // report false until that task runs.
                java.awt.EventQueue.invokeLater(() -> { pitFrame.setVisible(true); });
            }
        }

        if (isIntersect(pitOutMarker)) {
            events.addPitEvent(Events.PitType.PIT_OUT);
            // A pit-out crossing with no visible window still logs the event but leaves the timer
            // alone.
            if(pitFrame.isVisible()){
                pitFrame.pitEnd();
            }
        }

    }

    /**
     * Segment test: the two latest GPS points must lie on opposite sides of the marker line, and
     * the marker's endpoints on opposite sides of the car's path. It reads indexes i and i - 1, so
     * at least two fixes are needed.
     */
    private boolean isIntersect(Marker marker) {

        int i = gpsCoordinate.getCurrentIndex();

        if (((ccw(marker.endPoint1, gpsCoordinate.getValueAtIndex(i), gpsCoordinate.getValueAtIndex(i-1)) != ccw(marker.endPoint2, gpsCoordinate.getValueAtIndex(i), gpsCoordinate.getValueAtIndex(i-1))
                && ccw(marker.endPoint1, marker.endPoint2, gpsCoordinate.getValueAtIndex(i)) != ccw(marker.endPoint1, marker.endPoint2, gpsCoordinate.getValueAtIndex(i-1))))) {

            Coordinate intersectPoint = intersectPoint(marker);
            long timeDelta = timeDelta(intersectPoint);
            // Crossing time is the earlier fix's time plus the share of the segment's duration
            // spent before reaching the line.
            segmentTimestamp = gpsCoordinate.getTimeAtIndex(i - 1) + timeDelta;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the sign of a 2D cross product with latitude and longitude as the axes: true for one
     * turning direction, false for the other and for collinear points.
     */
    public boolean ccw(Coordinate A, Coordinate B, Coordinate C) {
        return ((C.getLatitude() - A.getLatitude()) * (B.getLongitude() - A.getLongitude()) > (B.getLatitude() - A.getLatitude()) * (C.getLongitude() - A.getLongitude()));
    }

    /**
     * Treats longitude as x and latitude as y, writes both lines in the form y = m(x - x0) + y0,
     * and solves for the shared x; y then comes from the marker line. It is only called after
     * isIntersect has found a crossing.
     */
    private Coordinate intersectPoint(Marker marker) {

        int i = gpsCoordinate.getCurrentIndex();

        double slopeMarker = (marker.endPoint1.getLatitude() - marker.endPoint2.getLatitude()) / (marker.endPoint1.getLongitude() - marker.endPoint2.getLongitude());
        double slopeCar = (gpsCoordinate.getValueAtIndex(i-1).getLatitude() - gpsCoordinate.getValueAtIndex(i).getLatitude()) / (gpsCoordinate.getValueAtIndex(i-1).getLongitude() - gpsCoordinate.getValueAtIndex(i).getLongitude());
        double xIntersect = ((slopeMarker * marker.endPoint1.getLongitude()) - marker.endPoint1.getLatitude() + gpsCoordinate.getValueAtIndex(i-1).getLatitude() - (slopeCar * gpsCoordinate.getValueAtIndex(i-1).getLongitude())) / (slopeMarker - slopeCar);
        double yIntersect = (slopeMarker * (xIntersect - marker.endPoint1.getLongitude())) + marker.endPoint1.getLatitude();

        return new Coordinate(xIntersect, yIntersect);
    }

    /**
     * Scales the segment's duration by the fraction of the segment covered before the crossing;
     * for example, a 200 ms segment crossed a quarter of the way along gives 50 ms, truncated to
     * whole milliseconds.
     */
    private long timeDelta(Coordinate intersect) {

        int i = gpsCoordinate.getCurrentIndex();

        double segmentDis = distance(gpsCoordinate.getValueAtIndex(i - 1), gpsCoordinate.getValueAtIndex(i));
        double intersectDis = distance(gpsCoordinate.getValueAtIndex(i - 1), intersect);
        long segmentTime = gpsCoordinate.getTimeAtIndex(i) - gpsCoordinate.getTimeAtIndex(i-1);
        double ratio = intersectDis / segmentDis;
        return (long) (segmentTime * ratio);
    }

    /**
     * Formats signed milliseconds as m:ss.mmm, or as s.mmm under a minute: 83,045 gives 1:23.045
     * and -1,500 gives -1.500. Seconds are zero-padded only when minutes are shown; milliseconds
     * are always three digits.
     */
    public static String timeString(long time) {
        long timeStamp = Math.abs(time);
        String neg = time >= 0 ? "" : "-";

        int mins = (int) timeStamp / 60000;
        int secs = (int) (timeStamp - (mins * 60000)) / 1000;
        int mSecs_ = (int) timeStamp % 1000;
        String mSecs;

        if (mSecs_ < 100 && mSecs_ >= 10) {
            mSecs = "0" + mSecs_;
        } else if (mSecs_ < 10 && mSecs_ >= 1) {
            mSecs = "00" + mSecs_;
        } else if (mSecs_ == 0) {
            mSecs = "000";
        } else {
            mSecs = Integer.toString(mSecs_);
        }

        String sec;
        if (secs < 10) {
            sec = "0" + secs;
        } else {
            sec = Integer.toString(secs);
        }

        if (mins > 0) {
            return neg + mins + ":" + sec + "." + mSecs;
        } else {
            return neg + secs + "." + mSecs;
        }

    }

    /**
     * Plain planar distance on raw coordinate values.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * Planar distance in degree units, longitude as x and latitude as y; timeDelta uses it only as
     * a ratio.
     */
    private double distance(Coordinate C1, Coordinate C2) {
        double x1 = C1.getLongitude();
        double y1 = C1.getLatitude();
        double x2 = C2.getLongitude();
        double y2 = C2.getLatitude();
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * @return the startFinishMarker
     */
    public Track.Marker getStartFinishMarker() {
        return startFinishMarker;
    }

    /**
     * @param startFinishMarker the startFinishMarker to set
     */
    public void setStartFinishMarker(Track.Marker startFinishMarker) {
        this.startFinishMarker = startFinishMarker;
    }

    /**
     * @return the sectorMarkers
     */
    public ArrayList<Track.Marker> getSectorMarkers() {
        return sectorMarkers;
    }

    /**
     * @param sectorMarkers the sectorMarkers to set
     */
    public void setSectorMarkers(ArrayList<Track.Marker> sectorMarkers) {
        this.sectorMarkers = sectorMarkers;
    }

    /**
     * @return the pitInMarker
     */
    public Track.Marker getPitInMarker() {
        return pitInMarker;
    }

    /**
     * @param pitInMarker the pitInMarker to set
     */
    public void setPitInMarker(Track.Marker pitInMarker) {
        this.pitInMarker = pitInMarker;
    }

    /**
     * @return the pitOutMarker
     */
    public Track.Marker getPitOutMarker() {
        return pitOutMarker;
    }

    /**
     * @param pitOutMarker the pitOutMarker to set
     */
    public void setPitOutMarker(Track.Marker pitOutMarker) {
        this.pitOutMarker = pitOutMarker;
    }

    /**
     * Returns the next sequential available sector.
     */
    public int getNextSectorNumber() {
        if(sectorMarkers.isEmpty()) {
            return 1;
        }

        // Assumes the list is kept in sector order: the last marker's number plus one, so markers
        // 1 and 2 give 3.
        return U.last(sectorMarkers).sectorNumber + 1;
    }

    /**
     * Renumber the sector markers so they are consecutively numbered
     */
    public void reNumberSectors() {
        // Each marker, in list order, either already holds the next number or is given it, so the
        // numbers always end up as 1 to n; for example, 1, 3, 4 become 1, 2, 3.
        int lastConsecutiveNumber = 0;

        for(Marker marker: sectorMarkers) {
            if(marker.sectorNumber == lastConsecutiveNumber + 1) {
                 lastConsecutiveNumber = marker.getSectorNumber();
            } else {
                marker.setSectorNumber(++lastConsecutiveNumber);
            }
        }
    }


    /**
     * Each type carries the color used to draw its marker.
     */
    public enum MarkerType {
        DEFAULT(Color.BLACK),
        START_FINISH(Color.GREEN),
        SECTOR(new Color(100,150,255)),
        PIT_IN(Color.ORANGE),
        PIT_OUT(Color.PINK);

        public final Color markerColor;
        MarkerType(Color markerColor) {
            this.markerColor = markerColor;
        }

    }

    /**
     * A timing line set by two endpoints plus a center point; only the endpoints are used in the
     * crossing test.
     */
    public static class Marker {

        /**
         * A fresh random id for each instance, unless replaced through setId.
         */
        String id = UUID.randomUUID().toString();

        int sectorNumber;
        
        Coordinate center;
        
        Coordinate endPoint1;
        
        Coordinate endPoint2;
        
        MarkerType markerType;
        
        public String getId() {    
            return this.id;    
        } 

        
        public void setId(String newId) {    
            this.id = newId;    
        }
        
        /**
         * @return the sectorNumber
         */
        public int getSectorNumber() {
            return sectorNumber;
        }

        /**
         * @param sectorNumber the sectorNumber to set
         */
        public void setSectorNumber(int sectorNumber) {
            this.sectorNumber = sectorNumber;
        }
        
        /**
         * @return the markerType
         */
        public MarkerType getMarkerType() {
            return markerType;
        }

        /**
         * @param markerType the markerType to set
         */
        public void setMarkerType(MarkerType markerType) {
            this.markerType = markerType;
        }

        
        /**
         * @return the center
         */
        public Coordinate getCenter() {
            return center;
        }

        /**
         * @param center the center to set
         */
        public void setCenter(Coordinate center) {
            this.center = center;
        }

        /**
         * @return the endPoint1
         */
        public Coordinate getEndPoint1() {
            return endPoint1;
        }
        
        
        /**
         * @param endPoint1 the endPoint1 to set
         */
        public void setEndPoint1(Coordinate endPoint1) {
            this.endPoint1 = endPoint1;
        }

        /**
         * @return the endPoint2
         */
        public Coordinate getEndPoint2() {
            return endPoint2;
        }

        /**
         * @param endPoint2 the endPoint2 to set
         */
        public void setEndPoint2(Coordinate endPoint2) {
            this.endPoint2 = endPoint2;
        }
              
        public Marker() {
            this(MarkerType.DEFAULT);
        }
        
        /**
         * Every point starts at (0,0) until a position is set.
         */
        public Marker(MarkerType markerType, int sectorNumber) {
            this.markerType = markerType;
            this.sectorNumber = sectorNumber;
            center = new Coordinate(0,0);
            endPoint1 = new Coordinate(0,0);
            endPoint2 = new Coordinate(0,0);
        }
        
        /**
         * sectorNumber stays 0 here; points start at (0,0).
         */
        public Marker(MarkerType markerType) {
            this.markerType = markerType;
            center = new Coordinate(0,0);
            endPoint1 = new Coordinate(0,0);
            endPoint2 = new Coordinate(0,0);
        }
        
        /**
         * Takes over the other marker's position only. The Coordinate objects are shared with it,
         * not duplicated, while this marker keeps its own id, type and sector number.
         */
        public void saveMarkerPosition(Track.Marker marker) {
            this.center = marker.getCenter();
            this.endPoint1 = marker.getEndPoint1();
            this.endPoint2 = marker.getEndPoint2();
                      
        }

}
}
