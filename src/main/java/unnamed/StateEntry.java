package unnamed;

/**
 * Cached flight state of the GPS control fragment.
 */
public class StateEntry {
    public static class Item {
    }
}
