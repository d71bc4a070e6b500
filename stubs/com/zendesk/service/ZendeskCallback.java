// Stand-in for the Zendesk SDK's com.zendesk.service.ZendeskCallback (the Zendesk support SDK is
// not served here): the answer of every provider call, delivered on the main thread.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
