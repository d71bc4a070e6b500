package unnamed;

/**
 * Events a flight screen hears through DeviceSession.ProtocolListener.onDroneEvent.
 */
public class DroneEvents {
    /** What came with an event. */
    public static class EventData {
    }
}
