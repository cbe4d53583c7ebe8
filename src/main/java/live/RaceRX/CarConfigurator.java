/*
 * Runs a Swing editor for a car's CAN bus configuration: a tree on the left lists each CAN ID
 * group of the current CanProtocol with its channels, and a card panel on the right shows the
 * editor for the selected node. Edits come back as property change events from the two edit
 * panels, and as popup menu actions; each one changes carConfig, sets hasUnsavedData, rebuilds the
 * tree with updateDataTree and reselects the affected group with expandTreeToCanID. Configs are
 * read as a JSON array of Channel through Jackson and written through RCanWriter, and a save is
 * refused unless every CAN ID group validates. carConfig, lastOpenedFile and hasUnsavedData are
 * shared by all handlers, and initComponents must run before anything touches dataTree or the edit
 * panels.
 */
package live.RaceRX;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

public class CarConfigurator extends JFrame{



    /**
     * Set by every edit and by creating a new config; only a successful writeCarConfig clears it.
     * createNewCarConfig reads it to decide whether to ask before discarding, and after its own
     * save attempt to learn whether that save went through.
     */
    boolean hasUnsavedData=false;
    final boolean hasFileName = false;
    /**
     * Its allDataLogs receive display limits when the channel editor fires ApplyLimits; nothing
     * else here touches it.
     */
    private final RaceData raceData;


    /**
     * The config being edited. New and Load replace it with a fresh CanProtocol, while add, delete
     * and CAN ID changes alter it in place. The tree, the renderer's validation and the save check
     * all read from it.
     */
    CanProtocol carConfig = new CanProtocol();
    /**
     * The file the config was loaded from or last saved to. It is null for a new config, which
     * makes Save fall through to the Save As dialog instead of overwriting a file.
     */
    private File lastOpenedFile;
    /**
     * Application properties; the only key read here is the help page URL.
     */
    final Properties raceRXConfig;

/**
 * Order matters: initComponents creates dataTree and the panels, and loading a file calls
 * updateDataTree, which needs them. With no file given, the tree keeps the two placeholder nodes
 * from initComponents until a config is created or loaded. A file that does not exist leads to an
 * empty new config through loadCarConfigFileV2.
 */
public CarConfigurator(RaceData raceData,Properties config, File lastConfigFile){

        this.raceData = raceData;
        this.raceRXConfig =config;

        initComponents();
        // Colours nodes that fail validation red so that problems show without opening each one.
        dataTree.setCellRenderer(new ValidationTreeCellRenderer());

        if (lastConfigFile != null) {
            loadCarConfigFileV2(lastConfigFile);
        }




    }

        /**
         * Replaces carConfig with an empty CanProtocol. With unsaved data, the prompt runs later
         * through invokeLater. Yes tries a save and starts over. No discards the current config.
         * Cancel or closing the dialog keeps everything as it is. The new config is marked
         * unsaved, so a second New asks again, and lastOpenedFile is cleared, so its first Save
         * opens a file chooser.
         */
        private void createNewCarConfig(ActionEvent actionEvent) {
            // Check for unsaved data
            if (hasUnsavedData) {
                // Prompt the user to save unsaved data
                SwingUtilities.invokeLater(() -> {
                    int dialogResult = JOptionPane.showConfirmDialog(null, "You have unsaved data. Do you want to save it before creating a new car config?", "Unsaved Data", JOptionPane.YES_NO_CANCEL_OPTION);

                    if (dialogResult == JOptionPane.YES_OPTION) {
                        // Passing null is fine because saveAction never reads its event argument.
                        // Only a save that went through clears the flag; then the new config is
                        // created, otherwise the unsaved one stays.
                        saveAction(null);
                        if (!hasUnsavedData) {
                            // The flag is false here, so this call takes the direct branch below
                            // and does not prompt a second time.
                            createNewCarConfig(null);
                        }
                    } else if (dialogResult == JOptionPane.NO_OPTION) {
                        // Create a new car config
                        carConfig = new CanProtocol();
                        hasUnsavedData = true;
                        // Without this, the next Save would write the empty config over the file
                        // that was open before.
                        lastOpenedFile = null;
                        setTitle("New Config");
                        updateDataTree();
                    }
                });
            } else {
                // Create a new car config
                carConfig = new CanProtocol();
                hasUnsavedData = true;
                lastOpenedFile = null;
                setTitle("New Config");
                updateDataTree();
            }
        }




        /**
         * Accept-all is turned off, so only files matching the car config filter can be picked,
         * starting from the default config folder.
         */
        private void openCarConfigFile(ActionEvent e){
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open Car Config File");
        fileChooser.setFileFilter(CrewChief.carConfigExtensionFilter);
        fileChooser.setCurrentDirectory(CrewChief.defaultConfigFolder);
        fileChooser.setAcceptAllFileFilterUsed(false);
        // showDialog is used rather than showOpenDialog so the approve button reads Load Config.
        int result = fileChooser.showDialog(CarConfigurator.this, "Load Config");

        // nothing to load when the dialog was cancelled
        if (result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
            loadCarConfigFileV2(fileChooser.getSelectedFile());
        }

    }

    /**
     * The module registers Channel.CanBusChannelsDeserializer, so each element of the file's
     * top-level JSON array is turned into one Channel. Title, lastOpenedFile and carConfig change
     * only after the whole file has parsed. On a parse or read error all three stay as they were
     * and a dialog names the file and the reason. hasUnsavedData is not touched by a successful
     * load.
     */
    private void loadCarConfigFileV2(File selectedFile) {
        ObjectMapper objectMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("CanBusVariableDeserializer", new Version(1, 0, 0, null, null, null));
        module.addDeserializer(Channel.class, new Channel.CanBusChannelsDeserializer());

        objectMapper.registerModule(module);

        // For a missing file nothing is read; createNewCarConfig starts an empty config instead
        // and asks first if there is unsaved data.
        if(selectedFile.exists()) {
            try {
                // The whole array is parsed before any state changes, so a bad file cannot leave a
                // half-built carConfig behind.
                ArrayList<Channel> variables = objectMapper.readValue(selectedFile, new TypeReference<ArrayList<Channel>>() {
                });
                // getBaseName drops the folder and the last extension, so a file named car.one.x
                // sets the title to car.one.
                setTitle(FilenameUtils.getBaseName(selectedFile.getName()));
                lastOpenedFile = selectedFile;

                //clear existing data
                carConfig = new CanProtocol();
                //for each variable added to car config
                for (Channel selectedVariable: variables){
                    // Loading passes false as the second argument, while the interactive add
                    // actions pass true.
                    carConfig.addCanBusChannel(selectedVariable,false);
                }


                updateDataTree();
            } catch (IOException ex) {
                // The previous config stays; the user is told why the file was not loaded.
                System.out.println("File Error");
                JOptionPane.showMessageDialog(this, "Unable to load " + selectedFile.getName() + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

        }else{
            //create a new config
            createNewCarConfig(null);

        }
        

    }


    /**
     * Clears the root's children and adds one node per CanIDFormat, in the order getCanIDFormats
     * returns them, each with one child per channel. The nodes hold the objects carConfig returns,
     * so the renderer and the edit panels work on those objects. A rebuild drops the selection and
     * the expansion state, which is why callers reselect a group afterwards through
     * expandTreeToCanID.
     */
    private void updateDataTree(){
        // The existing root from the model set in initComponents is reused rather than replaced,
        // so the model object stays the same.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) dataTree.getModel().getRoot();
        root.removeAllChildren(); // Clear existing nodes

        // Populate tree with CanProtocol.CanIDFormat and its child nodes (Channel)
        for (CanProtocol.CanIDFormat canIDFormat : carConfig.getCanIDFormats()) {
            DefaultMutableTreeNode canNode = new DefaultMutableTreeNode(canIDFormat);
            for (Channel variable : canIDFormat.channels) {
                DefaultMutableTreeNode variableNode = new DefaultMutableTreeNode(variable);
                canNode.add(variableNode);
            }
            root.add(canNode);
        }


        // The nodes were changed directly instead of through the DefaultTreeModel insert and
        // remove methods, so no model events fired; updateUI makes the tree lay itself out again
        // from the new structure.
        dataTree.updateUI(); // Refresh tree
    }

    /**
     * DefaultTreeCellRenderer reuses one component for every row, so both branches must set their
     * colours. Without the else branch, the red set for one invalid row would carry over to the
     * valid rows painted after it.
     */
    private class ValidationTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object userObject = node.getUserObject();

                // Check if the node should be highlighted as invalid
                boolean isInvalid = !isNodeValid(userObject);

                if (isInvalid) {
                    // This colour applies only while the row is not selected; a selected invalid
                    // row shows the normal selection colour.
                    setBackgroundNonSelectionColor(Color.RED); // Invalid node color
                    setForeground(Color.WHITE);
                } else {
                    setBackgroundNonSelectionColor(UIManager.getColor("Tree.textBackground"));
                    setForeground(UIManager.getColor("Tree.textForeground"));
                }
            }

            return this;
        }

        /**
         * A Channel is checked by looking up its group in getCanIDFormatMap by the channel's canID
         * and asking that group to validate the channel. A CanIDFormat is checked as a whole group
         * through its own ID. Any other user object, such as the placeholder text nodes, counts as
         * valid.
         */
        private boolean isNodeValid(Object userObject) {
            if (userObject instanceof Channel) {
                // Validate Channel
                Channel channel = (Channel)userObject;
                return carConfig.getCanIDFormatMap().get(channel.canID).validateProtocol(channel);
            } else if (userObject instanceof CanProtocol.CanIDFormat) {
                // Validate CanProtocol.CanIDFormat
                CanProtocol.CanIDFormat canIdFormat = (CanProtocol.CanIDFormat)userObject;
                return carConfig.getCanIDFormatMap().get(canIdFormat.getCanID()).validateProtocol();
            }
            return true; // Default to valid for other types
        }
    }

    /**
     * Reads a JSON object whose "CarData" array holds one entry per channel and adds each entry to
     * the current carConfig without clearing it first. path returns a missing node instead of
     * null, so a file without "CarData", or where it is not an array, adds nothing. A read or
     * parse error prints a message and leaves carConfig unchanged.
     */
    private void parseCarDataFile(File file) {
        // create object mapper instance
        ObjectMapper mapper = new ObjectMapper();

        // read JSON file and map each CarData entry to a Channel
        JsonNode carData;
        try {
            InputStream inputStream = new FileInputStream(file);
            JsonNode rootNode = mapper.readTree(inputStream);
            carData = rootNode.path("CarData");
        } catch (IOException e) {
            System.out.println("File Error");
            return;
        }

        if (carData.isArray()) {
            for (JsonNode carDataNode : carData) {
                Channel canBusVar = parseTreeCanBusVariable(carDataNode);


                carConfig.addCanBusChannel(canBusVar,false);
            }
        }
    }

    /**
     * Builds the DataLog from the entry's top-level fields and the Channel from its nested
     * "CanBus" object. Each field read with get must be present, since get returns null for an
     * absent field. The defaults passed to asInt and asDouble apply only when a present value
     * can't be read as a number; for example "sortPriority": "x" gives -1, and "lowCaution": "x"
     * gives 0.
     */
    private Channel parseTreeCanBusVariable(JsonNode carDataNode) {
        JsonNode canBus = carDataNode.path("CanBus");

        DataLog dataLog = new DataLog.DataLogBuilder()
                .dataField(RaceData.DataField.valueOfFunction(carDataNode.get("function").asText()))
                .longName(carDataNode.get("longName").asText())
                .shortName(carDataNode.get("shortName").asText())
                .unit(carDataNode.get("unit").asText())
                .decimalFormat(carDataNode.get("decimalFormat").asInt())
                .sortPriority(carDataNode.get("sortPriority").asInt(-1))
                .minDisplay(carDataNode.get("minDisplay").asDouble())
                .maxDisplay(carDataNode.get("maxDisplay").asDouble())
                .lowCritical(carDataNode.get("lowCritical").asDouble(0))
                .lowCaution(carDataNode.get("lowCaution").asDouble(0))
                .highCaution(carDataNode.get("highCaution").asDouble(0))
                .highCritical(carDataNode.get("highCritical").asDouble(0))
                .build();


        // asDouble without a default gives 0.0 for a value that is not numeric, so a non-numeric
        // scale ends up as 0.0.
        return new Channel.Builder()
                .canID(canBus.get("canID").asInt())
                .bitStart(canBus.get("bitStart").asInt())
                .bitLength(canBus.get("bitLength").asInt())
                .scale(canBus.get("scale").asDouble())
                .offset(canBus.get("offset").asDouble())
                .dataLog(dataLog)
                .build();
    }


    /**
     * Shows the card that matches the selected node's type and loads the node's object into that
     * editor. The card names must match the names used with cardPanel.add in initComponents. A
     * cleared selection gives null and leaves the current card in place.
     */
    private void dataTreeValueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();
        if (selectedNode == null) {
            return;
        }

        CardLayout cardLayout = (CardLayout) cardPanel.getLayout();

        if (selectedNode.getUserObject() instanceof Channel) {
            cardLayout.show(cardPanel, "channelEditPanel");
            channelEditPanel.updateVariableEditPanel((Channel) selectedNode.getUserObject());
        } else if (selectedNode.getUserObject() instanceof CanProtocol.CanIDFormat) {
            cardLayout.show(cardPanel, "canIDEditPanel");
            canIDEditPanel.updateCanIDEditPanel((CanProtocol.CanIDFormat) selectedNode.getUserObject());
        } else {
            // The placeholder text nodes from initComponents land here, as does any other user
            // object.
            System.out.println("Error: Selected node is not a CanBusVariable or CanData.CanIDFormat");
        }

        // The visible card has changed, so the frame lays out again and repaints.
        validate();
        repaint();
    }

    /**
     * Writes each CAN ID and its channels' long name, CAN ID and start bit to standard output; it
     * runs after each CAN ID change.
     */
    private void printCarConfig() {
        for (CanProtocol.CanIDFormat canIDFormat : carConfig.getCanIDFormats()) {
            System.out.println("CanID: " + canIDFormat.getCanID());
            for (Channel variable : canIDFormat.channels) {
                System.out.println("  Variable: " + variable.dataLog.longName + " CanID:" +  variable.canID+ " bitStart:" + variable.bitStart);
            }
        }
    }

    /**
     * Handles "SetCanID"; the old and new values must be Integers, since they are cast to int. A
     * new ID that any group already uses is rejected, including the selected group's own ID.
     * Example: with groups 100 and 200, changing 100 to 200 shows "CanID already exists" and
     * changes nothing, while changing 100 to 300 calls changeCanID(100, 300), rebuilds the tree
     * and selects group 300.
     */
    private void canIDEditPanelPropertyChange(PropertyChangeEvent e) {
        // Handle property change event from CanIDEditPanel
        System.out.println("Saving CAN ID");
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();
        if (selectedNode == null) {
            return;
        }

        // update selected node user object with the new CAN ID only if it doesn't already exist
        if (selectedNode.getUserObject() instanceof CanProtocol.CanIDFormat) {
            for (CanProtocol.CanIDFormat canIDFormat : carConfig.getCanIDFormats()) {
                if (canIDFormat.getCanID() == (int) e.getNewValue()) {
                    canIDEditPanel.errorLabel.setText("CanID already exists");
                    return;
                }
            }
            System.out.println("Changing CAN ID:" + e.getOldValue() + " to " + e.getNewValue());
            // The ID to replace comes from the event's old value, not from the selected node, so
            // the panel must report the selected group's current ID as the old value.
            carConfig.changeCanID((int) e.getOldValue(), (int) e.getNewValue());
            hasUnsavedData = true;
        } else {
            return;
        }

        //rebuild the tree so its nodes reflect the changed CAN ID
        updateDataTree();

        //find the canID in the tree and select it
        expandTreeToCanID((int) e.getNewValue());

        printCarConfig();


    }

    /**
     * Handles "SetVariableDetails" from the channel editor. It marks the config unsaved, rebuilds
     * the tree from carConfig and then selects the edited channel's CAN ID group. That selection
     * fires dataTreeValueChanged, which switches the card to the CAN ID editor.
     */
    private void variableEditPanelPropertyChangeSetVariable(PropertyChangeEvent e) {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();
        if (selectedNode == null) {
            return;
        }

        //Update selected node user object with the edited Channel
        if (selectedNode.getUserObject() instanceof Channel) {
            selectedNode.setUserObject(channelEditPanel.channel);
        } else {
            System.out.println("Error: Selected node is not a CanBusVariable");
        }

        hasUnsavedData = true;
        updateDataTree();

        //find the canID in the tree and select it
        expandTreeToCanID(channelEditPanel.channel.canID);

    }

    /**
     * Handles "ApplyLimits". It copies the edited channel's display range and its four caution and
     * critical limits into the first DataLog in raceData.allDataLogs with the same long name, then
     * stops. A channel whose long name matches no entry only prints a message. This changes the
     * shared race data, not carConfig, so hasUnsavedData is left alone.
     */
    private void variableEditPanelPropertyChangeApplyLimits(PropertyChangeEvent e) {
        Channel channel = channelEditPanel.channel;

        //find the matching dataLog in raceData.allDataLogs and copy the display limits to it
        System.out.println("Attempting to apply new details to " + channel.dataLog.longName);
        
        for (DataLog dataLog : raceData.allDataLogs) {
            //find the longName because it's simple
            if (dataLog.longName.equals(channel.dataLog.longName)) {
                System.out.println("Found. Now Applying");
                System.out.println("Min: " + channel.dataLog.minDisplay);
                System.out.println("Max: " + channel.dataLog.maxDisplay);
                System.out.println("LowCritical: " + channel.dataLog.lowCritical);
                System.out.println("LowCaution: " + channel.dataLog.lowCaution);
                System.out.println("HighCaution: " + channel.dataLog.highCaution);
                System.out.println("HighCritical: " + channel.dataLog.highCritical);
                dataLog.minDisplay = channel.dataLog.minDisplay;
                dataLog.maxDisplay = channel.dataLog.maxDisplay;
                dataLog.lowCritical = channel.dataLog.lowCritical;
                dataLog.lowCaution = channel.dataLog.lowCaution;
                dataLog.highCaution = channel.dataLog.highCaution;
                dataLog.highCritical = channel.dataLog.highCritical;
                return;
            }
        }

        System.out.println("No Channel Found");

    }


    /**
     * On a right click over a row, the row is selected first so the popup actions, which all read
     * getLastSelectedPathComponent, act on the node that was clicked; that selection also switches
     * the editor card. The menu items are then enabled by node type. A right click on empty space
     * leaves only Add CAN ID enabled.
     */
    private void dataTreeMousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) { // right button
            int selRow = dataTree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = dataTree.getPathForLocation(e.getX(), e.getY());

            // getRowForLocation returns -1 when the point is not on any row.
            if (selRow != -1) { // it is indeed a row/sub menu
                if (e.getClickCount() == 1) { // single right click
                    dataTree.setSelectionPath(selPath);

                    DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();

                    // Placeholder text nodes match neither branch, so right-clicking one opens no
                    // menu.
                    if (selectedNode.getUserObject() instanceof Channel) {
                        deleteCanMenuItem.setEnabled(false);
                        deleteChannelMenuItem.setEnabled(true);
                        addChannelMenuItem.setEnabled(true);
                        addCanMenuItem.setEnabled(true);

                        treePopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    } else if (selectedNode.getUserObject() instanceof CanProtocol.CanIDFormat) {
                        deleteCanMenuItem.setEnabled(true);
                        deleteChannelMenuItem.setEnabled(false);
                        addChannelMenuItem.setEnabled(true);
                        addCanMenuItem.setEnabled(true);

                        treePopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }

            } else {
                // nothing selected

                // grey out delete CAN, delete channel, and add channel buttons

                deleteCanMenuItem.setEnabled(false);
                deleteChannelMenuItem.setEnabled(false);
                addChannelMenuItem.setEnabled(false);
                addCanMenuItem.setEnabled(true);

                treePopupMenu.show(e.getComponent(), e.getX(), e.getY());
            }


        }
    }

    /**
     * Adds a channel with CAN ID 0, zero for its bit and scaling fields, and a DataLog named New
     * Channel of type GENERIC, so it lands in the group for ID 0. The user then renames the group
     * through the CAN ID editor, which refuses IDs already in use.
     */
    private void addCanId(ActionEvent e) {
            Channel channel = new Channel.Builder()
                    .canID(0) //Default value
                    .bitStart(0) //Default value
                    .bitLength(0) //Default value
                    .scale(0.0) //Default value
                    .offset(0.0) //Default value
                    .dataLog(new DataLog.DataLogBuilder()
                            .longName("New Channel")
                            .dataField(RaceData.DataField.GENERIC)
                            .build()) //Use the DataLogBuilder with default values
                    .build(); //Construct the final Channel object



            // true is passed here as it is for every add the user makes; loading passes false.
            carConfig.addCanBusChannel(channel,true);
            hasUnsavedData = true;
            updateDataTree();
        
    }


    /**
     * Takes the CAN ID from the selected group, or from the selected channel's canID, so
     * right-clicking a channel adds a sibling to it. The new channel uses the same defaults as
     * addCanId apart from the CAN ID. The group is expanded and selected afterwards so the new
     * channel can be seen.
     */
    private void addChannel(ActionEvent e) {
        // Add a new channel to the selected CAN ID
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();
        if (selectedNode == null) {
            return;
        }

        // Both accepted branches below overwrite this; the other branch returns before it is used.
        int canID =0;
        if (selectedNode.getUserObject() instanceof CanProtocol.CanIDFormat) {
            CanProtocol.CanIDFormat canIDFormat = (CanProtocol.CanIDFormat) selectedNode.getUserObject();
            canID = canIDFormat.getCanID();
        } else if (selectedNode.getUserObject() instanceof Channel) {
            Channel channel = (Channel) selectedNode.getUserObject();
            canID = channel.canID;
        } else {
            System.out.println("Error: Selected node is of unknown type");
            return;
        }

        //add new channel to carConfig
        Channel channel = new Channel.Builder()
                .canID(canID)
                .bitStart(0) //Default value
                .bitLength(0) //Default value
                .scale(0.0) //Default value
                .offset(0.0) //Default value
                .dataLog(new DataLog.DataLogBuilder()
                        .longName("New Channel")
                        .dataField(RaceData.DataField.GENERIC)
                        .build()) //Use the DataLogBuilder with default values
                .build(); //Construct the final Channel object

        carConfig.addCanBusChannel(channel,true);
        hasUnsavedData = true;
        updateDataTree();


        //find the canID in the tree and select it
        expandTreeToCanID(canID);



    }

        /**
         * Removes a whole CAN ID group and its channels once the user confirms. selectedNode is
         * captured when the action runs, so the dialog shown later through invokeLater deletes
         * that node's group even if the selection changes in the meantime. Declining or closing
         * the dialog only prints a message.
         */
        private void deleteCan(ActionEvent e) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();
            if (selectedNode == null) {
                return;
            }

            // check if node is a CAN ID node
            if (selectedNode.getUserObject() instanceof CanProtocol.CanIDFormat) {
                SwingUtilities.invokeLater(() -> {
                    // Get the canID from the selected node
                    CanProtocol.CanIDFormat canIDFormat = (CanProtocol.CanIDFormat) selectedNode.getUserObject();

                    // Confirm deletion from the user
                    int response = JOptionPane.showConfirmDialog(null,
                            "Delete " + canIDFormat.getCanID() + " CanID. " + "Warning: All Channels will be deleted. - Are you sure?",
                            "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                    if (response == JOptionPane.YES_OPTION) {
                        // Remove the selected CAN ID
                        carConfig.removeCanIdProtocol(canIDFormat);
                        hasUnsavedData = true;
                        updateDataTree(); // Update the UI
                    } else if (response == JOptionPane.CANCEL_OPTION) {
                        System.out.println("No option selected.");
                    } else { // NO_OPTION or closed dialog
                        System.out.println("Closed or canceled.");
                    }
                });
            } else {
                System.out.println("Error: Selected node is not a CanData.CanIDFormat");
            }
        }



        /**
         * Removes one channel after confirmation; the dialog is deferred through invokeLater in
         * the same way as deleteCan. After the rebuild, the channel's former group is reselected
         * using the canID still held by the removed Channel object.
         */
        private void deleteChannel(ActionEvent e) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) dataTree.getLastSelectedPathComponent();
            if (selectedNode == null) {
                return;
            }

            // Check if selected node is a channel
            if (selectedNode.getUserObject() instanceof Channel) {
                SwingUtilities.invokeLater(() -> {
                    Channel channel = (Channel) selectedNode.getUserObject();

                    // Ask user to confirm deletion
                    int response = JOptionPane.showConfirmDialog(null,
                            "Delete " + channel.dataLog.longName + " Channel - Are you sure?",
                            "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                    if (response == JOptionPane.YES_OPTION) {
                        System.out.println("Deleting Channel");
                        // Remove the selected channel
                        carConfig.removeCanBusVariable(channel);
                        hasUnsavedData = true;
                        updateDataTree();
                        expandTreeToCanID(channel.canID);
                    } else if (response == JOptionPane.CANCEL_OPTION) {
                        System.out.println("No option selected.");
                    } else { // NO_OPTION or closed dialog
                        System.out.println("Closed or canceled.");
                    }
                });
            } else {
                System.out.println("Error: Selected node is not a CanBusVariable");
            }
        }


        /**
         * Scans only the root's direct children, so it finds groups, never channels, and stops at
         * the first group whose ID matches. Selecting it fires dataTreeValueChanged, which shows
         * the CAN ID editor for that group. When no group matches, nothing is selected or
         * expanded.
         */
        private void expandTreeToCanID(int canid) {
            // Get the root node
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) dataTree.getModel().getRoot();

            // Iterate through child nodes of the root
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);

                // Check if the user object of the child node is a CanIDFormat
                if (child.getUserObject() instanceof CanProtocol.CanIDFormat) {
                    CanProtocol.CanIDFormat canIDFormat = (CanProtocol.CanIDFormat) child.getUserObject();

                    // If the canID matches, select and expand this node
                    if (canIDFormat.getCanID() == canid) {
                        // Select the node
                        dataTree.setSelectionPath(new TreePath(child.getPath()));

                        // Expand the node
                        dataTree.expandPath(new TreePath(child.getPath()));

                        // We found our node, no need to continue iterating
                        break;
                    }
                }
            }
        }



    /**
     * An invalid config is never written; the error dialog leaves hasUnsavedData set, which is how
     * createNewCarConfig sees that its save did not go through. With a known file, Save writes
     * straight to it without asking; otherwise it opens the Save As chooser.
     */
    private void saveAction(ActionEvent e) {
        if(isCarConfigValid()) {

            if (lastOpenedFile == null) {
                saveCarConfigFile();
            } else {
                writeCarConfig(lastOpenedFile);
            }
        }else{
        JOptionPane.showMessageDialog(null, "Error: Invalid Car Config", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Unlike Save, this always opens the chooser, even when the config already has a file.
     */
    private void saveAsConfigMenuItem(ActionEvent e) {
        if(isCarConfigValid()) {
            saveCarConfigFile();
        }else{
    JOptionPane.showMessageDialog(null, "Error: Invalid Car Config", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * &= has no short-circuit, so validateProtocol runs on every group even after one fails; the
     * result is true only when all of them pass. A config with no groups counts as valid.
     */
    private boolean isCarConfigValid() {
        boolean isValid = true;
        for (CanProtocol.CanIDFormat canIDFormat : carConfig.getCanIDFormats()) {
            isValid &= canIDFormat.validateProtocol();
        }
        return isValid;
    }

    /**
     * Starts in the default folder, or in the last file's folder with that file preselected. If
     * the user cancels the chooser or declines an overwrite, nothing is written and the title and
     * lastOpenedFile stay as they were.
     */
    private void saveCarConfigFile(){
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save Car Config");

        if (lastOpenedFile == null) {
            // Set the current directory to default if no file has been opened yet
            fileChooser.setCurrentDirectory(CrewChief.defaultConfigFolder);
        } else {
            // Set the directory to the parent of the last opened file and pre-select that file
            fileChooser.setCurrentDirectory(lastOpenedFile.getParentFile());
            fileChooser.setSelectedFile(lastOpenedFile);
        }

        fileChooser.setFileFilter(CrewChief.carConfigExtensionFilter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        int userSelection = fileChooser.showSaveDialog(CarConfigurator.this);
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            // A name the filter rejects gets the filter's first extension added; for example, a
            // typed name car with first extension ext becomes car.ext.
            if (!CrewChief.carConfigExtensionFilter.accept(fileToSave)) {
                fileToSave = new File(fileToSave.toString() + "." + CrewChief.carConfigExtensionFilter.getExtensions()[0]);
            }
            if (fileToSave.exists()) {
                int confirmation = JOptionPane.showConfirmDialog(null, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_OPTION);
                if (confirmation == JOptionPane.YES_OPTION) {

                    // A failed write returns before the title and lastOpenedFile change, so they
                    // keep pointing at the previous file.
                    if (!writeCarConfig(fileToSave)) {
                        return;
                    }


                    // The title is the file name up to its last dot, so car.ext gives car.
                    setTitle(fileToSave.getName().substring(0, fileToSave.getName().lastIndexOf(".")));
                    lastOpenedFile = fileToSave;
                }
            } else {
                if (!writeCarConfig(fileToSave)) {
                    return;
                }

                setTitle(fileToSave.getName().substring(0, fileToSave.getName().lastIndexOf(".")));
                lastOpenedFile = fileToSave;
            }
        }
    }


    /** Writes the config to the file; a failed write is reported and leaves the config unsaved. */
    private boolean writeCarConfig(File file) {
        try {
            // The message shown comes from the cause of the UncheckedIOException; hasUnsavedData
            // is cleared only when no exception was thrown.
            new RCanWriter().writeToFile(carConfig, file);
        } catch (UncheckedIOException ex) {
            JOptionPane.showMessageDialog(this, "Car config not saved: " + ex.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        hasUnsavedData = false;
        return true;
    }

    /**
     * Runs every time the File menu opens, so the Recent list shows the folder as it is at that
     * moment.
     */
    private void menuFileMenuSelected(MenuEvent e) {
        populateRecentFilesMenu(recentMenu);
    }

    /**
     * Lists the car config files in the default config folder, newest first, and shows at most ten
     * of them. For example, 14 matching files show the 10 most recently modified. If the folder is
     * not a directory, the method returns before removeAll, so the previous items stay. With no
     * matching files, a single No recent files item appears.
     */
    private void populateRecentFilesMenu(JMenu menu) {
            final int MAX_ITEMS = 10;
            if (!CrewChief.defaultConfigFolder.isDirectory()) {
                System.out.println("not a directory");
                return;
            }
            menu.removeAll();

            File[] allFiles = CrewChief.defaultConfigFolder.listFiles();
            ArrayList<File> files = new ArrayList<>();

            for (File file : Objects.requireNonNull(allFiles)) {
                //only add carConfig files
                if (CrewChief.carConfigExtensionFilter.accept(file) && file.isFile()) {
                    JMenuItem menuItem = new JMenuItem(file.getName().substring(0, file.getName().lastIndexOf(".")));
                    menuItem.addActionListener(e -> loadCarConfigFileV2(file));
                    files.add(file);

                }
            }
            if (files.isEmpty()) {
                menu.add(new JMenuItem("No recent files"));
                return;
            }
            // Sort the files by last modified date (most recent first)
            files.sort((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

            // display at most MAX_ITEMS recent files
            for (int i = 0; i < Math.min(files.size(), MAX_ITEMS); i++) {
                File file = files.get(i);
                // Each item shows the full file name with its extension and loads that file when
                // clicked.
                JMenuItem menuItem = new JMenuItem(file.getName());
                menuItem.addActionListener(e -> loadCarConfigFileV2(file));
                menu.add(menuItem);
            }
        }


        /**
         * Asks every time, whether or not there are unsaved changes. dispose closes only this
         * window; the window's close button uses DISPOSE_ON_CLOSE and does not ask.
         */
        private void exit(ActionEvent e) {
            //confirmation box to close the configurator
            int confirmation = JOptionPane.showConfirmDialog(null, "Are you sure you want to quit? " + "Unsaved changes will be lost.", "Close Configurator", JOptionPane.YES_NO_OPTION);
            if (confirmation == JOptionPane.YES_OPTION) {
                dispose();
            }
        }

        //open the configured help page in the browser
    private void help(ActionEvent e) {
            try {
                // The URL comes from the raceRx.carConfiguratorHelpURL property. A missing
                // property, bad URI syntax, or a failed browse all end in the catch below with no
                // message. Where the desktop can't browse, nothing happens.
                URI uri = new URI(raceRXConfig.getProperty("raceRx.carConfiguratorHelpURL"));
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        desktop.browse(uri);
                    }
                }
            } catch (Exception e1) {
                //nothing yet
            }
        }

        /**
         * Returns null for a new config that has not been saved yet.
         */
        public File getLastOpenedFile(){
        return this.lastOpenedFile;
        }



    /**
     * Builds the File and Help menus, the tree inside a scroll pane, the card panel holding both
     * editors, and the tree's popup menu, then wires each control to its handler. The frame is
     * packed and placed before the popup is built, since the popup is not part of the frame's
     * layout.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        menuBar1 = new JMenuBar();
        menuFile = new JMenu();
        newMenuItem = new JMenuItem();
        openMenuItem = new JMenuItem();
        recentMenu = new JMenu();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        menu1 = new JMenu();
        helpMenuItem = new JMenuItem();
        scrollPane1 = new JScrollPane();
        dataTree = new JTree();
        cardPanel = new JPanel();
        channelEditPanel = new ChannelEditPanel();
        canIDEditPanel = new CanIDEditPanel();
        treePopupMenu = new JPopupMenu();
        addCanMenuItem = new JMenuItem();
        addChannelMenuItem = new JMenuItem();
        menu3 = new JMenu();
        deleteCanMenuItem = new JMenuItem();
        deleteChannelMenuItem = new JMenuItem();

        //======== this ========
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The frame keeps at least this size so the fixed-width editor column and a narrow tree
        // column both stay visible.
        setMinimumSize(new Dimension(555, 330));
        var contentPane = getContentPane();
        // Two columns: the tree column is at least 150 pixels wide and takes any extra width,
        // while the editor column is fixed at 390 pixels to match the edit panels. The single row
        // is at least 50 pixels high, prefers 280 and grows.
        contentPane.setLayout(new MigLayout(
            "insets 0,gap 0 0",
            // columns
            "[150:150,grow,fill]" +
            "[390!,fill]",
            // rows
            "[50:280,grow,fill]"));

        //======== menuFile ========
        {
            menuFile.setText("File");
            // Only menuSelected does anything, so the Recent submenu is rebuilt just before the
            // File menu is shown.
            menuFile.addMenuListener(new MenuListener() {
                @Override
                public void menuCanceled(MenuEvent e) {}
                @Override
                public void menuDeselected(MenuEvent e) {}
                @Override
                public void menuSelected(MenuEvent e) {
                    menuFileMenuSelected(e);
                }
            });

            //---- newMenuItem ----
            newMenuItem.setText("New");
            newMenuItem.addActionListener(e -> createNewCarConfig(e));
            menuFile.add(newMenuItem);

            //---- openMenuItem ----
            menuFile.addSeparator();
            openMenuItem.setText("Open");
            openMenuItem.addActionListener(e -> openCarConfigFile(e));
            menuFile.add(openMenuItem);

            //======== recentMenu ========
            {
                recentMenu.setText("Recent");
            }
            menuFile.add(recentMenu);

            //---- saveMenuItem ----
            menuFile.addSeparator();
            saveMenuItem.setText("Save");
            saveMenuItem.addActionListener(e -> saveAction(e));
            menuFile.add(saveMenuItem);

            //---- saveAsMenuItem ----
            saveAsMenuItem.setText("Save As...");
            saveAsMenuItem.addActionListener(e -> saveAsConfigMenuItem(e));
            menuFile.add(saveAsMenuItem);

            //---- exitMenuItem ----
            menuFile.addSeparator();
            exitMenuItem.setText("Exit");
            exitMenuItem.addActionListener(e -> exit(e));
            menuFile.add(exitMenuItem);
        }
        menuBar1.add(menuFile);

        //======== menu1 ========
        {
            menu1.setText("Help");

            //---- helpMenuItem ----
            helpMenuItem.setText("Help");
            helpMenuItem.addActionListener(e -> help(e));
            menu1.add(helpMenuItem);
        }
        menuBar1.add(menu1);
        setJMenuBar(menuBar1);

        //======== scrollPane1 ========
        {
            scrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane1.setAutoscrolls(true);
            scrollPane1.setPreferredSize(new Dimension(150, 280));
            scrollPane1.setMinimumSize(new Dimension(150, 50));

            //---- dataTree ----
            dataTree.setRootVisible(false);
            dataTree.setShowsRootHandles(true);
            dataTree.setVisibleRowCount(0);
            // Placeholder content until a config is created or loaded; updateDataTree reuses this
            // root and replaces its children. The root stays hidden, so its groups appear as the
            // top level.
            dataTree.setModel(new DefaultTreeModel(
                new DefaultMutableTreeNode("(root)") {
                    {
                        add(new DefaultMutableTreeNode("CanID1"));
                        add(new DefaultMutableTreeNode("CanID2"));
                    }
                }));
            dataTree.setPreferredSize(null);
            dataTree.setMaximumSize(null);
            dataTree.setMinimumSize(null);
            // Selection drives the editor card, and mouse presses drive the right-click popup.
            dataTree.addTreeSelectionListener(e -> dataTreeValueChanged(e));
            dataTree.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    dataTreeMousePressed(e);
                }
            });
            scrollPane1.setViewportView(dataTree);
        }
        contentPane.add(scrollPane1, "cell 0 0,grow");

        //======== cardPanel ========
        {
            // The card names given to add below are the keys dataTreeValueChanged passes to show.
            cardPanel.setLayout(new CardLayout());

            //======== channelEditPanel ========
            {
                channelEditPanel.setMinimumSize(new Dimension(390, 270));
                channelEditPanel.setPreferredSize(new Dimension(390, 270));
                // The channel editor reports its two actions under these property names, and each
                // one is routed to its own handler.
                channelEditPanel.addPropertyChangeListener("SetVariableDetails", e -> variableEditPanelPropertyChangeSetVariable(e));
                channelEditPanel.addPropertyChangeListener("ApplyLimits", e -> variableEditPanelPropertyChangeApplyLimits(e));
            }
            cardPanel.add(channelEditPanel, "channelEditPanel");

            //======== canIDEditPanel ========
            {
                canIDEditPanel.setMinimumSize(new Dimension(390, 280));
                canIDEditPanel.setPreferredSize(new Dimension(390, 280));
                // A confirmed CAN ID change reaches canIDEditPanelPropertyChange through this
                // property name.
                canIDEditPanel.addPropertyChangeListener("SetCanID", e -> canIDEditPanelPropertyChange(e));
            }
            cardPanel.add(canIDEditPanel, "canIDEditPanel");
        }
        contentPane.add(cardPanel, "cell 1 0,grow");
        // pack runs before setLocationRelativeTo so the size is known when the window is placed;
        // with no owner, this centres the frame on the screen.
        pack();
        setLocationRelativeTo(getOwner());

        //======== treePopupMenu ========
        {

            //---- addCanMenuItem ----
            addCanMenuItem.setText("Add CAN ID");
            // Every item in this popup acts on the tree's current selection, which
            // dataTreeMousePressed sets before it shows the menu.
            addCanMenuItem.addActionListener(e -> addCanId(e));
            treePopupMenu.add(addCanMenuItem);

            //---- addChannelMenuItem ----
            addChannelMenuItem.setText("Add New Channel");
            addChannelMenuItem.addActionListener(e -> addChannel(e));
            treePopupMenu.add(addChannelMenuItem);
            treePopupMenu.addSeparator();

            //======== menu3 ========
            {
                menu3.setText("Remove");

                //---- deleteCanMenuItem ----
                deleteCanMenuItem.setText("Delete CAN ID");
                deleteCanMenuItem.addActionListener(e -> deleteCan(e));
                menu3.add(deleteCanMenuItem);

                //---- deleteChannelMenuItem ----
                deleteChannelMenuItem.setText("Delete Channel");
                deleteChannelMenuItem.addActionListener(e -> deleteChannel(e));
                menu3.add(deleteChannelMenuItem);
            }
            treePopupMenu.add(menu3);
        }
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JMenuBar menuBar1;
    private JMenu menuFile;
    private JMenuItem newMenuItem;
    private JMenuItem openMenuItem;
    private JMenu recentMenu;
    private JMenuItem saveMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem exitMenuItem;
    private JMenu menu1;
    private JMenuItem helpMenuItem;
    private JScrollPane scrollPane1;
    /**
     * Node user objects are CanIDFormat for groups and Channel for channels, apart from the
     * placeholder text nodes shown before the first rebuild.
     */
    private JTree dataTree;
    private JPanel cardPanel;
    /**
     * Its channel field is read by the SetVariableDetails and ApplyLimits handlers after it fires.
     */
    private ChannelEditPanel channelEditPanel;
    private CanIDEditPanel canIDEditPanel;
    /**
     * Which items are enabled is reset on each right click, according to the kind of node under
     * the pointer.
     */
    private JPopupMenu treePopupMenu;
    private JMenuItem addCanMenuItem;
    private JMenuItem addChannelMenuItem;
    private JMenu menu3;
    private JMenuItem deleteCanMenuItem;
    private JMenuItem deleteChannelMenuItem;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
