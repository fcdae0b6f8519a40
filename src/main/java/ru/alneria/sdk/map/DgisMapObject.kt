package ru.alneria.sdk.map

import ru.alneria.sdk.DgisObjectId

/**
 * Represents an object on the map which comes from 2GIS data source
 */
class DgisMapObject(handle: Long) : MapObject(handle) {
    /**
     * The empty companion object lets extension functions be attached to DgisMapObject itself.
     */
    companion object

    /**
     * Every read of id calls into native code again, and no value is kept on the Kotlin side.
     */
    private external fun _id(): DgisObjectId

    /**
     * Id of object on 2GIS. Can be used for requesting additional information about object from backend
     *
     * @throws DgisException if data source of object differs from [ru.alneria.sdk.map.DgisSource.createDgisSource]
     */
    val id: DgisObjectId get() = _id()
}
