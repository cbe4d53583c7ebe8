/*
 * Shows live fuel-burn figures in a split window. The top left holds a history slider and a custom
 * burn rate, the top right holds 1, 2 and 5 minute burn rates with time left, and a fuel-burn
 * graph sits below. The RaceData constructor binds the FUEL_REMAINING log and starts a timer. On
 * each tick the timer reads the newest sample and three older samples, then rewrites every figure.
 * The slider only changes the graph's history length; the timer picks up the graph's custom burn
 * rate on its next tick.
 */
package live.RaceRX;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

public class FuelCalcFrame extends JFrame {

    /**
     * Final, so each frame reads one RaceData for its lifetime; the no-argument constructor gets
     * one built with a null argument.
     */
    private final RaceData raceData;
    /**
     * The fuel log the timer reads. Only the RaceData constructor sets it, so it stays null after
     * the no-argument constructor.
     */
    DataLog fuelRemaining;

    /**
     * Builds the layout only. No log is bound, no graph data is shown and no timer starts, so
     * every figure keeps its initial text.
     */
    public FuelCalcFrame() {
        initComponents();
        this.raceData = new RaceData(null);
    }
    public FuelCalcFrame(RaceData raceData) {
        initComponents();
        this.raceData = raceData;
        // The timer and the graph are handed the same FUEL_REMAINING entry of the shared data map,
        // so both work from one log.
        this.fuelRemaining = raceData.dataMap.get(RaceData.DataField.FUEL_REMAINING);
        graph1D1.setGraphMode(Graph1D.GraphMode.FUELBURN);
        graph1D1.displayLog(raceData.dataMap.get(RaceData.DataField.FUEL_REMAINING));
        ActionListener taskPerformer = evt -> {
                // Each tick works from the newest sample: its timestamp anchors the look-back
                // windows and its value is the fuel in the tank now.
                long currentTime = fuelRemaining.getLatestTimeStamp();
                double currentFuel = fuelRemaining.getLatestData();

                // Looks up the samples logged 1, 2 and 5 minutes before the newest one, using 60 *
                // 1000 timestamp units per minute. With a newest timestamp of 600000, the 1-minute
                // lookup asks for the index at 540000.
                double min1Fuel = fuelRemaining.getValueAtIndex(fuelRemaining.getIndexAtTime(currentTime - 1 * 60 * 1000));
                double min2Fuel = fuelRemaining.getValueAtIndex(fuelRemaining.getIndexAtTime(currentTime - 2 * 60 * 1000));
                double min5Fuel = fuelRemaining.getValueAtIndex(fuelRemaining.getIndexAtTime(currentTime - 5 * 60 * 1000));

                // scale the fuel used over each window to an hourly rate
                double min1BurnRate = (min1Fuel - currentFuel) * 60;
                // Each multiplier is 60 divided by the window length in minutes, so 60 / 2 = 30
                // and 60 / 5 = 12. For example, 1.0 gallon used over 2 minutes gives 1.0 * 30 = 30
                // gph.
                double min2BurnRate = (min2Fuel - currentFuel) * 30;
                double min5BurnRate = (min5Fuel - currentFuel) * 12;

                // The min1, min2 and min5 labels show the 1, 2 and 5 minute averages.
                min1BurnRateLabel.setText(String.format("%.2f",min1BurnRate) + "gph");
                min2BurnRateLabel.setText(String.format("%.2f",min2BurnRate) + "gph");
                min5BurnRateLabel.setText(String.format("%.2f",min5BurnRate) + "gph");

                // Fuel divided by an hourly rate gives hours, and multiplying by 60 gives minutes:
                // 10 gallons at 30 gph is (10 / 30) * 60 = 20 mins. A rate of zero makes this
                // double division yield infinity or NaN instead of throwing.
                double min1TimeLeft = (currentFuel / min1BurnRate) * 60;
                double min2TimeLeft = (currentFuel / min2BurnRate) * 60;
                double min5TimeLeft = (currentFuel / min5BurnRate) * 60;
                min1TimeLeftLabel.setText(String.format("%.1f",min1TimeLeft) + "mins");
                min2TimeLeftLabel.setText(String.format("%.1f",min2TimeLeft) + "mins");
                min5TimeLeftLabel.setText(String.format("%.1f",min5TimeLeft) + "mins");
                // The custom rate is read from the graph on every tick rather than computed here.
                customBurnRateLabel.setText(String.format("%.2f",graph1D1.getCustomBurnRate())+"gph");
                repaint();
        };
        // A Swing Timer runs its listener on the event dispatch thread, so the label updates need
        // no extra locking; it fires every 50 ms until the window is closed and disposed.
        Timer timer = new Timer(50, taskPerformer);
        timer.start();
        // DISPOSE_ON_CLOSE is what makes windowClosed fire, and that handler stops the timer;
        // without the stop, the timer would keep firing after the window is gone.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                timer.stop();
            }
        });
    }

    private void graph1D1MouseClicked(MouseEvent e) {

    }

    private void historySliderStateChanged(ChangeEvent e) {
        // Passes the slider value straight to the graph as its history length and echoes it in the
        // label, so 25 shows as 25mins.
        graph1D1.setHistoryLength(historySlider.getValue());
        historyLabel.setText(historySlider.getValue() + "mins");
        repaint();
    }

    /**
     * Builds the component tree. splitPane1 splits vertically, with splitPane3 on top and the
     * graph below, and splitPane3 splits the controls panel from the averages panel. This must run
     * before any constructor code that touches these fields, because they are null until it does.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        splitPane1 = new JSplitPane();
        splitPane3 = new JSplitPane();
        panel1 = new JPanel();
        label4 = new JLabel();
        customBurnRateLabel = new JLabel();
        historySlider = new JSlider();
        historyLabel = new JLabel();
        panel2 = new JPanel();
        label20 = new JLabel();
        label21 = new JLabel();
        label15 = new JLabel();
        min1BurnRateLabel = new JLabel();
        min1TimeLeftLabel = new JLabel();
        label16 = new JLabel();
        min2BurnRateLabel = new JLabel();
        min2TimeLeftLabel = new JLabel();
        label17 = new JLabel();
        min5BurnRateLabel = new JLabel();
        min5TimeLeftLabel = new JLabel();
        graph1D1 = new Graph1D();

        //======== this ========
        setTitle("Fuel Calculator");
        var contentPane = getContentPane();

        //======== splitPane1 ========
        {
            splitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
            splitPane1.setDividerSize(3);

            //======== splitPane3 ========
            {
                splitPane3.setDividerSize(3);

                //======== panel1 ========
                {
                    // MigLayout cells are addressed as "cell column row": two fill columns and two
                    // rows, with each label beside its value.
                    panel1.setLayout(new MigLayout(
                        "hidemode 3",
                        // columns
                        "[fill]" +
                        "[fill]",
                        // rows
                        "[]" +
                        "[]"));

                    //---- label4 ----
                    label4.setText("Burn Rate");
                    label4.setHorizontalAlignment(SwingConstants.TRAILING);
                    panel1.add(label4, "cell 0 0");

                    //---- customBurnRateLabel ----
                    customBurnRateLabel.setText("0gph");
                    panel1.add(customBurnRateLabel, "cell 1 0");

                    //---- historySlider ----
                    historySlider.setMaximum(65);
                    historySlider.setMinimum(5);
                    historySlider.setMinorTickSpacing(5);
                    historySlider.setValue(5);
                    historySlider.setMajorTickSpacing(10);
                    historySlider.setPaintTicks(true);
                    historySlider.setSnapToTicks(true);
                    historySlider.setPaintLabels(true);
                    // The listener is added after setValue(5), so the initial value fires no
                    // handler call.
                    historySlider.addChangeListener(e -> historySliderStateChanged(e));
                    panel1.add(historySlider, "cell 0 1");

                    //---- historyLabel ----
                    historyLabel.setText("5min");
                    panel1.add(historyLabel, "cell 1 1");
                }
                splitPane3.setLeftComponent(panel1);

                //======== panel2 ========
                {
                    // Three columns, the last sized 101, and four rows: one header row plus one
                    // row per averaging window.
                    panel2.setLayout(new MigLayout(
                        "hidemode 3",
                        // columns
                        "[fill]" +
                        "[fill]" +
                        "[101,fill]",
                        // rows
                        "[]" +
                        "[]" +
                        "[]" +
                        "[]"));

                    //---- label20 ----
                    label20.setText("Burn Rate");
                    // The header row starts at column 1, leaving the top-left cell empty above the
                    // row titles.
                    panel2.add(label20, "cell 1 0");

                    //---- label21 ----
                    label21.setText("Fuel Time Left");
                    panel2.add(label21, "cell 2 0");

                    //---- label15 ----
                    label15.setText("1 Min Avg:");
                    panel2.add(label15, "cell 0 1");

                    //---- min1BurnRateLabel ----
                    min1BurnRateLabel.setText("text");
                    panel2.add(min1BurnRateLabel, "cell 1 1");

                    //---- min1TimeLeftLabel ----
                    min1TimeLeftLabel.setText("text");
                    panel2.add(min1TimeLeftLabel, "cell 2 1");

                    //---- label16 ----
                    label16.setText("2 Min Avg:");
                    panel2.add(label16, "cell 0 2");

                    //---- min2BurnRateLabel ----
                    min2BurnRateLabel.setText("text");
                    panel2.add(min2BurnRateLabel, "cell 1 2");

                    //---- min2TimeLeftLabel ----
                    min2TimeLeftLabel.setText("text");
                    panel2.add(min2TimeLeftLabel, "cell 2 2");

                    //---- label17 ----
                    label17.setText("5 Min Avg:");
                    panel2.add(label17, "cell 0 3");

                    //---- min5BurnRateLabel ----
                    min5BurnRateLabel.setText("text");
                    panel2.add(min5BurnRateLabel, "cell 1 3");

                    //---- min5TimeLeftLabel ----
                    min5TimeLeftLabel.setText("text");
                    panel2.add(min5TimeLeftLabel, "cell 2 3");
                }
                splitPane3.setRightComponent(panel2);
            }
            splitPane1.setTopComponent(splitPane3);

            //---- graph1D1 ----
            graph1D1.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    graph1D1MouseClicked(e);
                }
            });
            splitPane1.setBottomComponent(graph1D1);
        }

        // splitPane1 fills the content pane at a preferred 703 by 389 and may grow up to
        // Short.MAX_VALUE in both directions.
        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
            contentPaneLayout.createParallelGroup()
                .addComponent(splitPane1, GroupLayout.DEFAULT_SIZE, 703, Short.MAX_VALUE)
        );
        contentPaneLayout.setVerticalGroup(
            contentPaneLayout.createParallelGroup()
                .addComponent(splitPane1, GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE)
        );
        // pack sizes the frame to the preferred sizes before it is placed; setLocationRelativeTo
        // centers it on the screen when the frame has no owner.
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JSplitPane splitPane1;
    private JSplitPane splitPane3;
    private JPanel panel1;
    private JLabel label4;
    private JLabel customBurnRateLabel;
    private JSlider historySlider;
    private JLabel historyLabel;
    private JPanel panel2;
    private JLabel label20;
    private JLabel label21;
    private JLabel label15;
    /**
     * Rewritten by the timer on every tick, so the "text" set at build time shows only until the
     * first tick.
     */
    private JLabel min1BurnRateLabel;
    private JLabel min1TimeLeftLabel;
    private JLabel label16;
    private JLabel min2BurnRateLabel;
    private JLabel min2TimeLeftLabel;
    private JLabel label17;
    private JLabel min5BurnRateLabel;
    private JLabel min5TimeLeftLabel;
    /**
     * Shared by the timer, which reads its custom burn rate, and the slider handler, which sets
     * its history length.
     */
    private Graph1D graph1D1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
