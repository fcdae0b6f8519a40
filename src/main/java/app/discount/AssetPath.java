/*
 * Builds and reads paths that carry an asset name as a trailing "?asset=" suffix. attachAsset
 * reads a file name from the server options, maps it through MediaCache.getFileName and appends
 * the result with appendAssetName. extractAsset returns whatever follows the last suffix, or empty
 * text when there is none.
 */
package app.discount;

import android.text.TextUtils;

import app.media.MediaCache;

public abstract class AssetPath {
    public static String attachAsset(String path, String optionKey) {
        String assetName = ConfigLoader.getOptionString(optionKey); //имя файла образа из опции сервера
        String checksum = MediaCache.getInstance().getFileName(assetName);
        return appendAssetName(path, checksum);
    }

    public static String extractAsset(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        final String key = "?asset=";

        if (path.lastIndexOf(key) == -1) {
            return "";
        }

        // Example: "img.png?asset=abc" gives "abc".
        return path.substring(path.lastIndexOf(key) + key.length());
    }

    public static String appendAssetName(String path, String assetName) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (TextUtils.isEmpty(assetName)) {
            return path;
        }

        return path + "?asset=" + assetName;
    }
}
