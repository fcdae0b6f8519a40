/*
 * Maps objects to Long ids so that they can be referred to by number. Ids start at 1, rise by one
 * each time and are never reused, and every method locks the manager.
 */
package ru.alneria.sdk

class ReferenceManager {
    private val objects = hashMapOf<Long, Any>()
    private var maxId = 0L

    @Synchronized
    fun addObject(value: Any): Long {
        maxId += 1
        objects[maxId] = value

        return maxId
    }

    @Synchronized
    fun getObject(id: Long): Any {
        // An unknown or removed id throws NullPointerException.
        return objects[id]!!
    }

    @Synchronized
    fun removeObject(id: Long) {
        objects.remove(id)
    }
}
