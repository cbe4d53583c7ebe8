package live.RaceRX;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Channel table of the loaded car config: one row per DataLog of raceData.allDataLogs with its
 * latest value, unit and warning state. Right-clicking a row puts that channel on graph 1, 2 or 3.
 */
public class ChannelPanel extends JPanel {

    private static final int WARNING_COLUMN = 3;

    private final RaceData raceData;
    DefaultTableModel dataModel;
    // The logs the rows were built from; row i shows dataLogs.get(i).
    private final ArrayList<DataLog> dataLogs = new ArrayList<>();

    public ChannelPanel(RaceData raceData) {
        initComponents();
        this.raceData = raceData;
        dataModel = (DefaultTableModel) dataTable.getModel();
        dataModel.setColumnIdentifiers(new Object[] {"Channel", "Value", "Unit", "Warning"});
        dataTable.setDefaultEditor(Object.class, null); // read only
        dataTable.setDefaultRenderer(Object.class, new WarningCellRenderer());
        setupTable();
    }

    /**
     * Rebuilds the rows from raceData.allDataLogs, which Load Car Config clears and refills.
     */
    public void setupTable() {
        dataLogs.clear();
        dataLogs.addAll(raceData.allDataLogs);
        dataModel.setRowCount(0);
        for (DataLog dataLog : dataLogs) {
            dataModel.addRow(new Object[] {dataLog.longName, null, dataLog.unit, null});
        }
        updateTable();
    }

    /**
     * Writes the latest values and warning states into the existing rows, so the selection and
     * scroll position are kept.
     */
    public void updateTable() {
        if (!dataLogs.equals(raceData.allDataLogs)) {
            setupTable();
            return;
        }
        for (int i = 0; i < dataLogs.size(); i++) {
            DataLog dataLog = dataLogs.get(i);
            dataModel.setValueAt(dataLog.df.format(dataLog.getLatestData()), i, 1);
            // Same test as WarningPanel: only a log whose latest sample raised a warning shows it.
            dataModel.setValueAt(dataLog.isHasWarning() ? dataLog.getShortWarningText() : null, i, WARNING_COLUMN);
        }
    }

    private void dataTableMousePopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int row = dataTable.rowAtPoint(e.getPoint());
        if (row >= 0) {
            dataTable.setRowSelectionInterval(row, row);
            graphPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    private void showOnGraph(int graphNumber) {
        int row = dataTable.getSelectedRow();
        if (row >= 0 && row < dataLogs.size()) {
            CrewChief.setGraph(dataLogs.get(row), graphNumber);
        }
    }

    /**
     * Colours the whole row by the warning in its warning column, red for critical and yellow for
     * caution, as WarningPanel colours its button.
     */
    private static class WarningCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Object warning = table.getModel().getValueAt(row, WARNING_COLUMN);
            if (WarningType.CRITICAL.toString().equals(warning)) {
                setBackground(Color.RED);
                setForeground(Color.BLACK);
            } else if (WarningType.CAUTION.toString().equals(warning)) {
                setBackground(Color.YELLOW);
                setForeground(Color.BLACK);
            } else {
                // The renderer is shared by every cell, so the default colours are set back here.
                setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            }
            setHorizontalAlignment(column == 1 ? TRAILING : LEADING);
            return this;
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        scrollPane1 = new JScrollPane();
        dataTable = new JTable();
        graphPopupMenu = new JPopupMenu();
        graph1MenuItem = new JMenuItem();
        graph2MenuItem = new JMenuItem();
        graph3MenuItem = new JMenuItem();

        //======== scrollPane1 ========
        {

            //---- dataTable ----
            dataTable.setFillsViewportHeight(true);
            dataTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    dataTableMousePopup(e);
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    dataTableMousePopup(e);
                }
            });
            scrollPane1.setViewportView(dataTable);
        }

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addComponent(scrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        //======== graphPopupMenu ========
        {

            //---- graph1MenuItem ----
            graph1MenuItem.setText("Show on Graph 1");
            graph1MenuItem.addActionListener(e -> showOnGraph(1));
            graphPopupMenu.add(graph1MenuItem);

            //---- graph2MenuItem ----
            graph2MenuItem.setText("Show on Graph 2");
            graph2MenuItem.addActionListener(e -> showOnGraph(2));
            graphPopupMenu.add(graph2MenuItem);

            //---- graph3MenuItem ----
            graph3MenuItem.setText("Show on Graph 3");
            graph3MenuItem.addActionListener(e -> showOnGraph(3));
            graphPopupMenu.add(graph3MenuItem);
        }
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JScrollPane scrollPane1;
    private JTable dataTable;
    private JPopupMenu graphPopupMenu;
    private JMenuItem graph1MenuItem;
    private JMenuItem graph2MenuItem;
    private JMenuItem graph3MenuItem;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
