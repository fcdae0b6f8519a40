package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import ru.alneria.sdk.DGis
import ru.alneria.sdk.File
import ru.alneria.sdk.R
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint
import androidx.core.content.res.getStringOrThrow

/**
 * The nullable options stay null unless set directly or by fromAttributes when the matching XML
 * attribute is present.
 */
class MapOptions {

    /**
     * Camera position from XML. Default position is { 0, 0 } and 0 zoom.
     */
    var position: CameraPosition = CameraPosition(GeoPoint(0.0, 0.0), Zoom(0f))

    /**
     * Fraction from device max fps.
     */
    var powerSavingMaxFps: Fps? = null

    /**
     * Absolute device fps.
     */
    var maxFps: Fps? = null

    /**
     * Map graphics mode used including but not limited to AA level.
     * Higher levels might be resource-demanding.
     */
    var graphicsPreset: GraphicsPreset? = null

    /**
     * Size multiplier of text labels created from icon fonts.
     */
    var fontIconSizeMultiplier: Float? = null

    /**
     * Side to which copyright block is inset.
     */
    var copyrightInsetsSides: Int? = null

    /**
     * Alternative map style file.
     */
    var styleFile: File? = null

    /**
     * Map is opened in provided offline sources instead of using network.
     */
    var sources: List<Source>? = null

    /**
     * Whether to draw the loading plate while the map symbols are being loaded
     * and the color of this plate.
     */
    internal var mapTheme: MapTheme? = null

    /**
     * mapTheme is internal, so this is the only way code outside the module can set it.
     */
    fun setTheme(theme: MapTheme) {
        mapTheme = theme
    }

    /**
     * Custom map attributes to be used in styles.
     */
    val mapAttributes = mutableMapOf<String, AttributeValue>()

    /**
     * Render mode of MapView
     */
    var renderMode: MapRenderMode = MapRenderMode.SURFACE
        set(value) {
            field = value
            // TEXTURE mode gets a 60 fps cap only when maxFps is still unset. An explicit maxFps
            // is kept. Switching back to SURFACE does not clear the 60.
            if (value == MapRenderMode.TEXTURE && maxFps == null) {
                maxFps = Fps(60)
            }
        }

    companion object {

        @JvmStatic
        fun fromAttributes(context: Context, attrs: AttributeSet): MapOptions = MapOptions().apply {
            // The defaults are captured before position is reassigned below, so each missing
            // attribute falls back to the initial value.
            val (defaultTarget, defaultZoom, defaultTilt, defaultBearing) = position
            context.theme.obtainStyledAttributes(attrs, R.styleable.DGisMapView, 0, 0).run {
                // Coordinates are read as Float and widened to Double, so XML lat/lng carry only
                // float precision.
                val target = GeoPoint(
                    getFloat(
                        R.styleable.DGisMapView_dgis_cameraTargetLat,
                        defaultTarget.latitude.value.toFloat()
                    ).toDouble(),
                    getFloat(
                        R.styleable.DGisMapView_dgis_cameraTargetLng,
                        defaultTarget.longitude.value.toFloat()
                    ).toDouble()
                )

                val zoom = Zoom(
                    getFloat(R.styleable.DGisMapView_dgis_cameraZoom, defaultZoom.value)
                )

                val tilt = Tilt(getFloat(R.styleable.DGisMapView_dgis_cameraTilt, defaultTilt.value))

                val bearing = Bearing(
                    getFloat(R.styleable.DGisMapView_dgis_cameraBearing, defaultBearing.value.toFloat())
                )

                position = CameraPosition(target, zoom, tilt, bearing)

                // The hasValue check keeps the field null when the attribute is absent. The 1f
                // fallback is never stored otherwise.
                if (hasValue(R.styleable.DGisMapView_dgis_fontIconSizeMultiplier)) {
                    fontIconSizeMultiplier = getFloat(
                        R.styleable.DGisMapView_dgis_fontIconSizeMultiplier,
                        1f
                    )
                }

                if (hasValue(R.styleable.DGisMapView_dgis_copyrightInsetsSides)) {
                    copyrightInsetsSides = getInt(
                        R.styleable.DGisMapView_dgis_copyrightInsetsSides,
                        0
                    )
                }

                getString(R.styleable.DGisMapView_dgis_styleAsset)?.let { assetPath ->
                    styleFile = File.fromAsset(DGis.context(), assetPath)
                }

                // This assigns through the setter, so TEXTURE from XML also sets maxFps to 60 when
                // it is unset. Enum values are matched by ordinal.
                renderMode = getEnum(
                    R.styleable.DGisMapView_dgis_renderMode,
                    defaultValue = renderMode,
                )

                if (hasValue(R.styleable.DGisMapView_dgis_theme)) {
                    val theme = getStringOrThrow(R.styleable.DGisMapView_dgis_theme)
                    // Any theme name other than "night" uses the light theme's loading background
                    // as the fallback.
                    var defaultColor = if (theme == "night") {
                        MapTheme.defaultDarkTheme.loadingBackground
                    } else {
                        MapTheme.defaultTheme.loadingBackground
                    }

                    // A separate TypedArray reads android:background. When the view sets a
                    // background, it overrides the theme's default loading color.
                    val backgroundAttrs = context.theme.obtainStyledAttributes(
                        attrs,
                        intArrayOf(android.R.attr.background),
                        0,
                        0
                    )
                    val color = backgroundAttrs.getColor(0, defaultColor.argb)

                    mapTheme = MapTheme(theme, Color(color))
                    backgroundAttrs.recycle()
                }
                // The TypedArray must be recycled only after every read above. It must not be
                // touched afterwards.
                recycle()
            }
        }

    }
}
