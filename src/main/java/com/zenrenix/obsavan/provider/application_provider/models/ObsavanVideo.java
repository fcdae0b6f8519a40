/*
 * Holds one video entry read by Gson, made up of its number, enabled flag and duration, and maps
 * an enabled entry to a file name.
 */
package com.zenrenix.obsavan.provider.application_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class ObsavanVideo {
    @SerializedName("num")
    private int num;

    @SerializedName("enable")
    private boolean enabled;

    @SerializedName("duration")
    private int duration;

    public int getNum() {
        return num;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only numbers 1 to 5 have a name, so num 3 gives vid_3; any other number, or a disabled
     * entry, gives null, which callers must handle.
     */
    public String getFileName() {
        if(enabled){
            switch (num) {
                case 1:
                    return "vid_1";
                case 2:
                    return "vid_2";
                case 3:
                    return "vid_3";
                case 4:
                    return "vid_4";
                case 5:
                    return "vid_5";
                default:
                    return null;
            }
        }else{
            return null;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "ObsavanVideo{" +
                "num=" + num +
                ", enabled=" + enabled +
                ", duration=" + duration +
                '}';
    }
}
