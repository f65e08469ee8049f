package app.core.main.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import app.proxy.AppProxyFactory;
import app.social.share.AppLanguage;

import java.util.Locale;

/**
 * Applies the app language chosen in settings; "change_language" holds its display name.
 */
public class LocaleHelper {

    /**
     * The system's configuration, which the app's own language choice does not change.
     */
    public static DefaultConfig getDefaultConfig() {
        // updateConfiguration on the app's resources leaves Resources.getSystem alone, so this
        // still reports the device language.
        return new DefaultConfig(Resources.getSystem().getConfiguration());
    }

    /**
     * Makes the locale the default and updates the resources of the context and the application.
     */
    public static void setLocale(Context context, Locale locale) {
        // The default is set first for locale-dependent formatting. Both resource objects are then
        // updated, because the context's and the application's can differ.
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        updateResources(context.getApplicationContext().getResources(), locale);
    }

    /**
     * Returns a context whose resources use the saved language; the system language leaves it
     * as it is.
     */
    public static Context wrap(Context context) {
        String displayName = AppProxyFactory.getProxy().getPreferences().get("change_language", "");
        AppLanguage language = AppLanguage.findByDisplayName(displayName);
        // SY keeps the system language: the context is returned unchanged and the default locale
        // is not touched.
        if (language == AppLanguage.SY) {
            return context;
        }
        Locale locale = new Locale(language.getLangCode(), language.getRegion());
        Locale.setDefault(locale);
        // This is a copy, so the original context keeps its configuration and only the new context
        // carries the locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    private static void updateResources(Resources resources, Locale locale) {
        // Unlike wrap, this changes the live configuration object in place.
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * A configuration read by index of its locale list.
     */
    public static class DefaultConfig {
        private final Configuration configuration;

        DefaultConfig(Configuration configuration) {
            this.configuration = configuration;
        }

        public Locale getLocale(int index) {
            // Index 0 is the most preferred locale.
            return ConfigurationCompat.getLocales(configuration).get(index);
        }
    }
}
