package com.zenrenix.obsavan.provider.cacheable_tile_provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.RandomPackageNames;
import com.zenrenix.obsavan.utils.SystemUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

import app.map2.MapSettings;

public class CacheableTileProvider implements TileProvider {

    private static final String CACHE_FILE_FORMAT = "%1$s_%2$s_%3$s_%4$s.cache";
    private static final String CACHE_ALLALIN_REGEXP = "^.*x=(\\d+)&y=(\\d+)&z=(\\d+)&v=([\\d.]+).png$";
    private static final String CACHE_OSM_REGEXP = "^.*/(\\d+)/(\\d+)/(\\d+).png$";
    /**
     * 604800 s times 1000 is 604,800,000 ms, which still fits in an int.
     */
    private static final int CACHE_TILE_EXPIRE_DEFAULT = 604800 * 1000; // 7 days

    // the request headers below come from the native library
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * ObsavanApplication.instance() is called as soon as this class loads.
     */
    public static final File cacheRoot = ObsavanApplication.instance().getCacheDir();

    /**
     * Static initializers run in textual order, so the library above is loaded before these native
     * getters are called.
     */
    public static final String userAgent = getUserAgent();
    public static final String acceptHeader = getAcceptHeader();
    public static final String encodingHeader = getEncodingHeader();
    public static final String acceptLanguageHeader = getAcceptLanguageHeader();
    public static final String cacheControlHeader = getCacheControlHeader();

    public static final String gisUrls[] = new String[]
            {
                    "https://tile1.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" +
                            ObsavanApplication.instance().getString(R.string.double_gis_maps_version) + ".png",
                    "https://tile2.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" +
                            ObsavanApplication.instance().getString(R.string.double_gis_maps_version) + ".png",
                    "https://tile3.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" +
                            ObsavanApplication.instance().getString(R.string.double_gis_maps_version) + ".png",
                    "https://tile4.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d&v=" +
                            ObsavanApplication.instance().getString(R.string.double_gis_maps_version) + ".png"
            };

    public static final String osmUrls[] = new String[]
            {
                    "https://a.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
                    "https://b.tile.openstreetmap.org/%1$d/%2$d/%3$d.png",
                    "https://c.tile.openstreetmap.org/%1$d/%2$d/%3$d.png"
            };

    public final String cacheName;
    public final File cacheDir;
    public final int tileWidth;
    public final int tileHeight;
    public final boolean invertTiles;

    // when set, tile urls are treated as available without a network check
    public boolean offlineMode = true;

    // url templates of the custom tile provider
    public String[] providerUrls = new String[]
            {
                    MapSettings.getInstance().getMapKey()
            };

    public CacheableTileProvider(String cacheName, int tileWidth, int tileHeight) {
        this.cacheName = cacheName;
        cacheDir = new File(cacheRoot, cacheName);
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        this.invertTiles = shouldUseCache();
    }

    private native static String getAcceptHeader();

    private native static String getAcceptLanguageHeader();

    private native static String getCacheControlHeader();

    private native static String getEncodingHeader();

    private native static String getUserAgent();

    public static byte[] encodeBitmap(final Bitmap bitmap) {
        byte[] byteArray;
        ByteArrayOutputStream out;

        out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byteArray = out.toByteArray();

        try {
            out.close();
        } catch (final Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
        return byteArray;
    }

    /**
     * Deletes files last modified more than seven days ago. A null or empty listing does nothing,
     * and failed deletes are ignored.
     */
    public static void deleteExpiredFiles(File[] files) {
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file != null) {
                if (isExpired(file.lastModified())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Only the three known provider directories are swept, and a directory that does not exist is
     * skipped.
     */
    public static void clearCaches() {
        // for each provider create list of files
        File currentCacheDir;

        // custom provider
        currentCacheDir = new File(cacheRoot, "custom");
        if (currentCacheDir.exists()) {
            deleteExpiredFiles(currentCacheDir.listFiles());
        }

        // 2GIS
        currentCacheDir = new File(cacheRoot, "gis");
        if (currentCacheDir.exists()) {
            deleteExpiredFiles(currentCacheDir.listFiles());
        }

        // OSM
        currentCacheDir = new File(cacheRoot, "osm");
        if (currentCacheDir.exists()) {
            deleteExpiredFiles(currentCacheDir.listFiles());
        }
    }

    public static Completable scheduleCleanup() {
        return Completable.fromAction(CacheableTileProvider::clearCaches);
    }

    /**
     * A file that does not exist reports lastModified 0 and so counts as expired.
     */
    public static boolean isExpired(long modified) {
        long expire = modified + CACHE_TILE_EXPIRE_DEFAULT;
        return (expire < System.currentTimeMillis());
    }

    /**
     * Only the custom provider is probed, using the url of tile (1, 1, 1). The compass is enabled
     * exactly when that probe fails. Every other provider disables the compass outright.
     */
    public Completable prepareTiles() {
        if (this.cacheName.equals("custom")) {
            // check network connection and provider web-server availability

            String checkUrl = this.buildTileUrl(1, 1, 1);

            return Single.fromCallable(() -> isUrlAvailable(checkUrl))
                .map(CacheableTileProvider::applyNetworkState)
                .ignoreElement();
        }
        else {
            MapSettings.getInstance().setCompassEnabled(false);

            return Completable.complete();
        }
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        // new blank bitmap for storing the child tiles
        Bitmap tiles = createBlankBitmap();
        Canvas canvas = new Canvas(tiles);

        // pump blank bitmap with 4 tiles
        // trying to catch child tiles first
        boolean childTiles = drawSubTiles(canvas, z, x, y);

        if (this.invertTiles) {
            invertColors(tiles);
        }

        byte[] byteArray = encodeBitmap(tiles);
        tiles.recycle();

        // Joined children give a 512 px tile. Otherwise the single tile at the requested zoom is
        // loaded and returned as stored, without the color inversion.
        if (childTiles) {
            return new Tile(512, 512, byteArray);
        }
        else {
            return loadTile(x, y, z);
        }
    }

    public String getCacheFileName(String url) {
        String tempName = null;

        if (TextUtils.isEmpty(url)) return null;

        String urlRegexp = "";

        switch (this.cacheName) {
            case "gis":
                urlRegexp = CacheableTileProvider.CACHE_ALLALIN_REGEXP;
                break;

            // Every provider other than "gis", including "custom", is named by the path pattern. A
            // custom url that does not end in /n/n/n.png gets no cache name and is never cached.
            default:
                urlRegexp = CacheableTileProvider.CACHE_OSM_REGEXP;
                break;
        }

        if (TextUtils.isEmpty(urlRegexp)) return null;

        Pattern pattern = Pattern.compile(urlRegexp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            String x = matcher.group(1);
            String y = matcher.group(2);
            String z = matcher.group(3);
            String v = null; // version (parameter "v" only for gis)

            if (this.cacheName.equals("gis")) {
                v = matcher.group(4);
                if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y) && !TextUtils.isEmpty(z) && !TextUtils.isEmpty(v)) {
                    // A 2GIS url with x=3, y=5, z=10 and v=1.2 gives "3_5_10_1.2.cache", so tiles
                    // of different map versions never share a file.
                    return String.format(CACHE_FILE_FORMAT, x, y, z, v);
                }
            }
            if (TextUtils.isEmpty(x) || TextUtils.isEmpty(y) || TextUtils.isEmpty(z)) {
                return null;
            }
            // For an OSM-style url ".../10/3/5.png" the groups come in path order z, x, y, so the
            // name is "10_3_5.cache". The name only has to be stable for each url.
            tempName = String.format("%1$s_%2$s_%3$s.cache", x, y, z);

        }
        return tempName;
    }

    /**
     * mkdir creates only the last level, so the application cache directory must already exist. A
     * false result makes saving and reading skip the cache.
     */
    public final boolean createCacheDir() {
        if (!cacheDir.exists()) {
            try {
                return cacheDir.mkdir();
            } catch (SecurityException e) {
                ErrorLogger.getInstance().logError(e);
                return false;
            }
        } else {
            return true;
        }
    }

    public final boolean ensureCacheDir() {
        return createCacheDir();
    }

    public final Tile downloadTile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        URL urlHandler;
        HttpURLConnection httpURLConnection = null;
        ByteArrayOutputStream bos = null;
        InputStream inputStream = null;
        byte[] buffer = new byte[1024];
        int bytesRead;

        try {
            urlHandler = new URL(url);
            ErrorLogger.getInstance().logDebug(CacheableTileProvider.class, urlHandler.toString());
            httpURLConnection = (HttpURLConnection) urlHandler.openConnection();
            httpURLConnection.setRequestProperty("User-Agent", RandomPackageNames.randomPackageName(NumberUtils2.randomIntInRange(3, 5)));
            httpURLConnection.setRequestProperty("Accept", acceptHeader);
            httpURLConnection.setRequestProperty("Accept-Encoding", encodingHeader);
            httpURLConnection.setRequestProperty("Accept-Language", acceptLanguageHeader);
            httpURLConnection.setRequestProperty("Cache-Control", cacheControlHeader);
            // Only the connect phase is bounded: 30 s here, against 2 s in the availability check.
            httpURLConnection.setConnectTimeout(30 * 1000);
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            bos = new ByteArrayOutputStream();
            // read all data chunks
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            bos.flush();

            final byte[] bytes = bos.toByteArray();

            // An empty body is neither cached nor returned. The method then ends with null, as it
            // does for any exception.
            if (bytes.length > 0) {
                saveToCache(bytes, url);
                return new Tile(tileWidth, tileHeight, bytes);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }
        return null;
    }

    public final void saveToCache(byte[] bytes, String url) {
        if (bytes == null || bytes.length == 0 || TextUtils.isEmpty(url) || !ensureCacheDir()) {
            return;
        }
        String tempName = getCacheFileName(url);
        if (TextUtils.isEmpty(tempName)) {
            return;
        }
        File cacheFile = new File(cacheDir, tempName);

        // A fresh existing file is kept unchanged and only touched. New bytes are written only
        // when there was no file or it had expired.
        if (cacheFile.exists()) {
            if (isExpired(cacheFile.lastModified())) {
                cacheFile.delete();
            }
            else {
                cacheFile.setLastModified(System.currentTimeMillis());
                return;
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            fos.write(bytes);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            cacheFile.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }
    }

    public final Bitmap createBlankBitmap() {
        // room for 2 x 2 child tiles of 256 px
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // Quarters whose child tile could not be loaded stay transparent.
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /**
     * XOR with 0x00FFFFFF flips red, green and blue and keeps alpha, so opaque white 0xFFFFFFFF
     * becomes opaque black 0xFF000000.
     */
    public final void invertColors(final Bitmap map) {
        if (map != null) {
            int width = map.getWidth();
            int height = map.getHeight();

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++)
                    map.setPixel(x, y, map.getPixel(x, y) ^ 0x00FFFFFF);
            }
        }
    }

    /**
     * The upper bound is inclusive: randomIndex(3) returns 0 to 3, which is why callers pass
     * length - 1.
     */
    public final int randomIndex(int maxIndex) {
        return new Random().nextInt(maxIndex + 1); // from 0 to maxIndex
    }

    /**
     * Method for check if the file is available in local cache
     *
     * @param url map tile url.
     * @return true if cache file exists, otherwise false.
     */
    public final boolean isCached(String url) {
        String tempName = getCacheFileName(url);
        if (TextUtils.isEmpty(tempName)) {
            return false;
        }
        return (new File(cacheDir, tempName)).exists();
    }

    /**
     * Takes a cache file name as built by getCacheFileName, not a url. A null or empty name counts
     * as not cached.
     */
    public final boolean isFreshCached(String cacheFileName) {
        boolean result = false;
        if (!TextUtils.isEmpty(cacheFileName)) {
            File cacheFile = new File(cacheDir, cacheFileName);
            result = cacheFile.exists() && !isExpired(cacheFile.lastModified());
        }
        return result;
    }

    public final String encodeUrl(String url) {
        return GeoUtils.toTileUrlFormat(url);
    }

    public final Boolean isUrlAvailable(String url) {
        return checkTileAvailable(url, false);
    }

    /**
     * Returns the state unchanged so the chain carries it on after the compass is set.
     */
    public static Boolean applyNetworkState(Boolean state) {
        MapSettings.getInstance().setCompassEnabled(!state);
        return state;
    }

    /**
     * For "gis", when no server answers, the code falls through to the OSM servers, so the
     * returned url may belong to another provider than cacheName. A candidate is accepted when a
     * fresh cache file exists for it or its server answers.
     */
    public final String buildTileUrl(int x, int y, int z) {
        String result = null;
        switch (this.cacheName) {
            case "gis":
                result = String.format(Locale.US, gisUrls[randomIndex(gisUrls.length - 1)], x, y, z);
                // check cached url first
                if (isFreshCached(getCacheFileName(result))) {
                    return result;
                }

                // then check network url
                if (checkTileAvailable(result, true)) {
                    return result;
                }

                // all random url returned bad response, so trying to find a correct url via loop enumeration
                for (String tempUrl : gisUrls) {
                    result = String.format(Locale.US, tempUrl, x, y, z);
                    if (isFreshCached(getCacheFileName(result))) {
                        return result;
                    }
                    if (checkTileAvailable(result, true)) {
                        return result;
                    }
                }
                // no gis server answered, falls through to the osm servers

            case "osm":
                // OSM templates are zoom/x/y, which is why the arguments go z, x, y here and in
                // the custom case.
                result = String.format(
                        Locale.US,
                        osmUrls[randomIndex(osmUrls.length - 1)],
                        z, x, y
                );
                // check cached url first
                if (isFreshCached(getCacheFileName(result))) {
                    return result;
                }
                // then check network url
                if (checkTileAvailable(result, true)) {
                    return result;
                }
                // all random url returned bad response, so trying to find a correct url via loop enumeration
                for (String tempUrl : osmUrls) {
                    result = String.format(
                            Locale.US,
                            tempUrl,
                            z, x, y
                    );
                    if (isFreshCached(getCacheFileName(result))) {
                        return result;
                    }
                    if (checkTileAvailable(result, true)) {
                        return result;
                    }
                }
                result = null;
                break;

            case "custom":
                result = String.format(
                        Locale.US,
                        encodeUrl(this.providerUrls[0]),
                        z, x, y
                );
                break;

            default:
                break;
        }

        return result;
    }

    public final boolean shouldUseCache() {
        // check app settings flag
        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();
        boolean mapCache = MapSettings.getInstance().isMapEnabled();

        // check nightmode flag
        return (mapType == MapSettings.MapType.OSM || mapType == MapSettings.MapType.DOUBLE_GIS || mapType == MapSettings.MapType.CUSTOM) && SystemUtils.isNightMode() && !mapCache;
    }

    public final boolean checkTileAvailable(String url, boolean checkContent) {
        if (TextUtils.isEmpty(url)) return false;

        // check offline mode (network availability)
        if (this.offlineMode) return true;

        URL apiUrl;
        // This is a static setting for the whole process, so after the first check no
        // HttpURLConnection follows redirects. A 3xx answer here counts as unavailable.
        HttpURLConnection.setFollowRedirects(false);
        int readTimeout = 2000;

        try {
            apiUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) apiUrl.openConnection();
            conn.setRequestProperty("User-Agent", RandomPackageNames.randomPackageName(NumberUtils2.randomIntInRange(3, 5)));
            conn.setRequestProperty("Accept", acceptHeader);
            conn.setRequestProperty("Accept-Encoding", encodingHeader);
            conn.setRequestProperty("Accept-Language", acceptLanguageHeader);
            conn.setRequestProperty("Cache-Control", cacheControlHeader);
            conn.setUseCaches(false);
            conn.setDoInput(false);
            conn.setDoOutput(false);
            conn.setConnectTimeout(readTimeout);

            if (checkContent) {
                // getContentLength is -1 when the server sends no length, so with checkContent
                // such a tile counts as unavailable even on 200.
                return (conn.getResponseCode() == HttpURLConnection.HTTP_OK) && conn.getContentLength() > 0;
            } else {
                return (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the four children one zoom level deeper and paints them into one 512 px square. For
     * x=3, y=5, z=10 the children are (6,10), (7,10), (6,11) and (7,11) at zoom 11. It returns
     * false only when none of the four loaded (each null or NO_TILE).
     */
    public final boolean drawSubTiles(Canvas canvas, int z, int x, int y) {
        int currentZ = z + 1;
        Paint paint = new Paint();

        // load 4 tiles at once (if any tile is not NO_TILE just join it at canvas)
        Tile tile1 = loadTile(2 * x, 2 * y, currentZ);
        Tile tile2 = loadTile(2 * x, 2 * y + 1, currentZ);
        Tile tile3 = loadTile(2 * x + 1, 2 * y, currentZ);
        Tile tile4 = loadTile(2 * x + 1, 2 * y + 1, currentZ);

        // bail, if tiles contain no data.
        if ((tile1 == null || tile1 == TileProvider.NO_TILE) &&
                (tile2 == null || tile2 == TileProvider.NO_TILE) &&
                (tile3 == null || tile3 == TileProvider.NO_TILE) &&
                (tile4 == null || tile4 == TileProvider.NO_TILE)) {
            return false;
        }

        // tile 1
        if (tile1 != null && tile1.data != null && tile1 != TileProvider.NO_TILE) {
            Bitmap bitmap1 = BitmapFactory.decodeByteArray(tile1.data, 0, tile1.data.length);
            if (bitmap1 != null) canvas.drawBitmap(bitmap1, 0, 0, paint);
            if (bitmap1 != null) bitmap1.recycle();
        }

        // tile 2
        if (tile2 != null && tile2.data != null && tile2 != TileProvider.NO_TILE) {
            Bitmap bitmap2 = BitmapFactory.decodeByteArray(tile2.data, 0, tile2.data.length);
            // Tile (2x, 2y+1) is the lower-left quarter, so it is drawn at left 0, top 256.
            if (bitmap2 != null) canvas.drawBitmap(bitmap2, 0, (float) 256, paint);
            if (bitmap2 != null) bitmap2.recycle();
        }

        // tile 3
        if (tile3 != null && tile3.data != null && tile3 != TileProvider.NO_TILE) {
            Bitmap bitmap3 = BitmapFactory.decodeByteArray(tile3.data, 0, tile3.data.length);
            // Tile (2x+1, 2y) is the upper-right quarter, so it is drawn at left 256, top 0.
            if (bitmap3 != null) canvas.drawBitmap(bitmap3, (float) 256, 0, paint);
            if (bitmap3 != null) bitmap3.recycle();
        }

        // tile 4
        if (tile4 != null && tile4.data != null && tile4 != TileProvider.NO_TILE) {
            Bitmap bitmap4 = BitmapFactory.decodeByteArray(tile4.data, 0, tile4.data.length);
            if (bitmap4 != null) canvas.drawBitmap(bitmap4, (float) 256, (float) 256, paint);
            if (bitmap4 != null) bitmap4.recycle();
        }

        return true;
    }

    /**
     * Returns null when no url could be built, for example when no OSM server answered or
     * cacheName is none of the known ones.
     */
    public final Tile loadTile(int x, int y, int z) {
        // try to get tile from cache
        String tileUrl = buildTileUrl(x, y, z);
        if (TextUtils.isEmpty(tileUrl)) {
            return null;
        }

        byte[] bytes = readCachedTile(tileUrl);
        // if null then download it
        if (bytes != null && bytes.length > 0) {
            return new Tile(tileWidth, tileHeight, bytes);
        } else {
            return downloadTile(tileUrl);
        }
    }

    public final byte[] readCachedTile(String url) {
        // isCached already requires a cache name and an existing file. An expired file is deleted
        // here so that loadTile downloads it again.
        if (isCached(url) && !TextUtils.isEmpty(url) && ensureCacheDir()) {
            String tempName = getCacheFileName(url);
            if (TextUtils.isEmpty(tempName)) {
                return null;
            }

            File file = new File(cacheDir, tempName);
            if (file.exists()) {
                if (isExpired(file.lastModified())) {
                    file.delete();
                    return null;
                }
            }

            ErrorLogger.getInstance().logDebug(CacheableTileProvider.class, file.getPath());

            FileInputStream fis = null;
            byte[] bytes = null;

            try {
                // Reading touches the file, so a tile that keeps being shown never reaches the
                // seven-day age at which it would be deleted.
                file.setLastModified((new Date()).getTime());
                bytes = new byte[(int) file.length()];
                fis = new FileInputStream(file);
                fis.read(bytes);
            } catch (IOException e) {
                ErrorLogger.getInstance().logError(e);
                bytes = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
            }
            return bytes;
        } else {
            return null;
        }
    }
}
