package live.RaceRX;

import java.text.DecimalFormat;
import java.util.Arrays;

public class DataLog {
    RaceData.DataField dataField;
    private int currentIndex;
    // Data:
    final private double[] data; // Array for holding logged data
    final private int bufferSize; // Size of circular buffer
    private final long[] timeStamps; // time stamps correspond to data index in data array
    boolean isData;
    boolean showWarnings; // Show/hide warnings set by the user
    String longName;
    String shortName;
    String unit;
    int sortPriority; // Used to sort the text data fields
    // Warnings: -----------------
    String warningText;
    WarningType warningType = WarningType.NONE;
    WarningLevel warningLevel = WarningLevel.NONE;
    // ---------------
    private boolean hasWarning = false;
    double highCritical; // maxAlarm
    double highCaution; // maxSafe
    double lowCritical; // minAlarm
    double lowCaution; // minSafe
    double minDisplay;
    double maxDisplay;
    boolean hasLowCritical;
    boolean hasLowCaution;
    boolean hasHighCritical;
    boolean hasHighCaution;
    final DecimalFormat df;
    int dfZeros;
    private boolean hasCriticalLimits;
    private boolean hasCautionLimits;

    @Deprecated
    public DataLog(String longName, String shortName, String unit) {
        bufferSize = CrewChief.RuntimeUtil.getLogSize();
        data = new double[bufferSize];
        timeStamps = new long[bufferSize];
        currentIndex = bufferSize - 1; // Circular buffer: start at the last slot so the first write lands at index 0
        // Gives getLatestTimeStamp a real time before any data arrives. getLatestData returns 0
        // until then.
        timeStamps[bufferSize - 1] = System.currentTimeMillis();
        isData = false;
        showWarnings = true;
        this.longName = longName;
        this.shortName = shortName;
        this.unit = unit;
        sortPriority = -1; // If the variable is not sorted to be displayed as a text field this equals -1
        df = new DecimalFormat("0.00");
        dfZeros = 2;
        dataField = RaceData.DataField.GENERIC;
    }

    /**
     * Limits are copied from the builder along with their has* flags. Any field never set on the
     * builder stays at 0 or null; showWarnings starts false here, unlike the deprecated
     * constructor.
     */
    private DataLog(DataLogBuilder builder) {
        bufferSize = CrewChief.RuntimeUtil.getLogSize();
        data = new double[bufferSize];
        timeStamps = new long[bufferSize];
        currentIndex = bufferSize - 1; // Circular buffer: start at the last slot so the first write lands at index 0
        timeStamps[bufferSize - 1] = System.currentTimeMillis();
        this.longName = builder.longName;
        this.shortName = builder.shortName;
        this.unit = builder.unit;
        this.df = builder.df;
        this.dfZeros = builder.dfZeros;
        this.sortPriority = builder.sortPriority;
        this.highCritical = builder.highCritical;
        this.highCaution = builder.highCaution;
        this.lowCritical = builder.lowCritical;
        this.lowCaution = builder.lowCaution;
        this.minDisplay = builder.minDisplay;
        this.maxDisplay = builder.maxDisplay;
        this.dataField = builder.dataField;
        this.hasLowCritical = builder.hasLowCritical;
        this.hasLowCaution = builder.hasLowCaution;
        this.hasHighCritical = builder.hasHighCritical;
        this.hasHighCaution = builder.hasHighCaution;
    }

    public RaceData.DataField getDataField() {
        return dataField;
    }

    /**
     * Resets warningType so that cautions can be recorded again after a critical. warningLevel and
     * hasWarning are left unchanged.
     */
    public void clearWarningDetails() {
        warningText = "";
        warningType = WarningType.NONE;
    }

    /**
     * Every setter returns the builder for chaining. A limit set to 0 counts as absent.
     */
    public static class DataLogBuilder {
        String longName;
        String shortName;
        String unit;
        double highCritical;
        double highCaution;
        double lowCritical;
        double lowCaution;
        boolean hasLowCritical;
        boolean hasLowCaution;
        boolean hasHighCritical;
        boolean hasHighCaution;
        double minDisplay;
        double maxDisplay;
        DecimalFormat df = new DecimalFormat("0.00");
        int dfZeros = 2;
        int sortPriority;
        RaceData.DataField dataField;

        public DataLogBuilder longName(String longName) {
            this.longName = longName;
            return this;
        }
        public DataLogBuilder shortName(String shortName) {
            this.shortName = shortName;
            return this;
        }
        public DataLogBuilder unit(String unit) {
            this.unit = unit;
            return this;
        }
        public DataLogBuilder decimalFormat(int zeros) {
            // A positive count gives a pattern like "0.000" for 3. Zero or less gives "0", with no
            // decimal point. dfZeros keeps the raw count, even when negative.
            this.df = new DecimalFormat((zeros > 0 ? "0." : "0") + "0".repeat(Math.max(0, zeros)));
            this.dfZeros = zeros;
            return this;
        }
        public DataLogBuilder sortPriority(int sortPriority) {
            this.sortPriority = sortPriority;
            return this;
        }
        public DataLogBuilder highCritical(double highCritical) {
            this.highCritical = highCritical;
            // 0 means unset, so a real limit of exactly 0 cannot be expressed. The same rule holds
            // for the other three limits.
            this.hasHighCritical = !(highCritical == 0);
            return this;
        }
        public DataLogBuilder highCaution(double highCaution) {
            this.highCaution = highCaution;
            this.hasHighCaution = !(highCaution == 0);
            return this;
        }
        public DataLogBuilder lowCritical(double lowCritical) {
            this.lowCritical = lowCritical;
            this.hasLowCritical = !(lowCritical == 0);
            return this;
        }
        public DataLogBuilder lowCaution(double lowCaution) {
            this.lowCaution = lowCaution;
            this.hasLowCaution = !(lowCaution == 0);
            return this;
        }
        public DataLogBuilder minDisplay(double minDisplay) {
            this.minDisplay = minDisplay;
            return this;
        }
        public DataLogBuilder maxDisplay(double maxDisplay) {
            this.maxDisplay = maxDisplay;
            return this;
        }
        public DataLogBuilder dataField(RaceData.DataField dataField) {
            this.dataField = dataField;
            return this;
        }

        public DataLog build() {
            return new DataLog(this);
        }
    }

    public DecimalFormat getDecimalFormat(int zeros) {
        // Unlike the builder, zeros of 0 still gives "0.", which formats with no fraction digits.
        return new DecimalFormat("0." + "0".repeat(Math.max(0, zeros)));
    }

    public boolean isExceedLimits() {
        // Uses the limits even when they are unset (0), and ignores the has* flags that addData
        // honours.
        return getLatestData() > highCritical || getLatestData() < lowCritical;
    }

    public void setAllWarnings(
            double lowCritical,
            double lowCaution,
            double highCaution,
            double highCritical) {
        // The setters also set the per-limit has* flags that addData checks; a limit of 0 counts as
        // absent.
        setLowCritical(lowCritical);
        setLowCaution(lowCaution);
        setHighCritical(highCritical);
        setHighCaution(highCaution);
        // Equal low and high values mean no range is configured; both 0 is the default case. These
        // flags are separate from the per-limit has* flags used by addData.
        hasCriticalLimits = highCritical != lowCritical;
        hasCautionLimits = highCaution != lowCaution;
    }

    public double getLowCritical() {
        return lowCritical;
    }

    public void setLowCritical(double lowCritical) {
        hasLowCritical = lowCritical != 0;
        this.lowCritical = lowCritical;
    }

    public double getLowCaution() {
        return lowCaution;
    }

    public void setLowCaution(double lowCaution) {
        hasLowCaution = lowCaution != 0;
        this.lowCaution = lowCaution;
    }

    public double getHighCritical() {
        return highCritical;
    }

    public void setHighCritical(double highCritical) {
        hasHighCritical = highCritical != 0;
        this.highCritical = highCritical;
    }

    public double getHighCaution() {
        return highCaution;
    }

    public void setHighCaution(double highCaution) {
        hasHighCaution = highCaution != 0;
        this.highCaution = highCaution;
    }

    public double getMinDisplay() {
        return minDisplay;
    }

    public void setMinDisplay(double minDisplay) {
        this.minDisplay = minDisplay;
    }

    public double getMaxDisplay() {
        return maxDisplay;
    }

    public void setMaxDisplay(double maxDisplay) {
        this.maxDisplay = maxDisplay;
    }

    public boolean isHasWarning() {
        return hasWarning; // Returns true if the latest data triggered a warning
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    @Deprecated
    public void setShowWarnings(boolean showWarnings) {
        this.showWarnings = showWarnings;
    }

    public String getShortWarningText() {
        String text = "";
        // Returns an empty string when there is no warning.
        if (warningType != WarningType.NONE) {
            text += warningType.toString();
        }
        return text;
    }

    public void setIsData(boolean data) {
        isData = data;
    }

    public String getUnit() {
        return unit;
    }

    public int getSortPriority() {
        return sortPriority;
    }

    public void setSortPriority(int sortPriority) {
        this.sortPriority = sortPriority;
    }

    /**
     * Get the current index of a data log.
     *
     * @return Index of the latest data point in a data log
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Add new data and its time stamp to the circular buffer and update the warning state.
     */
    public synchronized void addData(double newData, long timeStamp) {
        // Wraps to slot 0 once the last slot is filled, so the newest sample overwrites the
        // oldest. With a buffer of 4 and currentIndex 3, the next write lands at index 0.
        if (currentIndex + 1 >= bufferSize) {
            timeStamps[0] = timeStamp;
            data[0] = newData;
            currentIndex = 0;
        } else {
            timeStamps[currentIndex + 1] = timeStamp;
            data[currentIndex + 1] = newData;
            currentIndex++;
        }
        // -------------------------
        // Check for warnings
        // -------------------------
        if (hasHighCritical && getLatestData() >= highCritical) {
            warningText = "CRITICAL HIGH " + shortName + " " + df.format(getLatestData()) + " > " + df.format(highCritical);
            warningType = WarningType.CRITICAL;
            warningLevel = WarningLevel.HIGH;
            hasWarning = true;
        } else if (hasLowCritical && getLatestData() <= lowCritical) {
            warningText = "CRITICAL LOW " + shortName + " " + df.format(getLatestData()) + " < " + df.format(lowCritical);
            warningType = WarningType.CRITICAL;
            warningLevel = WarningLevel.LOW;
            hasWarning = true;
        } else if (hasHighCaution && getLatestData() >= highCaution && warningType.getLevel() <= WarningType.CAUTION.getLevel()) {
            warningText = "CAUTION HIGH " + shortName + " " + df.format(getLatestData()) + " > " + df.format(highCaution);
            warningType = WarningType.CAUTION;
            warningLevel = WarningLevel.HIGH;
            hasWarning = true;
        } else if (hasLowCaution && getLatestData() <= lowCaution && warningType.getLevel() <= WarningType.CAUTION.getLevel()) {
            warningText = "CAUTION LOW " + shortName + " " + df.format(getLatestData()) + " < " + df.format(lowCaution);
            warningType = WarningType.CAUTION;
            warningLevel = WarningLevel.LOW;
            hasWarning = true;
        } else {
            // warningText and warningType keep their last values here. Only hasWarning reflects
            // the newest sample.
            hasWarning = false;
        }
    }

    public String getFormattedTextAtIndex(int index) {
        return df.format(getValueAtIndex(index)) + " " + getUnit();
    }

    /**
     * Get latest data from data log
     */
    public double getLatestData() {
        return data[currentIndex];
    }

    /**
     * Get data from data log at a specified index
     *
     * @param index Seek for a value at a given index
     */
    public double getValueAtIndex(int index) {
        // -------------------------
        // Circular buffer, wrap the index into the range of the log size
        // -------------------------
        while (index < 0) {
            index += bufferSize;
        }
        return data[index % bufferSize];
    }

    public double getValueAtTime(long timeStamp) {
        int index = getIndexAtTime(timeStamp);
        return getValueAtIndex(index);
    }
    /**
     * Search for index from time array
     */
    public int getIndexAtTime(long timeStamp) {
        // Searches slots 0 to currentIndex - 1, where timestamps rise from slot 0.
        int i = Arrays.binarySearch(timeStamps, 0, currentIndex, timeStamp);
        if (i < 0) {
            // A miss returns -(insertion point) - 1, which this turns back into the insertion
            // point. That is the first slot with a later time, or currentIndex when every searched
            // time is earlier.
            i = -i - 1;
        }
        // Once the buffer has wrapped, the slot after currentIndex holds a time and the samples
        // older than slot 0 sit above currentIndex. Their slot is returned less bufferSize, so it
        // stays below currentIndex; getValueAtIndex and getTimeAtIndex wrap it back.
        if (currentIndex + 1 < bufferSize && timeStamps[currentIndex + 1] != 0 && timeStamp < timeStamps[0]) {
            i = Arrays.binarySearch(timeStamps, currentIndex + 1, bufferSize, timeStamp);
            i = (i < 0 ? -i - 1 : i) - bufferSize;
        }
        // Clamps to the last slot, using the current log size rather than this log's bufferSize.
        if (i > CrewChief.RuntimeUtil.getLogSize() - 1) {
            i = CrewChief.RuntimeUtil.getLogSize() - 1;
        }
        return i;
    }

    public long[] getTimeStamps() {
        return timeStamps;
    }

    /**
     * Get Time in mSec for the latest logged data
     */
    public long getLatestTimeStamp() {
        return timeStamps[currentIndex];
    }

    /**
     * Get Timestamp for Data log at a given index
     */
    public long getTimeAtIndex(int index) {
        // Negative indexes wrap into the buffer as in getValueAtIndex. Indexes at or above the
        // buffer size throw.
        while (index < 0) {
            index += bufferSize;
        }
        return timeStamps[index];
    }

    WarningDetails getWarningDetails() {
        // An empty or null text means no warning has been recorded or it was cleared. Both cases
        // give a NONE result with empty strings.
        if (warningText != null && !warningText.isEmpty()) {
            return new WarningDetails(warningType, warningLevel, warningText, shortName);
        } else {
            return new WarningDetails(WarningType.NONE, WarningLevel.NONE, "", "");
        }
    }

    /**
     * A pair of logs sharing indexes and timestamps. Index and time lookups use the latitude log
     * only.
     */
    public static class GpsLog {
        DataLog lonLog = new DataLog.DataLogBuilder()
                .longName("N")
                .shortName("N")
                .build();
        DataLog latLog = new DataLog.DataLogBuilder()
                .longName("N")
                .shortName("N")
                .build();

        public Coordinate getValueAtIndex(int index) {
            return new Coordinate(lonLog.getValueAtIndex(index), latLog.getValueAtIndex(index));
        }

        public Coordinate getLatestData() {
            return new Coordinate(lonLog.getLatestData(), latLog.getLatestData());
        }

        public int getCurrentIndex() {
            return latLog.getCurrentIndex();
        }

        public long getTimeAtIndex(int index) {
            return latLog.getTimeAtIndex(index);
        }

        public int getIndexAtTime(long timestamp) {
            return latLog.getIndexAtTime(timestamp);
        }

        public void setLongDataLog(DataLog dataLog) {
            lonLog = dataLog;
        }

        public void setLatDataLog(DataLog dataLog) {
            latLog = dataLog;
        }

        public void addData(Coordinate coordinate) {
            // Both logs get the same timestamp, so time lookups on latLog match the longitude
            // samples.
            long timestamp = System.currentTimeMillis();
            lonLog.addData(coordinate.longitude, timestamp);
            latLog.addData(coordinate.latitude, timestamp);
        }

        public void addData(Coordinate coordinate, long timestamp) {
            lonLog.addData(coordinate.longitude, timestamp);
            latLog.addData(coordinate.latitude, timestamp);
        }

        // Checks if the longitude and latitude logs are in sync with each other
        public boolean inSync() {
            // The indexes can differ if either log was replaced through a setter, or written to
            // directly.
            return lonLog.getCurrentIndex() == latLog.getCurrentIndex();
        }
    }
}
