// Stand-in for the Zendesk SDK's com.zendesk.service.ErrorResponseAdapter (the Zendesk support SDK
// is not served here): an ErrorResponse that only carries its reason text.
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {
    private final String reason;

    public ErrorResponseAdapter(String reason) {
        this.reason = reason;
    }

    @Override
    public String getReason() {
        return reason;
    }
}
