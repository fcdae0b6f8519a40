package app.media;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.discount.AssetPath;
import app.discount.DiscountScreenStorage;
import app.discount.DiscountSettings;
import app.guide.ImageWithText;
import app.vtm.selection.VtmCityManager;

/**
 * Provides cached media urls and metadata for the guide and discount screens.
 */
public class MediaCache {
    public static volatile MediaCache instance;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static MediaCache getInstance() {
        if (instance == null) {
            synchronized (MediaCache.class) {
                if (instance == null)
                    instance = new MediaCache();
            }
        }

        return instance;
    }

    /**
     * Checks if guide media is available.
     */
    public boolean isAvailable() {
        // True only until clearCache marks the guides as shown.
        return !DiscountScreenStorage.wereGuidesShown();
    }

    /**
     * Extracts a file name from a full media uri.
     *
     * @param uri media uri
     */
    public String getFileName(String uri) {
        // Takes the text before the last '?' and after the last '/' that precedes it. Example:
        // "a/b/img.png?v=2" gives "img.png", and "a/img.png" gives "img.png".
        final int end = uri.lastIndexOf("?") != -1
                ? uri.lastIndexOf("?")
                : uri.length();
        return uri.substring(uri.lastIndexOf("/", end - 1) + 1, end);
    }

    /**
     * Wraps the provided filename to the valid asset path.
     *
     * @param asset asset file name
     */
    public String getAssetUrl(String asset) {
        // A null or empty name returns "" rather than a bare asset prefix.
        if (TextUtils.isEmpty(asset))
            return "";

        return "file:///android_asset/" + asset;
    }

    /**
     * Generates a unique key, that used to version file names
     * before being stored in the storage.
     *
     * @param url media url
     */
    public String buildCacheKey(String url) {
        if (TextUtils.isEmpty(url))
            return "";

        // Options request, selected city key and file name are joined with '-', so a change in any
        // of them gives a new key.
        return ObsavanApiParamsKeeper.getOptionsRequest()
                + "-" + VtmCityManager.getInstance().getSelectedVtmKey()
                + "-" + getFileName(url);
    }

    /**
     * Current discount screen cache file name.
     */
    public String getCurrentFileName() {
        return getFileName(DiscountSettings.getDiscountImage());
    }

    /**
     * Positions index the filtered list, not the raw settings list. An out-of-range position
     * returns null.
     */
    public ImageWithText getItem(final int position) {
        final List<ImageWithText> items = getValidItems();
        if (items.isEmpty()
                || position < 0
                || position >= items.size())
            return null;

        return items.get(position);
    }

    /**
     * Skips null items and items whose image is null or empty, and keeps the order of the rest. It
     * never returns null.
     */
    public final List<ImageWithText> getValidItems() {
        // Filter out invalid/empty entries from settings.
        final List<ImageWithText> valid = new ArrayList<>();
        final List<ImageWithText> images = DiscountSettings.getGuideScreens();
        if (ArrayUtils.isNullOrEmpty(images))
            return valid;

        for (int index = 0; index < images.size(); index++) {
            ImageWithText item = images.get(index);
            if (item == null || item.getImage() == null || item.getImage().isEmpty())
                continue;

            valid.add(item);
        }

        return valid;
    }

    public List<ImageWithText> getAllItems() {
        return getValidItems();
    }

    public String toSafeName(String src) {
        return AssetPath.extractAsset(src);
    }

    public boolean assetExists(String name, AssetManager assets) {
        try {
            // Searches only the asset root, not subfolders. A listing failure counts as missing.
            final String[] list = assets.list("");
            if (list == null)
                return false;

            return Arrays.asList(list).contains(name);
        } catch (IOException ignored) {
            return false;
        }
    }

    public boolean isCacheExpired(Date time) {
        // Cycles under one day are raised to one day. Example: with a cycle of 3, expiry is the
        // saved time plus 259,200,000 ms.
        final long cycle = Math.max(DiscountSettings.getDiscountDaysCycle(), 1L);
        final long saved = DiscountScreenStorage.getDiscountShowTime();
        final Date expires = new Date(saved + TimeUnit.DAYS.toMillis(cycle));

        // Never reports expiry while discounts are disabled.
        return DiscountSettings.isDiscountEnabled() && expires.before(time);
    }

    public boolean hasValidItems() {
        return DiscountSettings.isGuideScreensEnabled() && !getValidItems().isEmpty();
    }

    public void saveVersion(String version) {
        DiscountScreenStorage.saveDiscountScreenFileName(version);
    }

    public void markUpdated() {
        DiscountScreenStorage.saveDiscountShowTime(new Date().getTime());
    }

    public void clearCache() {
        // Marks the guides as shown, so isAvailable returns false afterwards.
        DiscountScreenStorage.markGuidesShown();
    }
}
