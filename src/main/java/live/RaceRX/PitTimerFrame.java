/*
 * A window holding one PitTimerPanel; pitStart and pitEnd pass straight through to that panel.
 */
package live.RaceRX;

import java.awt.Container;

import javax.swing.GroupLayout;
import javax.swing.JFrame;

public class PitTimerFrame extends JFrame {
    Events events;
    /**
     * Creates new form JFrame
     */
    public PitTimerFrame(Events events) {
        this.events = events;
        // Runs after events is assigned, so the panel gets them.
        initComponents();
    }

    public PitTimerFrame() {
        // Here events stays null and the panel is built with null events.
        initComponents();
    }

    private void initComponents() {

        pitTimerPanel1 = new PitTimerPanel(events);
        Container contentPane = getContentPane();
        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        // Gives the panel a preferred size of 1158 by 459, which pack() uses to size the window.
        contentPaneLayout.setHorizontalGroup(
            contentPaneLayout.createParallelGroup()
                .addComponent(pitTimerPanel1, GroupLayout.DEFAULT_SIZE, 1158, Short.MAX_VALUE)
        );
        contentPaneLayout.setVerticalGroup(
            contentPaneLayout.createParallelGroup()
                .addComponent(pitTimerPanel1, GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)
        );
        pack();
        setLocationRelativeTo(getOwner());
    }

    private PitTimerPanel pitTimerPanel1;

    public void pitStart() {
        pitTimerPanel1.pitStart();
    }

    public void pitEnd() {
        pitTimerPanel1.pitEnd();
    }
}
