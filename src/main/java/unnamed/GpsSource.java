package unnamed;

/**
 * Source of the phone's position for the flight screens.
 */
public class GpsSource {
    public interface GpsSourceListener {
        void onOverlayChanged(GpsSource source);
    }
}
