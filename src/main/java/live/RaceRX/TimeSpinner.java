package live.RaceRX;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * Panel of three 24-hour spinners for hours 0 to 23, minutes and seconds 0 to 59, with mouse-wheel
 * stepping.
 */
public class TimeSpinner extends JPanel {
    private JSpinner hourSpinner;
    private JSpinner minSpinner;
    private JSpinner secSpinner;
    private JSpinner am_pmSpinner;

    public TimeSpinner() {
        initComponents();
    }

    private void initComponents() {
        hourSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
        minSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        secSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));

        setSize(180, 30);
        setLayout(new FlowLayout(FlowLayout.LEFT));

        add(hourSpinner);
        add(new JLabel(":"));
        add(minSpinner);
        add(new JLabel(":"));
        add(secSpinner);

        hourSpinner.setPreferredSize(new Dimension(50, 30));
        minSpinner.setPreferredSize(new Dimension(50, 30));
        secSpinner.setPreferredSize(new Dimension(50, 30));

        addMouseWheelSupport(hourSpinner);
        addMouseWheelSupport(minSpinner);
        addMouseWheelSupport(secSpinner);
    }

    /**
     * Adds a ChangeListener to each spinner to listen for any changes to the spinner value.
     *
     * @param listener The ChangeListener to be added.
     */
    public void addChangeListener(ChangeListener listener) {
        // The same listener gets events from all three spinners, so it fires once per changed
        // field, e.g. three times from setSystemTime when every field differs.
        hourSpinner.addChangeListener(listener);
        minSpinner.addChangeListener(listener);
        secSpinner.addChangeListener(listener);
    }

    /**
     * Sets the system time to the spinners.
     */
    public void setSystemTime() {
        // Get the current system time
        Calendar now = Calendar.getInstance();
        // HOUR_OF_DAY keeps 0 to 23, matching the hour spinner range; HOUR would give 12-hour
        // values.
        int hours = now.get(Calendar.HOUR_OF_DAY);
        int minutes = now.get(Calendar.MINUTE);
        int seconds = now.get(Calendar.SECOND);

        // Set the system time to the spinners
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);
    }

    /**
     * Adds a MouseWheelListener to the specified spinner, allowing it to respond to mouse wheel movements.
     *
     * @param spinner The spinner to which the MouseWheelListener will be added.
     */
    private void addMouseWheelSupport(JSpinner spinner) {
        spinner.addMouseWheelListener(new java.awt.event.MouseWheelListener() {
            @Override
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
                int rotation = e.getWheelRotation();
                JSpinner spinner = (JSpinner) e.getSource();
                javax.swing.SpinnerModel model = spinner.getModel();
                if (model instanceof SpinnerNumberModel) {
                    SpinnerNumberModel numberModel = (SpinnerNumberModel) model;
                    int value = (int) numberModel.getValue();

                    // Calculate new value based on rotation
                    int step = Integer.signum(rotation); // Scrolling down increases, scrolling up decreases, less than a notch does nothing

                    int stepSize = numberModel.getStepSize().intValue(); // Get the step size
                    int newValue = value + step * stepSize;

                    // Ensure the new value is within the spinner's range
                    Comparable<?> min = numberModel.getMinimum();
                    Comparable<?> max = numberModel.getMaximum();
                    // The value is clamped rather than wrapped: wheeling down at 59 minutes stays
                    // at 59 instead of going to 0.
                    if (min != null && newValue < ((Integer) min).intValue()) {
                        newValue = (Integer) min;
                    } else if (max != null && newValue > ((Integer) max).intValue()) {
                        newValue = (Integer) max;
                    }

                    // Set the new value to the spinner
                    spinner.setValue(newValue);
                }
            }
        });
    }

    /**
     * Getter time string function that returns the time shown in the spinners.
     *
     * @return the time as a string in the format "hours:minutes:seconds", without zero padding.
     */
    public String getTimeString() {
        // Values are not zero padded, so 9 hours 5 minutes 3 seconds gives "9:5:3".
        return getHours() + ":" + getMinutes() + ":" + getSeconds();
    }

    /**
     * Getter for the hour value of the spinner.
     *
     * @return The current hour value of the spinner.
     */
    public int getHours() {
        return (int) hourSpinner.getValue();
    }

    /**
     * Getter for the minute value of the spinner.
     *
     * @return The current minute value of the spinner.
     */
    public int getMinutes() {
        return (int) minSpinner.getValue();
    }

    /**
     * Getter for the second value of the spinner.
     *
     * @return The current second value of the spinner.
     */
    public int getSeconds() {
        return (int) secSpinner.getValue();
    }

    /**
     * Setter for the hour value of the spinner.
     *
     * @param hours The hour value to be set for the spinner.
     */
    public void setHours(int hours) {
        // Values outside 0 to 23 are rejected by the spinner model with IllegalArgumentException.
        hourSpinner.setValue(hours);
    }

    /**
     * Setter for the minute value of the spinner.
     *
     * @param minutes The minute value to be set for the spinner.
     */
    public void setMinutes(int minutes) {
        minSpinner.setValue(minutes);
    }

    /**
     * Setter for the second value of the spinner.
     *
     * @param seconds The second value to be set for the spinner.
     */
    public void setSeconds(int seconds) {
        secSpinner.setValue(seconds);
    }
}
