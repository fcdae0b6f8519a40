/*
 * Describes one road-event type (id, name, duration and icon) built from a RoadEventTypeResponse,
 * and supplies map marker bitmaps. The payload's icon number is kept as iconId and is also mapped
 * to a drawable resource. Marker bitmaps are decoded from those drawables, shrunk by SCALE_FACTOR,
 * and cached in a static map shared by every caller.
 */
package com.zenrenix.obsavan.provider.road_events_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

@Keep
public class RoadEventType
{
    private long id;
    private String name;
    private int duration;
    private int iconId;
    private int iconResource;

    public RoadEventType(RoadEventTypeResponse payload)
    {
        if (payload == null){
            return;
        }

        this.id = payload.getId();
        this.name = payload.getName();
        this.duration = payload.getDuration();
        this.iconResource = initIconResource(payload.getIcon());
        this.iconId = payload.getIcon();
    }


    /**
     * The argument goes through the same switch as icon numbers in initIconResource. If decoding
     * or resizing yields null, the method returns null and caches nothing, so the next call tries
     * again. A successful bitmap is stored and reused on later calls.
     */
    public static Bitmap getMapIconDrawable(int typeId)
    {
        Bitmap mapIcon_ = mapIcons.get(typeId);
        if (mapIcon_ != null){
            return mapIcon_;
        }


        int iconResource_ = initIconResource(typeId);

        mapIcon_ = BitmapFactory.decodeResource(ObsavanApplication.instance().getResources(), iconResource_);
        if (mapIcon_ == null){
            return null;
        }


        // The height-derived size is passed before the width-derived one, and the warning
        // suppression covers that argument order.
        @SuppressWarnings("SuspiciousNameCombination")
        Bitmap scaledMapIcon_ = BitmapUtils.resizeBitmap(mapIcon_,
                getScaledParameter(mapIcon_.getHeight()), getScaledParameter(mapIcon_.getWidth()));
        if (scaledMapIcon_ == null){
            return null;
        }

        mapIcons.put(typeId, scaledMapIcon_);
        return scaledMapIcon_;
    }

    /**
     * Only 1, 2 and 3 have their own drawables; 0, negative numbers and any other value fall back
     * to the type-0 drawable.
     */
    private static int initIconResource(int iconId)
    {
        switch (iconId)
        {
            case 1:     return R.drawable.ic_road_event_type_1;
            case 2:     return R.drawable.ic_road_event_type_2;
            case 3:     return R.drawable.ic_road_event_type_3;
            default:    return R.drawable.ic_road_event_type_0;
        }
    }
    /**
     * Divides by 1.5 and truncates toward zero, so 48 becomes 32 and 50 becomes 33.
     */
    private static int getScaledParameter(int value)
    {
        return (int)(value / SCALE_FACTOR);
    }

    public int getDuration()
    {
        return duration;
    }

    public int getIconId()
    {
        return iconId;
    }

    public int getIconResource()
    {
        return iconResource;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }


    private static final Map<Integer, Bitmap> mapIcons = new HashMap<>();
    private static final double SCALE_FACTOR = 1.5;

}
