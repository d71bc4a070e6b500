// Stand-in for the Zendesk SDK's zendesk.support.request.RequestActivity (the Zendesk support SDK
// is not served here). Only its builder is used: it makes the configuration of a new request
// (subject, id, tags) that is handed on to the request list.
package zendesk.support.request;

import java.util.Arrays;
import java.util.List;

import zendesk.configurations.Configuration;

public class RequestActivity {
    public static Builder builder() {
        return new Builder();
    }

    public static class RequestConfiguration implements Configuration {
        public final String requestSubject;
        public final String requestId;
        public final List<String> tags;

        RequestConfiguration(String requestSubject, String requestId, List<String> tags) {
            this.requestSubject = requestSubject;
            this.requestId = requestId;
            this.tags = tags;
        }
    }

    public static class Builder {
        private String requestSubject = null;
        private String requestId = null;
        private List<String> tags = null;

        public Builder withRequestSubject(String requestSubject) {
            this.requestSubject = requestSubject;
            return this;
        }

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder withTags(String... tags) {
            this.tags = Arrays.asList(tags);
            return this;
        }

        public Configuration config() {
            return new RequestConfiguration(requestSubject, requestId, tags);
        }
    }
}
