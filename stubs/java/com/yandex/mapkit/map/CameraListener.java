// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished);
}
