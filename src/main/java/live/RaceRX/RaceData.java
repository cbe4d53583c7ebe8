/*
 * Holds the car's live data: a car config JSON is read into CanProtocol channels and DataLogs.
 * Those logs are indexed by DataField in dataMap and listed in allDataLogs, with GENERIC channels
 * also in genericDataLogs. The GPS latitude and longitude logs are wired into gpsCoordinate, which
 * is passed to Track for marker checks, and each new fix adds to a running gpsDistance log in
 * feet. In TEST_CSV mode a Timer replays rows of a bundled CSV into those logs every 50 ms, under
 * the same lock that loadCarConfig and stopTimer take. Race and strategy timings are plain fields
 * set and read through accessors.
 */
package live.RaceRX;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The constructor does all setup, so the mode passed to it decides for the object's whole life
 * whether CSV replay runs.
 */
public class RaceData {
    /**
     * Names each kind of channel a DataLog can carry; functionName is the text form used by
     * valueOfFunction and toString, and declaration order is the display order used by
     * OrderDataLogFields.
     */
    enum DataField{
        RPM                 ("RPM"),     
        SPEED               ("Speed"),
        TPS                 ("TPS"),
        BRAKE               ("Brake"),
        COOLANT             ("Coolant"),
        OIL_PRESS           ("OilPress"),
        OIL_TEMP            ("OilTemp"),
        AFR                 ("AFR"),
        BATTERY             ("Battery"),
        MANIFOLD_PRESS      ("MAP"),
        AIR_INTAKE_TEMP     ("IAT"),
        CEL                 ("CEL"),
        LAT_G               ("LatG"),
        LONG_G              ("LongG"),
        VERT_G              ("VertG"),
        FUEL_PRESSURE       ("FuelPress"),
        FUEL_REMAINING      ("FuelRemain"),
        FUEL_BURN           ("FuelBurn"),
        GPS_LONG            ("GPSLon"),
        GPS_LAT             ("GPSLat"),
        FT_DISPLAY          ("FTDisplay"),
        FT_FULL_TRACK       ("FTFullTrack"),
        FT_LOCAL_FLAG       ("FTLocalFlag"),
        FT_INDIVIDUAL       ("FTIndividual"),
        DriverMSG           ("DriverMSG"),
        GENERIC             ("Generic");
        
        public final String functionName;
        
        /**
         * Filled in the static block rather than the constructor, since an enum's static fields
         * are not yet initialized while its constants are being built.
         */
        private static final Map<String, DataField> BY_FUNCTION = new HashMap<>();

        static {
            for (DataField dataField: values()) {
                    BY_FUNCTION.put(dataField.functionName, dataField);
            }
        }

        DataField(String functionName) {
            this.functionName = functionName;
        }

        /**
         * Unknown names, null included, map to GENERIC instead of failing; lookup is
         * case-sensitive, so "OilPress" gives OIL_PRESS while "oilpress" gives GENERIC.
         */
        public static DataField valueOfFunction(String functionName) {
            if(BY_FUNCTION.containsKey(functionName)){
                return BY_FUNCTION.get(functionName);
            }else{
                return GENERIC;
            }
        }
        
        /**
         * Because toString is overridden, this yields function names such as "OilPress" and "MAP",
         * in declaration order, not the constant names.
         */
        public static String[] enumToStringArray(){
            String[] names = new String[DataField.values().length];
            for(int i = 0; i < DataField.values().length; i++){
                names[i] = DataField.values()[i].toString();
            }
            return names;
        }

        @Override
        public String toString() {
            return functionName;
        }
    }
    
    /**
     * Chosen at construction: PRODUCTION loads the last car config, and TEST_CSV loads the test
     * config and starts CSV replay.
     */
    public enum DATAMODE{
        PRODUCTION,
        TEST_CSV
    }
    public final Track track;
    /**
     * At most one DataLog per non-GENERIC field; buildDataLogArrays keeps the first and drops any
     * later channel with the same field.
     */
    final Map <DataField, DataLog> dataMap = new HashMap<>();
    final ArrayList<DataLog> allDataLogs = new ArrayList<>(); //All DataLogs
    /**
     * GENERIC fields may repeat, so they are kept in this list instead of being keyed in dataMap.
     */
    final ArrayList<DataLog> genericDataLogs = new ArrayList<>(); //Is a subset of allDataLogs
    final Events events;
    /**
     * Joins the lat and lon logs assigned in buildDataLogArrays into coordinates; the same object
     * is handed to Track.
     */
    final DataLog.GpsLog gpsCoordinate;
    final DataLog driverButtonMsg;
    final DataLog gpsDistance;
    final DATAMODE dataModeType;
    
    /**
     * Lookup table for interpolate: column 0 is the key compared with the ohms argument, in rising
     * order, and column 1 is the value returned, which falls as the key rises.
     */
    private final int [][] AEM_TEMP_SENSOR ={{189,302},{241,284},{309,266},{403,248},{531,230},
                                             {710,212},{965,194},{1300,176},{1900,158},{2700,140},
                                             {3900,122},{5800,104},{8900,86},{14000,68},{22500,50},
                                             {37500,32},{64300,14},{114000,-4},{210000,-22},{402000,-40}};
                             
    /**
     * Last GPS values seen by checkNewGPS; because they start at 0.0, a first fix of exactly 0.0,
     * 0.0 does not count as a change.
     */
    Double oldLat = 0.0;
    Double oldLon = 0.0;
    
    /**
     * Replaced, not cleared, on each successful loadCarConfig.
     */
    CanProtocol canProtocol = new CanProtocol();

    /***Race and Strategy Info*/
    long    lapEstimate;               //Milliseconds
    double  lapPercent;                //Percent of lap completed
    long    latestPitOutTime;
    long    FCYOpen;                   //The time window when it is Optimal to Pit Driven By Final Lap Probability and User Adjustment
    long    pitWindowOpen;             //Ideal time to pits
    long    breakEven;                 //estaminated break even time
    long    pitWindowClose;            //latest time to pit
    long    raceStart;                 //Milliseconds
    long    raceEnd;                   //Milliseconds
    long    raceLength;                //Milliseconds
    long    maxStintLength;            //Milliseconds
    long    pitLength;                 //Milliseconds
    int     numOfStints;               
    
    boolean isWarnCautChange;
    
    /**
     * Source of CSV rows in TEST_CSV mode; it stays null in PRODUCTION or when the resource is
     * missing.
     */
    BufferedReader br;
    CSVDataReader csvDataReader;
    
    private int displayedState;
    private int fullTrackState;
    private int localflagState;
    private int individualState;
    private int driverState;
    
    /**
     * Created only in TEST_CSV mode, which is why stopTimer checks it for null.
     */
    private Timer timer; 
    
    /**
     * Order matters here: the logs that loadCarConfig adds to the lists are built first, and the
     * CSV reader is opened before the timer because the first tick runs with no delay.
     */
    public RaceData(DATAMODE dataModeType) {
        this.dataModeType = dataModeType;
        events = new Events(createLogFolder());
        gpsCoordinate = new DataLog.GpsLog();
        driverButtonMsg = new DataLog.DataLogBuilder()
                .longName("Driver Buttons")
                .shortName("Drv")
                .unit("none")
                .dataField(DataField.DriverMSG)
                .build();
        gpsDistance = new DataLog.DataLogBuilder()
                .longName("GPS Distance")
                .shortName("Distance")
                .dataField(DataField.GENERIC)
                .unit("ft")
                .build();
        
        //Load Existing Car Confing Depending on DataMode Type
        if(dataModeType == RaceData.DATAMODE.PRODUCTION){
            // PRODUCTION seeds gpsCoordinate with one fixed coordinate, longitude first, before
            // any live data arrives.
            gpsCoordinate.addData(new Coordinate(-97.78618550803826,32.504414729912604));
            loadCarConfig(CrewChief.lastCarConfigFile);
        }else if(dataModeType == RaceData.DATAMODE.TEST_CSV){
            loadCarConfig(CrewChief.testCSVcarConfigFile);
        }
        //Start the Track Object after Car Config has been read
        track = new Track(gpsCoordinate, events);
        
        if(dataModeType == RaceData.DATAMODE.TEST_CSV){
            openCSV();
            startTimer();
        }
    }
    
        /**
         * Creates a folder named for today's date in yyyy-MM-dd form under
         * CrewChief.logRootFolder, reusing it if it already exists. When creation fails it returns
         * null, and that null is what Events receives.
         */
        public File createLogFolder(){
        LocalDate today = LocalDate.now(); 
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd"); 
        String dateString = today.format(formatter); 
        String dirPath = CrewChief.logRootFolder.getPath() + File.separator + dateString;
        try {
            Files.createDirectories(Paths.get(dirPath));
            return new File(dirPath);
        } catch (IOException ex) {}
        return null;
    }
    
    /**
     * Runs Track's marker checks only when the latest lat or lon differs from the previous call,
     * then records the new values. It requires GPS_LAT and GPS_LONG logs in dataMap; Double.equals
     * compares exact values, so any tiny movement counts as a change.
     */
    public void checkNewGPS(){
            Double newLat = dataMap.get(DataField.GPS_LAT).getLatestData();
            Double newLon = dataMap.get(DataField.GPS_LONG).getLatestData();
            
        if(!newLat.equals(oldLat) || !newLon.equals(oldLon)){
            track.checkMarkerEvents();

            oldLat = newLat;
            oldLon = newLon;
        } 
    }
    
    /**
     * A null file leaves every collection untouched. A JSON read error is caught before anything
     * is cleared, so the previous config stays in place. A successful read rebuilds canProtocol
     * and all the maps and lists from scratch, under the lock the CSV timer's ticks take.
     */
    public synchronized void loadCarConfig(File selectedFile){

        if(selectedFile != null){
            ObjectMapper mapper = new ObjectMapper();
            // The module makes Jackson use Channel.CanBusChannelsDeserializer for every Channel in
            // the JSON array.
            SimpleModule module = new SimpleModule("CanBusVariableDeserializer", new Version(1, 0, 0, null, null, null));
            module.addDeserializer(Channel.class, new Channel.CanBusChannelsDeserializer());
            mapper.registerModule(module);
            try {
                // Read JSON file and deserialize into a list of Channels objects
                ArrayList<Channel> channels = mapper.readValue(selectedFile, new TypeReference<ArrayList<Channel>>() {});
                
                //Clear the all Data Arrays so the new car config can be loaded.  
                //This is needed for if a new car configuration is loaded after the app has started
                canProtocol = new CanProtocol();
                dataMap.clear();
                allDataLogs.clear();
                genericDataLogs.clear();
                
                //Add Canbus Can Channels to canBusProtocol Object
                for(Channel channel : channels){
                    // A false result means the channel was already registered, so its DataLog is
                    // skipped and stays out of every collection.
                    if(canProtocol.addCanBusChannel(channel, false) == true){
                        buildDataLogArrays(channel); //Build Data Log Objects
                    }
                    else{
                        System.out.println("RaceData.LoadCarConfig: Channel already exists");
                    }
                }
                //Add GPS Distance to DataLogs
                allDataLogs.add(gpsDistance);
                // gpsDistance has the GENERIC field, so it belongs in genericDataLogs too; it
                // always comes after every config channel.
                genericDataLogs.add(gpsDistance);
                //Add Driver Buttons to Datalogs
                if(!dataMap.containsKey(DataField.DriverMSG)){
                    // The built-in driver button log is used only when the config has no DriverMSG
                    // channel; its field is not GENERIC, so it stays out of genericDataLogs.
                    allDataLogs.add(driverButtonMsg);
                    dataMap.put(DataField.DriverMSG, driverButtonMsg);
                }else{
                    System.out.println("Driver Button Field Exists in Car Confing File. Need to remove that!!");
                }
                
            } catch (IOException ex) {//Catches JSON Error
                System.out.println("RaceDate.LoadCarConfig: File Error");
                System.out.println(ex);
            }
        }
        
    }
    
    /**
     * Files one channel's DataLog. GENERIC logs go only into allDataLogs and genericDataLogs; the
     * others are keyed in dataMap and added to allDataLogs, and the GPS lat and lon logs are also
     * wired into gpsCoordinate. A later channel reusing a field is dropped, so two RPM channels
     * leave only the first in any collection.
     */
    private void buildDataLogArrays(Channel channel){
        if(channel.dataLog.getDataField() != DataField.GENERIC){
            if(!dataMap.containsKey(channel.dataLog.getDataField())){
                dataMap.put(channel.dataLog.getDataField(), channel.dataLog);
                allDataLogs.add(channel.dataLog);
                switch(channel.dataLog.getDataField()){
                    case GPS_LONG:
                        gpsCoordinate.setLongDataLog(channel.dataLog);
                        break;
                    case GPS_LAT:
                        gpsCoordinate.setLatDataLog(channel.dataLog);
                        break;
                    default:
                        break;              
                }
            }else{
                System.out.println("Duplicate Key detected: " + channel.dataLog.getDataField());
            }
        }else{
            allDataLogs.add(channel.dataLog);
            genericDataLogs.add(channel.dataLog);
        }
    }
    
    /**
     * ArrayList.sort is stable, so GENERIC logs, which share the last ordinal, keep their load
     * order after all other fields.
     */
    public void OrderDataLogFields(){
        //Order DataLogs in the Order that is defined by by DataLog.DataField enum
        allDataLogs.sort(Comparator.comparingInt(dl -> dl.getDataField().ordinal()));  
    }
    
    /**
     * The coordinate is added first because addGpsDistance measures from the newest point back to
     * the one before it.
     */
    private void addCoordAndDistance(long timeStamp, double gpsLongitude, double gpsLatitude){
        //add New GPS Coordinate
        gpsCoordinate.addData(new Coordinate(gpsLongitude, gpsLatitude), timeStamp);
        addGpsDistance(timeStamp);
    }

    /** Adds the distance from the previous GPS coordinate to gpsDistance, once per new coordinate. */
    void addGpsDistance(long timeStamp){
        //Save the Distance in FT from Start of the track.
        //This is needed for track mapping and checking for Map Events (Sector Start and End, Finish Line and Pit Lane info)
        if(gpsCoordinate.getCurrentIndex() == 0){//if this is first GPS LAT Value
            // The first fix starts the running total at 0 ft.
            gpsDistance.addData(0.0, timeStamp);
        }else{
            int index = gpsCoordinate.getCurrentIndex();
            // Each step adds to the running total; for example, a total of 1000.0 ft plus a 364.8
            // ft step stores 1364.8.
            double dist = distanceInFtBetweenEarthCoordinates(gpsCoordinate.getLatestData(), gpsCoordinate.getValueAtIndex(index-1));
            gpsDistance.addData(gpsDistance.getLatestData() + dist, timeStamp);
        }
    }
    
    /**
     * For example, 180 degrees gives Math.PI.
     */
    private double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180;
    }
    /**
     * Haversine great-circle distance on a sphere of radius 20902231 ft; swapping the arguments
     * gives the same result. For two points 0.001 degrees of latitude apart on one longitude, dLat
     * is about 1.745e-5 rad, c is about the same, and the result is about 364.8 ft.
     */
    private double distanceInFtBetweenEarthCoordinates(Coordinate c1, Coordinate c2) {
        double earthRadiusFt = 20902231;
        
        double dLat = degreesToRadians(c2.latitude - c1.latitude);
        double dLon = degreesToRadians(c2.longitude - c1.longitude);

        double lat1 = degreesToRadians(c1.latitude);
        double lat2 = degreesToRadians(c2.latitude);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                   Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return earthRadiusFt * c;
    }
    
     /**
      * Reads DataTestFile2.csv from the classpath; when it is absent the exception is logged and
      * br stays null.
      */
     private void openCSV(){
        try {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream("DataTestFile2.csv");
            if (inputStream == null) {
                throw new FileNotFoundException("Resource not found: DataTestFile2.csv");
            }
            br = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException ex) {
            Logger.getLogger(RaceData.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    
    /**
     * Ticks start at once and repeat every 50 ms with one CSV row per tick, about 20 rows a
     * second. Because the rate is fixed, late ticks run back to back to catch up.
     */
    private void startTimer(){
        timer = new Timer();
        csvDataReader = new CSVDataReader();
        timer.scheduleAtFixedRate(csvDataReader, 0 /*delay*/, 50/*interval*/);
    }
    
    /**
     * Each step is guarded, so this is safe to call in PRODUCTION mode, where no timer or reader
     * exists. It also clears every data collection, leaving dataMap empty until the next
     * loadCarConfig. It waits for a running tick of the CSV timer, whose lock it holds.
     */
    public synchronized void stopTimer(){
        // Cancelling the Timer stops further ticks, and cancelling the task marks it so it will
        // not run again.
        if(timer != null){
            timer.cancel();
        }
        if(csvDataReader != null){
            csvDataReader.cancel();
        }
        if(br != null){
            closeCSV();
        }
        
        dataMap.clear();
        allDataLogs.clear();
        genericDataLogs.clear();
    }
    
    /**
     * A failed close is only logged.
     */
    private void closeCSV(){
        try {
            br.close();
        } catch (IOException ex) {
            Logger.getLogger(RaceData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Finds the first row whose key exceeds ohms and blends linearly between that row and the one
     * before. For example, ohms 250 lies between keys 241 and 309, so the result is 284 + (266 -
     * 284) * 9 / 68, about 281.6.
     */
    private double interpolate(int[][] table, int ohms){
        int ohmsHigh = 0, ohmsLow = 0;
        
        //find the the index in the array that contins the ohms values.
        for(int j=0; j < 20; j++){
            if(ohms < table[j][0]){
                ohmsHigh = j;
                ohmsLow = j - 1;
                break;
            }
        }
        // Keeps the lower row in range when ohms is below the first key, where the loop stops at j
        // = 0.
        if(ohmsLow < 0){
            ohmsLow = 0;
        }
        
        //interpolate the value
        return table[ohmsLow][1] + (table[ohmsHigh][1] - table[ohmsLow][1])*(((float)ohms-table[ohmsLow][0])/((float)table[ohmsHigh][0]-table[ohmsLow][0]));
    }
    
    /**
     * Joins the two bytes with byte1 as the high byte and sign-extends through short; for example,
     * 0xFF and 0xFE give 0xFFFE, which is -2. Each argument is expected in the range 0 to 255.
     */
    private int twoByteSignedToFourByteSigned(int byte1, int byte2){
        return (short)(byte1 << 8 | byte2);
    }
    
//________________________________ ACCESSOR METHODS ________________________________________________________
    public long getLapEstimate() {
        return lapEstimate;
    }
    
    /**
     * Linear search of allDataLogs by shortName, returning -1 when nothing matches. The index is a
     * list position, so it shifts after OrderDataLogFields or a new car config; shortName must not
     * be null.
     */
    public int getDatalogIndex(String shortName){
        for(int i = 0; i < allDataLogs.size(); i++){
            if(shortName.equals(allDataLogs.get(i).shortName)){
                return i;
            }
        }
        return -1;
    }
    /**
     * The same search, but it returns the first matching DataLog itself, or null when none
     * matches.
     */
    public DataLog getDatalog(String  shortName){
        for (DataLog allDataLog : allDataLogs) {
            if (shortName.equals(allDataLog.shortName)) {
                return allDataLog;
            }
        }
        return null;
    }
    public void setLapEstimate(long lapEstimate) {
        this.lapEstimate = lapEstimate;
    }

    public double getLapPercent() {
        return lapPercent;
    }

    public void setLapPercent(double lapPercent) {
        this.lapPercent = lapPercent;
    }

    public void setLatestPitOutTime(long latestPitOutTime) {
        this.latestPitOutTime = latestPitOutTime;
    }

    public boolean isWarnCautChange() {
        return isWarnCautChange;
    }

    public void setWarnCautChange(boolean warnCautChange) {
        isWarnCautChange = warnCautChange;
    }

    public long getRaceStart() {
        return raceStart;
    }

    public void setRaceStart(long raceStart) {
        this.raceStart = raceStart;
    }

    public long getRaceEnd() {
        return raceEnd;
    }

    public void setRaceEnd(long raceEnd) {
        this.raceEnd = raceEnd;
    }

    public long getRaceLength() {
        return raceLength;
    }

    public void setRaceLength(long raceLength) {
        this.raceLength = raceLength;
    }

    public long getMaxStintLength() {
        return maxStintLength;
    }

    public void setMaxStintLength(long maxStintLength) {
        this.maxStintLength = maxStintLength;
    }

    public long getPitLength() {
        return pitLength;
    }

    public void setPitLength(long pitLength) {
        this.pitLength = pitLength;
    }

    public int getNumOfStints() {
        return numOfStints;
    }

    public void setNumOfStints(int numOfStints) {
        this.numOfStints = numOfStints;
    }

    public long getFCYOpen() {
        return FCYOpen;
    }

    public void setFCYOpen(long FCYOpen) {
        this.FCYOpen = FCYOpen;
    }

    public long getPitWindowOpen() {
        return pitWindowOpen;
    }

    public void setPitWindowOpen(long pitWindowOpen) {
        this.pitWindowOpen = pitWindowOpen;
    }

    public long getBreakEven() {
        return breakEven;
    }

    public void setBreakEven(long breakEven) {
        this.breakEven = breakEven;
    }

    public long getPitWindowClose() {
        return pitWindowClose;
    }

    public void setPitWindowClose(long pitWindowClose) {
        this.pitWindowClose = pitWindowClose;
    }

    public int getDisplayedState() {
        return displayedState;
    }

    public int getFullTrackState() {
        return fullTrackState;
    }

    public int getLocalflagState() {
        return localflagState;
    }

    public int getIndividualState() {
        return individualState;
    }

    public int getDriverState() {
        return driverState;
    }
    
//_______________________________________ OTHER METHODS!!!!!!!!!!!!!!!!!!!!!!!!!!!
    public void reset(){
    }
    
//__________________________________________ CSV testing Class ______________________________
    class CSVDataReader extends TimerTask{
        final String splitBy = ",";
        /**
         * Holds the last row read, or null once the file is used up.
         */
        String line = "";
        
        /**
         * Reads one CSV row per tick and stores its values with the current system time, not a
         * time from the file. Every field used here must be defined in dataMap by the test car
         * config. At end of file readLine returns null and the tick does nothing, though the timer
         * keeps firing.
         */
        @Override
        public void run() {
            // A tick holds RaceData's lock, so loadCarConfig and stopTimer never change the maps
            // or close the reader under it.
            synchronized (RaceData.this) {
            try {
                if((line = br.readLine()) != null){
                    // Columns 1 to 5, 7 to 13, 16 and 17 are read, and 0, 6, 14 and 15 are
                    // skipped. Values for integer fields are parsed as double and then cast, so
                    // "3.7" becomes 3.
                    String [] packet = line.split(",");
                    
                    long time = System.currentTimeMillis();
                    dataMap.get(DataField.BRAKE).addData(           (int)Double.parseDouble(packet[1]), time);
                    dataMap.get(DataField.FUEL_PRESSURE).addData(   Double.parseDouble(packet[2]), time);
                    dataMap.get(DataField.FUEL_REMAINING).addData(  Double.parseDouble(packet[3]), time);
                    dataMap.get(DataField.RPM).addData(             (int)Double.parseDouble(packet[4]), time);
                    dataMap.get(DataField.MANIFOLD_PRESS).addData(  (int)Double.parseDouble(packet[5]), time);
                    
                    dataMap.get(DataField.COOLANT).addData(         Double.parseDouble(packet[7]), time);
                    dataMap.get(DataField.TPS).addData(             (int)Double.parseDouble(packet[8]), time);
                    dataMap.get(DataField.BATTERY).addData(         Double.parseDouble(packet[9]), time);
                    dataMap.get(DataField.OIL_PRESS).addData(       Double.parseDouble(packet[10]), time);
                    dataMap.get(DataField.OIL_TEMP).addData(        Double.parseDouble(packet[11]), time);
                    
                    dataMap.get(DataField.CEL).addData(             (int)Double.parseDouble(packet[12]), time);
                    dataMap.get(DataField.SPEED).addData(           Double.parseDouble(packet[13]),  time);
                    //GPS Data
                    addCoordAndDistance(time, Double.parseDouble(packet[17]), Double.parseDouble(packet[16]));
                    //Check marker events
                    track.checkMarkerEvents();
                    // Every row read sets this same value, which getDisplayedState then returns.
                    displayedState = 0x3020;
                }
            } catch (IOException ex) {Logger.getLogger(RaceData.class.getName()).log(Level.SEVERE, null, ex);}
            }
        }
        
    }
    
}
