// Stand-in for the R class of the Zendesk support SDK (com.zendesk.sdk.R), which is not served
// here. The app reads only its app_name, which is the app's own name.
package com.zendesk.sdk;

public final class R {
    public static final class string {
        public static final int app_name = com.mjx.holystone.R.string.app_name;
    }
}
