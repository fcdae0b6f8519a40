/*
 * Manages the app language through a static LocaleManager. A comma-separated excluded-language
 * string becomes a list of USUAL languages, which getLanguagesObservable removes from the stored
 * languages before emitting them. loadLanguages subscribes to that on the io scheduler and saves
 * the first DEFAULT-typed language. saveLanguage adds its subscriptions to a CompositeDisposable,
 * as loadLanguages does, and dispose clears it. saveStoredLanguage blocks the calling thread
 * instead, and saveLanguageCompletable defers that blocking save until subscription.
 * getCurrentLocale uses the stored selected code and falls back to the system configuration
 * locale.
 */
package language;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.locale_provider.models.Language;

import app.locale.DeviceLocale;
import app.locale.ExcludedLanguages;
import app.locale.LanguageUpdateRequests;
import app.locale.LocaleManager;
import app.preferences.AppPreferences;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LanguageManager {

    public static volatile LanguageManager instance;
    /**
     * clear cancels the held subscriptions but leaves the container usable for later additions.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Static, so every LanguageManager object shares it, even one created after the instance field
     * is replaced.
     */
    public static final LocaleManager storage = new LocaleManager();
    public static LanguageManager getInstance() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }
        return instance;
    }

    public void dispose() {
        disposables.clear();
    }

    public List<Language> getPreferredLanguages() {
        List<Language> preferredLanguages = new ArrayList<>();

        String excludedLanguagesString = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(excludedLanguagesString)) {

            // For "EN,,fr" the split gives "EN", "" and "fr". The empty entry is skipped and the
            // others become "en" and "fr".
            String[] excludedLang = excludedLanguagesString.split("\\,");

            for (String item: excludedLang) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }

                // removeAll and contains later match against these objects through Language
                // equality.
                preferredLanguages.add(new Language(item.toLowerCase(), Language.LanguageType.USUAL));
            }
        }

        return preferredLanguages;
    }

    public String getLanguageCode(Context context) {
        return storage.getSelectedLanguageCode(context);
    }

    public Single getLanguagesObservable() {
        // removeAll runs on the list storage returned, at call time. The Single only emits that
        // already filtered list when subscribed.
        List<Language> languages = storage.getLanguages();
        languages.removeAll(getPreferredLanguages());
        return Single.fromCallable(() -> identity(languages));
    }

    public String getSelectedLanguageCode() {
        return AppPreferences.getString("SelectedLanguageCode");
    }

    public Locale getSystemLocale() {
        // Reads the locale from the application's current resource configuration.
        Configuration systemConfig = ObsavanApplication.instance().getResources().getConfiguration();

        return systemConfig.locale;
    }

    public Locale getCurrentLocale() {
        String languageCode = getLanguageCode(ObsavanApplication.instance());

        // A null or empty stored code falls back to the system locale.
        if (!TextUtils.isEmpty(languageCode)) {
            return new Locale(languageCode);
        } else {
            return getSystemLocale();
        }
    }

    public boolean isLanguageAvailable(final String languageCode) {
        return storage.isSupported(languageCode);
    }

    public boolean isLanguageSupported(final Language language) {
        return storage.isSameLanguage(language);
    }

    /**
     * @return {@literal true} if device locale language is not in LocaleManager.supportedLanguageCodes
     */
    public boolean isLanguageSelected() {
        final String deviceLanguage = DeviceLocale.getDeviceLanguage();

        return !LocaleManager.supportedLanguageCodes.contains(deviceLanguage);
    }

    public void loadLanguages() {
        Disposable disposable = getLanguagesObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(languages -> applyDefaultLanguage((List<Language>) languages));

        disposables.add(disposable);
    }

    public Context wrapContext(final Context context) {
        return storage.applyLanguage(context);
    }

    public Completable saveLanguageCompletable(final Language language) {
        return Completable.fromAction(() -> saveStoredLanguage(language));
    }

    public static void saveStoredLanguage(final Language language) {
        // Blocks the calling thread until the save completes, and an error from the save is
        // rethrown here.
        storage.saveLanguage(language).blockingAwait();
    }

    public void saveLanguage(final Language language) {
        Disposable disposable = storage.saveLanguage(language)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(LanguageManager::doNothing, ErrorLogger.getInstance()::logError);

        disposables.add(disposable);
    }

    public boolean isUsualLanguage(final Context context) {
        // True when the selected code, wrapped as a USUAL language, is in the excluded list built
        // by getPreferredLanguages.
        Language language = new Language(getLanguageCode(context), Language.LanguageType.USUAL);

        return getPreferredLanguages().contains(language);
    }

    public Completable setLanguageCompletable(final Language currentItem) {
        return LanguageUpdateRequests.sendLanguageUpdate(currentItem);
    }

    public static void doNothing() {
        // Nothing to do
    }

    public static List<Language> identity(List<Language> languages) {
        return languages;
    }

    public final void applyDefaultLanguage(final List<Language> languages) {
        /*
         * Save the first language marked as default.
         */
        for (Language language: languages) {
            // Only the first DEFAULT language is saved, and if none is DEFAULT nothing is saved.
            // The save runs asynchronously, so this method returns before it finishes.
            if (language.getType() == Language.LanguageType.DEFAULT) {
                saveLanguage(language);
                break;
            }
        }
    }
}
