/*
 * Turns raw guide-screen entries into ImageWithText items ordered by their num field. Each entry
 * is re-parsed from its toString form as JSON. Each of num, subject, text and src is read in its
 * own try block, so a missing or wrongly typed field only logs an error and keeps its default (0
 * or empty) instead of dropping the entry.
 */
package app.discount;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.guide.ImageWithText;
import logging.ErrorLogger;

/**
 * Парсинг гайдов из настроек
 */
public abstract class GuideScreenParser {
    public static List parseGuideScreens(List guides) {
        List<ImageWithText> result = new ArrayList<>();

        if(guides != null) {
            for (Object o : guides) {
                // A toString that is not valid JSON makes Gson throw here, outside the per-field
                // catches, which ends the whole parse.
                JsonObject jobj = new Gson().fromJson(o.toString(), JsonObject.class);

                if (jobj != null && jobj.isJsonObject()) {
                    int num = 0;
                    String subject = "";
                    String text = "";
                    String imagePath = "";

                    try {
                        num = jobj.get("num").getAsInt();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        subject = jobj.get("subject").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        text = jobj.get("text").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        imagePath = jobj.get("src").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }

                    // An entry is kept when any of image, subject or text is non-empty; an entry
                    // with only num is dropped.
                    if (!TextUtils.isEmpty(imagePath) || !TextUtils.isEmpty(subject) || !TextUtils.isEmpty(text)) {
                        result.add(new ImageWithText(num, imagePath, subject, text));
                    }
                }
            }
        }

        // Collections.sort is stable, so entries with equal num, including the default 0, keep
        // their input order.
        Collections.sort(result, getGuideComparator());
        return result;
    }

    public static Comparator getGuideComparator() {
        return (o1, o2) -> compareGuideScreens((ImageWithText) o1, (ImageWithText) o2);
    }

    public static int compareGuideScreens(ImageWithText o1, ImageWithText o2) {
        return Integer.compare(o1.getNum(), o2.getNum());
    }
}
