// Stand-in for the Zendesk SDK's zendesk.support.Request (the Zendesk support SDK is not served
// here): a support request as kept after it was made.
package zendesk.support;

import java.io.File;
import java.util.List;

public class Request {
    private final String id;
    private final String subject;
    private final String description;
    private final List<String> tags;
    private final List<File> attachments;

    Request(String id, String subject, String description, List<String> tags, List<File> attachments) {
        this.id = id;
        this.subject = subject;
        this.description = description;
        this.tags = tags;
        this.attachments = attachments;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<File> getAttachments() {
        return attachments;
    }
}
