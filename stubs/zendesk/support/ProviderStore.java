// Stand-in for the Zendesk SDK's zendesk.support.ProviderStore (the Zendesk support SDK is not
// served here): the one request provider and the one upload provider of Support.
package zendesk.support;

public class ProviderStore {
    private final RequestProvider requestProvider = new RequestProvider();
    private final UploadProvider uploadProvider = new UploadProvider();

    public RequestProvider requestProvider() {
        return requestProvider;
    }

    public UploadProvider uploadProvider() {
        return uploadProvider;
    }
}
