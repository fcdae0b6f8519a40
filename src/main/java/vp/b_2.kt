package vp

import ap.c_2

sealed class b_2 {

    /**
     * Callers may omit exclusions, and it then defaults to empty.
     */
    abstract fun getContextual(
        params: c_2,
        exclusions: List<c_2> = emptyList()
    ): op.b_2
}
