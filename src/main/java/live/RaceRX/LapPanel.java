/*
 * Shows a lap table for one RaceData's Track. Row 0 is the lap in progress and the rows below are
 * finished laps, newest first, under Lap, Time and one column per sector. paintComponent redraws
 * the in-progress row on every paint, but rebuilds the stored rows only when LapsData has raised
 * newSectorData or newLapData, and it clears each flag afterwards. Clicks on the lap column open a
 * text summary; clicks on the time column pass a lap's time range to CrewChief.
 */
package live.RaceRX;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class LapPanel extends JPanel {

    /**
     * Read from the RaceData at construction and used on every refresh; the track's sector markers
     * decide the column count.
     */
    Track track;
    Events events;
    Object[] columnIdentifier;
    Object sectorTitle = new Object();
    DefaultTableModel dataModel;
    ArrayList<Integer> fastestSectors;

    public LapPanel(RaceData raceData) {
        initComponents();
        events = raceData.events;
        track = raceData.track;
        dataModel = (DefaultTableModel) dataTable.getModel();
        // Starts with a single row, the lap in progress; updateTable adds the rows for finished
        // laps.
        dataModel.setColumnCount(2);
        dataModel.setRowCount(1);
        dataModel.setColumnIdentifiers(buildColumnHeader());
    }

    public LapPanel() {
        initComponents();
        initJFormDesigner();
    }

    /**
     * A track with n sector markers has n + 1 sectors, so two markers give Lap, Time, S1, S2, S3.
     */
    public Object[] buildColumnHeader() {
        int numberOfSectors = track.sectorMarkers.size() + 1;
        Object[] header =  new Object[2+numberOfSectors];
        header[0] = "Lap";
        header[1] = "Time";
        for(int i = 0; i < numberOfSectors; i++) {
            header[i+2] = "S" + (i+1);

        }
        return header;
    }

    public void updateTable() {
        int maxColumns = dataModel.getColumnCount();

        // Markers + 3 is the expected column count: Lap, Time and markers + 1 sectors. The header
        // is rebuilt when the markers change, and maxColumns then becomes the last column index.
        if (track.sectorMarkers.size() + 3 != maxColumns) {
            dataModel.setColumnIdentifiers(buildColumnHeader());
            maxColumns = dataModel.getColumnCount();
        }
        maxColumns = maxColumns -1;
        if (track.laps.currentLap >= 0) {
            dataModel.setValueAt("Current",0,0);
            dataModel.setValueAt(Track.timeString(track.currentLapTimeMs()),0,1 );
            // The sector under way is currentSector + 1, shown in column currentSector + 3. Right
            // after a new lap currentSector is -1, so the running time goes under S1 in column 2.
            // The column is held to the last one.
            int sector = track.laps.currentSector + 3 < maxColumns ? track.laps.currentSector + 3 : maxColumns ;
            dataModel.setValueAt(Track.timeString(track.currentSectorTimeMs()),0,sector );
        }

        if (track.laps.newSectorData) {
            // Rewrites every sector cell of row 0 from the current lap's stored times; a -1, from
            // a padded sector or one not yet run, shows as an empty cell.
            for (int i = 0; i < track.laps.sectorTable.maxSectors; i++) {
                long sectorTime = track.laps.getSectorTime(track.laps.currentLap,i);
                try {
                    int sector = i + 2 < maxColumns ? i + 2 : maxColumns ;
                    dataModel.setValueAt(sectorTime == -1 ? null : Track.timeString(sectorTime), 0, sector);
                } catch (Exception e) {
                    System.out.println("Found too many Sectors: " + i);
                }
            }
            // With the flag cleared, these cells are rewritten only after the next addSector or
            // addLap.
            track.laps.newSectorData = false;
        }
        if (track.laps.newLapData) {
            // One row per finished lap plus the in-progress row, filled newest first: with
            // currentLap 3, row 1 holds lap index 2 and row 3 holds index 0.
            dataModel.setRowCount(track.laps.currentLap + 1);
            int j = 1;
            for (int i = track.laps.currentLap - 1; i >= 0; i--) {
                dataModel.setValueAt(track.laps.lapNumbers.get(i), j, 0);
                dataModel.setValueAt(Track.timeString(track.laps.getLapTime(i)),j, 1 );
                for(int k = 0; k < track.sectorMarkers.size() + 1; k++) {
                    long sectorTime = track.laps.getSectorTime(i,k);
                    // Sector cells beyond the last column are skipped rather than written.
                    if(k + 2 <= maxColumns) dataModel.setValueAt(sectorTime == -1 ? null : Track.timeString(sectorTime),j, 2 + k );
                }


                j++;
            }
            track.laps.newLapData = false;
        }

    }

    private void dataTableMouseClicked(MouseEvent e) {
        int row = dataTable.rowAtPoint(e.getPoint());
        int col = dataTable.columnAtPoint(e.getPoint());

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");

        // Row 0 holds the text Current, so only rows from 1 carry a parseable lap number.
        if (col == 0 && row >= 1) {
            int lapNumber = Integer.parseInt(dataTable.getValueAt(row,0).toString());
            StringBuilder text = new StringBuilder("Lap number " + lapNumber + "\n");
            text.append("Time at start of lap: ").append(sdf.format(track.laps.getTimeStamp(lapNumber - 1))).append("\n") ;
            text.append("Lap Time: ").append(Track.timeString(track.laps.getLapTime(lapNumber))).append("\n");

            for(int i = 0; i < track.laps.getLapSectorCount(lapNumber); i++) {
                text.append("Sector ").append(i + 1).append(" = ").append(Track.timeString(track.laps.getSectorTime(lapNumber, i))).append("\n");
            }

            JOptionPane.showMessageDialog(null, text.toString());
        }

        if (col == 1) {
            if(row == 0) {
                // Clicking the running time in row 0 calls CrewChief.showScroll; a finished row
                // passes its lap's start and end instead.
                CrewChief.showScroll();
            } else {
                try {
                    // Rows run newest first, so row r maps to list index size - r; with three
                    // laps, row 1 gives index 2. The lap start is its end timestamp minus its lap
                    // time, and any exception leaves the click without effect.
                    int lapNum = track.laps.lapTimes.size() - row;
                    long lapTime = track.laps.lapTimes.get(lapNum).getValue();
                    long lapEndTime = track.laps.lapTimes.get(lapNum).getTimeStamp();
                    long lapStartTime = lapEndTime - lapTime;
                    CrewChief.showLap(lapStartTime,lapEndTime);
                } catch (Exception f) {
                }

            }
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The table is filled only outside design time, when Beans.isDesignTime is false.
        if(!Beans.isDesignTime()) updateTable();
    }


    /**
     * Gives the no-argument constructor empty Events and a Track built from null arguments, so
     * buildColumnHeader has sector markers to count.
     */
    private void initJFormDesigner() {
        events = new Events(null);
        track = new Track(null, null);
        dataModel = (DefaultTableModel) dataTable.getModel();
        dataModel.setColumnCount(2);
        dataModel.setRowCount(1);
        dataModel.setColumnIdentifiers(buildColumnHeader());
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        scrollPane1 = new JScrollPane();
        dataTable = new JTable();

        //======== scrollPane1 ========
        {

            //---- dataTable ----
            dataTable.setFillsViewportHeight(true);
            dataTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    dataTableMouseClicked(e);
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
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JScrollPane scrollPane1;
    private JTable dataTable;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
