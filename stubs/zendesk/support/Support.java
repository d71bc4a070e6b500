// Stand-in for the Zendesk SDK's zendesk.support.Support (the Zendesk support SDK is not served
// here). Its providers keep the requests and uploads in memory for as long as the app runs.
package zendesk.support;

public enum Support {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();

    public ProviderStore provider() {
        return providerStore;
    }
}
