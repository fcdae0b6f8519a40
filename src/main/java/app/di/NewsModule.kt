/*
 * Builds a NewsListPresenter typed as NewsView and a NewsContentView2 typed as NewsContentView
 * from the stored context, new per call.
 */
package app.di

import android.content.Context
import app.news.NewsContentView2
import com.zenrenix.obsavan.ui.news.NewsContentView
import com.zenrenix.obsavan.ui.news.NewsListPresenter
import com.zenrenix.obsavan.ui.news.NewsView

class NewsModule(@JvmField val context: Context) {
    fun createPresenter(): NewsView = NewsListPresenter(context)
    fun createView(): NewsContentView = NewsContentView2(context)
}
