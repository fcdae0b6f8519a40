/*
 * Broadcast channel that keeps a list of connections and gives every sent value to each of them.
 * connect creates and registers a MutableConnection with the given executor and callback, and
 * disconnect removes it. Every change to the list or walk through it runs under the channel's
 * lock.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableChannelImpl<T> : MutableChannel<T> {
    private val connections = arrayListOf<MutableConnection<T>>()

    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable =
            synchronized(this) {
                MutableConnection(this, executor, callback).also { connections.add(it) }
            }

    fun disconnect(connection: MutableConnection<T>) {
            synchronized(this) {
                connections.remove(connection)
            }
    }

    /**
     * The lock is held across the loop, so each connection receives values in send order.
     */
    override fun send(value: T) = synchronized(this) {
        for (connection in connections) {
            connection.addValue(value)
        }
    }
}
