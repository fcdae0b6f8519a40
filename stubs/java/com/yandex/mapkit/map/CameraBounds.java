// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

public class CameraBounds {
    public float getMinZoom() {
        return 0f;
    }

    public float getMaxZoom() {
        return 21f;
    }
}
