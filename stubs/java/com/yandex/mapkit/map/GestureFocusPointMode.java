// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

public enum GestureFocusPointMode {
    TAP_POINT,
    AFFECTS_ALL_GESTURES
}
