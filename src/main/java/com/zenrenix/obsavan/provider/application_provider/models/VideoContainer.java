/*
 * Wraps a list of videos and picks out the ones that are enabled.
 */
package com.zenrenix.obsavan.provider.application_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

@Keep
public class VideoContainer {
    public static final int MAX_SIZE = 5;

    private final List<ObsavanVideo> list;


    /**
     * Keeps the given list reference, so later changes made by the caller show through
     * getUsedVideos.
     */
    public VideoContainer(List<ObsavanVideo> videoList) {
        this.list = videoList;
    }


    /**
     * Returns null for a null or empty list, but a new and possibly empty list when items exist,
     * keeping their order and skipping null entries.
     */
    public ArrayList<ObsavanVideo> getUsedVideos() {

        if (!ArrayUtils.isNullOrEmpty(list)) {
            ArrayList<ObsavanVideo> usedVideos = new ArrayList<>();
            for (ObsavanVideo item : list) {
                if(item != null && item.isEnabled()){
                    usedVideos.add(item);
                }
            }
            return usedVideos;
        } else {
            return null;
        }
    }
}
