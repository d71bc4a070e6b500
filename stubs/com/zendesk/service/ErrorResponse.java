// Stand-in for the Zendesk SDK's com.zendesk.service.ErrorResponse (the Zendesk support SDK is not
// served here): the error handed to ZendeskCallback.onError.
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();
}
