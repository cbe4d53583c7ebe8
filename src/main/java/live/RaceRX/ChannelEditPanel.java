/*
 * Provides a fixed-size Swing form for editing one Channel: names, unit, display decimals and
 * function on its dataLog, plus its bit position, scale, offset, display range and
 * caution/critical limits. updateVariableEditPanel copies a Channel into the widgets and keeps a
 * reference to it, and updateVariableDetailsFromForm writes the widget contents back into that
 * same object. Pressing Set Values runs the write-back and then announces the edited channel to
 * property change listeners as "SetVariableDetails". The constructor attaches number formatters to
 * the formatted fields, and every input field selects its whole contents on focus so typing
 * replaces the old value.
 */
package live.RaceRX;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

public class ChannelEditPanel extends JPanel {

    /**
     * The channel being edited. It starts as a new Channel so updateVariableDetailsFromForm has a
     * target before any channel is loaded; updateVariableEditPanel replaces it by reference, so
     * later form writes land in the caller's object.
     */
    Channel channel = new Channel();


    public ChannelEditPanel() {
        // The components must exist before the formatter factories below are set on them, so this
        // call comes first.
        initComponents();
        // Bit start and bit length share a whole-number format with one to two integer digits:
        // values 0 to 99 display in full, while wider values lose their leading digits when shown,
        // e.g. 123 shows as 23.
        NumberFormat shortIntFormat = NumberFormat.getIntegerInstance();
        shortIntFormat.setMinimumIntegerDigits(1);
        shortIntFormat.setMaximumIntegerDigits(2);
        NumberFormat longIntFormat = NumberFormat.getNumberInstance();
        // Shared decimal format for scale, offset, display range and limits, with grouping and up
        // to ten fraction digits; in an English locale 1234.5 shows as "1,234.5", 2 as "2" and
        // 0.125 as "0.125".
        DecimalFormat df = new DecimalFormat("#,##0.#");
        df.setMaximumFractionDigits(10);
        df.setMaximumIntegerDigits(10);
        df.setGroupingUsed(true);

        // Each field gets its own NumberFormatter, which parses the typed text into a Number that
        // becomes the field's value once the edit is committed.
        bitStartField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(shortIntFormat)));
        bitLengthField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(shortIntFormat)));

        scaleField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
        offsetField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));

        critLowField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
        cautLowField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
        cautHighField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
        critHighField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
        displayMinField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
        displayMaxField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(df)));
    }

    /**
     * Loads a channel into the form and makes it the object that later form writes modify.
     */
    public void updateVariableEditPanel(Channel channel) {
        this.channel = channel;
        nameField.setText(channel.dataLog.longName);
        shortNameField.setText(channel.dataLog.shortName);
        unitField.setText(channel.dataLog.unit);
        // The combo index equals dfZeros, so dfZeros 2 selects "0.00"; an index outside -1 to 4
        // makes JComboBox throw IllegalArgumentException.
        decimalComboBox.setSelectedIndex(channel.dataLog.dfZeros);
        // The selection changes only when functionName matches one of the listed strings;
        // otherwise the combo keeps its previous choice.
        functionComboBox.setSelectedItem(channel.dataLog.dataField.functionName);
        // setValue, unlike the setText calls in initComponents, gives each formatted field the
        // value that updateVariableDetailsFromForm reads back.
        bitStartField.setValue(channel.bitStart);
        bitLengthField.setValue(channel.bitLength);
        scaleField.setValue(channel.scale);
        offsetField.setValue(channel.offset);
        displayMinField.setValue(channel.dataLog.minDisplay);
        displayMaxField.setValue(channel.dataLog.maxDisplay);
        critLowField.setValue(channel.dataLog.lowCritical);
        cautLowField.setValue(channel.dataLog.lowCaution);
        cautHighField.setValue(channel.dataLog.highCaution);
        critHighField.setValue(channel.dataLog.highCritical);

    }

    /**
     * Copies every widget back into the current channel and its dataLog in place. Each formatted
     * field must hold a non-null value, normally from an earlier updateVariableEditPanel call or a
     * committed edit, since each getValue result is cast and dereferenced and a null throws
     * NullPointerException.
     */
    public void updateVariableDetailsFromForm() {
        channel.dataLog.longName = nameField.getText();
        channel.dataLog.shortName = shortNameField.getText();
        channel.dataLog.unit = unitField.getText();
        // Stores the selected index, so choosing "0.000" sets dfZeros to 3.
        channel.dataLog.dfZeros = decimalComboBox.getSelectedIndex();
        // The chosen string is mapped back to a DataField through valueOfFunction; requireNonNull
        // makes an empty selection fail with NullPointerException here rather than inside that
        // lookup.
        channel.dataLog.dataField = RaceData.DataField.valueOfFunction(Objects.requireNonNull(functionComboBox.getSelectedItem()).toString());
        // Casting to Number rather than a concrete class accepts whichever numeric type the
        // formatter produced; intValue or doubleValue then converts it.
        channel.bitStart = ((Number) bitStartField.getValue()).intValue();
        channel.bitLength = ((Number) bitLengthField.getValue()).intValue();
        channel.scale = ((Number) scaleField.getValue()).doubleValue();
        channel.offset = ((Number) offsetField.getValue()).doubleValue();
        channel.dataLog.minDisplay = ((Number) displayMinField.getValue()).doubleValue();
        channel.dataLog.maxDisplay = ((Number) displayMaxField.getValue()).doubleValue();
        channel.dataLog.lowCritical = ((Number) critLowField.getValue()).doubleValue();
        channel.dataLog.lowCaution = ((Number) cautLowField.getValue()).doubleValue();
        channel.dataLog.highCaution = ((Number) cautHighField.getValue()).doubleValue();
        channel.dataLog.highCritical = ((Number) critHighField.getValue()).doubleValue();

    }

    private static void onFieldChanged(String fieldName) {
        System.out.println(fieldName + " has changed.");
    }

    /**
     * Handler for the Set Values button: writes the form into channel, then fires
     * "SetVariableDetails" with channel as the new value. Component.firePropertyChange skips
     * delivery when the old and new values are equal, so listeners are reached only if the fresh
     * Channel passed as old value does not equal channel under Channel.equals.
     */
    private void setValues(ActionEvent e) {
        updateVariableDetailsFromForm();
        firePropertyChange("SetVariableDetails", new Channel(), channel);
    }

    /**
     * Runs the same write-back and "SetVariableDetails" event first, then fires "ApplyLimits" with
     * the same channel, so listeners see the two events in that order.
     */
    private void applyLimits(ActionEvent e) {
        setValues(e);
        firePropertyChange("ApplyLimits", new Channel(), channel);
    }

    private void unitField() {
    }

    private void fieldChanged() {
    }

    /**
     * Attached only to the JFormattedTextField inputs, so the cast to that type holds for each
     * caller.
     */
    private void numberFieldFocusGained(FocusEvent e) {
        // Select the text after the pending focus handling has finished
        SwingUtilities.invokeLater(() -> {
            JFormattedTextField numberField = (JFormattedTextField) e.getSource();
            numberField.selectAll();
        });
    }

    /**
     * Used by the three plain text fields; it selects at once instead of deferring through
     * invokeLater as numberFieldFocusGained does.
     */
    private void textFieldFocusGained(FocusEvent e) {
        JTextField textField = (JTextField) e.getSource();
        textField.selectAll();
    }

    /**
     * Creates, configures and places every widget; the focus listeners route to the two select-all
     * handlers and the Set Values button is given an action listener.
     */
    private void initComponents() {
        label1 = new JLabel();
        nameField = new JTextField();
        label2 = new JLabel();
        shortNameField = new JTextField();
        label3 = new JLabel();
        unitField = new JTextField();
        label13 = new JLabel();
        decimalComboBox = new JComboBox<>();
        label12 = new JLabel();
        // Items are the strings from enumToStringArray; updateVariableDetailsFromForm turns the
        // chosen string back into a DataField with valueOfFunction, so the two must agree.
        functionComboBox = new JComboBox(RaceData.DataField.enumToStringArray());
        separator1 = new JSeparator();
        label14 = new JLabel();
        label15 = new JLabel();
        label16 = new JLabel();
        label17 = new JLabel();
        bitStartField = new JFormattedTextField();
        bitLengthField = new JFormattedTextField();
        scaleField = new JFormattedTextField();
        offsetField = new JFormattedTextField();
        separator3 = new JSeparator();
        label5 = new JLabel();
        label6 = new JLabel();
        label4 = new JLabel();
        displayMinField = new JFormattedTextField();
        displayMaxField = new JFormattedTextField();
        separator2 = new JSeparator();
        label7 = new JLabel();
        label8 = new JLabel();
        label9 = new JLabel();
        label10 = new JLabel();
        label11 = new JLabel();
        critLowField = new JFormattedTextField();
        cautLowField = new JFormattedTextField();
        cautHighField = new JFormattedTextField();
        critHighField = new JFormattedTextField();
        separator4 = new JSeparator();
        setValuesButton = new JButton();

        //======== this ========
        setMinimumSize(new Dimension(390, 280));
        // Minimum, preferred and maximum are all 390 by 280, so layouts that honour these hints
        // keep the panel at that size.
        setPreferredSize(new Dimension(390, 280));
        setMaximumSize(new Dimension(390, 280));
        // Four input columns of 80 to 100 pixels that never shrink plus a fifth filler column,
        // over fifteen rows indexed 0 to 14; "gap 4 2" gives 4-pixel horizontal and 2-pixel
        // vertical gaps, and hidemode 3 lets invisible components take no space.
        setLayout(new MigLayout(
            "insets panel,hidemode 3,gap 4 2",
            // columns
            "[80:90:100,shrink 0,fill]" +
            "[80:90:100,shrink 0,fill]" +
            "[80:90:100,shrink 0,fill]" +
            "[80:90:100,shrink 0,fill]" +
            "[fill]",
            // rows
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]" +
            "[shrink 0]"));

        //---- label1 ----
        label1.setText("Name");
        label1.setHorizontalAlignment(SwingConstants.TRAILING);
        // Constraints read "cell column row" with optional span counts; this label sits in column
        // 0, row 0.
        add(label1, "cell 0 0");

        //---- nameField ----
        nameField.setText("Name");
        nameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                textFieldFocusGained(e);
            }
        });
        // Spans three columns, 1 through 3, so the name takes the rest of the row after its label.
        add(nameField, "cell 1 0 3 1");

        //---- label2 ----
        label2.setText("Short Name");
        label2.setHorizontalAlignment(SwingConstants.TRAILING);
        add(label2, "cell 0 1");

        //---- shortNameField ----
        shortNameField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                textFieldFocusGained(e);
            }
        });
        add(shortNameField, "cell 1 1");

        //---- label3 ----
        label3.setText("Unit Display");
        label3.setHorizontalAlignment(SwingConstants.TRAILING);
        add(label3, "cell 2 1");

        //---- unitField ----
        unitField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                textFieldFocusGained(e);
            }
        });
        add(unitField, "cell 3 1");

        //---- label13 ----
        label13.setText("Decimals");
        label13.setHorizontalAlignment(SwingConstants.TRAILING);
        add(label13, "cell 0 2");

        //---- decimalComboBox ----
        decimalComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
            "0",
            "0.0",
            "0.00",
            "0.000",
            "0.0000"
        }));
        decimalComboBox.setMinimumSize(new Dimension(50, 22));
        add(decimalComboBox, "cell 1 2");

        //---- label12 ----
        label12.setText("Function");
        label12.setHorizontalAlignment(SwingConstants.TRAILING);
        add(label12, "cell 2 2");

        //---- functionComboBox ----
        functionComboBox.setMinimumSize(new Dimension(50, 22));
        add(functionComboBox, "cell 3 2");
        // Separators span all four input columns, splitting the form into its naming, bit, display
        // and limit sections.
        add(separator1, "cell 0 3 4 1");

        //---- label14 ----
        label14.setText("Bit Start");
        label14.setHorizontalAlignment(SwingConstants.CENTER);
        add(label14, "cell 0 4");

        //---- label15 ----
        label15.setText("Bit Length");
        label15.setHorizontalAlignment(SwingConstants.CENTER);
        add(label15, "cell 1 4");

        //---- label16 ----
        label16.setText("Scale");
        label16.setHorizontalAlignment(SwingConstants.CENTER);
        add(label16, "cell 2 4");

        //---- label17 ----
        label17.setText("Offset");
        label17.setHorizontalAlignment(SwingConstants.CENTER);
        add(label17, "cell 3 4");

        //---- bitStartField ----
        bitStartField.setText("0");
        // Startup text only; the value read back later comes from setValue in
        // updateVariableEditPanel or from a committed edit.
        bitStartField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(bitStartField, "cell 0 5");

        //---- bitLengthField ----
        bitLengthField.setText("8");
        bitLengthField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(bitLengthField, "cell 1 5");

        //---- scaleField ----
        scaleField.setText("1");
        scaleField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(scaleField, "cell 2 5");

        //---- offsetField ----
        offsetField.setText("0");
        offsetField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(offsetField, "cell 3 5");
        add(separator3, "cell 0 6 4 1");

        //---- label5 ----
        label5.setText("Min");
        label5.setHorizontalAlignment(SwingConstants.CENTER);
        add(label5, "cell 1 7");

        //---- label6 ----
        label6.setText("Max");
        label6.setHorizontalAlignment(SwingConstants.CENTER);
        add(label6, "cell 2 7");

        //---- label4 ----
        label4.setText("Display");
        label4.setHorizontalAlignment(SwingConstants.TRAILING);
        add(label4, "cell 0 8");

        //---- displayMinField ----
        displayMinField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(displayMinField, "cell 1 8");

        //---- displayMaxField ----
        displayMaxField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(displayMaxField, "cell 2 8");
        add(separator2, "cell 0 9 4 1");

        //---- label7 ----
        label7.setText("Limits");
        label7.setHorizontalAlignment(SwingConstants.CENTER);
        // The heading spans four columns above the row of limit labels.
        add(label7, "cell 0 10 4 1");

        //---- label8 ----
        label8.setText("Critical Low");
        label8.setHorizontalAlignment(SwingConstants.CENTER);
        add(label8, "cell 0 11");

        //---- label9 ----
        label9.setText("Caution Low");
        label9.setHorizontalAlignment(SwingConstants.CENTER);
        add(label9, "cell 1 11");

        //---- label10 ----
        label10.setText("Caution High");
        label10.setHorizontalAlignment(SwingConstants.CENTER);
        add(label10, "cell 2 11");

        //---- label11 ----
        label11.setText("Critical High");
        label11.setHorizontalAlignment(SwingConstants.CENTER);
        add(label11, "cell 3 11");

        //---- critLowField ----
        critLowField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        // The four limit fields run left to right from critical low to critical high; no ordering
        // between their values is checked in this class.
        add(critLowField, "cell 0 12");

        //---- cautLowField ----
        cautLowField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(cautLowField, "cell 1 12");

        //---- cautHighField ----
        cautHighField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(cautHighField, "cell 2 12");

        //---- critHighField ----
        critHighField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                numberFieldFocusGained(e);
            }
        });
        add(critHighField, "cell 3 12");
        add(separator4, "cell 0 13 4 1");

        //---- setValuesButton ----
        setValuesButton.setText("Set Values");
        // Pressing the button runs setValues, which writes the form back and fires the property
        // change.
        setValuesButton.addActionListener(e -> setValues(e));
        // growx 0 stops the button filling column 1, and alignx center centres it within that
        // column.
        add(setValuesButton, "cell 1 14,alignx center,growx 0");
    }

    /**
     * All widget fields are assigned in initComponents, which the constructor calls before
     * anything reads them.
     */
    private JLabel label1;
    private JTextField nameField;
    private JLabel label2;
    private JTextField shortNameField;
    private JLabel label3;
    private JTextField unitField;
    private JLabel label13;
    private JComboBox<String> decimalComboBox;
    private JLabel label12;
    private JComboBox functionComboBox;
    private JSeparator separator1;
    private JLabel label14;
    private JLabel label15;
    private JLabel label16;
    private JLabel label17;
    private JFormattedTextField bitStartField;
    private JFormattedTextField bitLengthField;
    private JFormattedTextField scaleField;
    private JFormattedTextField offsetField;
    private JSeparator separator3;
    private JLabel label5;
    private JLabel label6;
    private JLabel label4;
    private JFormattedTextField displayMinField;
    private JFormattedTextField displayMaxField;
    private JSeparator separator2;
    private JLabel label7;
    private JLabel label8;
    private JLabel label9;
    private JLabel label10;
    private JLabel label11;
    private JFormattedTextField critLowField;
    private JFormattedTextField cautLowField;
    private JFormattedTextField cautHighField;
    private JFormattedTextField critHighField;
    private JSeparator separator4;
    private JButton setValuesButton;
}
