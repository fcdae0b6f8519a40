package appcontext

import android.content.Context
import app.context.ContextSource

/** The graph's source of the application context (see app.context.ContextProvider). */
class AppModule(private val context: Context) : ContextSource {
    override fun getContext(): Context = context
}
