package app.context

import android.content.Context

/** Where ContextProvider reads the context from on each get(). */
interface ContextSource {
    fun getContext(): Context
}
