package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.geometry.Geometry

/**
 * Global namespace for map.
 */
object MapGlobal {
    /**
     * Calculates camera position to fit given collection to screen into a camera.
     *
     * This method can be useful to fit necessary objects collection to screen,
     * simply pan-to the point with result of this method:
     *
     * @code
     * val cameraPosition = MapGlobal.calcPosition(map.getCamera(), {object1, object2})
     * this.camera.move(cameraPosition)
     * @endcode
     *
     * This method fully ignores current position of the camera.
     *
     * @param camera to be adapted, used only by its contant preference (screen size, etc).
     * @param objects collection from map.
     * @param relation custom zoom to tilt relation.
     * @param tilt to be applied to the result.
     * @param bearing to be applied to the result.
     * @param size custom screen size to be used for calculations. Uses current camera's state if empty.
     * @return camera position suitable to fit all listed objects into the screen.
     */
    @JvmStatic
    external fun calcPosition(
        camera: BaseCamera,
        objects: List<SimpleMapObject>,
        relation: StyleZoomToTiltRelation? = null,
        padding: Padding? = null,
        tilt: Tilt? = null,
        bearing: Bearing? = null,
        size: ScreenSize? = null,
    ): CameraPosition


    /**
     * Calculates camera position to fit given geometry into a camera.
     *
     * This method can be useful to fit necessary geometry to screen,
     * simply pan-to the point with result of this method:
     *
     * @code
     * val cameraPosition = MapGlobal.calcPosition(map.getCamera(), geometry)
     * this.camera.move(cameraPosition)
     * @endcode
     *
     * This method ignores current position of the camera.
     *
     * @param camera to be adapted, used only by its contant preference (screen size, etc).
     * @param geometry to be shown.
     * @param relation custom zoom to tilt relation.
     * @param tilt to be applied to the result.
     * @param bearing to be applied to the result.
     * @param size custom screen size to be used for calculations. Uses current camera's state if empty.
     * @return camera position suitable to show given geometry on the screen.
     */
    @JvmStatic
    external fun calcPosition(
        camera: BaseCamera,
        geometry: Geometry,
        relation: StyleZoomToTiltRelation? = null,
        padding: Padding? = null,
        tilt: Tilt? = null,
        bearing: Bearing? = null,
        size: ScreenSize? = null,
    ): CameraPosition

    /**
     * Returns projection zoom level for provided style zoom value
     *
     * This value helps to find out which [Zoom] value was used on [ru.alneria.sdk.map.MapView] to set the [StyleZoom]
     *
     * @param zoom Map [StyleZoom]
     * @return Corresponding [Zoom]
     */
    @JvmStatic
    external fun styleZToProjectionZ(zoom: StyleZoom, latitude: Latitude): Zoom

    /**
     * Returns style zoom level for provided projection zoom value
     *
     * @param zoom Map [Zoom]
     * @return Corresponding [StyleZoom]
     */
    @JvmStatic
    external fun projectionZToStyleZ(zoom: Zoom, latitude: Latitude): StyleZoom

    /**
     * Creates image provider for loading images from provided loader.
     */
    @JvmStatic
    @JvmName("\$createImage")
    external fun createImage(context: Context, loader: ImageLoader): Image

    /**
     * Creates model data provider for loading model data from provided loader.
     */
    @JvmStatic
    @JvmName("\$createModelData")
    external fun createModelData(context: Context, loader: ModelDataLoader): ModelData

    /**
     * Returns default style zoom to tilt relation. The class specifies what tilt should be
     * set for different zoom levels to allow using the style comfortably.
     */
    @JvmStatic
    external fun createDefaultStyleZoomToTiltRelation(): StyleZoomToTiltRelation

    /**
     * Returns default max tilt restrictions. This method return a class that specifies
     * what max tilt level is allowed for different zoom levels.
     */
    @JvmStatic
    external fun createDefaultMaxTiltRestriction(): StyleZoomToTiltRelation

    /**
     * Creates style zoom to tilt relation
     *
     * @param tilts specify what tilt is available for different zoom levels of the map.
     *
     * Example:
     *
     *  MapGlobal.createStyleZoomToTiltRelation(mapOf(
     *          StyleZoom(3f) to Tilt(0f),
     *          StyleZoom(15f) to Tilt(30f),
     *          StyleZoom(18f) to Tilt(45f),
     *      ))
     */
    @JvmStatic
    external fun createStyleZoomToTiltRelation(tilts: kotlin.collections.Map<StyleZoom, Tilt>): StyleZoomToTiltRelation

    /**
     * Parses geometry collection from GeoJson string.
     */
    @JvmStatic
    external fun parseGeoJson(json: String): List<GeometryMapObject>

    /**
     * Parses geometry collection from GeoJson file.
     */
    @JvmStatic
    external fun parseGeoJsonFile(path: String): List<GeometryMapObject>

    /**
     * Zooms out to fit given collection to screen into a camera.
     *
     * This method can be useful to fit necessary objects collection to screen,
     * simply pan-to the point with result of this method:
     *
     * @code
     * val cameraPosition = MapGlobal.zoomOutToFit(map.getCamera(), {object1, object2})
     * this.camera.move(cameraPosition)
     * @endcode
     *
     * This method ignores current position of the camera.
     *
     * @param camera to be adapted.
     * @param objects collection from map.
     * @param relation custom zoom to tilt relation.
     * @param size custom screen size to be used for calculations. Uses current camera's state if empty.
     * @return camera position suitable to fit all listed objects into the screen.
     */
    @JvmStatic
    external fun zoomOutToFit(
        camera: BaseCamera,
        objects: List<SimpleMapObject>,
        relation: StyleZoomToTiltRelation? = null,
        size: ScreenSize? = null
    ): CameraPosition

    /**
     * Zooms out to fit given geometry into a camera.
     *
     * This method can be useful to fit necessary geometry to screen,
     * simply pan-to the point with result of this method:
     *
     * @code
     * val cameraPosition = MapGlobal.zoomOutToFit(map.getCamera(), geometry)
     * this.camera.move(cameraPosition)
     * @endcode
     *
     * This method fully ignores current position of the camera.
     *
     * @param camera to be adapted.
     * @param geometry given to fit.
     * @param relation custom zoom to tilt relation.
     * @param size custom screen size to be used for calculations. Uses current camera's state if empty.
     * @return camera position suitable to show given geometry on the screen.
     */
    @JvmStatic
    external fun zoomOutToFit(
        camera: BaseCamera,
        geometry: Geometry,
        relation: StyleZoomToTiltRelation? = null,
        size: ScreenSize? = null
    ): CameraPosition
}
