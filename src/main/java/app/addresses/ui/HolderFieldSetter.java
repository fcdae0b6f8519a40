/*
 * Assigns a VtmCityManager to the vtmProvider field of a given NewAddressMapView.
 */
package app.addresses.ui;

import app.vtm.selection.VtmCityManager;

public abstract class HolderFieldSetter {
    public static void setVtmCityManager(NewAddressMapView instance, VtmCityManager value) {
        instance.vtmProvider = value;
    }
}
