/*
 * Reads the discount and guide screen options from CustomizationManager by fixed keys and hands
 * them on in usable form.
 */
package app.discount;

import java.util.List;

import app.customization.CustomizationManager;

/**
 * Получение опций для экрана скидок через CustomizationManager
 */
public abstract class DiscountSettings {
    public static boolean isDiscountEnabled() {
        return CustomizationManager.getInstance()
                .getBoolean("enable_discount");
    }

    public static String getDiscountImage() {
        // The customized image path gets the server option "discount_image" appended as its asset
        // suffix, so the same key is read from two sources.
        return AssetPath.attachAsset(CustomizationManager.getInstance().getString(
                "discount_image"), "discount_image");
    }

    public static int getDiscountDaysCycle() {
        return CustomizationManager.getInstance().getInt(
                "discount_days_cycle");
    }

    public static List getGuideScreens() {
        // Raw entries become ImageWithText items sorted by num.
        return GuideScreenParser.parseGuideScreens(CustomizationManager.getInstance().
                getObjectArray("guide_screens"));
    }

    public static boolean isGuideScreensEnabled() {
        return CustomizationManager.getInstance().getBoolean(
                "guide_screens_enabled");
    }
}
