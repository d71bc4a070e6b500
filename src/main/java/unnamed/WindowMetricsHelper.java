package unnamed;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

/** Size of the activity's window including the status and navigation bars, on every API level. */
public class WindowMetricsHelper {
    private static final WindowMetricsHelper INSTANCE = new WindowMetricsHelper();

    public static WindowMetricsHelper getInstance() {
        return INSTANCE;
    }

    public Metrics computeCurrentWindowMetrics(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new Metrics(activity.getWindowManager().getCurrentWindowMetrics().getBounds());
        }
        // Before API 30 the real display size stands for the window; it includes the system bars.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new Metrics(new Rect(0, 0, size.x, size.y));
    }

    public static class Metrics {
        private final Rect bounds;

        public Metrics(Rect bounds) {
            this.bounds = bounds;
        }

        public Rect getBounds() {
            return bounds;
        }
    }
}
