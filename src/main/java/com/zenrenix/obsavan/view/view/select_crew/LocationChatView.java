/*
 * Turns a device location into an outgoing client-to-driver chat message that carries its
 * coordinates, and adjusts a location button's margins on some devices. createLocationMessage
 * formats the location through formatLocation, wraps the two numbers in a coords payload between
 * ### markers, and marks the message as sending with id -1. formatLocation fixes each coordinate
 * to six decimal digits.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.order.OrderFacade;
import app.ui.base.BaseCustomView;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import java.util.Date;

public abstract class LocationChatView extends BaseCustomView {

    public LocationChatView(Context context) {
        super(context);
    }

    public LocationChatView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    public ChatMessage createLocationMessage(@Nullable Location location) {
        if (location == null) {
            return null;
        }

        String locationString = formatLocation(location);
        if (locationString == null) {
            return null;
        }

        // formatLocation joins with ", ", so the split gives two parts, e.g. "55.750000" and "
        // 37.600000", producing ###{"coords":[55.750000, 37.600000]}###; any other part count
        // leaves the plain text as the message.
        String[] latlgn = locationString.split(",");
        if (latlgn.length == 2) {
            locationString = String.format("###{\"coords\":[%1$s,%2$s]}###", latlgn[0], latlgn[1]);
        }

        ChatMessage message = new ChatMessage(locationString);
        message.setStatus(ChatMessage.Status.SENDING);
        message.setId(-1L);
        message.setSenderType(ChatMessage.SenderType.CLIENT);
        message.setReceiverType(ChatMessage.SenderType.DRIVER);

        ObsavanTimeZone timeZone = OrderFacade.getInstance().getDepartureTimezone2();
        // Without a departure time zone the message carries no time at all.
        if (timeZone != null) {
            message.setTime(DateTimeHelper.formatIsoDate(new Date(), timeZone));
        }

        return message;
    }

    @Nullable
    public String formatLocation(@Nullable Location location) {
        if (location == null) {
            return null;
        }

        // округление
        String latitude = String.valueOf(NumberUtils2.round(location.getLatitude(), 6));
        String longitude = String.valueOf(NumberUtils2.round(location.getLongitude(), 6));

        // добавление нулей в конце после округления
        if (latitude.contains(".")) {
            // Pads each fraction to six digits after rounding, e.g. 55.75 becomes "55.750000"; a
            // fraction of six or more digits is kept as it is.
            String lHead = latitude.substring(0, latitude.indexOf("."));
            String lTail = latitude.substring(latitude.indexOf(".") + 1);
            latitude = lHead + "." + (lTail.length() < 6
                    ? lTail + TextHelper.repeat("0", 6 - lTail.length())
                    : lTail
            );
        }
        if (longitude.contains(".")) {
            String lHead = longitude.substring(0, longitude.indexOf("."));
            String lTail = longitude.substring(longitude.indexOf(".") + 1);
            longitude = lHead + "." + (lTail.length() < 6
                    ? lTail + TextHelper.repeat("0", 6 - lTail.length())
                    : lTail
            );
        }

        // Latitude comes first, separated from longitude by a comma and a space, which the split
        // in createLocationMessage relies on.
        return latitude + ", " + longitude;
    }

    public void setLocationButtonMargins(@Nullable View locationButtonClickable) {
        // Only on SDK 36 or newer, with the SystemUtils auto-start check true and a non-null view,
        // are the top and bottom margins set to -1 dp; otherwise the margins are left alone.
        if (Build.VERSION.SDK_INT >= 36
                && SystemUtils.hasMiuiAutoStart()
                && locationButtonClickable != null) {
            int topMarginPx = ScreenUtils.dpToPx(-1);
            ViewAnimations.setMargin(locationButtonClickable, topMarginPx, ViewAnimations.MarginSide.TOP);

            int bottomMarginPx = ScreenUtils.dpToPx(-1);
            ViewAnimations.setMargin(locationButtonClickable, bottomMarginPx, ViewAnimations.MarginSide.BOTTOM);
        }
    }
}
