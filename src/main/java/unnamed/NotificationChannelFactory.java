/*
 * Builds a NotificationChannel from an id, a name and an importance, each passed through
 * unchanged.
 */
package unnamed;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Channels for the push-message notifications (API 26 and later only). */
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    /**
     * Lint flags callers that may run below API 26, where NotificationChannel does not exist.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
