/*
 * Loads drawables from resources as mutated drawables and tints them through DrawableCompat,
 * either with one colour or with a list that switches to a second colour while pressed or
 * selected. Many public methods only forward to getDrawable or to one of the getTintedDrawable
 * overloads. The bitmap helpers render drawables or views into ARGB_8888 bitmaps, then resize,
 * rotate, stack, overlay or crop them to a circle. The colour helpers measure brightness and
 * luminance and blend or fade colours. Some methods take their context from
 * ObsavanApplication.instance() instead of a parameter, so colours there resolve against the
 * application's theme.
 */
package com.zenrenix.obsavan.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenrenix.obsavan.ObsavanApplication;

/**
 * Drawables loaded and tinted from resources, and the bitmap and colour work of the map markers
 * and screens.
 */
public final class BitmapUtils {

    /** Where setButtonIcon puts the icon relative to the button's text. */
    public enum IconPosition {
        START, TOP, END, BOTTOM
    }

    /** Heading of a marker whose direction is unknown. */
    private static final float DEFAULT_ANGLE = 0f;

    private BitmapUtils() {
    }

    // Drawables from resources

    public static Drawable getDrawable(Context context, int drawableRes) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource; a resource that yields no drawable returns null.
        return drawable != null ? drawable.mutate() : null;
    }

    /**
     * Each method from here through getTinted returns getDrawable unchanged; getTinted applies no
     * tint.
     */
    public static Drawable loadDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable loadIcon(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getIcon(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getCheckIcon(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getTinted(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static BitmapDrawable getBitmapDrawable(Context context, int drawableRes) {
        // When the resource is a BitmapDrawable, the new drawable shares its bitmap rather than a
        // copy (see drawableToBitmap).
        return new BitmapDrawable(context.getResources(), drawableToBitmap(getDrawable(context, drawableRes)));
    }

    /** The drawable tinted with one colour resource. */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        // valueOf builds a list with the same colour in every state; getColor resolves the
        // resource against the given context's theme.
        return tint(getDrawable(context, drawableRes), ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)));
    }

    /**
     * Each method from here through tintDrawable(Context, int, int) forwards to the three-argument
     * getTintedDrawable.
     */
    public static Drawable loadTintedDrawable(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    public static Drawable getTintedIcon(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    public static Drawable loadTintedIcon(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    public static Drawable getTintedCheckIcon(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    public static Drawable getColoredDrawable(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    public static Drawable getBackDrawable(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    /** A copy of the drawable tinted with a colour resource of the application. */
    public static Drawable tintDrawable(Drawable drawable, int colorRes) {
        if (drawable == null) {
            return null;
        }
        // The colour resolves against the application context, not against any activity's theme.
        Context context = ObsavanApplication.instance();
        return tint(drawable.mutate(), ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)));
    }

    /** The drawable tinted with one colour, and with another while pressed. */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        int pressedColor = ContextCompat.getColor(context, pressedColorRes);
        // A ColorStateList takes the first row whose states match, and the empty row matches every
        // state, so it must stay last. Pressed or selected gives pressedColor; for example, a
        // drawable that is only enabled falls through to the empty row and gets color.
        ColorStateList tints = new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
                new int[]{pressedColor, pressedColor, color});
        return tint(getDrawable(context, drawableRes), tints);
    }

    /**
     * Each method from here through the four-argument tintDrawable forwards to the pressed-colour
     * getTintedDrawable.
     */
    public static Drawable getTintedStateDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getStateTintedDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable loadStateTintedDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getStateDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getSelectorDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getColorStateDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createStateDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createPressableDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createTintedBackground(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createTintedDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createTintedIcon(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createTintedStateDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedDrawable(context, drawableRes, colorRes, pressedColorRes);
    }

    /** The icon tinted with a colour resource, laid over a plain background of the given colour. */
    public static Drawable loadTintedDrawableWithColor(int drawableRes, int colorRes, int backgroundColor) {
        Context context = ObsavanApplication.instance();
        // LayerDrawable draws its layers in array order, so the colour fills the bounds first and
        // the icon is drawn over it. backgroundColor is a colour value, while colorRes is a
        // resource id.
        return new LayerDrawable(new Drawable[]{new ColorDrawable(backgroundColor), getTintedDrawable(context, drawableRes, colorRes)});
    }

    /**
     * These three forward to loadTintedDrawableWithColor.
     */
    public static Drawable loadTintedDrawableOnColor(int drawableRes, int colorRes, int backgroundColor) {
        return loadTintedDrawableWithColor(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedIconOnBackground(int drawableRes, int colorRes, int backgroundColor) {
        return loadTintedDrawableWithColor(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getColoredBackDrawable(int drawableRes, int colorRes, int backgroundColor) {
        return loadTintedDrawableWithColor(drawableRes, colorRes, backgroundColor);
    }

    /** A plain background of the colour resource at the given opacity (0..1). */
    public static Drawable createAlphaBackground(Context context, int colorRes, float alpha) {
        // The opacity multiplies the resource's own alpha. For example, an opaque colour at 0.5
        // gives Math.round(127.5) = 128.
        return new ColorDrawable(adjustAlpha(ContextCompat.getColor(context, colorRes), alpha));
    }

    public static void setTint(ImageView imageView, int color) {
        // The tint is set on the ImageView rather than on its drawable, so it also applies to
        // images set later.
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }

    public static void setButtonIcon(TextView button, int drawableRes, IconPosition position, Context context) {
        Drawable icon = getDrawable(context, drawableRes);
        // Relative slots follow the layout direction, so START is on the right in right-to-left
        // layouts. The icon keeps its intrinsic size, and the three slots that are not chosen are
        // set to null, which removes any icons placed there before.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                position == IconPosition.START ? icon : null,
                position == IconPosition.TOP ? icon : null,
                position == IconPosition.END ? icon : null,
                position == IconPosition.BOTTOM ? icon : null);
    }

    private static Drawable tint(Drawable drawable, ColorStateList tints) {
        if (drawable == null) {
            return null;
        }
        // wrap lets setTintList work on older platform versions. The tint goes on the returned
        // drawable, which the caller must use.
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, tints);
        return wrapped;
    }

    // Bitmaps

    public static Bitmap loadBitmap(int drawableRes, Context context, int scale) {
        Bitmap bitmap = drawableToBitmap(getDrawable(context, drawableRes));
        // Only a scale above 1 resizes; 1, 0 or a negative value returns the rendered bitmap as it
        // is. resizeBitmap takes the height first: a 48×24 bitmap at scale 2 becomes
        // resizeBitmap(bitmap, 48, 96), which is 96 wide and 48 high.
        return scale > 1 ? resizeBitmap(bitmap, bitmap.getHeight() * scale, bitmap.getWidth() * scale) : bitmap;
    }

    /** The bitmap of a marker drawable of the application; the marker keeps its drawable size. */
    public static Bitmap loadScaledBitmap(int drawableRes, float distance, boolean scaled) {
        Bitmap bitmap = drawableToBitmap(getDrawable(ObsavanApplication.instance(), drawableRes));
        // Without scaled, the result may be the drawable's own bitmap; scaled returns a mutable
        // copy.
        return scaled ? copyBitmap(bitmap) : bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap, not a copy, so drawing on the result changes
        // the drawable's image.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and the overload raises each side to at
        // least 1 pixel.
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // createBitmap rejects sizes of zero or below, hence the lower limit of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable stretches to fill the bitmap, and its bounds stay changed after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // getConfig can return null, so ARGB_8888 is used then; true makes the copy mutable.
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    /** Draws the view at its laid-out size, measuring it first when it has never been laid out. */
    public static Bitmap getBitmapFromView(View view) {
        // A view that has never been laid out has zero size. Measuring with UNSPECIFIED lets it
        // take the size it wants, and layout at 0,0 applies that size so that draw renders
        // something.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap createBitmapFromView(View view) {
        return getBitmapFromView(view);
    }

    public static Bitmap fromView(View view) {
        return getBitmapFromView(view);
    }

    public static Bitmap renderToBitmap(View view) {
        return getBitmapFromView(view);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int height, int width) {
        // createScaledBitmap takes the width first, so the arguments swap back here; true turns on
        // filtering.
        return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
    }

    /**
     * Takes the width before the height, unlike resizeBitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return resizeBitmap(bitmap, height, width);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        return rotateBitmap(bitmap, angle, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle, boolean filter) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Rotation is about the origin, and createBitmap sizes the result to the rotated bounds.
        // For example, 90° turns a 40×20 bitmap into 20×40.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);
    }

    /** The first bitmap above the second, centred, with the margin between them. */
    public static Bitmap combineBitmaps(Bitmap top, Bitmap bottom, int margin) {
        int width = Math.max(top.getWidth(), bottom.getWidth());
        // The canvas is as wide as the wider bitmap and as high as both heights plus the margin.
        // For example, a 40×40 top, margin 4 and a 60×20 bottom give 60×64, with the top drawn at
        // x = 10.
        Bitmap result = Bitmap.createBitmap(width, top.getHeight() + margin + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, 0, null);
        canvas.drawBitmap(bottom, (width - bottom.getWidth()) / 2f, top.getHeight() + margin, null);
        return result;
    }

    /** The second bitmap drawn centred over a copy of the first. */
    public static Bitmap overlay(Bitmap base, Bitmap over) {
        // For example, a 48×48 base with a 24×24 bitmap over it gives a 48×48 result with the
        // second bitmap at (12, 12). When the second bitmap is larger, the base is the one
        // centred.
        Bitmap result = Bitmap.createBitmap(Math.max(base.getWidth(), over.getWidth()),
                Math.max(base.getHeight(), over.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, (result.getWidth() - base.getWidth()) / 2f, (result.getHeight() - base.getHeight()) / 2f, null);
        canvas.drawBitmap(over, (result.getWidth() - over.getWidth()) / 2f, (result.getHeight() - over.getHeight()) / 2f, null);
        return result;
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The circle's diameter is the shorter side. The shader shift below centres the source on
        // the square: for a 100×60 bitmap the size is 60 and the shift is (-20, 0).
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix shift = new Matrix();
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        // Anti-aliasing smooths the edge; pixels outside the circle stay transparent.
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /**
     * Both getters return the same constant heading of 0.
     */
    public static float getDefaultAngle() {
        return DEFAULT_ANGLE;
    }

    public static float getDefaultRotation() {
        return DEFAULT_ANGLE;
    }

    // Colours

    /** Average brightness (0..255) of the bitmap, reading every step-th pixel in each direction. */
    public static int calculateBrightness(Bitmap bitmap, int step) {
        // A step of 0 would never advance the loops, so any step below 1 becomes 1. For example, a
        // 100×100 bitmap with step 10 reads 100 pixels. The sum is a long so that large bitmaps do
        // not overflow it.
        step = Math.max(step, 1);
        long sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                sum += getBrightness(bitmap.getPixel(x, y));
                count++;
            }
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    /** The average colour of the drawable. */
    public static int getDominantColor(Context context, int drawableRes) {
        // The drawable is rendered, scaled down with filtering to a single pixel, and that pixel's
        // ARGB value, alpha included, is returned.
        Bitmap pixel = Bitmap.createScaledBitmap(drawableToBitmap(getDrawable(context, drawableRes)), 1, 1, true);
        return pixel.getPixel(0, 0);
    }

    /** The colour at the middle of the drawable's bottom edge. */
    public static int getBottomColor(Context context, int drawableRes) {
        Bitmap bitmap = drawableToBitmap(getDrawable(context, drawableRes));
        // Reads the last row at half the width: a 24×24 bitmap gives pixel (12, 23).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 1);
    }

    public static int getBrightness(int color) {
        // The weights add up to 1000, so the result stays in 0..255, and integer division drops
        // the fraction; alpha is ignored. For example, pure red gives 255 × 299 / 1000 = 76.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    public static double getLuminance(int color) {
        // This gives relative luminance in 0..1 with gamma removed, so it does not scale in step
        // with getBrightness.
        return ColorUtils.calculateLuminance(color);
    }

    public static int darken(int color, float factor) {
        // Factor 0 keeps the colour, 1 gives black, and values in between blend each channel,
        // alpha included, linearly.
        return ColorUtils.blendARGB(color, Color.BLACK, factor);
    }

    public static int lighten(int color, float factor) {
        // Factor 0 keeps the colour and 1 gives white.
        return ColorUtils.blendARGB(color, Color.WHITE, factor);
    }

    public static int adjustAlpha(int color, float alpha) {
        // alpha is expected in 0..1. setAlphaComponent rejects a product outside 0..255, for
        // example an opaque colour with alpha 1.5.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
    }
}
