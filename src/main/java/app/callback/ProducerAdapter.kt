/*
 * Adapts a plain function into a DataStore CorruptionHandler whose returned value becomes the
 * replacement data after corruption.
 */
package app.callback

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class ProducerAdapter(
    private val produceNewData: (CorruptionException) -> Any?
) : CorruptionHandler<Any?> {
    override suspend fun handleCorruption(request: CorruptionException): Any? {
        return produceNewData(request)
    }
}
