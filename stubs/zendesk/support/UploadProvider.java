// Stand-in for the Zendesk SDK's zendesk.support.UploadProvider (the Zendesk support SDK is not
// served here). An uploaded file is kept in memory under a new token until a request takes it as
// an attachment; the answer comes on the main thread, as the SDK's does.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadProvider {
    private final Map<String, File> uploads = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void uploadAttachment(String fileName, File file, String mimeType, final ZendeskCallback<UploadResponse> callback) {
        // A file that cannot be read cannot be uploaded.
        if (file == null || !file.isFile() || !file.canRead()) {
            final String reason = "Cannot read file: " + (file != null ? file.getPath() : fileName);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onError(new ErrorResponseAdapter(reason));
                }
            });
            return;
        }
        final String token = UUID.randomUUID().toString();
        synchronized (uploads) {
            uploads.put(token, file);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(new UploadResponse(token));
            }
        });
    }

    /** The file kept under the token, or null for a token this provider never gave out. */
    File getUpload(String token) {
        synchronized (uploads) {
            return uploads.get(token);
        }
    }
}
