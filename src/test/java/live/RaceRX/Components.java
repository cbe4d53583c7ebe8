package live.RaceRX;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Finds a component of a window, a menu item or a shown window the way a user would find it on screen. */
public class Components {
    /**
     * Depth-first in component order: the first match wins, and a later sibling is searched only
     * after the whole subtree before it. A component that matches is not searched into. Returns
     * null when nothing matches.
     */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> matches) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && matches.test(type.cast(component))) {
                return type.cast(component);
            }
            T found = component instanceof Container child ? find(child, type, matches) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item with this text anywhere under a menu bar or popup menu. */
    public static JMenuItem menuItem(MenuElement menu, String text) {
        for (MenuElement element : menu.getSubElements()) {
            // Non-matching elements are searched too, so items inside a submenu are found at any
            // depth.
            JMenuItem found = element instanceof JMenuItem item && text.equals(item.getText()) ? item : menuItem(element, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits up to 5 s for a shown window that is, or holds, a T (e.g. a modal JFileChooser or JOptionPane). */
    public static <T extends Component> T showing(Class<T> type) throws InterruptedException {
        // Polls every 50 ms. Window.getWindows also lists hidden and disposed windows, so only
        // showing ones count.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                T found = !window.isShowing() ? null
                        : type.isInstance(window) ? type.cast(window) : find(window, type, c -> true);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new AssertionError("no shown window holds a " + type.getSimpleName());
    }

    /**
     * Returns quietly when time runs out, so callers assert the condition again afterwards.
     */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
