/*
 * Looks up the "sharing_secret_key" string from CustomizationManager on every call, without
 * caching it.
 */
package com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal;

import app.customization.CustomizationManager;

public abstract class SharingSecrets {

    public static String getSecretKey() { return CustomizationManager.getInstance().getString(("sharing_secret_key")); }

}
