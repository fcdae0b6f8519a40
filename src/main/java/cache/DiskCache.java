package cache;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import logging.ErrorLogger;

/**
 * Keyed store in the app's cache folder: objects as JSON files named after their key, photos as
 * PNG files under their own names.
 */
public class DiskCache {
    private static final String JSON_SUFFIX = ".json";

    private final Gson gson = new Gson();

    public File getDir() {
        File dir = new File(ObsavanApplication.instance().getCacheDir(), "orders_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void save(Object object, String key) {
        try (OutputStream out = new FileOutputStream(new File(getDir(), key + JSON_SUFFIX))) {
            out.write(gson.toJson(object).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public boolean contains(String key) {
        return new File(getDir(), key + JSON_SUFFIX).exists();
    }

    public OrdersHistoryItem readOrder(String key) {
        return read(key, OrdersHistoryItem.class);
    }

    public CrewInfo readCrew(String key) {
        return read(key, CrewInfo.class);
    }

    /**
     * Null when nothing is stored under the key or it can't be read.
     */
    public <T> T read(String key, Class<T> type) {
        File file = new File(getDir(), key + JSON_SUFFIX);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Returns the saved file's path, or null when writing fails.
     */
    public String saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(getDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * The path of a stored file, or null when there is none.
     */
    public String getFilePath(String fileName) {
        File file = new File(getDir(), fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Drops the stored objects and keeps the photos.
     */
    public void clear() {
        File[] files = getDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(JSON_SUFFIX)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Drops everything, photos included.
     */
    public void clearAll() {
        File[] files = getDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
