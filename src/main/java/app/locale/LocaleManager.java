/*
 * Resolves, applies and stores the app's UI language. The choice is kept under
 * SelectedLanguageCode, and the marker system means follow the device. getSelectedLanguageCode and
 * getSavedLanguage turn that value into a concrete code or into a SYSTEM-typed Language.
 * applyLanguage builds a Context whose configuration uses the resolved locale, and it also changes
 * the JVM default Locale. saveLanguage writes the preference, reapplies the locale to the
 * application, and returns a Completable that reports the language when it is subscribed.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.locale_provider.models.Language;
import com.zenrenix.obsavan.provider.locale_provider.models.LanguageComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.preferences.AppPreferences;

import io.reactivex.rxjava3.core.Completable;

import logging.ErrorLogger;

public class LocaleManager {

    /**
     * These are the codes listed by getLanguages and accepted by isSupported;
     * getSelectedLanguageCode falls back to the defaultLocale resource for a device language
     * outside this list.
     */
    public static final List supportedLanguageCodes = Collections.unmodifiableList(
            Arrays.asList("ar", "az", "de", "en", "fr", "hy", "kk", "ky", "lt", "ru", "sr",
                    "tg", "tr", "tt", "uk", "uz", "ka", "et", "lv", "cs", "pl", "nb", "es",
                    "bs", "ab", "ro", "zh", "me", "be"));

    public static void logError(Throwable e) {
        ErrorLogger.getInstance().logError(e);
    }

    public static Context createLocalizedContext(Context context, final String localeCode) {
        Locale locale;
        // Serbian is forced to Latin script; a plain new Locale("sr") would leave the script
        // unspecified.
        if (localeCode.equalsIgnoreCase("sr")) {
            locale = (new Locale.Builder()).setLanguage("sr").setScript("Latn").build();
        } else {
            locale = new Locale(localeCode);
        }
        // Changes the process-wide default Locale as a side effect, so Locale-dependent formatting
        // elsewhere follows the chosen language.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // Copies the current configuration so that only the locale differs in the returned
        // context.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public LocaleManager() {
    }

    public List getLanguages() {
        List languages = new ArrayList();

        for (String code : (List<String>) supportedLanguageCodes) {
            languages.add(this.createLanguage(code));
        }

        // The device language is added as an extra SYSTEM entry even if its code is already in the
        // list; LanguageComparator decides the final order.
        languages.add(this.getSystemLanguage());
        Collections.sort(languages, new LanguageComparator());
        return languages;
    }

    public final String getDefaultLocaleCode() {
        return ObsavanApplication.instance().getApplicationContext()
                .getString(R.string.defaultLocale);
    }

    public final Language createLanguage(String localeCode) {
        if (TextUtils.isEmpty(localeCode)) {
            return null;
        } else {
            Language.LanguageType type = getLanguageType(localeCode);
            return new Language(localeCode, type);
        }
    }

    public String getSelectedLanguageCode(Context context) {
        String localeCode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SelectedLanguageCode", "");
        // An empty value or system means follow the device; for example, stored system on a device
        // set to ja, which is not in the list, yields the defaultLocale resource value.
        if (localeCode != null && ("system".equals(localeCode) || localeCode.equals(""))) {
            localeCode = DeviceLocale.getDeviceLanguage();
            if (!supportedLanguageCodes.contains(localeCode)) {
                localeCode = context.getString(R.string.defaultLocale);
            }
        }

        return localeCode;
    }

    public final Language.LanguageType getLanguageType(String localeCode) {
        return localeCode.equals(this.getDefaultLocaleCode()) ? Language.LanguageType.DEFAULT :
                Language.LanguageType.USUAL;
    }

    public Language getSavedLanguage() {
        String localeCode = AppPreferences.getString2("SelectedLanguageCode");
        // An empty value or system gives a SYSTEM-typed Language for the device code; any other
        // stored code becomes a Language typed by getLanguageType.
        return !TextUtils.isEmpty(localeCode) && !"system".equals(localeCode) ?
                this.createLanguage(localeCode) : this.getSystemLanguage();
    }

    public final Language getSystemLanguage() {
        String systemLocaleCode = this.getSystemLanguageCode();
        return new Language(systemLocaleCode, Language.LanguageType.SYSTEM);
    }

    public final String getSystemLanguageCode() {
        return DeviceLocale.getDeviceLanguage();
    }

    public boolean isSupported(String localeCode) {
        return !TextUtils.isEmpty(localeCode) ?
                supportedLanguageCodes.contains(localeCode) : false;
    }

    public boolean isSameLanguage(Language language) {
        Language savedLanguage = getSavedLanguage();
        if (savedLanguage == null) {
            return false;
        } else {
            Language.LanguageType type = savedLanguage.getType();
            Language.LanguageType systemType = Language.LanguageType.SYSTEM;
            // If either side is SYSTEM, the two match only when both are SYSTEM; otherwise the
            // codes are compared, so saved de against a SYSTEM entry with code de is not the same.
            return type.equals(systemType) || language.getType()
                    .equals(systemType) ? savedLanguage.getType().equals(systemType)
                    && language.getType().equals(systemType) :
                    savedLanguage.getLocaleCode().equals(language.getLocaleCode());
        }
    }

    public final void logLocaleSuccess() {
        ErrorLogger.getInstance().logDebug(this.getClass(), "Send locale options success");
    }

    public Context applyLanguage(Context context) {
        String localeCode = getSelectedLanguageCode(context);
        return applyLocale(context, localeCode);
    }

    public final Context applyLocale(Context context, String localeCode) {
        return createLocalizedContext(context, localeCode);
    }

    public Completable saveLanguage(Language language) {
        String localeCode = language.getLocaleCode();
        // SYSTEM choices are stored as the marker system, not as their code, so later reads keep
        // following the device language.
        AppPreferences.putString("SelectedLanguageCode",
                language.getType().equals(Language.LanguageType.SYSTEM) ? "system" :
                        localeCode);
        // The returned context is discarded; the call matters for its Locale.setDefault side
        // effect.
        applyLanguage(ObsavanApplication.instance());
        // The preference and the default locale are already changed here, but the server update
        // and its logging run only when the caller subscribes.
        return LanguageUpdateRequests.sendLanguageUpdate(language)
                .doOnError(throwable -> logError(throwable))
                .doOnComplete(() -> logLocaleSuccess());
    }

}
