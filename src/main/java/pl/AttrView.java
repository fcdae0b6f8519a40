package pl;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;

/**
 * A city's polygon as the server sends it: its vertices in order, each with the JSON keys "lat" and
 * "lon". geometry.CityGeometry tests points against it.
 */
@Keep
public class AttrView extends ArrayList<MapGeoPosition> {
}
