package live.RaceRX;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
class that contains events like laps, pits, saved data etc and adds them to an ArrayList
 */

public class Events {

    final EventLog lapEvents;
    final EventLog sectorEvents;
    final EventLog pitEvents;
    final EventLog noteEvents;
    final EventLog warningCautionEvents;
    final EventLog dataEvents;
    final EventLog allEvents;


    public enum EventTypes {
        START_FINISH, SECTOR, PIT, DATA, NOTE, ALL
    }

    public enum PitType {
        PIT_IN("Pit In"),
        PIT_OUT("Pit Out");

        private final String description;

        PitType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum DataTypes {
        WARNING_CAUTION, WARNING_HIGH, WARNING_LOW, CAUTION_HIGH, CAUTION_LOW
    }

    private ArrayList<EventListener> eventListeners = new ArrayList<>();

    File logsFolder;
    File notesFile;
    File pitsFile;
    File lapsFile;
    File warningsFile;

    CSVReaderWriter lapWriter;
    CSVReaderWriter pitWriter;
    CSVReaderWriter noteWriter;
    CSVReaderWriter warningWriter;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // Define date format


    public Events(File logsFolder) {
        lapEvents = new EventLog(EventTypes.START_FINISH);
        sectorEvents = new EventLog(EventTypes.SECTOR);
        pitEvents = new EventLog(EventTypes.PIT);
        noteEvents = new EventLog(EventTypes.NOTE);
        warningCautionEvents = new EventLog(EventTypes.DATA);
        dataEvents = new EventLog(EventTypes.DATA);
        allEvents = new EventLog(EventTypes.ALL);
        long timeStamp = System.currentTimeMillis();
        //add a "first lap" / start finish event for the first lap
        lapEvents.addData(new Event(EventTypes.START_FINISH, -1, timeStamp));
        sectorEvents.addData(new Event(EventTypes.SECTOR, 0, timeStamp));

        // The ALL log stores the index into the per-type log as the event value, not the lap or
        // sector number itself.
        allEvents.addData(new Event(EventTypes.START_FINISH, lapEvents.getCurrentIndex(), timeStamp));
        allEvents.addData(new Event(EventTypes.SECTOR, sectorEvents.getCurrentIndex(), timeStamp));

        this.logsFolder = logsFolder;
        // Get today's date
        LocalDate today = LocalDate.now();
        // Format the date as "yyyy-MM-dd"
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String dateString = today.format(formatter);

        notesFile = new File(logsFolder + File.separator + dateString + "_Notes.csv");
        pitsFile = new File(logsFolder + File.separator + dateString + "_Pits.csv");
        lapsFile = new File(logsFolder + File.separator + dateString + "_LapTimes.csv");
        warningsFile = new File(logsFolder + File.separator + dateString + "_Warnings.csv");

        //create csv to write data to
        noteWriter = new CSVReaderWriter(notesFile);
        pitWriter = new CSVReaderWriter(pitsFile);
        lapWriter = new CSVReaderWriter(lapsFile);
        warningWriter = new CSVReaderWriter(warningsFile);

    }

    public void addLapEvent(long timeStamp, int numberOfSectorMarkers) {
        // Assumes lapEvents is never empty; the constructor seeds it with a lap -1 event, so the
        // first real lap becomes 0.
        int lap = lapEvents.getLatestEvent().value;
        int numberOfSectors = numberOfSectorMarkers + 1;
        lapEvents.addData(new Event(EventTypes.START_FINISH, ++lap, timeStamp));
        sectorEvents.addData(new Event(EventTypes.SECTOR, 0, timeStamp));
        allEvents.addData(new Event(EventTypes.START_FINISH, lapEvents.getCurrentIndex(), timeStamp));
        allEvents.addData(new Event(EventTypes.SECTOR, sectorEvents.getCurrentIndex(), timeStamp));

        // After the seed event, index 1 means this is the first crossing, so only the header row
        // is written and no times exist yet.
        int currentIndex = lapEvents.getCurrentIndex();

        StringBuilder lapString = new StringBuilder();

        if (currentIndex == 1) //if first lap for entire race
        {
            //write headers
            lapString = new StringBuilder("Start of Lap,Lap Number,Lap Time");
            for (int i = 0; i < numberOfSectors; i++) {
                lapString.append(",Sector ").append(i + 1);
            }
        } else if (currentIndex > 0) //if not the first lap for the entire race (so we have curr and prev lap to compare)
        {
            //first column is time of start of lap
            lapString = new StringBuilder(sdf.format(lapEvents.getTimeAtIndex(currentIndex - 1)) + ",");

            //column 2 is the lap counter which started for sector 1 (real lap number)
            lapString.append(currentIndex - 1).append(", ");

            //column 3 is the lap time itself (current lap start minus previous lap start)
            long laptime = lapEvents.getTimeAtIndex(currentIndex) - lapEvents.getTimeAtIndex(currentIndex - 1);
            lapString.append(Track.timeString(laptime)).append(", ");

            //next N columns are the sector times that made up the lap (assuming track map was done properly and all sectors completed)
            int sectorIndex = sectorEvents.getCurrentIndex();
            // Walks back over the last numberOfSectors intervals, oldest first, so the columns
            // come out as Sector 1 to Sector N.
            for (int i = numberOfSectors; i > 0; i--) {
                // Clamping keeps sectorIndex - i from going negative when fewer sector events were
                // logged than the track has sectors; the missing entries then read as 0 through
                // getTimeAtIndex.
                if (sectorIndex < i) //keeps the sector index from dropping below the sectors still to be read
                    sectorIndex = i;

                // Example: with 3 sectors and sectorIndex 7, this reads intervals 4-5, 5-6 and
                // 6-7, where 7 is the start/finish entry just added.
                long sectorTime = sectorEvents.getTimeAtIndex(sectorIndex - i + 1) - sectorEvents.getTimeAtIndex(sectorIndex - i);
                lapString.append(Track.timeString(sectorTime));
                if (i > 1)
                    lapString.append(",");
            }
        }

        lapString.append("\r\n");        //start a new line after lap is done and finish saving this lap string

        //add whole lap string that was made to the csv
        lapWriter.writeRow(lapString.toString());


    }

    public void addSectorEvent(int sectorID, long timeStamp) {
        sectorEvents.addData(new Event(EventTypes.SECTOR, sectorID, timeStamp));
        allEvents.addData(new Event(EventTypes.SECTOR, sectorEvents.getCurrentIndex(), timeStamp));
    }

    public void addPitEvent(PitType pitType) {
        long timeStamp = System.currentTimeMillis();
        // The value 0 is a placeholder; pit events are matched by timestamp, not value, when
        // removed or edited.
        pitEvents.addData(new Event(pitType, 0, timeStamp));
        allEvents.addData(new Event(pitType, pitEvents.getCurrentIndex(), timeStamp));
        notifyEventListeners(EventTypes.PIT);
        // The list is sorted after every insert because manual entries can carry timestamps
        // earlier than events already stored.
        sortByTimeStamp(pitEvents.events);

        String pitString = sdf.format(timeStamp) + "," + pitType.getDescription() + "\r\n";
        pitWriter.writeRow(pitString);
    }

    // manually adds a pit event at the given time
    public void addPitEventManual(PitType pitType, long timeStamp) {
        Event pitEvent = new Event(pitType, 0, timeStamp);
        pitEvents.addData(pitEvent);
        sortByTimeStamp(pitEvents.events);
        // The ALL log takes the index the event has after sorting.
        allEvents.addData(new Event(pitType, pitEvents.events.indexOf(pitEvent), timeStamp));
        notifyEventListeners(EventTypes.PIT);

        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss"); // Define   time format
        LocalDate date = LocalDate.now();
        // The date is today's date, not the timestamp's, so a manual time from a previous day is
        // written with today's date.
        String pitString = date + " " + sdfTime.format(timeStamp) + "," + pitType.getDescription() + " Man \r\n";
        pitWriter.writeRow(pitString);
    }

    public void removePitEvent(Event event) {

        // Find and remove event from pitEvents
        for (int i = 0; i < pitEvents.events.size(); i++) {
            // Matches on timestamp only, so of two events with the same millisecond the first in
            // the list is removed.
            if (pitEvents.events.get(i).getTimeStamp() == event.getTimeStamp()) {
                pitEvents.events.remove(i);
                break;
            }
        }

        // Find and remove event from allEvents
        for (int i = 0; i < allEvents.events.size(); i++) {
            // The ALL log is searched by timestamp across every type, so a lap, sector or note
            // sharing that millisecond can be removed instead.
            if (allEvents.getTimeAtIndex(i) == event.getTimeStamp()) {
                allEvents.events.remove(i);
                break;
            }
        }

        sortByTimeStamp(pitEvents.events);
        // Notify listeners of the removal
        notifyEventListeners(EventTypes.PIT);

        String pitString = sdf.format(event.getTimeStamp()) + "," + event.getDetailedType() + " Deleted \r\n";
        pitWriter.writeRow(pitString);
    }

    public void editPitEvent(Event oldEvent, PitType pitType, long newTime) {
        // Find and remove event from pitEvents
        for (int i = 0; i < pitEvents.events.size(); i++) {
            if (pitEvents.events.get(i).getTimeStamp() == oldEvent.getTimeStamp()) {
                pitEvents.events.remove(i);
                break;
            }
        }
        // The old entry leaves the ALL log too; addPitEventManual adds the new one.
        for (int i = 0; i < allEvents.events.size(); i++) {
            if (allEvents.getTimeAtIndex(i) == oldEvent.getTimeStamp()) {
                allEvents.events.remove(i);
                break;
            }
        }
        // addPitEventManual also notifies listeners and writes a CSV row, so listeners are told
        // twice for one edit.
        addPitEventManual(pitType, newTime);
        sortByTimeStamp(pitEvents.events);
        notifyEventListeners(EventTypes.PIT);

    }

    public void addNoteEvent(String note) {
        long timeStamp = System.currentTimeMillis();
        noteEvents.addData(new Event(EventTypes.NOTE, note, timeStamp));
        allEvents.addData(new Event(EventTypes.NOTE, noteEvents.getCurrentIndex(), timeStamp));
        noteWriter.writeRow(sdf.format(timeStamp) + "," + csvField(note) + "\r\n");
    }

    public void addWarningCautionEvent(String message) {
        long timeStamp = System.currentTimeMillis();
        warningCautionEvents.addData(new Event(EventTypes.DATA, message, timeStamp));
        allEvents.addData(new Event(EventTypes.DATA, warningCautionEvents.getCurrentIndex(), timeStamp));
        notifyEventListeners(EventTypes.DATA);
        warningWriter.writeRow(sdf.format(timeStamp) + "," + csvField(message) + "\r\n");
    }

    // A text holding a comma, quote or line break is quoted, so it stays one CSV field
    private static String csvField(String text) {
        return text.matches("(?s).*[,\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    //notifies event listeners if data has changed
    private void notifyEventListeners(EventTypes eventType) {
        for (int i = 0; i < eventListeners.size(); i++) {
            // Get the next event listener in the list
            EventListener listener = eventListeners.get(i);

            // Notify the listener
            listener.onEvent(eventType);
        }
    }

    // Register an event listener
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    // Remove an event listener
    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    private void sortByTimeStamp(ArrayList<Event> events) {
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                // Compare timeStamps in ascending order
                return Long.compare(e1.getTimeStamp(), e2.getTimeStamp());
            }
        });
    }


    public static class EventLog {
        final EventTypes eventType;
        private ArrayList<Event> events;

        public EventLog(EventTypes eventType) {
            this.eventType = eventType;
            this.events = new ArrayList<>();
        }

        // Create a method to get the current index (length - 1)
        public int getCurrentIndex() {
            // Returns -1 when the log is empty.
            return events.size() - 1;
        }

        public synchronized void addData(Event newData) {
            // The ALL log accepts any type; the other logs print an error and drop the event.
            if (newData.eventType == eventType || eventType == EventTypes.ALL)
                events.add(newData);
            else
                System.err.println("wrong event type");
        }

        public synchronized void removeData(int index) {
            events.remove(index);
        }

        public ArrayList<Event> getEventLog() {
            return events;
        }


        // Method to get the latest Event
        public Event getLatestEvent() {
            if (!events.isEmpty()) {
                return events.getLast(); // Returns the last added Event
            } else {
                return null; // No events logged yet
            }
        }

        public int getEventsSize() {
            return events.size();
        }

        public Event getEventAtIndex(int index) {
            return events.get(index);
        }
        public long getLatestTimeStamp() {
            return events.getLast().getTimeStamp();
        }
        /**
         * Any out-of-range index, including negative, yields 0 rather than an exception, which the
         * sector-time loop relies on.
         */
        public long getTimeAtIndex(int index) {
            try{
                return events.get(index).getTimeStamp();
            }catch(Exception e) {
                return 0;
            }

        }
    }

    public static class CSVReaderWriter {
        private final File file;

        public CSVReaderWriter(File file) {
            this.file = file;
        }


        public void writeRow(String data) {
            FileWriter writer;
            try {
                // Opens in append mode and reopens on every row, so rows from earlier runs on the
                // same date accumulate in the same file.
                writer = new FileWriter(file, true);
                writer.write(data);
                writer.close();
            } catch (IOException ioException) {
                System.out.println("file not written: " + file);
            }
        }
    }
}
