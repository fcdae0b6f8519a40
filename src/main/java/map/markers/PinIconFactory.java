/*
 * Builds the ImageView markers placed on the map by rendering custom icon views to bitmaps through
 * BitmapUtils and wrapping them in ImageViews. Pin bitmaps are cached in two static arrays: one
 * for start and end pins, and one indexed by pin type 0 to 4. They stay cached until clearCache
 * empties them. buildPinView decides a pin's look, getPinBitmap renders and scales it, and
 * createPinIcon wraps the result.
 */
package map.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.view.PinView;

import app.order.OrderFacade;
import app.map2.MapSettings;
import app.vtm.selection.VtmCityManager;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import icons.FlagIconView;
import icons.NewAddressIconView;
import icons.ShiftIconView;
import icons.TimeIconView;
import icons.TitledIconView;

public abstract class PinIconFactory {

    /**
     * Index 0 holds the start pin and index 1 the end pin; both are filled lazily by
     * getBinaryPinBitmap and shared by all callers.
     */
    public static final Bitmap[] sharedPinBitmaps = new Bitmap[2]; // start, end

    // cached pin bitmaps by pin type
    public static final Bitmap[] indexedPinBitmaps = new Bitmap[5];

    /**
     * Nulls every cached entry in place, since both arrays are final, so the next getPinBitmap or
     * getBinaryPinBitmap call renders and stores a fresh bitmap.
     */
    public static void clearCache() {
        for (int i = 0; i < sharedPinBitmaps.length; i++) {
            sharedPinBitmaps[i] = null;
        }
        for (int i = 0; i < indexedPinBitmaps.length; i++) {
            indexedPinBitmaps[i] = null;
        }
    }

    /**
     * Renders a ShiftIconView and shows it at its natural bitmap size, with no scaling or caching.
     */
    public static ImageView createShiftIcon(Context context) {
        ShiftIconView icon = new ShiftIconView(context);
        Bitmap bitmap = BitmapUtils.getBitmapFromView(icon);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        return image;
    }

    public static ImageView createTimeIcon(Context context) {
        // Compose bitmap from time icon and pin and add to ImageView
        TimeIconView timeIcon = new TimeIconView(context);
        timeIcon.setDurationMinutes(OrderFacade.getInstance().getDurationMinutes());
        timeIcon.showAlert();
        Bitmap timeIconBitmap = BitmapUtils.getBitmapFromView(timeIcon);

        ImageView pinIcon = createPinIcon(1, false, context);
        pinIcon.buildDrawingCache();
        // The cast holds because createPinIcon wraps its bitmap in a BitmapDrawable.
        Bitmap pinIconBitmap = (((BitmapDrawable)pinIcon.getDrawable())).getBitmap();

        if (timeIconBitmap != null && pinIconBitmap != null) {
            int margin = (int)context.getResources().getDimension(R.dimen.nano_margin);
            Bitmap bitmap = BitmapUtils.combineBitmaps(timeIconBitmap, pinIconBitmap, margin);
            ImageView image = new ImageView(context);
            // The combined bitmap is laid out at the type 1 factor of 0.7, so a 100 by 160 bitmap
            // gets 70 by 112.
            image.setLayoutParams(new LinearLayout.LayoutParams(scaleForPin(bitmap.getWidth(), 1), scaleForPin(bitmap.getHeight(), 1)));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            return image;
        }
        return null;
    }

    /**
     * Point 7 lies outside the cached indices 0 to 4, so this pin is rendered fresh on every call.
     */
    public static Bitmap createDrawablePinBitmap(Context context) {
        PinView pinView = new PinView(context);
        pinView.setPoint(7);
        pinView.hideContent(false, null);
        return BitmapUtils.getBitmapFromView(pinView);
    }

    public static ImageView createDrawableIcon(Context context) {
        // Add drawable picture to ImageView
        Drawable drawable = new BitmapDrawable(context.getResources(), createDrawablePinBitmap(context));
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(drawable);
        return image;
    }

    public static ImageView createTitledIcon(Context context, boolean inDistrict, String title) {
        // Compose bitmap from titled icon and add to ImageView
        TitledIconView titledIcon = new TitledIconView(context);
        titledIcon.setTitle(title);
        titledIcon.setActive(inDistrict);
        titledIcon.showAlert();
        Bitmap bitmap = BitmapUtils.getBitmapFromView(titledIcon);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        return image;
    }

    public static ImageView createNewAddressIcon(Context context, NewAddress.NewAddressState state) {
        // Compose bitmap from icon of new address and add to ImageView
        NewAddressIconView newAddressIcon = new NewAddressIconView(context);
        newAddressIcon.setState(state);
        newAddressIcon.showAlert();
        Bitmap bitmap = BitmapUtils.getBitmapFromView(newAddressIcon);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        return image;
    }

    public static ImageView createFlagIcon(Context context) {
        // Compose bitmap from icon of flag and add to ImageView
        FlagIconView flagIcon = new FlagIconView(context);
        Bitmap bitmap = BitmapUtils.getBitmapFromView(flagIcon);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        return image;
    }

    /**
     * Returns the cached bitmap for this slot, or renders pinView and scales it with scaleForPin.
     * A point outside 0 to 4 throws ArrayIndexOutOfBoundsException. Once a slot is filled, the
     * passed pinView is ignored.
     */
    public static Bitmap getPinBitmap(int point, PinView pinView) {
        if (indexedPinBitmaps[point] != null)
            return indexedPinBitmaps[point];
        Bitmap pinBitmap = BitmapUtils.getBitmapFromView(pinView);
        // For point 2 a 200 pixel tall render becomes 100; for point 0 it becomes 180.
        int scaledHeight = scaleForPin(pinBitmap.getHeight(), point);
        int scaledWidth = scaleForPin(pinBitmap.getWidth(), point);
        Bitmap resizedBitmap = BitmapUtils.resizeBitmap(pinBitmap, scaledHeight, scaledWidth);
        if (resizedBitmap != null) {
            // Type 0 depends on the departure address and the time display chosen in buildPinView,
            // so it is rendered again on each call.
            if (point != 0) { // don't cache dynamical bitmap
                indexedPinBitmaps[point] = resizedBitmap;
            }
            return resizedBitmap;
        }
        // If resizing yields null, the unscaled render is returned and nothing is cached.
        return pinBitmap;
    }

    /**
     * Multiplies a size by its pin type's factor: type 0 uses 0.9, 1 uses 0.7, 2 uses 0.5, 3 uses
     * 0.75, 4 uses 0.65, and any other type uses 0. Sizes of zero or below return 0.
     */
    public static int scaleForPin(int value, int pinType) {
        if (value <= 0) {
            return 0;
        } else {
            // The compound assignment truncates the float product back to int, so 101 at type 1
            // gives 70.7, which returns as 70.
            value *= (pinType != 0 ?
                    pinType != 1 ?
                            pinType != 2 ?
                                    pinType != 3 ?
                                            pinType != 4 ?
                                                    0.0F:
                                                    0.65F:
                                            0.75F:
                                    0.5F:
                            0.7F:
                    0.9F);
            return value;
        }
    }

    /**
     * Mixes the raw bits of both floats with the 17 and 31 multiply-add pattern; 0.0 and 0.0 give
     * 17 * 31 * 31 = 16337. Because raw bits are used, 0.0 and -0.0 hash differently.
     */
    public static long hashCoordinates(float latitude, float longitude) {
        long hash = 17L;
        hash = hash * 31L + Float.floatToIntBits(latitude);
        hash = hash * 31L + Float.floatToIntBits(longitude);
        return hash;
    }

    public static Bitmap getBinaryPinBitmap(boolean start, Context context) {
        // Index 0 serves start pins and 1 serves end pins; these are stored unscaled, unlike
        // getPinBitmap's slots.
        if (sharedPinBitmaps[start ? 0 : 1] != null)
            return sharedPinBitmaps[start ? 0 : 1];
        PinView pinView = new PinView(context);
        pinView.setPoint(start ? 0 : 1);
        pinView.hideContent(false, null);
        Bitmap bitmap = BitmapUtils.getBitmapFromView(pinView);
        sharedPinBitmaps[start ? 0 : 1] = bitmap;
        return bitmap;
    }

    /**
     * Configures a PinView for the given type without rendering it; getPinBitmap turns it into a
     * bitmap.
     */
    public static PinView buildPinView(int point, boolean addTimePin, Context context) {
        PinView pinView = new PinView(context);
        pinView.hideContent(false, null);
        pinView.setStrokeWidth(point);
        switch (point) {
            case 0:
                AddressBeforeCreating depAddress = OrderFacade.getInstance().getDepartureAddress();
                CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
                // Checks the departure address against the selected city and the map centre, with
                // the zoom limit multiplied by 1000. Only an allowed address gets the type 0 look,
                // which may show time.
                if (TaxiCompanyRepository.getInstance().checkAddressAllowed(depAddress, cityInfo, MapSettings.getInstance().getCenterPosition(), MapSettings.getInstance().getZoomLimit() * 1000)) {
                    // departure address allowed: pin may show time
                    pinView.setNeedToShowTimeInPin(addTimePin);
                    pinView.setPoint(0);
                    pinView.resetRequest();
                    if (AuthManager.getInstance().hasStoredPhone())
                        pinView.updatePin(true);
                } else {
                    // A disallowed address gets the point 4 look, but getPinBitmap still treats it
                    // as type 0, so it is scaled by 0.9 and not cached.
                    pinView.setNeedToShowTimeInPin(false);
                    pinView.setPoint(4);
                    pinView.resetRequest();
                }
                break;
            case 1:
            // Types 3 and 4 share the point 1 look but keep their own cache slot and factor, so
            // they render at 0.75 or 0.65 instead of 0.7.
            case 3:
            case 4:
                pinView.setNeedToShowTimeInPin(false);
                pinView.setPoint(1); // pin
                break;
            case 2: // fixed icon
                pinView.hideLayers();
                pinView.setNeedToShowTimeInPin(false);
                break;
            default:
                break;
        }
        return pinView;
    }

    /**
     * The layout size is the drawable's intrinsic size times the type's factor, so an intrinsic
     * width of 90 at type 0 is laid out at 81.
     */
    public static ImageView createPinIcon(int point, boolean addTimePin, Context context) {
        PinView pinView = buildPinView(point, addTimePin, context);
        Bitmap bitmap = getPinBitmap(point, pinView);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(scaleForPin(drawable.getIntrinsicWidth(), point), scaleForPin(drawable.getIntrinsicHeight(), point)));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(drawable);
        image.setTag(pinView.getMinutesTag());
        return image;
    }

    /**
     * Start and end icons reuse the shared cached bitmaps and are laid out at the drawable's
     * intrinsic size, with no pin-type scaling.
     */
    public static ImageView createBinaryIcon(boolean start, Context context) {
        Bitmap bitmap = getBinaryPinBitmap(start, context);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        ImageView image = new ImageView(context);
        image.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(drawable);
        return image;
    }

}
