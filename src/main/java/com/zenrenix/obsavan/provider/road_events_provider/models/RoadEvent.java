/*
 * Holds one road event in app form, built from a RoadEventResponse. The type id is resolved to a
 * RoadEventType through RoadEventsRepository, the compact date strings are parsed into Dates, and
 * latitude and longitude are wrapped in a MapGeoPosition. Instances offer no setters, so they are
 * read-only after construction.
 */
package com.zenrenix.obsavan.provider.road_events_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.Date;

import crew.gps.RoadEventsRepository;

@Keep
public class RoadEvent
{
    private long id;
    private RoadEventType type;
    private Date startTime;
    private Date finishTime;
    private MapGeoPosition position;
    private String comment;


    public RoadEvent(RoadEventResponse response)
    {
        // A null response leaves every field at its default: id 0, and a null type, times,
        // position and comment.
        if (response == null){
            return;
        }

        this.id = response.getId();
        this.type = RoadEventsRepository.getInstance().findEventType(response.getTypeId());


        String startTime_ = response.getStartTime();
        // A null or empty time string leaves that Date null, so a caller such as
        // RoadEventsHelper.filterActive can receive null start or finish times.
        if (!TextUtils.isEmpty(startTime_)){
            this.startTime = DateTimeHelper.parseCompactDateOrNow(startTime_);
        }

        String finishTime_ = response.getFinishTime();
        if (!TextUtils.isEmpty(finishTime_)){
            this.finishTime = DateTimeHelper.parseCompactDateOrNow(finishTime_);
        }


        this.position = new MapGeoPosition(response.getLatitude(), response.getLongitude());

        this.comment = response.getComment();
    }

    public String getComment()
    {
        return comment;
    }

    public Date getFinishTime()
    {
        return finishTime;
    }

    public long getId()
    {
        return id;
    }

    public MapGeoPosition getPosition()
    {
        return position;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public RoadEventType getType()
    {
        return type;
    }
}
