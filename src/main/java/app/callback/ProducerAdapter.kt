package app.callback

import r2.d_2
import r2.e_2

class ProducerAdapter(
    private val produceNewData: (d_2) -> Any?
) : e_2 {
    /**
     * Passes the request straight to produceNewData; its result and any exception reach the caller
     * unchanged.
     */
    override suspend fun a(request: d_2): Any? {
        return produceNewData(request)
    }
}
