package live.RaceRX;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import live.RaceRX.Acct.AccountSettings;
import live.RaceRX.RaceData.DATAMODE;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.User;

public class CrewChief extends JFrame implements ComPortChangeListener, RadioTypeChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(CrewChief.class);

    private static final LocalDate EXPIRATION_DATE = LocalDate.of(2027, 2, 28);
    public static final String VERSION = "1.1.0";


    /**
     * The ".rmap" extension is appended by the callers, so the file on disk is currentMap.rmap in
     * the working directory.
     */
    static final File mapLastFile = new File(Paths.get("").toAbsolutePath() + File.separator + "currentMap");


    static final FileNameExtensionFilter carConfigExtensionFilter = new FileNameExtensionFilter("Car Config Files", "rcan");
    static final FileNameExtensionFilter mapConfigExtensionFilter = new FileNameExtensionFilter("Track Config Files", "rmap");
    static final File defaultConfigFolder = new File(System.getProperty("user.dir") + File.separator + "Config");
    public static final File keyGenUserTokenFile = new File(System.getProperty("user.dir") + File.separator + "KeyGen" + File.separator + "token");
    public static final File keyGenLicenseFile = new File(System.getProperty("user.dir") + File.separator + "KeyGen" + File.separator + "license");
    public static final File keyGenMachineCertFile = new File(System.getProperty("user.dir") + File.separator + "KeyGen" + File.separator + "machine.lic");

    static File lastCarConfigFile; // null if no previous car config was found

    //name of file that stores last data file location
    static final File lastCarConfigSaveFileLocation = new File(Paths.get("").toAbsolutePath() + File.separator + "lastDataFileLocation.txt");
    static final File testCSVcarConfigFile = new File(Paths.get("").toAbsolutePath() + File.separator + "testCSVcarConfig" + ".rcan");
    static final File testMapConfigFile = new File(Paths.get("").toAbsolutePath() + File.separator + "testMapConfig" + ".rmap");

    static final File logRootFolder = new File(Paths.get("").toAbsolutePath() + File.separator + "Logs");
    static final Properties raceRXConfig = new Properties();
    static final Color[] lapColors = {Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.ORANGE};
    static String raceRXConfigFilePath = File.separator + "Config" + File.separator + "RaceRX.config";
    static int colorSelect = 0;
    final ObjectMapper mapper = new ObjectMapper();    //json parser
    public SimpleDateFormat sdf;
    ButtonGroup paceButtonGroup = new ButtonGroup();
    long displayTextTill = 0;
    String displayText = "";
    boolean driverMsgClear = false;
    boolean driverMsgAck = false;
    private RaceData raceData;
    private static RaceData.DATAMODE dataMode;
    private IPitRadio pitRadio;

    //Active Acct Object for Keygen Global Use
    KeyGen keyGen = KeyGen.getInstance();


    public CrewChief(boolean test_mode) {
        if(test_mode){
            dataMode = RaceData.DATAMODE.TEST_CSV;
        } else {
            dataMode = RaceData.DATAMODE.PRODUCTION;
        }
        setup(dataMode);
        // This runs after setup, so it overrides the enabled state the menu item had when it was
        // built.
        openAccountMenuItem.setEnabled(false);
    }

    public static void main(String[] args) {
        var jArgs = new CommandLineArgs();
        JCommander jCommander = JCommander.newBuilder().addObject(jArgs).build();
        jCommander.parse(args);
        if (jArgs.isHelp()) {
            jCommander.usage();
            return;
        }

        //Initialize FlatLaf Look and Feel
        FlatLightLaf.setup();

        //build and launch the window on the event thread, where its 1 Hz message timer fires
        EventQueue.invokeLater(() -> {
            CrewChief crewChief = new CrewChief(jArgs.test_mode);

            crewChief.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            crewChief.setVisible(true);
        });

    }

    public static DATAMODE getDataMode() {
        return dataMode;
    }
    public void refreshMainTitle(DATAMODE dataMode){
        String fileNameWithoutExtension = "No Car Configuration Loaded";
        File file = getLastCarConfigFile();
        String mainTitle = "RaceRX - v";
        if (dataMode == DATAMODE.PRODUCTION) {
            if (file != null && file.exists()) {
                String fileNameWithExtension = getLastCarConfigFile().getName();
                // This assumes the name contains a '.'; a saved path without an extension throws
                // StringIndexOutOfBoundsException here.
                fileNameWithoutExtension = fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf('.'));
            }
        } else if (dataMode == DATAMODE.TEST_CSV) {
            fileNameWithoutExtension = testCSVcarConfigFile.getName().substring(0, testCSVcarConfigFile.getName().lastIndexOf('.'));
            mainTitle = "**DEMO MODE**  RaceRX - v";
        }
        this.setTitle(mainTitle+VERSION+" : "+fileNameWithoutExtension);
    }

    /**
     * Green means both radios are connected, yellow the car radio only, orange the crew chief
     * radio only, and red neither.
     */
    public void updateCarRadioConnectionIndicator() {
        boolean car = pitRadio.isCarRadioConnected();
        boolean cc = pitRadio.isCCRadioConnected();
        if (car && cc) {
            labelRadioConnectionIndicator.setForeground(Color.GREEN);
        } else if (car) {
            labelRadioConnectionIndicator.setForeground(Color.YELLOW);
        } else if (cc) {
            labelRadioConnectionIndicator.setForeground(Color.ORANGE);
        } else {
            labelRadioConnectionIndicator.setForeground(Color.RED);
        }
    }

    @Override
    public void onComPortChanged(String newComPort) {
        pitRadio.setRadioComPort(newComPort);
    }

    @Override
    public void onRadioTypeChanged(String newRadioType) {
        // The new radio type is read from raceRXConfig inside initPitRadio; the argument is not
        // used.
        initPitRadio(raceData.dataModeType);

    }

    public void updateScrollHistory(long newScrollHistory,double zoomFactor) {
        graph1D1.setScrollHistory(newScrollHistory,zoomFactor);
        graph1D2.setScrollHistory(newScrollHistory,zoomFactor);
        graph1D3.setScrollHistory(newScrollHistory,zoomFactor);
    }
    public void updateShowMouseValueOption(boolean newShowMouseValueOption){
        graph1D1.setShowMouseValueOption(newShowMouseValueOption);
        graph1D2.setShowMouseValueOption(newShowMouseValueOption);
        graph1D3.setShowMouseValueOption(newShowMouseValueOption);
    }
    public void updateGraphPaused(boolean newGraphPausedValue){
        graph1D1.setGraphPaused(newGraphPausedValue);
        graph1D2.setGraphPaused(newGraphPausedValue);
        graph1D3.setGraphPaused(newGraphPausedValue);
    }
    public void updateShowMouseMenuItemText(String newShowMouseMenuItemText){
        graph1D1.setShowMouseMenuItemText(newShowMouseMenuItemText);
        graph1D2.setShowMouseMenuItemText(newShowMouseMenuItemText);
        graph1D3.setShowMouseMenuItemText(newShowMouseMenuItemText);
    }

    /**
     * The expiry check applies only when the class path ends in ".exe"; runs from a jar or an IDE
     * never expire.
     */
    private static boolean isExpired() {
        if (!isRunningFromExecutable()) {
            return false;
        }

        LocalDate currentDate = LocalDate.now();

        return currentDate.isAfter(EXPIRATION_DATE);
    }
    private static boolean isRunningFromExecutable() {
        String classPath = System.getProperty("java.class.path");
        return classPath != null && classPath.endsWith(".exe");
    }

    /**
     * Each call overlays one more lap range and cycles through the five lapColors, so the sixth
     * lap reuses blue.
     */
    public static void showLap(long startTimeStamp, long endTimeStamp) {
        graph1D1.addDisplayRange(startTimeStamp, endTimeStamp, lapColors[colorSelect]);
        graph1D2.addDisplayRange(startTimeStamp, endTimeStamp, lapColors[colorSelect]);
        graph1D3.addDisplayRange(startTimeStamp, endTimeStamp, lapColors[colorSelect]);
        graph1D1.setGraphMode(Graph1D.GraphMode.LAP_DISTANCE);
        graph1D2.setGraphMode(Graph1D.GraphMode.LAP_DISTANCE);
        graph1D3.setGraphMode(Graph1D.GraphMode.LAP_DISTANCE);
        gpsPanel.addDisplayRange(startTimeStamp, endTimeStamp, lapColors[colorSelect]);
        colorSelect++;
        // The wrap limit 5 equals lapColors.length and must change with that array.
        if (colorSelect >= 5) colorSelect = 0;
    }

    /**
     * Resets the color cycle so the next lap shown starts again at blue.
     */
    public static void showScroll() {
        colorSelect = 0;
        graph1D1.setGraphMode(Graph1D.GraphMode.SCROLL);
        graph1D2.setGraphMode(Graph1D.GraphMode.SCROLL);
        graph1D3.setGraphMode(Graph1D.GraphMode.SCROLL);
        graph1D1.clearDisplayRanges();
        graph1D2.clearDisplayRanges();
        graph1D3.clearDisplayRanges();
        gpsPanel.clearDisplayRanges();
    }

    /**
     * Graph numbers outside 1-3 are ignored.
     */
    public static void setGraph(DataLog dataLog, int graphNumber){
        switch (graphNumber) {
            case 1 -> graph1D1.displayLog(dataLog);
            case 2 -> graph1D2.displayLog(dataLog);
            case 3 -> graph1D3.displayLog(dataLog);
        }
    }

    /*
      Retrieves the file path of the last car configuration used by the application.

      returns The last used car configuration file.
     */
    public static File getLastCarConfigFile() {
        return lastCarConfigFile;
    }

    /**
     * Sets up the initial configuration and data structures for the CrewChief application.
     * This method initializes the SimpleDateFormat, SimpleModule for JSON serialization, and
     * creates necessary configuration folders and loads user preferences. It also handles data
     * mode-specific logic (PRODUCTION or TEST_CSV) to load appropriate car and map configurations.
     * Additionally, it creates the RaceData instance, sets up the PitRadio, configures various
     * UI components, and initializes graph panels.
     *
     * @param dataMode The data mode to be used for the setup. Determines whether the application
     *                 is running in production mode or using CSV test data.
     */
    private void setup(DATAMODE dataMode){
        sdf = new SimpleDateFormat("h:mm:ss a");

        // Create a SimpleModule to register custom serializers
        SimpleModule module = new SimpleModule();
        module.addSerializer(Coordinate.class, new JsonCoordinateSerializer());
        module.addSerializer(Color.class, new ColorSerializer());
        module.addDeserializer(Color.class, new ColorDeserializer());

        // Register the module with the ObjectMapper
        mapper.registerModule(module);

        createConfigFolder();

        //load user prefs from config file
        loadRaceRXConfig();
        //fill last car config file
        if (dataMode == DATAMODE.PRODUCTION) {
            readLastCarConfigFileLocation();
        } else {
            lastCarConfigFile = testCSVcarConfigFile;
        }

        // RaceData must exist before initPitRadio and initComponents, because both pass it to the
        // objects they build.
        raceData = new RaceData(dataMode); //creates main data object
        initPitRadio(dataMode);
        // The 1 Hz send timer starts before initComponents, but its first tick comes after setup
        // returns on the event thread, once the menu items exist.
        CCMsgToPitRadioHandler();
        initComponents();
        refreshMainTitle(dataMode);
        paceButtonGroup.add(pace2radioButtonMenuItem);
        paceButtonGroup.add(pace1radioButtonMenuItem);
        paceButtonGroup.add(pace0radioButtonMenuItem);
        paceButtonGroup.add(paceN1radioButtonMenuItem);
        paceButtonGroup.add(paceN2radioButtonMenuItem);

        // The graphs are created in initComponents, so listener setup and lap definitions must
        // follow it.
        initGraphPanels();
        forcedRepaintTask();

        //load map data
        if(raceData.dataModeType == DATAMODE.TEST_CSV){ loadMapData(testMapConfigFile);}
        else{
            loadMapData(new File(mapLastFile + ".rmap"));
        }
    }

    /*
      Reads the location of the last used car configuration file from a save file.
     */
    private void readLastCarConfigFileLocation() {
        // If the save file is missing or empty, lastCarConfigFile stays null and the title shows
        // that no car config is loaded.
        try (BufferedReader reader = new BufferedReader(new FileReader(lastCarConfigSaveFileLocation))) {
            String line = reader.readLine();

            if (line != null) {
                lastCarConfigFile = new File(line);
            } else {
                System.err.println("RWFrame.readLastDataFileLoaction: The file is empty.");
            }
        } catch (IOException e) {
            System.err.println("RWFrame.readLastDataFileLoaction: could not find file");
        }
    }

    /**
     * Initializes the pit radio module with the specified data mode.
     * Sets up the radio type and COM port based on the RaceRX configuration,
     * closes any existing pit radio connection, and creates a new pit radio instance.
     *
     * @param dataMode The data mode to be used for the pit radio initialization.
     */
    private void initPitRadio(DATAMODE dataMode){
        final String radioType = raceRXConfig.getProperty("raceRx.radioType");
        // getProperty returns null when the key is absent, so a config without raceRx.comPort
        // throws here. Single quotes are stripped from the stored port name.
        final String comPort = raceRXConfig.getProperty("raceRx.comPort").replace("'", "");
        // Any previous radio is closed before a new one is created, so two instances never hold
        // the serial port at once.
        if (pitRadio != null) {pitRadio.close();} //close any existing connection if one exists
        pitRadio = PitRadioFactory.createPitRadio(raceData, RuntimeUtil.getComBaud(), comPort, radioType,dataMode);
    }

    private void loadRaceRXConfig() {
        //Loads user preferences from config file
        try (FileInputStream fis = new FileInputStream(Paths.get("").toAbsolutePath() + CrewChief.raceRXConfigFilePath)) {
            CrewChief.raceRXConfig.load(fis);
        }
        catch (FileNotFoundException ex) {
            logger.info("No Config File Found");
            // A first start takes the values of the shipped config file: no port chosen yet.
            raceRXConfig.setProperty("raceRx.comPort", "");
            raceRXConfig.setProperty("raceRx.radioType", "CrewChief_XBSXPRO");
            raceRXConfig.setProperty("raceRx.radioTypes", "[CrewChief_XBSXPRO, CrewChief_RFD]");
        }
        catch (IOException ex) {
            logger.error("Error Loading Config File");
        }
    }

    /**
     * Initializes the graph panels within the application.
     * Adds mouse motion and mouse listeners to the graphs panel to handle
     * mouse interactions, and updates the visualization components based
     * on the current mouse location or clears them when the mouse exits.
     * Defines laps on the graphs based on the track's laps.
     */
    private void initGraphPanels(){
        //add mouse listener for graphs panels
        graphsPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                graph1D1.setMouseLocation(e.getX(), e.getY());
                graph1D2.setMouseLocation(e.getX(), e.getY());
                graph1D3.setMouseLocation(e.getX(), e.getY());
                gpsPanel.showGhostCar(graph1D1.getMouseTimeStamp());
            }
        });
        graphsPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                graph1D1.hideMouseValue();
                graph1D2.hideMouseValue();
                graph1D3.hideMouseValue();
                gpsPanel.hideGhostCar();
            }
        });
        graph1D1.defineLaps(raceData.track.laps);
        graph1D2.defineLaps(raceData.track.laps);
        graph1D3.defineLaps(raceData.track.laps);
    }

    /**
     * Initiates a forced repaint task at a fixed rate to update various panels and graphs.
     * This method uses a Timer to periodically trigger the repaint and table update actions
     * for different components such as the channel panel, warning panel, flag state panel,
     * graphs, GPS panel, and lap panel.
     */
    private void forcedRepaintTask() {
        // Create a task that performs a repaint
        ActionListener taskPerformer = e -> {
            channelPanel1.repaint();
            channelPanel1.updateTable();
            warningPanel1.repaint();
            flagStatePanel1.repaint();
            gpsPanel.repaint();
            lapPanel1.repaint();
            graph1D1.repaint();
            graph1D2.repaint();
            graph1D3.repaint();
            lapPanel1.updateTable();
        };
        // Set a timer for every 100 ms
        new Timer(100, taskPerformer).start();
    }

    /**
     * Saves the current map image to a file selected by the user.
     * This method is triggered by an action event and opens a file chooser
     * dialog to allow the user to select the location and name of the file.
     * The map image is saved in JPEG format.
     *
     * @param ignoredE The action event that triggered the save operation (ignored).
     */
    private void saveMapToFile(ActionEvent ignoredE) {
        JFileChooser fc = new JFileChooser();
        // The dialog result is ignored. On cancel, getSelectedFile is null, which makes
        // ImageIO.write throw.
        fc.showDialog(this, "Save Me Now");
        logger.debug("Save Map to: {}", fc.getSelectedFile());
        try {
            ImageIO.write(gpsPanel.mapBox.getImage(), "jpg", fc.getSelectedFile());

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Closes the application by disconnecting the pit radio and exiting the JVM.
     *
     * @param ignoredE The action event that triggered the exit operation (ignored).
     */
    private void exitApp(ActionEvent ignoredE) {
        pitRadio.close(); //disconnect from serial port
        System.exit(0);
    }

    /**
     * Loads a map configuration file.
     * Opens a file chooser dialog to select the map configuration file, loads the selected
     * file, and saves it as the last opened map.
     *
     * @param ignoredE The action event that triggered the method (ignored).
     */
    private void loadMapConfig(ActionEvent ignoredE){

        //open file chooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open Map File");
        fileChooser.setFileFilter(mapConfigExtensionFilter);
        fileChooser.setCurrentDirectory(defaultConfigFolder);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.showDialog(this, "Load Map");
        File mapFile = fileChooser.getSelectedFile();
        if(mapFile!=null){
            loadMapData(mapFile);
            // The chosen map is copied to currentMap.rmap so that it is reloaded on the next
            // start.
            saveMapData(new File(mapLastFile + ".rmap"));
        }
    }

    /**
     * Loads map data from a specified file and updates the current map and track information.
     * This method reads the map configuration file, processes the data, and updates the
     * GPS panel and track information accordingly.
     *
     * @param file The file containing the map configuration data.
     */
    private void loadMapData(File file){
        try (InputStream fileInputStream = new FileInputStream(file)) {

            //parse prefs out of file
            TypeReference<Map<String, Object>> typeRef = new TypeReference<>() {};
            // The file is read twice: once here into a plain map for the preferences, and once
            // below through a separate stream for the tree. Both reads must stay in step if the
            // format changes.
            Map<String, Object> map = mapper.readValue(file, typeRef);
            if(map.containsKey("MapPreferences")) {
                gpsPanel.mapPref = mapper.convertValue(map.get("MapPreferences"), GpsPanel.MapPreferences.class);
            }

            //parse map data from file
            JsonNode root = mapper.readTree(fileInputStream);
            //update map image
            File imageloc = new File(file.getParentFile().getPath() + File.separator + root.path("GPSImage").asText());
            BufferedImage img = ImageIO.read(imageloc);
            gpsPanel.mapBox.setImage(img);

            //update map box view
            JsonNode mapNode = root.path("MapBox");
            // Any section missing from the file leaves the current map box or track state
            // untouched rather than resetting it.
            if (!mapNode.isMissingNode()) {
                gpsPanel.mapBox.setImgZoom(mapNode.path("imgZoom").asDouble());
                gpsPanel.mapBox.setMapHeight(mapNode.path("mapHeight").asInt());
                gpsPanel.mapBox.setMapWidth(mapNode.path("mapWidth").asInt());
                gpsPanel.mapBox.setZoom(mapNode.path("zoom").asDouble());
                gpsPanel.mapBox.setLatDegPerPixel(mapNode.path("latDegPerPixel").asDouble());
                gpsPanel.mapBox.setLonDegPerPixel(mapNode.path("lonDegPerPixel").asDouble());
                gpsPanel.mapBox.setLatMetersPerPixel(mapNode.path("latMetersPerPixel").asDouble());
                gpsPanel.mapBox.setLonMetersPerPixel(mapNode.path("lonMetersPerPixel").asDouble());
                gpsPanel.mapBox.setxPos(mapNode.path("xPos").asInt());
                gpsPanel.mapBox.setyPos(mapNode.path("yPos").asInt());

                JsonNode mapCenter = mapNode.path("mapCenter");
                gpsPanel.mapBox.setMapCenter(parseTreeCoordinate(mapCenter));
            }

            //update track info
            JsonNode trackNode = root.path("TrackInfo");
            if (!trackNode.isMissingNode()) {
                raceData.track.setStartFinishMarker(parseTreeMarker(trackNode.path("startFinishMarker")));
                raceData.track.setPitInMarker(parseTreeMarker(trackNode.path("pitInMarker")));
                raceData.track.setPitOutMarker(parseTreeMarker(trackNode.path("pitOutMarker")));
                //set sector markers
                JsonNode sectorsNode = trackNode.path("sectorMarkers");
                // Sector markers are replaced only when the file holds an array. A missing or
                // non-array value keeps the existing sectors.
                if (sectorsNode.isArray()) {
                    ArrayList<Track.Marker> sectorMarkers = new ArrayList<>();
                    for (JsonNode node : sectorsNode) {
                        sectorMarkers.add(parseTreeMarker(node));
                    }
                    raceData.track.setSectorMarkers(sectorMarkers);
                }
            }
        } catch (IOException ex) {
            logger.warn("No Map File Found");
        }
    }

    private Track.Marker parseTreeMarker(JsonNode node){
        Track.Marker newMarker = new Track.Marker();

        if (!node.isMissingNode()) {
            newMarker.setCenter(parseTreeCoordinate(node.path("center")));
            newMarker.setEndPoint1(parseTreeCoordinate(node.path("endPoint1")));
            newMarker.setEndPoint2(parseTreeCoordinate(node.path("endPoint2")));
            // valueOf throws IllegalArgumentException for an unknown or empty markerType. That
            // exception is not an IOException, so it is not caught by loadMapData.
            newMarker.markerType = Track.MarkerType.valueOf(node.path("markerType").asText());
            newMarker.setSectorNumber(node.path("sectorNumber").asInt());
            newMarker.setId(node.path("id").asText());
        }
        return newMarker;
    }

    private Coordinate parseTreeCoordinate(JsonNode node){
        if (!node.isMissingNode()) {
            // The Coordinate constructor takes longitude first, matching the key order written by
            // JsonCoordinateSerializer.
            return new Coordinate(node.path("Longitude").asDouble(), node.path("Latitude").asDouble());
        }
        // A missing coordinate yields (0,0) rather than null, so callers never receive null from
        // this method.
        return new Coordinate(0,0);
    }

    /**
     * Saves the current map configuration to a file selected by the user.
     * This method opens a file chooser dialog, allows the user to select or
     * specify a file location, and saves the map configuration data to the chosen file.
     * If the file already exists, it prompts the user for overwrite confirmation.
     *
     * @param ignoredE The action event that triggered the save operation (ignored).
     */
    private void saveMap(ActionEvent ignoredE) {
        // open file chooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save Map Config");
        fileChooser.setCurrentDirectory(new File(defaultConfigFolder.toString()));
        fileChooser.setFileFilter(mapConfigExtensionFilter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int userSelection = fileChooser.showSaveDialog(this);
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            // check if the file has the correct extension. if not append it
            if (!mapConfigExtensionFilter.accept(fileToSave)) {
                // When the chosen name fails the .rmap filter, the first extension of the filter
                // is appended, so "track" becomes "track.rmap".
                fileToSave = new File(fileToSave.toString() + "." + mapConfigExtensionFilter.getExtensions()[0]);
            }

            if (fileToSave.exists()) {
                int confirmation = JOptionPane.showConfirmDialog(null, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_OPTION);
                if (confirmation == JOptionPane.YES_OPTION) {
                    saveMapData(fileToSave);
                }
            } else {
                saveMapData(fileToSave);
            }
        }
    }

    /**
     * Saves the current map configuration data to a specified file in JSON format.
     * This method serializes the map box, track information, and map preferences into
     * a JSON file and saves the associated GPS image in JPEG format.
     *
     * @param file The file to which the map data will be saved.
     */
    public void saveMapData(File file) {
        Map<String, Object> map = new HashMap<>();
        map.put("MapBox", gpsPanel.mapBox);
        map.put("TrackInfo", raceData.track);
        map.put("MapPreferences", gpsPanel.mapPref);
        // The JSON stores only the image's file name. The image itself is written next to the JSON
        // as "<full path>.jpg", so the pair must be moved together.
        map.put("GPSImage", file.getName()+".jpg");
        //save map to JSON output stream

        logger.debug("Saving to: {}",file);
        try {
            FileOutputStream fout = new FileOutputStream(file);
            mapper.writeValue(fout, map);
            ImageIO.write(gpsPanel.mapBox.getImage(), "jpg",new File(file + ".jpg"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles the action triggered by selecting the GPS menu item.
     * Prompts the user to input GPS coordinates and zoom level, then
     * updates the map view to the specified location and zoom level.
     *
     * @param ignoredE The action event that triggered the method (ignored).
     */
    private void gpsMenuItem1(ActionEvent ignoredE) {
        String coorString = JOptionPane.showInputDialog("Input GPS Coordinates (Lat, Long)");
        double zoom = Double.parseDouble(JOptionPane.showInputDialog("Zoom"));
        String[] parts = coorString.split(",");
        // The user types "lat, long", but Coordinate takes longitude first, hence the swapped
        // indexes. Input without a comma throws ArrayIndexOutOfBoundsException, and a cancelled
        // dialog gives null and throws.
        Coordinate newCoordinate = new Coordinate(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
        gpsPanel.mapBox.setZoom(zoom);
        gpsPanel.mapBox.updateMap(newCoordinate, gpsPanel.mapBox.zoom);
    }

    /**
     * Handles the action triggered by selecting the "Create New Map" menu item.
     * Prompts the user for confirmation, and if confirmed, resets the track markers
     * and defaults to Kansas: (39°39'14.5"N 98°45'26.7"W).
     *
     * @param ignoredE The action event that triggered the method (ignored).
     */
    private void createNewMapMenuItem(ActionEvent ignoredE) {
        int confirmation = JOptionPane.showConfirmDialog(null, "You may have unsaved changes. Would you like to create a new map anyway?", "Confirm New Map", JOptionPane.YES_NO_OPTION);
        if(confirmation == JOptionPane.YES_OPTION)
        {
            raceData.track.setSectorMarkers(new ArrayList<>());
            raceData.track.setStartFinishMarker(new Track.Marker(Track.MarkerType.START_FINISH));
            raceData.track.setPitOutMarker(new Track.Marker(Track.MarkerType.PIT_OUT));
            raceData.track.setPitInMarker(new Track.Marker(Track.MarkerType.PIT_IN));
            //default to Kansas: (39°39'14.5"N 98°45'26.7"W)
            gpsPanel.mapBox.updateMap(new Coordinate(-98.75736537330651,39.65400852620651), 4d);
        }
    }

    /**
     * Handles the action triggered by selecting the fuel calculator window menu item.
     * Creates and displays a new FuelCalcFrame.
      */
    private void openFuelCalculationWindow(ActionEvent ignoredE) {
        FuelCalcFrame fuelCalcFrame = new FuelCalcFrame(raceData);
        fuelCalcFrame.setVisible(true);
    }

    /**
     * Opens a pit history window to display the pit history for the race data.
     * <p>
     * This method creates a new instance of PitHistoryFrame and associates it with
     * the current race data. The PitHistoryFrame is then added as an event listener
     * to handle relevant pit history events.
     *
     * @param ignoredE The action event that triggered this method. This parameter
     *                 is ignored within the method.
     */
    private void openPitHistoryWindow(ActionEvent ignoredE) {
        final var pitHistoryFrame = new PitHistoryFrame(raceData);
        raceData.events.addEventListener(pitHistoryFrame);
    }


    /**
     * Opens a notes window, allowing users to view and edit notes related to the current race data.
     * This method creates a new instance of the NoteFrame, links it to the specified raceData,
     * and makes the window visible to the user.
     *
     * @param ignoredE The action event that triggered this method. Typically unused in the implementation.
     */
    private void openNotesWindow(ActionEvent ignoredE) {
        NoteFrame noteFrame = new NoteFrame(raceData);
        noteFrame.setVisible(true);

    }

    /**
     * Opens a window to display the warnings history for the current race data.
     * This method creates a new instance of WarningHistoryFrame, which displays
     * the historical warnings associated with the race, and registers it as an event listener.
     *
     * @param ignoredE The action event that triggered this method. Typically unused in the implementation.
     */
    private void openWarningsHistoryWindow(ActionEvent ignoredE){
        WarningHistoryFrame warningHistoryFrame = new WarningHistoryFrame(raceData);
        raceData.events.addEventListener(warningHistoryFrame);
    }

    /**
     * Clears all driver settings and selections in the UI.
     * This method resets the state of various menu items, including checkboxes and radio buttons,
     * to their default values.
     *
     * @param ignoredE The action event that triggered this method. This parameter is ignored within the method.
     */
    private void clearAll(ActionEvent ignoredE){
        driverPitNowCheckBoxMenuItem.setState(false);
        driverFuelSavecheckBoxMenuItem.setState(false);
        pace0radioButtonMenuItem.setSelected(true);
    }

    private void CCMsgToPitRadioHandler(){

        ActionListener sendPitMessage = e -> {
            // Bit 0 carries the pit-now flag and bit 1 (value 2) the fuel-save flag; with pit-now,
            // fuel-save and PACE_1 all set the byte is 0x01 | 0x02 | 0x04 = 0x07.
            byte ccMsg1 = (byte) (driverPitNowCheckBoxMenuItem.getState() ? 0x01 : 0x00);
            ccMsg1 |= (byte) (driverFuelSavecheckBoxMenuItem.getState() ? 2 : 0); //only bit 2
            byte pace = ccRequestedPace().getValue();
            // The pace value is masked to its low 3 bits and placed in bits 2-4, so negative paces
            // wrap: PACE_N1 (-1) becomes 0b111 and is sent as 0x1C, PACE_N2 (-2) becomes 0b110 and
            // is sent as 0x18.
            ccMsg1 |= (byte)((pace & 0x07) << 2); //pace is 3 Bits

            byte ccMsg2 = 0;
            // A missing DriverMSG channel counts as no active message (0), which drops any pending
            // ack or clear request on this tick.
            int driverState = raceData.dataMap.containsKey(RaceData.DataField.DriverMSG) ?
                    (int) raceData.dataMap.get(RaceData.DataField.DriverMSG).getLatestData() :
                         0;

            // only send clear/ack while the driver has an active message
            if(driverState != 0 && (driverMsgAck || driverMsgClear)) {
                ccMsg2 = (byte) (driverMsgClear ? 1 : 0); //0 or 1
                ccMsg2 |= (byte) (driverMsgAck ? 2 : 0);
            } else {
                driverMsgAck = false;
                driverMsgClear = false;
            }

            // include the custom text while its display time has not run out
            if (displayTextTill > System.currentTimeMillis()) {
                pitRadio.sendPitToDriverMessage(ccMsg1,ccMsg2, displayText);
            } else {
                pitRadio.sendPitToDriverMessage(ccMsg1,ccMsg2);
            }
            updateCarRadioConnectionIndicator();
        };
        // Set a timer
        new javax.swing.Timer(1000, sendPitMessage).start(); //1 Hz or 1000 ms
    }

    /**
     * Sets a flag to indicate that driver messages should be dismissed.
     * This method is called when the "Dismiss Driver Messages" menu item is clicked.
     * It sets the `driverMsgClear` flag to true.
     *
     * @param e The action event generated by the menu item.
     */
    private void dismissDriverMsg(ActionEvent e) {driverMsgClear = true;}

    /**
     * Sets a flag to indicate that driver messages should be acknowledged.
     * This method is called when the acknowledge driver message menu item is clicked.
     * It sets the `driverMsgAck` flag to true.
     *
     * @param e The action event generated by the menu item.
     */
    private void ackDriverMsg(ActionEvent e) {driverMsgAck = true;}

    /**
     * Opens a dialog window to allow the Crew Chief to send a custom message.
     * This method is called when the "Send Custom Msg..." menu item is clicked.
     * It makes the customDriverMessageDialog visible, allowing the user to enter and send a message.
     *
     * @param e The action event generated by the menu item.
     */
    private void sendCustomMsg(ActionEvent e) {
        //this button clicks open an input window for who the Crew Chief sends
        customDriverMessageDialog.setVisible(true);
    }

    /**
     * Sets a text message to be displayed and specifies the duration for which it should be displayed.
     * This method is invoked when the user initiates an action (e.g., clicking a button) to set a
     * custom text message and display duration.
     *
     * @param e The action event that triggered this method. Typically generated by a UI component like a button.
     */
    private void setTextToDisplay(ActionEvent e) {
        displayText = customDriverMsgTextField.getText();
        // The duration field is in seconds and may be fractional: "10.0" gives an expiry 10000 ms
        // from now and "2.5" gives 2500 ms. Text that is not a number throws here and leaves the
        // previous message and expiry unchanged.
        displayTextTill = System.currentTimeMillis() + (long) (Double.parseDouble(displayMsgTimeTextField.getText()) * 1000);
    }

    /**
     * Handles mouse movement events over the graph panels.
     * Updates the mouse location on each graph to reflect the current mouse position,
     * allowing for interactive data exploration.
     *
     * @param e The MouseEvent object containing details of the mouse movement.
     *          The x and y coordinates from the event are used to update the mouse location
     *          on each graph (graph1D1, graph1D2, and graph1D3).
     */
    private void graphsPanelMouseMoved(MouseEvent e) {
        int mouseX = e.getX();
        int mouseY = e.getY();
        graph1D1.setMouseLocation(mouseX, mouseY);
        graph1D2.setMouseLocation(mouseX, mouseY);
        graph1D3.setMouseLocation(mouseX, mouseY);
    }

    /**
     * Handles the event when the mouse cursor exits the graph panel area.
     * Hides the mouse values from each of the graphs (graph1D1, graph1D2, and graph1D3)
     * to ensure that any displayed values are removed when the mouse exits the panel.
     * <p>
     * This prevents the continued display of mouse position-related information
     * when the cursor is no longer within the graph panel.
     *
     * @param ignoredE The MouseEvent object representing the mouse exit event.
     *                 This parameter is ignored as the event itself is not used,
     *                 but triggers the method to hide the values from the graphs.
     */
    private void graphsPanelMouseExited(MouseEvent ignoredE) {
        graph1D1.hideMouseValue();
        graph1D2.hideMouseValue();
        graph1D3.hideMouseValue();
    }

    /**
     * Unlocks the markers on the map for editing.
     * <p>
     * This method is triggered by an action event, such as a button click, and displays
     * a message indicating that the feature is not yet implemented.
     *
     * @param ignoredE The action event that triggered this method. This parameter is ignored
     *                 within the method but can be used for additional event details if necessary.
     */
    private void unlockMapMarkers(ActionEvent ignoredE) {
        //future implementation
        JOptionPane.showMessageDialog(this, "Not Yet Implemeted.","No Implemetation", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the car configurator window.
     * <p>
     * If no last car configuration file is available, the car configurator will open
     * with an empty state. Otherwise, it loads the last used configuration file.
     *
     * @param ignoredE The action event that triggered this method. This parameter is ignored
     *                 within the method but can be used for additional event details if necessary.
     */
    private void openCarConfigurator(ActionEvent ignoredE) {
        CarConfigurator carConfiguratorFrame;
        // When no last config exists, an empty-path File is passed instead of null.
        if(lastCarConfigFile == null){ carConfiguratorFrame = new CarConfigurator(raceData, raceRXConfig, new File("")); }
        else{ carConfiguratorFrame = new CarConfigurator(raceData, raceRXConfig, getLastCarConfigFile()); }
        carConfiguratorFrame.setVisible(true);
    }

    /**
     * Opens a file chooser dialog to allow the user to select a car configuration file.
     * Loads the selected file into the race data, writes the path of the chosen file
     * to a predefined location, clears the pit radio's CAN IDs and sets up the channel table.
     *
     * @param ignoredE The action event that triggered this method. This parameter is ignored.
     */
    private void loadCarConfig(ActionEvent ignoredE) {
        // open file chooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open Car Config File");
        fileChooser.setFileFilter(carConfigExtensionFilter);
        fileChooser.setCurrentDirectory(defaultConfigFolder);
        fileChooser.setAcceptAllFileFilterUsed(false);

        if(JFileChooser.APPROVE_OPTION == fileChooser.showDialog(this, "Load Config")){
            raceData.loadCarConfig(fileChooser.getSelectedFile());
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(lastCarConfigSaveFileLocation))) {
                // Only the path is saved; lastCarConfigFile is updated only when that write
                // succeeds.
                writer.write(fileChooser.getSelectedFile().toString());
                lastCarConfigFile = fileChooser.getSelectedFile();
                refreshMainTitle(dataMode);
                logger.debug("RWFrame.loadCarConfig: {} written successfully!", lastCarConfigSaveFileLocation);
            } catch (IOException fe) {
                logger.error("RWFrame.loadCarConfig: error wite to {}", lastCarConfigSaveFileLocation);
            }
            //radio pit auto configuration
            pitRadio.clearAllCanIds();
            channelPanel1.setupTable();
            setGraph(raceData.dataMap.get(RaceData.DataField.SPEED), 1);
            setGraph(raceData.dataMap.get(RaceData.DataField.RPM), 2);
            setGraph(raceData.dataMap.get(RaceData.DataField.COOLANT), 3);
        }
    }

    private void createConfigFolder() {
        try {
            Files.createDirectories(defaultConfigFolder.toPath());
        } catch (IOException e) {
            logger.error("RWFrame.createConfigFolder: Error Creating Config Directory!");
        }
    }

    private void radioConfig(ActionEvent e) {
        RadioCfg radioCfgFrame = new RadioCfg(pitRadio.getCarRadio(), pitRadio, raceRXConfig);
        radioCfgFrame.setVisible(true);
    }

    private void gpsPanelPropertyChange(PropertyChangeEvent e) {
        // Any "saveMap" property change from the GPS panel autosaves to the same currentMap.rmap
        // file that setup loads at startup.
        saveMapData(new File(mapLastFile + ".rmap"));
    }

    private void openDocumentation(ActionEvent e) {
        URI uri = null;
        try {
            uri = new URI(raceRXConfig.getProperty("raceRx.documentationURL"));
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                }
            }
        } catch (Exception e1) {
            // ignored: missing or invalid documentation URL, or no browser available
        }
    }

    private void getFilters(ActionEvent e) {
        canIdDialog.setVisible(true);
        validateCan(e);
    }

    private void validateCan(ActionEvent e) {
        pitRadio.getFilters();
        syncedTextArea.setText("Searching");
        pitRadioTextArea.setText("Searching");
        crewChiefTextArea.setText("Searching");

        CanFilters boxFilters = pitRadio.getPitRadioFilters();
        //Lambda to wait for filters to execute

        Thread lookForCanIds =  new Thread(()-> {
            long startTime = System.currentTimeMillis();
            final long timeout = 10000; // 10 seconds timeout
            // The wait runs under the filter object's lock so it pairs with a notify on that
            // object. The remaining time is recomputed on each pass so spurious wakeups cannot
            // stretch the total wait beyond 10 s.
            synchronized (boxFilters) {
                try {
                    while (!boxFilters.recievedAllFilters) {
                        long remainingTime = timeout - (System.currentTimeMillis() - startTime);
                        if (remainingTime <= 0) {
                            logger.error("Timeout waiting for filters");
                            break;
                        }
                        boxFilters.wait(remainingTime);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                   throw new RuntimeException(ex);
                }
            // These results are read after the wait even on timeout, so partial filter lists are
            // shown as they stand. They are read under the lock, as a late reply may compare again.
            // The text areas are updated on the event thread.
            EventQueue.invokeLater(() -> { synchronized (boxFilters) {
            if(!boxFilters.matchingKeys.isEmpty()) {
                syncedTextArea.setText("");
                for (Integer key : boxFilters.matchingKeys) {
                    // Each ID is printed as at least two upper-case hex digits, for example 5 as
                    // 0x05 and 300 as 0x12C.
                    syncedTextArea.append(String.format("0x%02X", key) + "\n");
                }
            } else {
                syncedTextArea.setText("No Matches\nfound!!");
            }

            if(!boxFilters.keysNotFoundInRxBox.isEmpty()) {
                crewChiefTextArea.setText("");
                for (Integer key : boxFilters.keysNotFoundInRxBox) {
                    crewChiefTextArea.append(String.format("0x%02X", key) + "\n");
                }
            } else {
                crewChiefTextArea.setText("All IDs\nmatched");
            }

            if(!boxFilters.extraKeysFoundInRxBox.isEmpty()) {
                pitRadioTextArea.setText("");
                for (Integer key : boxFilters.extraKeysFoundInRxBox) {
                    pitRadioTextArea.append(String.format("0x%02X", key) + "\n");
                }
            } else {
                pitRadioTextArea.setText("All IDs\nmatched");
            }
            }});
            }
        });


        lookForCanIds.start();
    }

    private void doneWithCanIDFilters(ActionEvent e) {
       canIdDialog.dispose();
    }

    private void reSendCanIDFilters(ActionEvent e) {
        pitRadio.clearAllCanIds();
    }

    // Enum to hold pace settings
    public enum PaceSetting {
        /**
         * Each byte value is the signed pace step. Only its low 3 bits reach the radio, so the
         * range that can be sent is -4..3.
         */
        PACE_2((byte) 0x02),
        PACE_1((byte) 0x01),
        PACE_N1((byte) -0x01),
        PACE_N2((byte) -0x02),
        PACE_OK((byte) 0x00)
        ;
        private final byte value;

        PaceSetting(byte value) {
            this.value = value;
        }

        /**
         * Any name that is not a constant falls back to PACE_OK, which also covers a radio item
         * whose action command is unset. A null name throws NullPointerException instead, which is
         * not caught here.
         */
        public static PaceSetting fromString(String str) {
            try {
                return PaceSetting.valueOf(str);
            } catch (IllegalArgumentException e) {
                return PACE_OK;
            }
        }
        public byte getValue() {return value;}
    }

    public PaceSetting ccRequestedPace() {
        // This reads the field-level group filled in setup. The group built at the end of
        // initComponents is a separate local ButtonGroup over the same items.
        ButtonModel selectedModel = paceButtonGroup.getSelection();
        if(selectedModel != null) {
            String selectedAction = selectedModel.getActionCommand();
            return PaceSetting.fromString(selectedAction);
        }
        return PaceSetting.PACE_OK;
    }

    /**
     * Opens the settings frame modally with the current config properties.
     */
    private void openSettingsPanel(ActionEvent e) {
        final SettingsFrame settingsFrame = new SettingsFrame(this,
                                                              raceRXConfig,
                                                              this,
                                                              this);
        // Application modality blocks input to the main frame while the settings window is open.
        settingsFrame.setModalityType(Dialog.ModalityType.APPLICATION_MODAL); //prevents main menu from opening when settings is open
        settingsFrame.setVisible(true);
    }

    /**
     * Displays the Accounts configuration Pane
     *
     * @param e The action event generated by the menu item.
     */
    private void openAccountFrame(ActionEvent e) {
        boolean isOnline = keyGen.pingKeyGen();
        User user = keyGen.getCurrentUser();
        boolean isLoggedIn = (user != null);
        keyGen.isLicenseValid();
        boolean isValidOfflineLicense = keyGen.isOfflineLicenseValid();

        // Both branches open the same account window; the conditions only change the debug log
        // line.
        if ((isOnline && !isLoggedIn) || (!isOnline && !isValidOfflineLicense)) {
            // User is online but not logged in
            // or
            // User is offline and offline license is invalid
            logger.debug("first two conditons are true");
            AccountSettings.getInstance().setVisible(true);
        } else {
            logger.debug("second two condtions are true");
            // Call the AccountSettings frame
            AccountSettings.getInstance().setVisible(true);
        }
    }


    /**
     * shutdown method stops and resets all race data
     * and graphical elements of the main frame
     */
    public void shutdown(){
        pitRadio.close();
        graph1D1.setGraphPaused(true);
        graph1D2.setGraphPaused(true);
        graph1D3.setGraphPaused(true);
        // Graphs are paused before the race data is reset, so no repaint draws data from a
        // half-cleared state.
        raceData.stopTimer();
        raceData.reset();
        graph1D1.clearDisplayRanges();
        graph1D2.clearDisplayRanges();
        graph1D3.clearDisplayRanges();
        gpsPanel.clearDisplayRanges();
    }

    public static class CommandLineArgs {
        @Parameter(names = {"-verbose"}, description = "Enable verbose mode")
        private boolean verbose = false;

        // test mode launches the tool with CSV test data
        @Parameter(names = {"-test_mode"}, description = "Uses H2R Test Data")
        private boolean test_mode = false;

        @Parameter(names = {"--help"}, help = true)
        private boolean help;

        public boolean isVerbose() {
            return verbose;
        }

        public boolean isHelp() {
            return help;
        }

    }

    public static class JsonCoordinateSerializer extends StdSerializer<Coordinate> {

        public JsonCoordinateSerializer() {
            // A null handled type is passed to StdSerializer; the type is given at registration in
            // setup instead.
            this(null);
        }

        public JsonCoordinateSerializer(Class<Coordinate> t) {
            super(t);
        }

        @Override
        public void serialize(
                Coordinate value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException {

            jgen.writeStartObject();
            jgen.writeNumberField("Longitude", value.longitude);
            jgen.writeNumberField("Latitude", value.latitude);
            jgen.writeEndObject();
        }
    }


    public static class ColorSerializer extends StdSerializer<Color> {

        public ColorSerializer() {
            super(Color.class);
        }

        @Override
        public void serialize(Color value, JsonGenerator gen, SerializerProvider provider) throws IOException {

            gen.writeStartObject();
            gen.writeNumberField("red", value.getRed());
            gen.writeNumberField("green", value.getGreen());
            gen.writeNumberField("blue", value.getBlue());
            gen.writeNumberField("alpha", value.getAlpha());
            gen.writeEndObject();
        }
    }

    public static class ColorDeserializer extends JsonDeserializer<Color> {
        @Override
        public Color deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            // get returns null for a missing key, so a color object without all four components
            // throws NullPointerException.
            int red = node.get("red").asInt();
            int green = node.get("green").asInt();
            int blue = node.get("blue").asInt();
            int alpha = node.get("alpha").asInt();

            return new Color(red, green, blue, alpha);
        }
    }

    public static class RuntimeUtil {
        private static final String RUNTIME_PROPERTIES = "/runtime.properties";
        private static int log_size;
        private static int com_baud;
        private static boolean view_radio_properties;

        static {
            // If the resource is missing, the stream is null and Properties.load throws a
            // NullPointerException, which this IOException handler does not catch. When an
            // IOException is caught, all three fields keep their Java defaults of 0, 0 and false.
            try (var inputStream = RuntimeUtil.class.getResourceAsStream(RUNTIME_PROPERTIES)) {
                var properties = new Properties();
                properties.load(inputStream);

                // log_size in the properties is multiplied by 300 (60 * 5), so the default of 500
                // gives 150000.
                log_size = Integer.parseInt(properties.getProperty("log_size", "500"))*60*5;
                com_baud = Integer.parseInt(properties.getProperty("com_baud", "57600"));
                view_radio_properties = Boolean.parseBoolean(properties.getProperty("view_radio_properties", "false"));
            } catch (IOException e) {
                logger.error("Error loading runtime properties: {}", e.getMessage());
            }
        }

        public static int getLogSize() {
            return log_size;
        }

        public static int getComBaud() {
            return com_baud;
        }

        public static boolean getViewRadioProperties() {
            return view_radio_properties;
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        menuBar1 = new JMenuBar();
        fileMenu = new JMenu();
        openAccountMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        menu1 = new JMenu();
        createNewMapMenutem = new JMenuItem();
        loadMapMenuItem = new JMenuItem();
        saveMapMenuItem = new JMenuItem();
        gpsMenuItem1 = new JMenuItem();
        unlockMapMarkersMenuItem = new JMenuItem();
        menu2 = new JMenu();
        getFiltersMenuItem = new JMenuItem();
        loadCarConfigMenuItem = new JMenuItem();
        openCarConfiguratorMenuItem = new JMenuItem();
        RadioMenu4 = new JMenu();
        ConfigMenuItem2 = new JMenuItem();
        ConnectMenuItem6 = new JMenuItem();
        windowsMenu = new JMenu();
        menuItem1 = new JMenuItem();
        menuItem3 = new JMenuItem();
        menuItem4 = new JMenuItem();
        menuItem5 = new JMenuItem();
        driverMenu = new JMenu();
        ackDriverMsgMenuItem = new JMenuItem();
        dismissDriverMsgMenuItem = new JMenuItem();
        sendCustomMsgMenuItem = new JMenuItem();
        clearAllMenuItem = new JMenuItem();
        driverPitNowCheckBoxMenuItem = new JCheckBoxMenuItem();
        driverFuelSavecheckBoxMenuItem = new JCheckBoxMenuItem();
        pace2radioButtonMenuItem = new JRadioButtonMenuItem();
        pace1radioButtonMenuItem = new JRadioButtonMenuItem();
        pace0radioButtonMenuItem = new JRadioButtonMenuItem();
        paceN1radioButtonMenuItem = new JRadioButtonMenuItem();
        paceN2radioButtonMenuItem = new JRadioButtonMenuItem();
        menu3 = new JMenu();
        documentationMenuItem = new JMenuItem();
        warningPanel1 = new WarningPanel(raceData);
        flagStatePanel1 = new FlagStatePanel(raceData);
        splitPane2 = new JSplitPane();
        splitPane3 = new JSplitPane();
        channelPanel1 = new ChannelPanel(raceData);
        lapPanel1 = new LapPanel(raceData);
        splitPane1 = new JSplitPane();
        graphsPanel = new JPanel();
        graph1D1 = new Graph1D(raceData.dataMap.get(RaceData.DataField.SPEED), raceData.gpsDistance);
        graph1D2 = new Graph1D(raceData.dataMap.get(RaceData.DataField.RPM), raceData.gpsDistance);
        graph1D3 = new Graph1D(raceData.dataMap.get(RaceData.DataField.COOLANT), raceData.gpsDistance);
        gpsPanel = new GpsPanel(raceData);
        panelStatusBar = new JPanel();
        labelSeperator = new JLabel();
        labelRadioConnectionIndicator = new JLabel();
        labelRadioConnection = new JLabel();
        canIdDialog = new JDialog();
        label1 = new JLabel();
        label3 = new JLabel();
        label2 = new JLabel();
        scrollPane1 = new JScrollPane();
        pitRadioTextArea = new JTextArea();
        scrollPane2 = new JScrollPane();
        syncedTextArea = new JTextArea();
        scrollPane3 = new JScrollPane();
        crewChiefTextArea = new JTextArea();
        doneButton = new JButton();
        validateCanButton = new JButton();
        reSendCanIDFiltersButton = new JButton();
        customDriverMessageDialog = new JDialog();
        label4 = new JLabel();
        customDriverMsgTextField = new JTextField();
        label5 = new JLabel();
        displayMsgTimeTextField = new JTextField();
        setTextToDisplayButton = new JButton();

        //======== this ========
        setTitle("RaceRX");
        // The icon is loaded by name as a resource.
        setIconImage(new FlatSVGIcon("RaceRXIcon.svg").getImage());
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        var contentPane = getContentPane();

        //======== fileMenu ========
        {
            fileMenu.setText("File");

            //---- openAccountMenuItem ----
            openAccountMenuItem.setText("Account");
            openAccountMenuItem.addActionListener(e -> openAccountFrame(e));
            fileMenu.add(openAccountMenuItem);

            //---- exitMenuItem ----
            exitMenuItem.setText("Exit");
            exitMenuItem.addActionListener(e -> exitApp(e));
            fileMenu.add(exitMenuItem);
        }
        menuBar1.add(fileMenu);

        //======== editMenu ========
        {
            editMenu.setText("Config");

            //======== menu1 ========
            {
                menu1.setText("Map Config");

                //---- createNewMapMenutem ----
                createNewMapMenutem.setText("New Map");
                createNewMapMenutem.addActionListener(e -> createNewMapMenuItem(e));
                menu1.add(createNewMapMenutem);
                menu1.addSeparator();

                //---- loadMapMenuItem ----
                loadMapMenuItem.setText("Load Map Config");
                loadMapMenuItem.addActionListener(e -> loadMapConfig(e));
                menu1.add(loadMapMenuItem);

                //---- saveMapMenuItem ----
                saveMapMenuItem.setText("Save Map Config");
                saveMapMenuItem.addActionListener(e -> saveMap(e));
                menu1.add(saveMapMenuItem);
                menu1.addSeparator();

                //---- gpsMenuItem1 ----
                gpsMenuItem1.setText("GoTo GPS");
                gpsMenuItem1.addActionListener(e -> gpsMenuItem1(e));
                menu1.add(gpsMenuItem1);
                menu1.addSeparator();

                //---- unlockMapMarkersMenuItem ----
                unlockMapMarkersMenuItem.setText("Unlock Map Markers");
                unlockMapMarkersMenuItem.setEnabled(false);
                unlockMapMarkersMenuItem.addActionListener(e -> unlockMapMarkers(e));
                menu1.add(unlockMapMarkersMenuItem);
            }
            editMenu.add(menu1);

            //======== menu2 ========
            {
                menu2.setText("Car Config");

                //---- getFiltersMenuItem ----
                getFiltersMenuItem.setText("Sync ID Filters");
                getFiltersMenuItem.addActionListener(e -> getFilters(e));
                menu2.add(getFiltersMenuItem);
                menu2.addSeparator();

                //---- loadCarConfigMenuItem ----
                loadCarConfigMenuItem.setText("Load Car Config");
                loadCarConfigMenuItem.addActionListener(e -> loadCarConfig(e));
                menu2.add(loadCarConfigMenuItem);

                //---- openCarConfiguratorMenuItem ----
                openCarConfiguratorMenuItem.setText("Car Configurator");
                openCarConfiguratorMenuItem.addActionListener(e -> openCarConfigurator(e));
                menu2.add(openCarConfiguratorMenuItem);
            }
            editMenu.add(menu2);

            //======== RadioMenu4 ========
            {
                RadioMenu4.setText("Radio");

                //---- ConfigMenuItem2 ----
                ConfigMenuItem2.setText("Configuration");
                ConfigMenuItem2.addActionListener(e -> radioConfig(e));
                RadioMenu4.add(ConfigMenuItem2);

                //---- ConnectMenuItem6 ----
                ConnectMenuItem6.setText("Connect");
                ConnectMenuItem6.addActionListener(e -> openSettingsPanel(e));
                RadioMenu4.add(ConnectMenuItem6);
            }
            editMenu.add(RadioMenu4);
        }
        menuBar1.add(editMenu);

        //======== windowsMenu ========
        {
            windowsMenu.setText("View");

            //---- menuItem1 ----
            menuItem1.setText("Fuel Calculator");
            menuItem1.setEnabled(false);
            menuItem1.addActionListener(e -> openFuelCalculationWindow(e));
            windowsMenu.add(menuItem1);

            //---- menuItem3 ----
            menuItem3.setText("Notes");
            menuItem3.addActionListener(e -> openNotesWindow(e));
            windowsMenu.add(menuItem3);

            //---- menuItem4 ----
            menuItem4.setText("Pit History");
            menuItem4.addActionListener(e -> openPitHistoryWindow(e));
            windowsMenu.add(menuItem4);

            //---- menuItem5 ----
            menuItem5.setText("Warnings History");
            menuItem5.addActionListener(e -> openWarningsHistoryWindow(e));
            windowsMenu.add(menuItem5);
        }
        menuBar1.add(windowsMenu);

        //======== driverMenu ========
        {
            driverMenu.setText("Driver");

            //---- ackDriverMsgMenuItem ----
            ackDriverMsgMenuItem.setText("Acknowlege Driver Msg.");
            ackDriverMsgMenuItem.addActionListener(e -> ackDriverMsg(e));
            driverMenu.add(ackDriverMsgMenuItem);

            //---- dismissDriverMsgMenuItem ----
            dismissDriverMsgMenuItem.setText("Dismiss Driver Messages");
            dismissDriverMsgMenuItem.addActionListener(e -> dismissDriverMsg(e));
            driverMenu.add(dismissDriverMsgMenuItem);

            //---- sendCustomMsgMenuItem ----
            sendCustomMsgMenuItem.setText("Send Custom Msg...");
            sendCustomMsgMenuItem.addActionListener(e -> sendCustomMsg(e));
            driverMenu.add(sendCustomMsgMenuItem);
            driverMenu.addSeparator();

            //---- clearAllMenuItem ----
            clearAllMenuItem.setText("Clear Crew Chief Messages");
            clearAllMenuItem.addActionListener(e -> clearAll(e));
            driverMenu.add(clearAllMenuItem);
            driverMenu.addSeparator();

            //---- driverPitNowCheckBoxMenuItem ----
            driverPitNowCheckBoxMenuItem.setText("Driver LED / Pit Now!");
            driverMenu.add(driverPitNowCheckBoxMenuItem);

            //---- driverFuelSavecheckBoxMenuItem ----
            driverFuelSavecheckBoxMenuItem.setText("Save Fuel");
            driverMenu.add(driverFuelSavecheckBoxMenuItem);
            driverMenu.addSeparator();

            //---- pace2radioButtonMenuItem ----
            pace2radioButtonMenuItem.setText("+2 Pace");
            pace2radioButtonMenuItem.setActionCommand("PACE_2");
            driverMenu.add(pace2radioButtonMenuItem);

            //---- pace1radioButtonMenuItem ----
            pace1radioButtonMenuItem.setText("+1 Pace");
            pace1radioButtonMenuItem.setActionCommand("PACE_1");
            driverMenu.add(pace1radioButtonMenuItem);

            //---- pace0radioButtonMenuItem ----
            pace0radioButtonMenuItem.setText("Pace Ok");
            pace0radioButtonMenuItem.setSelected(true);
            pace0radioButtonMenuItem.setActionCommand("PACE_OK");
            driverMenu.add(pace0radioButtonMenuItem);

            //---- paceN1radioButtonMenuItem ----
            paceN1radioButtonMenuItem.setText("-1 Pace");
            paceN1radioButtonMenuItem.setActionCommand("PACE_N1");
            driverMenu.add(paceN1radioButtonMenuItem);

            //---- paceN2radioButtonMenuItem ----
            paceN2radioButtonMenuItem.setText("-2 Pace");
            paceN2radioButtonMenuItem.setActionCommand("PACE_N2");
            driverMenu.add(paceN2radioButtonMenuItem);
        }
        menuBar1.add(driverMenu);

        //======== menu3 ========
        {
            menu3.setText("Help");

            //---- documentationMenuItem ----
            documentationMenuItem.setText("Documentation");
            documentationMenuItem.addActionListener(e -> openDocumentation(e));
            menu3.add(documentationMenuItem);
        }
        menuBar1.add(menu3);
        setJMenuBar(menuBar1);

        //---- warningPanel1 ----
        warningPanel1.setMinimumSize(new Dimension(155, 115));
        warningPanel1.setMaximumSize(new Dimension(430, 115));

        //---- flagStatePanel1 ----
        flagStatePanel1.setBorder(new EtchedBorder());

        //======== splitPane2 ========
        {
            splitPane2.setDividerSize(8);
            splitPane2.setLastDividerLocation(250);
            splitPane2.setDividerLocation(250);

            //======== splitPane3 ========
            {
                splitPane3.setOrientation(JSplitPane.VERTICAL_SPLIT);
                splitPane3.setDividerLocation(250);
                splitPane3.setDividerSize(8);
                splitPane3.setMaximumSize(null);
                splitPane3.setMinimumSize(new Dimension(200, 100));
                splitPane3.setPreferredSize(new Dimension(300, 723));

                //---- channelPanel1 ----
                splitPane3.setTopComponent(channelPanel1);
                lapPanel1.setPreferredSize(new Dimension(340, 300));
                splitPane3.setBottomComponent(lapPanel1);
            }
            splitPane2.setLeftComponent(splitPane3);

            //======== splitPane1 ========
            {
                splitPane1.setResizeWeight(0.1);
                splitPane1.setDividerSize(8);

                //======== graphsPanel ========
                {
                    graphsPanel.setPreferredSize(new Dimension(400, 700));
                    graphsPanel.setMinimumSize(new Dimension(100, 100));
                    graphsPanel.setBorder(null);
                    graphsPanel.setLayout(new MigLayout(
                        "fill,insets 5 0 5 0,novisualpadding,gap 0 5",
                        "[fill]",
                        "[grow,fill][grow,fill][grow,fill]"));

                    //---- graph1D1 ----
                    graph1D1.setPreferredSize(null);
                    graphsPanel.add(graph1D1, "cell 0 0");

                    //---- graph1D2 ----
                    graph1D2.setPreferredSize(null);
                    graphsPanel.add(graph1D2, "cell 0 1");

                    //---- graph1D3 ----
                    graph1D3.setPreferredSize(null);
                    graphsPanel.add(graph1D3, "cell 0 2");
                }
                splitPane1.setLeftComponent(graphsPanel);

                //---- gpsPanel ----
                gpsPanel.setBorder(null);
                gpsPanel.setMinimumSize(new Dimension(100, 100));
                gpsPanel.addPropertyChangeListener("saveMap", e -> gpsPanelPropertyChange(e));
                splitPane1.setRightComponent(gpsPanel);
            }
            splitPane2.setRightComponent(splitPane1);
        }

        //======== panelStatusBar ========
        {
            panelStatusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));

            //---- labelSeperator ----
            labelSeperator.setText("|");

            //---- labelRadioConnectionIndicator ----
            labelRadioConnectionIndicator.setText("\u2b24");
            labelRadioConnectionIndicator.setForeground(new Color(0x999999));
            // The tooltip explains green, yellow and red, but updateCarRadioConnectionIndicator
            // can also set orange.
            labelRadioConnectionIndicator.setToolTipText("<html>\n    <span style='color:rgb(0,255,0);'>\u2b24</span> = The Pit Radio is connected via USB and communicating with the Car Unit.<br>\n    <span style='color:rgb(255,200,0)'>\u2b24</span> = The Pit Radio is connected, but no data is being received from the Car Unit.<br>\n    <span style='color:rgb(255,0,0);'>\u2b24</span> = The Pit Radio is not connected via USB.\n</html>");

            //---- labelRadioConnection ----
            labelRadioConnection.setText("Car Radio Connection:");
            labelRadioConnection.setHorizontalAlignment(SwingConstants.RIGHT);

            GroupLayout panelStatusBarLayout = new GroupLayout(panelStatusBar);
            panelStatusBar.setLayout(panelStatusBarLayout);
            panelStatusBarLayout.setHorizontalGroup(
                panelStatusBarLayout.createParallelGroup()
                    .addGroup(GroupLayout.Alignment.TRAILING, panelStatusBarLayout.createSequentialGroup()
                        .addContainerGap(915, Short.MAX_VALUE)
                        .addComponent(labelSeperator)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelRadioConnection)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelRadioConnectionIndicator)
                        .addContainerGap())
            );
            panelStatusBarLayout.setVerticalGroup(
                panelStatusBarLayout.createParallelGroup()
                    .addGroup(GroupLayout.Alignment.TRAILING, panelStatusBarLayout.createSequentialGroup()
                        .addGroup(panelStatusBarLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(labelRadioConnectionIndicator, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(labelRadioConnection, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(labelSeperator, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
            );
        }

        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
            contentPaneLayout.createParallelGroup()
                .addGroup(contentPaneLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(contentPaneLayout.createParallelGroup()
                        .addComponent(splitPane2, GroupLayout.DEFAULT_SIZE, 1097, Short.MAX_VALUE)
                        .addGroup(contentPaneLayout.createSequentialGroup()
                            .addGroup(contentPaneLayout.createParallelGroup()
                                .addComponent(panelStatusBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(contentPaneLayout.createSequentialGroup()
                                    .addComponent(warningPanel1, GroupLayout.PREFERRED_SIZE, 451, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(flagStatePanel1, GroupLayout.PREFERRED_SIZE, 208, GroupLayout.PREFERRED_SIZE)))
                            .addContainerGap())))
        );
        contentPaneLayout.setVerticalGroup(
            contentPaneLayout.createParallelGroup()
                .addGroup(contentPaneLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(contentPaneLayout.createParallelGroup()
                        .addComponent(flagStatePanel1, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                        .addComponent(warningPanel1, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(splitPane2, GroupLayout.DEFAULT_SIZE, 663, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(panelStatusBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        pack();
        setLocationRelativeTo(getOwner());

        //======== canIdDialog ========
        {
            canIdDialog.setTitle("Sync Can ID Filters");
            canIdDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            var canIdDialogContentPane = canIdDialog.getContentPane();
            canIdDialogContentPane.setLayout(new MigLayout(
                "hidemode 3",
                // columns
                "[grow,fill][grow,fill][grow,fill]",
                // rows
                "[]" +
                "[150:150,grow]" +
                "[]"));

            //---- label1 ----
            label1.setText("Race RX Box");
            canIdDialogContentPane.add(label1, "cell 0 0,alignx center,growx 0");

            //---- label3 ----
            label3.setText("Synced");
            canIdDialogContentPane.add(label3, "cell 1 0,alignx center,growx 0");

            //---- label2 ----
            label2.setText("Crew Chief");
            canIdDialogContentPane.add(label2, "cell 2 0,alignx center,growx 0");

            //======== scrollPane1 ========
            {
                scrollPane1.setViewportView(pitRadioTextArea);
            }
            canIdDialogContentPane.add(scrollPane1, "cell 0 1,growy");

            //======== scrollPane2 ========
            {
                scrollPane2.setViewportView(syncedTextArea);
            }
            canIdDialogContentPane.add(scrollPane2, "cell 1 1,growy");

            //======== scrollPane3 ========
            {
                scrollPane3.setViewportView(crewChiefTextArea);
            }
            canIdDialogContentPane.add(scrollPane3, "cell 2 1,growy");

            //---- doneButton ----
            doneButton.setText("Done");
            doneButton.addActionListener(e -> doneWithCanIDFilters(e));
            canIdDialogContentPane.add(doneButton, "cell 0 2");

            //---- validateCanButton ----
            validateCanButton.setText("Validate");
            validateCanButton.addActionListener(e -> validateCan(e));
            canIdDialogContentPane.add(validateCanButton, "cell 1 2");

            //---- reSendCanIDFiltersButton ----
            reSendCanIDFiltersButton.setText("Re-Sync");
            reSendCanIDFiltersButton.addActionListener(e -> reSendCanIDFilters(e));
            canIdDialogContentPane.add(reSendCanIDFiltersButton, "cell 2 2");
            canIdDialog.pack();
            canIdDialog.setLocationRelativeTo(canIdDialog.getOwner());
        }

        //======== customDriverMessageDialog ========
        {
            customDriverMessageDialog.setTitle("Send Driver a Custom Message");
            var customDriverMessageDialogContentPane = customDriverMessageDialog.getContentPane();
            customDriverMessageDialogContentPane.setLayout(new MigLayout(
                "hidemode 3",
                // columns
                "[fill]" +
                "[grow,fill]",
                // rows
                "[]" +
                "[]" +
                "[]"));

            //---- label4 ----
            label4.setText("Message to Send");
            customDriverMessageDialogContentPane.add(label4, "cell 0 0");
            customDriverMessageDialogContentPane.add(customDriverMsgTextField, "cell 1 0");

            //---- label5 ----
            label5.setText("Display For (seconds):");
            customDriverMessageDialogContentPane.add(label5, "cell 0 1");

            //---- displayMsgTimeTextField ----
            displayMsgTimeTextField.setText("10.0");
            customDriverMessageDialogContentPane.add(displayMsgTimeTextField, "cell 1 1");

            //---- setTextToDisplayButton ----
            setTextToDisplayButton.setText("Send");
            setTextToDisplayButton.addActionListener(e -> setTextToDisplay(e));
            customDriverMessageDialogContentPane.add(setTextToDisplayButton, "cell 0 2");
            customDriverMessageDialog.pack();
            customDriverMessageDialog.setLocationRelativeTo(customDriverMessageDialog.getOwner());
        }

        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-END:initComponents
        var paceButtonGroup = new ButtonGroup();
        paceButtonGroup.add(pace2radioButtonMenuItem);
        paceButtonGroup.add(pace1radioButtonMenuItem);
        paceButtonGroup.add(pace0radioButtonMenuItem);
        paceButtonGroup.add(paceN1radioButtonMenuItem);
        paceButtonGroup.add(paceN2radioButtonMenuItem);
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JMenuBar menuBar1;
    private JMenu fileMenu;
    private JMenuItem openAccountMenuItem;
    private JMenuItem exitMenuItem;
    private JMenu editMenu;
    private JMenu menu1;
    private JMenuItem createNewMapMenutem;
    private JMenuItem loadMapMenuItem;
    private JMenuItem saveMapMenuItem;
    private JMenuItem gpsMenuItem1;
    private JMenuItem unlockMapMarkersMenuItem;
    private JMenu menu2;
    private JMenuItem getFiltersMenuItem;
    private JMenuItem loadCarConfigMenuItem;
    private JMenuItem openCarConfiguratorMenuItem;
    private JMenu RadioMenu4;
    private JMenuItem ConfigMenuItem2;
    private JMenuItem ConnectMenuItem6;
    private JMenu windowsMenu;
    private JMenuItem menuItem1;
    private JMenuItem menuItem3;
    private JMenuItem menuItem4;
    private JMenuItem menuItem5;
    private JMenu driverMenu;
    private JMenuItem ackDriverMsgMenuItem;
    private JMenuItem dismissDriverMsgMenuItem;
    private JMenuItem sendCustomMsgMenuItem;
    private JMenuItem clearAllMenuItem;
    private JCheckBoxMenuItem driverPitNowCheckBoxMenuItem;
    private JCheckBoxMenuItem driverFuelSavecheckBoxMenuItem;
    private JRadioButtonMenuItem pace2radioButtonMenuItem;
    private JRadioButtonMenuItem pace1radioButtonMenuItem;
    private JRadioButtonMenuItem pace0radioButtonMenuItem;
    private JRadioButtonMenuItem paceN1radioButtonMenuItem;
    private JRadioButtonMenuItem paceN2radioButtonMenuItem;
    private JMenu menu3;
    private JMenuItem documentationMenuItem;
    private WarningPanel warningPanel1;
    private FlagStatePanel flagStatePanel1;
    private JSplitPane splitPane2;
    private JSplitPane splitPane3;
    private ChannelPanel channelPanel1;
    private LapPanel lapPanel1;
    private JSplitPane splitPane1;
    private JPanel graphsPanel;
    private static Graph1D graph1D1;
    private static Graph1D graph1D2;
    private static Graph1D graph1D3;
    private static GpsPanel gpsPanel;
    private JPanel panelStatusBar;
    private JLabel labelSeperator;
    private JLabel labelRadioConnectionIndicator;
    private JLabel labelRadioConnection;
    private JDialog canIdDialog;
    private JLabel label1;
    private JLabel label3;
    private JLabel label2;
    private JScrollPane scrollPane1;
    private JTextArea pitRadioTextArea;
    private JScrollPane scrollPane2;
    private JTextArea syncedTextArea;
    private JScrollPane scrollPane3;
    private JTextArea crewChiefTextArea;
    private JButton doneButton;
    private JButton validateCanButton;
    private JButton reSendCanIDFiltersButton;
    private JDialog customDriverMessageDialog;
    private JLabel label4;
    private JTextField customDriverMsgTextField;
    private JLabel label5;
    private JTextField displayMsgTimeTextField;
    private JButton setTextToDisplayButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables 
}
