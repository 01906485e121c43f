package com.tordenor.nct127chainmvsong;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.LocaleList;
import java.util.Locale;

/**
 * The app's name in one of the user's languages, for the share text.
 */
public class AppLabels {

    /** Index, in the user's language list, of the first language the app's resources speak. */
    public static int getLanguageIndex(Context context) {
        LocaleList languages = context.getResources().getConfiguration().getLocales();
        // This picks the first of the user's languages that the app's resources also have.
        Locale match = languages.getFirstMatch(context.getAssets().getLocales());
        // With no match, the first of the user's languages is used.
        return match == null ? 0 : languages.indexOf(match);
    }

    /** The app's label in the user's language at languageIndex. */
    public static String getAppName(Context context, int languageIndex) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(config.getLocales().get(languageIndex));
        ApplicationInfo info = context.getApplicationInfo();
        // A labelRes of 0 means the label is not a resource, so no other language of it can be
        // looked up.
        if (info.labelRes == 0) {
            return context.getPackageManager().getApplicationLabel(info).toString();
        }
        // A context with the chosen locale resolves the label resource in that language.
        return context.createConfigurationContext(config).getString(info.labelRes);
    }
}
