/*
 * Describes a view region by its bounds, corners, title, priority and count.
 */
package geometry;

import android.graphics.Point;
import android.graphics.Rect;

public interface ViewGeometry {
    Rect getBounds();
    Point[] getCorners();
    String getTitle();
    int getPriority();
    int getCount();
}
