package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the user picked in the app, kept in PrefUtils. Until one is picked the app
 * follows the system language.
 */
public final class LocaleUtil {
    public static final String LANGUAGE_KEY = "eAppLanguageKey";

    private LocaleUtil() {
    }

    public static void setLocale(Context context, Locale locale) {
        PrefUtils.put(context, LANGUAGE_KEY, locale.toLanguageTag());
    }

    /**
     * Puts the picked language into the context's resources and returns a context built on it
     * (for attachBaseContext). Without a picked language the context is returned unchanged.
     */
    public static Context applyLocale(Context context) {
        String tag = (String) PrefUtils.get(context, LANGUAGE_KEY, "");
        if (TextUtils.isEmpty(tag)) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
