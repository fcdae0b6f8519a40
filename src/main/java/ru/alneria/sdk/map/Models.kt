package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.globalApplicationContext

/**
 * Creates model data from a byte array.
 *
 * @param context Context in which the model will be used.
 * @param data Data as a byte array.
 */
fun createModelData(context: Context, data: ByteArray): ModelData =
    MapGlobal.createModelData(context, object : ModelDataLoader() {
        // The captured array is returned as is, not copied, so changes the caller makes to it
        // before a load are seen.
        override fun load(): ByteArray = data
    })

/**
 * Creates model data using a function that returns the model's byte array.
 *
 * @param context Context in which the model will be used.
 * @param loader Function that returns the byte array of the model to be created.
 */
fun createModelData(context: Context, loader: () -> ByteArray): ModelData =
    MapGlobal.createModelData(context, object : ModelDataLoader() {
        // loader is invoked on every load() call; nothing is cached here.
        override fun load() = loader()
    })

/**
 * Reads from the global application context's assets, not the passed Context; use closes the
 * stream even if reading throws.
 */
private fun loadFromAsset(assetName: String): ByteArray =
    globalApplicationContext.assets.open(assetName).use { it.readBytes() }

/** Loads model data from an application asset. */
fun modelDataFromAsset(context: Context, assetName: String): ModelData =
    createModelData(context) { loadFromAsset(assetName) }
