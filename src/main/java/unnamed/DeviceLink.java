package unnamed;

/**
 * Link to the drone as the GPS flight screen keeps it.
 */
public class DeviceLink {
    public enum State {
    }
}
