/*
 * Builds a new TariffsPresenter and a new TariffsRepositoryImpl from the stored Context on each
 * call. The repository implementation is what is returned as tariffs.TariffsView.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.tariffs.TariffsPresenter
import com.zenrenix.obsavan.ui.tariffs.TariffsView
import tariffs.TariffsRepositoryImpl

class TariffsModule(@JvmField val context: Context) {
    fun createTariffsPresenter() : TariffsView = TariffsPresenter(context)
    fun createTariffsView() : tariffs.TariffsView = TariffsRepositoryImpl(context)
}
