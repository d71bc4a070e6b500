// Stand-in for the Zendesk SDK's zendesk.core.Zendesk (the Zendesk support SDK is not served
// here): holds the identity that support requests are made for.
package zendesk.core;

public enum Zendesk {
    INSTANCE;

    private Identity identity = null;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
