/*
 * Channel that holds a current value and passes changes on to registered MutableStatefulConnection
 * objects. connect registers a connection and gives it the current value at once. Each later
 * assignment to value reaches every connection, and disconnect removes a connection.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableStatefulChannelImpl<T>(initialValue: T) : MutableStatefulChannel<T> {
    private val connections = arrayListOf<MutableStatefulConnection<T>>()

    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable =
            synchronized(this) {
                MutableStatefulConnection(this, executor, callback).also {
                    connections.add(it)
                    // This runs under the same lock as the setter, so no assignment can fall
                    // between registration and the first delivery.
                    it.addValue(value)
                }
            }

    fun disconnect(connection: MutableStatefulConnection<T>) {
            synchronized(this) {
                connections.remove(connection)
            }
    }

    override var value: T = initialValue
        set(newValue) = synchronized(this) {
            // Equal assignments are ignored: setting 5 while value is already 5 sends nothing.
            if (field == newValue)
                return
            field = newValue
            for (connection in connections) {
                connection.addValue(newValue)
            }
        }
        get() = synchronized(this) {
            field
        }
}
