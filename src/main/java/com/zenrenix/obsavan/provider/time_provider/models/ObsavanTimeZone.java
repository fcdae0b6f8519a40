/*
 * Models a time zone as a name plus a UTC offset in minutes, read by Gson from "timezone" and
 * "utc_offset". Equality, hashing and ordering use only the offset, so zones with different names
 * but the same offset are equal and sort together. CURRENT is built once when the class loads,
 * from the device's raw offset, and has no name.
 */
package com.zenrenix.obsavan.provider.time_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

@Keep
public class ObsavanTimeZone implements Comparable<ObsavanTimeZone>
{
    public static final ObsavanTimeZone CURRENT;

    static {
        // getRawOffset leaves out daylight saving; dividing milliseconds by 1000 and by 60 gives
        // minutes, for example 10800000 becomes 180.
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        CURRENT = new ObsavanTimeZone(timeZone.getRawOffset()/1000/60);
    }

    @SerializedName("timezone")
    private String name;
    @SerializedName("utc_offset")
    private int offset;

    /**
     * Gives Gson a no-argument constructor to instantiate through before it sets the fields.
     */
    private ObsavanTimeZone(){}

    public ObsavanTimeZone(String name, int offset)
    {
        setName(name);
        setOffset(offset);
    }

    public ObsavanTimeZone(int offset) {
        setOffset(offset);
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    @NonNull
    public String toString() {
        return "TimeZone: " + getName() + " offset: " + getOffset(); }

    @Override
    public boolean equals(Object o) {
        if ( !(o instanceof ObsavanTimeZone) )
            return false;
        ObsavanTimeZone tz = (ObsavanTimeZone) o;
        return tz.offset == offset;
    }

    @Override
    public int hashCode() {
        return offset;
    }

    @Override
    public int compareTo(ObsavanTimeZone val) {
        // Comparing rather than subtracting means extreme offsets cannot overflow int; for
        // example, 180 against -60 returns 1.
        return offset > val.getOffset() ? 1 : (val.getOffset() > offset ? -1 : 0);
    }
}
