/*
 * Builds a FavoriteAddressPresenter or a FavoriteView2 from one context, new on every call.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.favorite.FavoriteAddressPresenter
import com.zenrenix.obsavan.ui.favorite.FavoriteView
import favorite.FavoriteView2

class FavoriteModule(@JvmField val context: Context) {
    fun createPresenter(): FavoriteView = FavoriteAddressPresenter(context)
    /**
     * The type is written in full because the imported FavoriteView is createPresenter's return
     * type.
     */
    fun createView(): favorite.FavoriteView = FavoriteView2(context)
}
