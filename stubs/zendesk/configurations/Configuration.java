// Stand-in for the Zendesk SDK's zendesk.configurations.Configuration (the Zendesk support SDK is
// not served here): settings handed from one support screen builder to another.
package zendesk.configurations;

public interface Configuration {
}
