// Stand-in for the Zendesk SDK's zendesk.support.CreateRequest (the Zendesk support SDK is not
// served here): what a new support request is made of.
package zendesk.support;

import java.util.List;

public class CreateRequest {
    String subject = null;
    String description = null;
    List<String> tags = null;
    List<String> attachments = null;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /** The upload tokens of the files to attach. */
    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
