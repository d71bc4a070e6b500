// Stand-in for the Zendesk SDK's zendesk.core.Identity (the Zendesk support SDK is not served
// here): whoever the support requests are made for.
package zendesk.core;

public interface Identity {
}
