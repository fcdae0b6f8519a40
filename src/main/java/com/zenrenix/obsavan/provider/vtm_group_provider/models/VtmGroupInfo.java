/*
 * Maps the service-group reply through Gson: the list of services, the limited-mode flag and a
 * nested options object. Missing keys leave the list and the options null and the flags false, so
 * callers of getVtmList and getOptions must allow for null.
 */
package com.zenrenix.obsavan.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The group of taxi services (VTMs) the app serves, with the group's own options.
 */
@Keep
public class VtmGroupInfo {

    @SerializedName("vtm_list")
    private ArrayList<VtmInfo> vtmList;

    @SerializedName("can_use_limited_mode")
    private boolean canUseLimitedMode;

    @SerializedName("options")
    private Options options;

    public ArrayList<VtmInfo> getVtmList() {
        return vtmList;
    }

    public boolean isCanUseLimitedMode() {
        return canUseLimitedMode;
    }

    public Options getOptions() {
        return options;
    }

    @Keep
    public static class Options {

        /**
         * Whether the metrics option is on for the group; false when the key is absent.
         */
        @SerializedName("use_yandex_metric")
        private boolean useYandexMetric;

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
