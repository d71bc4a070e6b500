package com.activity.basic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * What the push backend is told about this phone.
 */
public class PushInfo {

    /**
     * The region the phone is in, as an upper-case ISO country code: the SIM's country, or the
     * locale's country when there is no SIM. Empty when neither is known.
     */
    public static String getRegionForLocale(Context context, Locale locale) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(region)) {
            region = locale.getCountry();
        }
        return region == null ? "" : region.toUpperCase(Locale.ENGLISH);
    }

    /** The region the phone was last found in (getCurrentRegion); sent with every upload. */
    public static String currentRegion = "";

    /** The push token the messaging service got for this install. */
    public String token;
    /** Which push service the token belongs to (3 for Firebase Cloud Messaging). */
    public int type;
    /** Proves to the server who uploads the token (lxApplication.decodeSecret). */
    public String secret;
    /** A name the server can address this phone by besides the token; null for none. */
    public String alias;

    public PushInfo(String token, int type, String secret, String alias) {
        this.token = token;
        this.type = type;
        this.secret = secret;
        this.alias = alias;
    }

    /** Only a token is worth uploading. */
    public boolean isValid() {
        return !TextUtils.isEmpty(token);
    }

    /** Finds the region for the phone's current locale and keeps it in currentRegion. */
    public static String getCurrentRegion(Context context) {
        currentRegion = getRegionForLocale(context, Locale.getDefault());
        return currentRegion;
    }
}
