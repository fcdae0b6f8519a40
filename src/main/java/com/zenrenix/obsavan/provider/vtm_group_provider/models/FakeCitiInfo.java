package com.zenrenix.obsavan.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

/**
 * Stands for "no city selected": every crew type counts as available in it.
 */
@Keep
public class FakeCitiInfo extends CityInfo {
}
