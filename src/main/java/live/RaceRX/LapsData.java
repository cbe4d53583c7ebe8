/*
 * Keeps the lap and sector history of a session. Each finished lap adds its number, its time and
 * its timestamp. Each sector crossing adds a time to the current row of a SectorTable, which holds
 * one LapSectors list per lap, the last one being the lap in progress. addSector pads skipped or
 * missed sectors with -1 entries so that sector i of every lap stays at list position i. The
 * newLapData and newSectorData flags are raised here and cleared by the reader once it has
 * redrawn.
 */
package live.RaceRX;

import java.util.ArrayList;

public class LapsData extends Number {
    /**
     * currentLap counts finished laps and is the index of the lap in progress; currentSector is
     * the last sector recorded in it, or -1 before the first.
     */
    int currentLap;
    int currentSector;

    final ArrayList<Integer> lapNumbers;
    final ArrayList<TimeData> lapTimes;
    final SectorTable sectorTable;

    boolean newLapData = false;
    boolean newSectorData = false;

    public LapsData() {
        currentLap = 0;
        currentSector = -1;
        lapNumbers = new ArrayList<>();
        lapTimes = new ArrayList<>();
        sectorTable = new SectorTable();

    }

    /**
     * The lap's closing sector time is appended to the finishing lap's row before newLap opens an
     * empty row. Lap numbers equal list indexes, since currentLap starts at 0 and rises by one per
     * lap.
     */
    public void addLap(long lapTime, long sectorTime, long timeStamp) {
        lapNumbers.add(currentLap);
        lapTimes.add(new TimeData(lapTime, timeStamp));
        sectorTable.newLap(new TimeData(sectorTime, timeStamp));
        currentLap = currentLap + 1;
        currentSector = -1;
        newLapData = true;
        newSectorData = true;
    }

    public void addSector(int sector, long sectorTime, long timeStamp) {
        /*
        Three possible options:
            1. The sector is in order
            2. We skipped a sector
            3. The start/finish line was missed, so this sector belongs to a new lap
         */
        if(sector != currentSector + 1) {
            System.out.println("Sector Number Mismatch");
            System.out.println("At Sector:" + sector + "  Previous Sector:" + currentSector + "  Current Lap:" + currentLap);
            // Skip example: with currentSector 0 and sector 2 arriving, one -1 goes in for sector
            // 1 before sector 2's time is added.
            if(sector > currentSector +1) {
                System.out.println("Sector Skipped");
                for(int i = currentSector +1; i < sector; i++) {
                    sectorTable.addSector(new TimeData(-1, timeStamp));
                    System.out.println("Adding a -1 to sector table");
                }
            } else {
                System.out.println("StartFinish Sector Missed");
                // fill the rest of the current lap with -1s, the last one added with the lap if there is one,
                // then add -1s to the start of the new lap up to the current sector number.

                for(int i = currentSector+1; i < sectorTable.maxSectors - (currentLap > 0 ? 1 : 0); i++) {
                    sectorTable.addSector(new TimeData(-1,timeStamp));
                }
                // The check keeps getLast off an empty list; the lap time runs from the previous
                // lap's end timestamp to this one.
                if(currentLap > 0 ) {
                    addLap(timeStamp - lapTimes.getLast().getTimeStamp(), -1, timeStamp);
                }

                for(int i = 0; i< sector;i++) {
                    sectorTable.addSector(new TimeData(-1, timeStamp));

                }

            }
        }
        sectorTable.addSector(new TimeData(sectorTime, timeStamp));
        currentSector = sector;
        newSectorData = true;
    }

    public int getLap(int index) {
        if (index < lapNumbers.size()) {
            return lapNumbers.get(index);
        }
        return -1;
    }

    public long getLapTime(int index) {
        if(index < lapTimes.size()) {
            return lapTimes.get(index).getValue();
        }
        return -1;
    }

    /**
     * Counts include the in-progress lap, at index sectorTable.currentLap; higher indexes give -1.
     */
    public int getLapSectorCount(int index) {
        return index <= sectorTable.currentLap ? sectorTable.lapSectors.get(index).getSectorCount() : -1;

    }

    public long getTimeStamp(int index) {
        return lapTimes.get(index).getTimeStamp();
    }

    /**
     * Returns -1 both for a padded sector and for a position not yet recorded, so callers show
     * both as blank.
     */
    public long getSectorTime(int lapIndex, int sectorIndex) {
        if(lapIndex <= sectorTable.currentLap && sectorIndex < sectorTable.lapSectors.get(lapIndex).getSectorCount()) {
            return sectorTable.lapSectors.get(lapIndex).sectors.get(sectorIndex).getValue();
        }
        return -1;
    }
    /**
     * Returns a list index, which equals the lap number. Because of <=, ties go to the later lap,
     * and an empty list yields 0.
     */
    public int findFastestLapNumber() {
        int fastestLapIndex = 0;

        for(int i = 0; i < lapTimes.size(); i++) {
            if(this.getLapTime(i) <= this.getLapTime(fastestLapIndex)) {
                fastestLapIndex = i;
            }
        }
        return fastestLapIndex;
    }

    /**
     * Returns, for each of the first three sectors, the list index of the lap with its fastest
     * time, or -1 when no finished lap has a time for that sector.
     */
    public ArrayList<Integer> findFastestSectors() {
        ArrayList<Integer> fastestSectors = new ArrayList<>();

        // Only the first three sectors are checked; -1 entries of missed sectors never count.
        for(int s = 0; s < 3; s++) {
            int fastestLapIndex = -1;
            fastestSectors.add(-1);
            for(int l = 0; l < lapNumbers.size(); l++) {
                // Example: sector 0 times of 30000, -1 and 29500 over three laps give index 2 for
                // that sector.
                if (this.getSectorTime(l,s) >= 0 && (fastestLapIndex < 0 || this.getSectorTime(l,s) <= this.getSectorTime(fastestLapIndex,s))) {
                    fastestLapIndex = l;
                    fastestSectors.set(s,l);
                }
            }
        }
        return fastestSectors;
    }

    /**
     * All four Number conversions return 0; no lap value is exposed through them.
     */
    @Override
    public int intValue() {
        return 0;
    }

    @Override
    public long longValue() {
        return 0;
    }

    @Override
    public float floatValue() {
        return 0;
    }

    @Override
    public double doubleValue() {
        return 0;
    }


    /**
     * maxSectors is the longest lap row seen so far, starting at 1 and only growing; addSector's
     * padding uses it as a lap's sector count.
     */
    static class SectorTable {
        final ArrayList<LapSectors> lapSectors;

        int currentLap; // Sectors are indexed from 0
        int maxSectors = 1;

        public SectorTable() {
            lapSectors = new ArrayList<>();
            lapSectors.add(new LapSectors());
            currentLap = 0;

        }

        /**
         * Closes the current row with its last sector, then opens and moves to the next row.
         */
        public void newLap(TimeData timeData) {
            addSector(timeData);
            lapSectors.add(new LapSectors());
            currentLap++;
        }

        public void addSector(TimeData timeData) {
            lapSectors.get(currentLap).addSector(timeData);
            if (maxSectors < lapSectors.get(currentLap).getSectorCount()){
                maxSectors = lapSectors.get(currentLap).getSectorCount();
            }
        }
    }

    static class LapSectors {
        private final ArrayList<TimeData> sectors;

        /**
         * Uses the given list as its storage instead of building a new one.
         */
        public LapSectors(ArrayList<TimeData> sectors) {
            this.sectors = sectors;
        }

        public LapSectors() {
            this.sectors = new ArrayList<>();
        }

        public int getSectorCount() {
            return sectors.size();
        }
        public long getSectorTimestamp(int index) {
            return sectors.get(index).getTimeStamp();
        }
        public void addSector(TimeData timeData) {
            sectors.add(timeData);
        }

    }

    /**
     * value is a lap or sector time, or -1 for a padded sector; timeStamp is when it was recorded.
     */
    static class TimeData {
        long value;
        long timeStamp;

        public TimeData(long value, long timeStamp) {
            this.value = value;
            this.timeStamp = timeStamp;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

    }
}
