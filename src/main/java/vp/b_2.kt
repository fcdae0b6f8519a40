package vp

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer

sealed class b_2 {

    /**
     * Callers may omit exclusions, and it then defaults to empty.
     */
    abstract fun getContextual(
        params: KClass<*>,
        exclusions: List<KClass<*>> = emptyList()
    ): KSerializer<*>?
}
