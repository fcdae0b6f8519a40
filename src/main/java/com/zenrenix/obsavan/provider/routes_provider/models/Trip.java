package com.zenrenix.obsavan.provider.routes_provider.models;

import androidx.annotation.Keep;

/**
 * One trip of a route: the days it runs (days of week or work day types) and its times at the
 * stops of each way.
 */
@Keep
public class Trip {

    private final int[] daysOfWeek;
    private final DayType[] workDayTypes;
    private final RoutePoint[] directWay;
    private final RoutePoint[] backWay;

    public Trip(int[] daysOfWeek, DayType[] workDayTypes, RoutePoint[] directWay, RoutePoint[] backWay) {
        this.daysOfWeek = daysOfWeek;
        this.workDayTypes = workDayTypes;
        this.directWay = directWay;
        this.backWay = backWay;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public DayType[] getWorkDayTypes() {
        return workDayTypes;
    }

    public RoutePoint[] getDirectWay() {
        return directWay;
    }

    public RoutePoint[] getBackWay() {
        return backWay;
    }
}
