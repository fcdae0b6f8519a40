// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapObject {
    MapObjectCollection parent;
    private float zIndex;
    private Object userData;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    /** An object stays valid until it, or a collection that holds it, is removed or cleared away. */
    public boolean isValid() {
        return parent == null || (parent.contains(this) && parent.isValid());
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }
}
