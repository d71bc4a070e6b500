// Stand-in for the Zendesk SDK's zendesk.support.UploadResponse (the Zendesk support SDK is not
// served here): the token a CreateRequest names its attachment by.
package zendesk.support;

public class UploadResponse {
    private final String token;

    UploadResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
