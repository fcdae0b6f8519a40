/*
 * Operations for the tariffs screen: a top bar with a back callback, loading a page link with web
 * clients the caller supplies, and an account web dialog that reports completion.
 */
package tariffs;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import app.ui.base2.Callback;

public interface TariffsView {

    void setupTopBar(TopBarView topBarView, Callback onBackClick);

    void loadWebPage(String pageLink, WebChromeClient chromeClient, WebViewClient webViewClient);

    void showWebDialog(String accountId, BaseActivity.OnCompleteListener2 listener);
}
