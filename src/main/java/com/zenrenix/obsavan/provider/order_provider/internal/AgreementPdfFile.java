/*
 * Keeps one agreement PDF in an offer folder under the app cache directory and turns its first
 * page into an image. saveAgreementFromBase64 decodes text into bytes for saveAgreement, which
 * writes the file. loadAgreementBitmap renders that file, getAgreementUri gives its location as a
 * URI, and deleteAgreement removes the file and then the folder. Each method that touches the file
 * builds its path from getOfferDirectory, so a load or URI only finds something after a successful
 * save.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.ErrorLogger;

public abstract class AgreementPdfFile {

    private static final String FILE_NAME = "agreement";
    private static final String FILE_EXTENSION = ".pdf";

    /**
     * Null or empty input returns false and leaves any stored agreement alone; otherwise the
     * result is whatever saveAgreement returns for the decoded bytes.
     */
    public static boolean saveAgreementFromBase64(final String base64) {

        if (base64 != null && !base64.isEmpty()) {

            byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
            return saveAgreement(decodedBytes);
        }

        return false;
    }

    public static void deleteAgreement() {

        File dir = getOfferDirectory();
        File file = new File(dir, FILE_NAME + FILE_EXTENSION);

        if( file.exists()) {
            file.delete();
        }

        // File.delete removes a directory only when it is empty, so the agreement file is deleted
        // first; any other file left in the folder keeps the folder in place.
        if( dir.exists()) {
            dir.delete();
        }
    }

    @Nullable
    public static Bitmap loadAgreementBitmap() {

        File file = new File(getOfferDirectory(), FILE_NAME + FILE_EXTENSION);
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page pdfPage = null;

        try {

            // Opening throws if no agreement has been saved, which lands in the catch below and
            // makes the method return null.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            pdfRenderer = new PdfRenderer(fileDescriptor);

            int imageWidth = ScreenUtils.getScreenWidth();
            // The bitmap always has a 4:5 width-to-height ratio whatever the page shape; for
            // example, a width of 720 gives a height of 900.
            int imageHeight = (int) (imageWidth * 1.25f);
            // ARGB_8888 takes 4 bytes per pixel, so 1080×1350 needs about 5.8 MB.
            Bitmap imageBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            // Only page 0 is rendered; with no clip and no transform, PdfRenderer maps the page
            // bounds onto the whole bitmap.
            pdfPage = pdfRenderer.openPage(0);
            int renderModeId = PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY;
            pdfPage.render(imageBitmap, null, null, renderModeId);

            // The finally block still runs after this return, so the page, renderer and descriptor
            // are closed before the bitmap reaches the caller.
            return imageBitmap;

        } catch (Exception e) {

	        ErrorLogger.getInstance().logException(e);
        } finally {

            // Resources close in reverse order of opening, and each is null-checked because an
            // earlier step may have thrown before it was created.
            if( pdfPage != null) {
                pdfPage.close();
            }
            if( pdfRenderer != null) {
                pdfRenderer.close();
            }

            if( fileDescriptor != null) {
                try {

                    fileDescriptor.close();
                } catch (Exception e) {

	                ErrorLogger.getInstance().logException(e);
                }
            }
        }

        return null;
    }

    public static File getOfferDirectory() {

        File offersDir = ObsavanApplication.instance().getCacheDir();
        File offerDir = new File(offersDir, "offer");

        return offerDir;
    }

    /**
     * Builds a file: URI string for the expected location whether or not the file exists.
     */
    public static String getAgreementUri() {

        File dir = getOfferDirectory();
        File file = new File(dir, FILE_NAME + FILE_EXTENSION);
        return file.toURI().toString();
    }

    public static boolean saveAgreement(byte[] data) {
        boolean result = false;

        FileOutputStream oStream = null;

        File dir = getOfferDirectory();
        // If the folder neither exists nor can be created, nothing is written and the method
        // returns false.
        if (dir.exists() || dir.mkdirs()) {

            File file = new File(dir, FILE_NAME + FILE_EXTENSION);

            boolean canExist = true;
            // An existing agreement is deleted before writing; if that delete fails, canExist
            // stays false, nothing is written and the result stays false.
            if( file.exists()) {
                canExist = file.delete();
            }
            if( canExist) {

                try {

                    oStream = new FileOutputStream(file, false);
                    oStream.write(data);
                    oStream.flush();

                    result = true;

                } catch (Exception e) {
	                ErrorLogger.getInstance().logException(e);

                    result = false;
                } finally {

                    if( oStream != null) {
                        try {
                            oStream.close();
                        } catch (IOException e) {
	                        ErrorLogger.getInstance().logException(e);
                        }
                    }
                }
            }
        }

        return result;
    }
}
