/*
 * Holds the work calendar day types with BaseWrapper's version. The list is kept as passed, not
 * copied.
 */
package com.zenrenix.obsavan.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.routes_provider.models.DayType;

import java.util.List;

@Keep
public class DayTypeWrapper extends BaseWrapper {

    private List<DayType> dayTypes;

    public DayTypeWrapper(List<DayType> dayTypes) {
        this.dayTypes = dayTypes;
    }

    public List<DayType> getDayTypes() {
        return dayTypes;
    }
}
