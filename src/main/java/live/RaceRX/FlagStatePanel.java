/*
 * Paints a flag or driver-message display from the latest FT_DISPLAY and DriverMSG values in the
 * shared RaceData, setting the panel background and drawing one or more centred text lines. A
 * nonzero driver message wins over the displayed flag state. Otherwise the flag state's two low
 * bytes are swapped and the result picks a colour and caption in a switch. Codes the switch does
 * not list are shown as their decimal value. Both text paths end in the font-taking
 * drawCenteredString, which stacks the lines around the panel centre.
 */
package live.RaceRX;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.beans.Beans;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class FlagStatePanel extends JPanel {

    int[] data;
    /**
     * Read on every repaint, so the panel shows whatever the latest values are when Swing asks it
     * to paint.
     */
    final RaceData raceData;

    public FlagStatePanel(RaceData raceData) {
        this.raceData = raceData;
        initComponents();
    }

    /**
     * Used when no RaceData is supplied; it builds its own from null, so it only ever sees that
     * object's data map.
     */
    public FlagStatePanel() {
        raceData = new RaceData(null);
        initComponents();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);


        // At design time nothing is read or drawn, leaving only the default background painted by
        // super.
        if (!Beans.isDesignTime()) {
            int displayedState, driverState;
            // A missing field counts as 0, and 0 in both fields falls through to the plain white
            // branch with no text.
            displayedState = raceData.dataMap.containsKey(RaceData.DataField.FT_DISPLAY) ? (int) raceData.dataMap.get(RaceData.DataField.FT_DISPLAY).getLatestData() : 0;
            driverState = raceData.dataMap.containsKey(RaceData.DataField.DriverMSG) ? (int) raceData.dataMap.get(RaceData.DataField.DriverMSG).getLatestData() : 0;

            Font largeFont = new Font("Dialog", Font.BOLD, 60);
            Color purple = new Color(0x66, 0x00, 0x99);
            // Bits 0 to 3 are ack, car check, radio and pit, while the caption order is pit, car,
            // radio, ack. A nonzero value whose low four bits are all clear still takes this
            // branch and shows only "Driver Msg".
            if (driverState != 0) {
                int ackState = driverState & 0x01;
                int carState = (driverState >> 1) & 0x01;
                int radioState = (driverState >> 2) & 0x01;
                int pitState = (driverState >> 3) & 0x01;

                ArrayList<String> msg = new ArrayList<>();
                msg.add("Driver Msg");

                if (pitState == 1) {
                    msg.add("Pitting Now!");
                }

                if (carState == 1) {
                    msg.add("Car Check!");
                }

                if (radioState == 1) {
                    msg.add("Radio Issue");
                }

                if (ackState == 1) {
                    msg.add("Ack");
                }

                setBackground(Color.RED);
                // The divisor is the number of lines plus one. With pit and ack set there are 3
                // lines and the size is 100 / (1+0+0+1+2) = 25; with no flag bits set it is 100 /
                // 2 = 50.
                largeFont = new Font("Dialog", Font.BOLD, 100 / (pitState + carState + radioState + ackState + 2));
                drawCenteredString(g, Color.BLACK, largeFont, msg.toArray(new String[0]));
            } else if (displayedState != 0) {
                // swap the two low bytes of the displayed state
                int bigEndian = ((displayedState & 0xFF) << 8) | ((displayedState >> 8) & 0xFF);

                // Only bits 0 to 15 reach the switch, since higher bytes are dropped by the swap.
                // For example, a stored 0x4300 becomes 0x0043 and shows the purple "35" screen.
                switch (bigEndian) {
                    case 0x43:
                    case 0x3011:
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "35");
                        break;
                    case 0x44:
                        setBackground(Color.BLACK);
                        drawCenteredString(g, Color.WHITE, "All", "BLK");
                        break;
                    case 0x47:
                    case 0x1019:
                        setBackground(Color.GREEN);
                        drawCenteredString(g, Color.BLACK, "GRN");
                        break;
                    case 0x48:
                    case 0x101A:
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, "Checkered", "Flag");
                        break;
                    case 0x50:
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "PIT", "ALL");
                        break;
                    case 0x52:
                        setBackground(Color.RED);
                        drawCenteredString(g, Color.BLACK, "RED");
                        break;
                    case 0x5B:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.BLACK, "FCY");
                        break;
                    case 0x5E:
                    case 0x1008:
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, "WHT");
                        break;
                    case 0xFF:
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, "Invalid");
                        break;
                    case 0x1001:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.BLACK, "LCY");
                        break;
                    case 0x1002:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.BLACK, "Waving", "LCY");
                        break;
                    case 0x1004:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Debris");
                        break;
                    case 0x1005:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Yellow", "Debris");
                        break;
                    case 0x1006:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Waving", "Yellow", "Debris");
                        break;
                    case 0x1009:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.BLACK, "Yellow", "+WHT");
                        break;
                    case 0x100A:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.BLACK, "Waving", "Yellow", "+WHT");
                        break;
                    case 0x100C:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Debris", "+WHT");
                        break;
                    case 0x100D:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Yellow", "Debris", "+WHT");
                        break;
                    case 0x100E:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Waving Yellow", "Debris", "+WHT");
                        break;
                    case 0x1010:
                        setBackground(Color.BLUE);
                        drawCenteredString(g, Color.WHITE, "BLUE");
                        break;
                    case 0x2001:
                        setBackground(Color.BLACK);
                        drawCenteredString(g, Color.WHITE, "Individual", "BLK");
                        break;
                    case 0x2002:
                        setBackground(new Color(0xFF, 0x7F, 0x00));
                        drawCenteredString(g, Color.black, new Font(Font.DIALOG, Font.BOLD, 35), "Meatball");
                        break;
                    case 0x2003:
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "Individual", "PIT Now");
                        break;
                    case 0x2004:
                        setBackground(Color.YELLOW);
                        drawCenteredString(g, Color.RED, "Driver", "Stalled", "Yellow");
                        break;
                    case 0x204B:
                    case 0x204C:
                    case 0x204D:
                    case 0x204E:
                    case 0x204F: //G Force MSG
                    {
                        // The five consecutive codes map to an index 0 to 4. Index 0 shows "10g"
                        // and the others show index times 25, so 0x204D gives index 2 and "50g".
                        int index = bigEndian - 0x204B;
                        setBackground(Color.RED);
                        drawCenteredString(g, Color.WHITE, largeFont, (index == 0 ? 10 : index * 25) + "g");
                        break;
                    }
                    case 0x3001: // Warning Battery Low
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, "Flagtronics", "Batt Low");
                        break;
                    case 0x3002:
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, "Flagtronics", "Bad Power");
                        break;
                    case 0x3003: // Warning High Temp
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, "Flagtronics", "High Temp");
                        break;
                    case 0x300E: //Pit Timer
                        setBackground(Color.BLUE);
                        drawCenteredString(g, Color.WHITE, "PIT TMR", "Counting");
                        break;
                    case 0x3010: //SPEED VIOLATION
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "Speeding", "In Pit");
                        break;
                    case 0x3012:
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "35-40", "Speeding");
                        break;
                    case 0x3013:
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "40+", "Speeding");
                        break;
                    case 0x3019:
                        setBackground(purple);
                        drawCenteredString(g, Color.WHITE, "35", "+10 Speeding");
                        break;
                    case 0x3020: //Cyan Flag
                        setBackground(Color.CYAN);
                        drawCenteredString(g, Color.BLACK, "SIG");
                        break;
                    // Any unlisted code is printed in decimal at the 60-point size, so 0x1234
                    // appears as "4660".
                    default:
                        setBackground(Color.WHITE);
                        drawCenteredString(g, Color.BLACK, largeFont, Integer.toString(bigEndian));
                        break;
                }
            } else {
                // Reached only when both fields are 0 or missing, so the panel is blank white.
                setBackground(Color.WHITE);
            }

        }
    }

    private void drawCenteredString(Graphics g, Color color, String... str) {
        // Font size shrinks as more lines are stacked, using integer division. One line gets 60,
        // two lines get 35, and three lines get 50/3 + 10 = 26.
        Font stateFont = new Font("Dialog", Font.BOLD, (50 / str.length) + 10);
        drawCenteredString(g, color, stateFont, str);
    }
    /**
     * Centres a block of lines in the panel. The first line's baseline is placed so the whole
     * block sits around the vertical centre, and each line is centred horizontally from its own
     * measured width.
     */
    private void drawCenteredString(Graphics g, Color color, Font font, String... str) {
        g.setColor(color);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        int asc = fm.getAscent();
        int desc = fm.getDescent();
        // strHeight plus desc equals the ascent, so each line advances by exactly one ascent and
        // leading is ignored.
        int strHeight = asc - desc;
        // Half a line height below centre, minus half the total step for the extra lines. With
        // ascent 40, descent 10 and two lines, strHeight is 30 and yOffset is 15 - 20 = -5, giving
        // baselines at centerY-5 and centerY+35.
        int yOffset = (strHeight / 2) - (((str.length - 1) * (strHeight + desc)) / 2);
        int y = centerY + yOffset;

        for (String s : str) {
            Rectangle2D bounds = g.getFontMetrics().getStringBounds(s, g);
            int x = centerX - (int) bounds.getWidth() / 2;
            g.drawString(s, x, y);
            // Advancing after drawing keeps the first baseline at centerY + yOffset.
            y += (strHeight + desc);
        }
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The panel holds no child components. The layout only sets a preferred size of 400 by
        // 300, with width and height free to grow up to Short.MAX_VALUE or shrink to 0.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 300, Short.MAX_VALUE)
        );
    }
}
