package live.RaceRX;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

/** Finds a component of a window the way a user would find it on screen. */
public class Components {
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
}
