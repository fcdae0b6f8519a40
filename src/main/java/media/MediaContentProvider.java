package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/**
 * The photos the user picked for an order's feedback or chat (their file paths, in picking
 * order), and the image file work of the profile photo: decoding, compressing, Base64 and hashing.
 */
public class MediaContentProvider {
    private static MediaContentProvider instance;

    private ArrayList<String> photoPaths = new ArrayList<>();

    public static synchronized MediaContentProvider getInstance() {
        if (instance == null) {
            instance = new MediaContentProvider();
        }
        return instance;
    }

    // Picked photos

    public ArrayList<String> getPhotoPaths() {
        return photoPaths;
    }

    public void setPhotoPaths(List<String> paths) {
        photoPaths = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
    }

    public List<String> getSelectedImages() {
        return photoPaths;
    }

    /** The file names of the picked photos, index for index with getSelectedImages. */
    public List<String> getSelectedImagesStubs() {
        List<String> names = new ArrayList<>();
        for (String path : photoPaths) {
            names.add(path != null ? new File(path).getName() : "");
        }
        return names;
    }

    public void removeSelectedImage(int position) {
        if (position >= 0 && position < photoPaths.size()) {
            photoPaths.remove(position);
        }
    }

    public void clearSelectedImages() {
        photoPaths.clear();
    }

    public void clearAll() {
        clearSelectedImages();
    }

    public void clear() {
        clearSelectedImages();
    }

    public void reset() {
        clearSelectedImages();
    }

    // Image files

    public Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** A photo the server sent as Base64, or null when it is not one. */
    public Bitmap decodeImage(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /** The file's size in megabytes. */
    public double getFileSize(String path) {
        return new File(path).length() / (1024.0 * 1024.0);
    }

    /** Re-encodes the bitmap as JPEG at falling quality until it fits in maxBytes. */
    public Bitmap compressBitmap(Bitmap bitmap, int maxBytes) {
        byte[] bytes = toJpeg(bitmap, 100);
        for (int quality = 90; bytes.length > maxBytes && quality >= 10; quality -= 10) {
            bytes = toJpeg(bitmap, quality);
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public String toBase64(Bitmap bitmap) {
        return Base64.encodeToString(toJpeg(bitmap, 100), Base64.NO_WRAP);
    }

    public void saveBitmap(String path, Bitmap bitmap) {
        write(path, toJpeg(bitmap, 100));
    }

    public void writeBase64ToFile(String base64, String path) {
        try {
            write(path, Base64.decode(base64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    public void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            ErrorLogger.getInstance().logMessage(MediaContentProvider.class, "cannot delete " + file.getPath());
        }
    }

    /** MD5 of the file's bytes in lower-case hex, or "" when the file cannot be read. */
    public String getFileHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            ErrorLogger.getInstance().logException(e);
            return "";
        }
    }

    private static byte[] toJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static void write(String path, byte[] bytes) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
        }
    }
}
