// Stand-in for the Zendesk SDK's zendesk.support.RequestProvider (the Zendesk support SDK is not
// served here). Requests are kept in memory in the order they were made, numbered from 1; answers
// come on the main thread, as the SDK's do.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestProvider {
    private final List<Request> requests = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void createRequest(CreateRequest createRequest, final ZendeskCallback<Request> callback) {
        // The attachments are named by upload token; a token that was never given out fails the
        // whole request.
        List<File> files = new ArrayList<>();
        if (createRequest.attachments != null) {
            UploadProvider uploadProvider = Support.INSTANCE.provider().uploadProvider();
            for (String token : createRequest.attachments) {
                File file = uploadProvider.getUpload(token);
                if (file == null) {
                    final String reason = "Unknown attachment token: " + token;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onError(new ErrorResponseAdapter(reason));
                        }
                    });
                    return;
                }
                files.add(file);
            }
        }
        final Request request;
        synchronized (requests) {
            request = new Request(String.valueOf(requests.size() + 1), createRequest.subject,
                    createRequest.description, createRequest.tags, files);
            requests.add(request);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(request);
            }
        });
    }

    public void getAllRequests(final ZendeskCallback<List<Request>> callback) {
        final List<Request> list;
        synchronized (requests) {
            list = new ArrayList<>(requests);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onSuccess(list);
            }
        });
    }
}
