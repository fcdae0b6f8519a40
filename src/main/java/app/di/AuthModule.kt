/*
 * Builds a new AuthPresenter and a new AuthScreenView from the stored Context on each call;
 * neither factory keeps what it creates.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.auth.AuthPresenter
import com.zenrenix.obsavan.ui.auth.AuthView
import app.auth.AuthScreenView

class AuthModule(@JvmField val context: Context) {
    fun createAuthPresenter() : AuthView = AuthPresenter(context)
    fun createAuthView() : app.auth.AuthView = AuthScreenView(context)
}
