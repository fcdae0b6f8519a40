/*
 * Hosts a WebView under a top bar and fills it according to either the bound crew type or, when
 * none is set, the chosen WorkMode. A PARTNER crew type shows its partner info as styled HTML, and
 * a FRAME_PARTNER loads its partner frame link. With no crew type, BECOME_DRIVER loads a stored
 * promo URL and OFFER_SITE loads the current crew type's agreement URL. The caller sets crewType,
 * workMode and listener, then calls showAlert, which builds a fresh WebView through setupWebView
 * and createWebView. The shared WebViewClient routes tel, mailto, intent, market, callto, tg and
 * some http links to other apps. Top-bar clicks and handleBackPressed then either step back
 * through page history or close via the listener and removeWebView.
 */
package menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.EmailUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import activity.BaseActivity2;
import app.drararex.DraraRexManager;
import app.map.descriptor.ButtonStyle;
import app.promotion.PromoCodeController;
import app.ui.base.BaseCustomView;
import logging.ErrorLogger;

import java.net.URISyntaxException;

public class CrewWebView extends BaseCustomView {

    public ConstraintLayout rootLayout;
    public ProgressBar progressBar;
    public TopBarView topBar;
    /**
     * Stays null until showAlert runs setupWebView. The back and top-bar paths for OFFER_SITE and
     * FRAME_PARTNER call canGoBack on it, so showAlert must have run first.
     */
    public WebView webView;

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Only consulted when crewType is null: in showAlert, in both back paths, and in the http rule
     * of the link handler.
     */
    public WorkMode workMode = WorkMode.PARTNER_CREW_TYPE;

    public enum WorkMode {
        PARTNER_CREW_TYPE,
        BECOME_DRIVER,
        OFFER_SITE;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static WorkMode[] allModes() {
            return new WorkMode[] { PARTNER_CREW_TYPE, BECOME_DRIVER, OFFER_SITE };
        }
    }

    public interface Listener {
        void onClose();
    }

    /**
     * All closing paths check this first; while it is null, top-bar clicks and handleBackPressed
     * do nothing and the latter returns false.
     */
    public Listener listener;

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    /**
     * When non-null, this decides content and back behaviour ahead of workMode.
     */
    public CrewType crewType;

    //region Constructor
    public CrewWebView(Context context) {
        super(context);
        initView();
    }
    //endregion

    //region Initialization
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_obsavan_web_view, this, true);

        setupTopBar();
        rootLayout = findViewById(R.id.root);
        progressBar = findViewById(R.id.page_load_bar);

        // Runs inside the constructor, before any setter can be called from outside, so crewType
        // is still null and workMode still PARTNER_CREW_TYPE here. A later setCrewType replaces
        // whatever is adopted.
        resolveCrewType();
    }

    private void resolveCrewType() {
        if (crewType == null && this.workMode == WorkMode.PARTNER_CREW_TYPE) {
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                CrewType.CrewGroupProperties properties = currentCrewType.getCrewGroupProperties();
                // Other groups leave crewType null, so showAlert falls through to the workMode
                // branches.
                if (properties == CrewType.CrewGroupProperties.PARTNER || properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    crewType = currentCrewType;
                }
            }
        }
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        if (topBar != null) {
            topBar.setClickListener(v -> onTopBarClick(v));
            topBar.setBackButtonFlags(true, false);
            topBar.setShouldShowTitle(true);
            topBar.configureTitleView();

            topBar.setBackgroundType(ButtonStyle.WHITE);
            topBar.setBackBackgroundType(ButtonStyle.WHITE);

            topBar.showAlert();
        }
    }

    private void setupWebView() {
        // Each call builds a new WebView and drops any earlier one from rootLayout, so repeated
        // showAlert calls start from an empty history.
        webView = createWebView();

        webView.getSettings().setSafeBrowsingEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Paired with onPageStarted: the bar is visible only while a page loads.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null crewType (the BECOME_DRIVER and OFFER_SITE modes) is treated as PARTNER,
                // so those pages also get the link routing below.
                CrewType.CrewGroupProperties group = null;
                if (crewType != null) {
                    group = crewType.getCrewGroupProperties();
                } else {
                    group = CrewType.CrewGroupProperties.PARTNER;
                }

                // For any other group the method returns false and the WebView loads every link
                // itself.
                if (group == CrewType.CrewGroupProperties.PARTNER || group == CrewType.CrewGroupProperties.FRAME_PARTNER) {

                    if (url != null && !url.isEmpty()) {
                        if (url.startsWith("tel:")) {
                            // Example: "tel: +123 " keeps the text after "tel:" and trims it to
                            // "+123". An empty number dials nothing, but true is still returned,
                            // so the WebView never loads tel links.
                            String phone = url.substring(url.indexOf("tel:") + 4);
                            phone = phone.trim();

                            if (getContext() instanceof BaseActivity2 && !phone.isEmpty()) {
                                PhoneUtils.dialPhone((BaseActivity2) getContext(), phone);
                            }
                            return true;
                        } else if (url.startsWith("mailto")) {
                            // Only the recipient is passed on; the subject and body of the mailto
                            // link are not forwarded.
                            MailTo mailTo = MailTo.parse(url);
                            EmailUtils.INSTANCE.sendEmail(getContext(), mailTo.getTo(), null, null, null);
                            return true;
                        } else if (url.startsWith("intent") || url.startsWith("market")) {
                            try {
                                // URI_INTENT_SCHEME parses the "intent:" form, including its
                                // extras and target package.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    restrictToBrowsable(intent);
                                    ResolveInfo info = getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    // Started only when some activity resolves and the context is
                                    // a BaseActivity2. In every case true is returned, so the
                                    // WebView never loads these schemes.
                                    if (info != null) {
                                        if (getContext() instanceof BaseActivity2) {
                                            getContext().startActivity(intent);
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                ErrorLogger.getInstance().logException(e);
                            }

                            return true;
                        } else if (url.startsWith("callto:")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    // Handled like intent links. When nothing resolves, the code
                                    // instead rewrites callto: to tel: and dials through
                                    // PhoneUtils.
                                    restrictToBrowsable(intent);
                                    ResolveInfo info = getContext().getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info != null) {
                                        if (getContext() instanceof BaseActivity2) {
                                            getContext().startActivity(intent);
                                        }
                                    } else {
                                        String phoneString = url.replace("callto:", "tel:");
                                        if (phoneString.startsWith("tel:")) {
                                            String phone = phoneString.substring(url.indexOf("tel:") + 5);
                                            phone = phone.trim();

                                            if (getContext() instanceof BaseActivity2 && !phone.isEmpty()) {
                                                PhoneUtils.dialPhone((BaseActivity2) getContext(), phone);
                                            }
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                ErrorLogger.getInstance().logException(e);
                            }

                            return true;
                        } else if (url.startsWith("tg:")) {
                            // Telegram links go to UrlOpener and are never loaded in the WebView.
                            UrlOpener.openTelegram(getContext(), url, ErrorLogger.getInstance());

                            return true;
                        } else if (url.startsWith("http") && (group == CrewType.CrewGroupProperties.PARTNER && workMode != WorkMode.OFFER_SITE)) {
                            try {
                                Uri uri = Uri.parse(url);
                                if (uri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    ComponentName info = intent.resolveActivity(getContext().getApplicationContext().getPackageManager());
                                    // Only when a browser resolves is true returned. Otherwise the
                                    // error is shown and control falls to return false, so the
                                    // WebView loads the page itself.
                                    if (info != null) {

                                        getContext().startActivity(intent);
                                        return true;
                                    }
                                    else {
                                        showNoBrowserError();
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.getInstance().logException(e);
                            }
                        }
                    }
                }

                // Reached for empty or unmatched URLs, for other groups, and for http links that
                // could not be opened outside.
                return false;
            }

        });
    }
    //endregion

    //region Events
    public final void onTopBarClick(View v) {
        // FRAME_PARTNER and OFFER_SITE step back through history first and close only when no
        // history is left. PARTNER, and any mode other than OFFER_SITE with no crew type, close at
        // once.
        if (listener != null) {
            if (crewType != null) {
                CrewType.CrewGroupProperties group = crewType.getCrewGroupProperties();
                // A crew type without group properties ignores the click.
                if (group == null)
                    return;

                if (group == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onClose();
                    removeWebView();
                } else if (group == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    // A FRAME_PARTNER frame navigates inside the WebView, so the top bar pops
                    // history before closing.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        listener.onClose();
                        removeWebView();
                    }
                }
            }
            else if (this.workMode == WorkMode.OFFER_SITE) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onClose();
                    removeWebView();
                }
            } else {
                // Closing notifies the listener first, then detaches the WebView from rootLayout.
                listener.onClose();
                removeWebView();
            }
        }
    }
    //endregion

    //region Public methods
    public boolean handleBackPressed() {

        // Returns true when the press was consumed, either by going back in history or by closing.
        boolean useBack = false;

        // isAttachedAndLaidOut comes from BaseCustomView; while it is false, the press is left to
        // the caller.
        if (listener != null && isAttachedAndLaidOut()) {

            // BECOME_DRIVER closes on back even if its page has history, whereas the top-bar click
            // for this mode also closes.
            if (this.workMode == WorkMode.BECOME_DRIVER && crewType == null) {
                listener.onClose();
                removeWebView();
                return true;
            }
            else if (this.workMode == WorkMode.OFFER_SITE && crewType == null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onClose();
                    removeWebView();
                }
                return true;
            } else if (crewType != null) {
                CrewType.CrewGroupProperties group = crewType.getCrewGroupProperties();
                // A crew type with null group properties leaves the press unhandled.
                if (group == null)
                    return false;

                if (group == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onClose();
                    removeWebView();
                    return true;
                } else if (group == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        listener.onClose();
                        removeWebView();
                    }
                    return true;
                }
            }
        }

        // Reached for PARTNER_CREW_TYPE with no crew type, and for groups other than PARTNER and
        // FRAME_PARTNER; the caller then handles back itself.
        return useBack;
    }

    public void alignTopBar() {
        if (topBar != null) {
            // The navigation bar height minus the smallest margin dimension is applied as the top
            // margin. For example, a 48 px bar and a 4 px margin give 44 px.
            int bottomMargin = ScreenUtils.getNavigationBarHeight(getContext()) - (int) getContext().getResources().getDimension(R.dimen.smallest_margin);
            ViewAnimations.setMargin(topBar, bottomMargin, ViewAnimations.MarginSide.TOP);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (webView != null) {
            // Passing true also removes the disk cache, so a later WebView starts without these
            // pages cached.
            webView.clearCache(true);
        }
        super.onDetachedFromWindow();
    }

    public void openSiteInBrowser() {
        // Opens the partner's external link for the bound crew type. A missing, empty or
        // group-less crew type does nothing.
        if (crewType != null) {
            CrewType.CrewGroupProperties group = crewType.getCrewGroupProperties();
            if (group == null)
                return;

            if (group == CrewType.CrewGroupProperties.PARTNER) {
                if (crewType.getLinkToPartnerSite() != null && !crewType.getLinkToPartnerSite().isEmpty()) {
                    // The link is trimmed because surrounding spaces would become part of the
                    // parsed Uri.
                    openUrl(crewType.getLinkToPartnerSite().trim());
                }
            }
            else if (group == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (crewType.getLinkToPartnerFrame() != null && !crewType.getLinkToPartnerFrame().isEmpty()) {
                    openUrl(crewType.getLinkToPartnerFrame().trim());
                }
            }
        }
    }

    @Override
    public void showAlert() {
        if (crewType != null) {
            // Only branches that load content call setupWebView, so PARTNER_CREW_TYPE with no crew
            // type leaves webView null.
            setupWebView();

            if (crewType.getName() != null) {
                topBar.setTitle(crewType.getName());
            }

            if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {

                webView.getSettings().setJavaScriptEnabled(true);

                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);

                webView.getSettings().setBuiltInZoomControls(true);  //We need to enable ZOOM in order to enable PINCH_ZOOM

                webView.getSettings().setDisplayZoomControls(false); //Enable PINCH_ZOOM by hiding the ZOOM controls.

                webView.getSettings().setUseWideViewPort(true);     //Enable double-tap zooming, and scroll view is moved out instead of being re-laid out.

                // 0 leaves the starting scale to WebView's own default, which works together with
                // the wide viewport setting above.
                webView.setInitialScale(0);

                if (crewType.getLinkToPartnerFrame() != null) {
                    webView.loadUrl(crewType.getLinkToPartnerFrame());
                }
            } else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Alpha 1 out of 255 makes the page background almost fully transparent white, so
                // the layout behind shows through.
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");

                if (crewType.getPartnerInfo() != null) {
                    // The partner info is an HTML fragment that TextHelper wraps with styling. A
                    // null base URL means no origin is used for relative links.
                    webView.loadDataWithBaseURL(null, TextHelper.wrapHtmlWithStyle(crewType.getPartnerInfo()),"text/html", "utf-8", null);
                }
            }

        } else {
            if (this.workMode == WorkMode.BECOME_DRIVER) {
                setupWebView();

                topBar.setTitle(getContext().getString(R.string.nav_item_become_driver));

                webView.getSettings().setJavaScriptEnabled(true);

                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);

                webView.getSettings().setBuiltInZoomControls(true);  //We need to enable ZOOM in order to enable PINCH_ZOOM

                webView.getSettings().setDisplayZoomControls(false); //Enable PINCH_ZOOM by hiding the ZOOM controls.

                webView.getSettings().setUseWideViewPort(true);     //Enable double-tap zooming, and scroll view is moved out instead of being re-laid out.

                webView.setInitialScale(0);

                // An empty stored string leaves the WebView blank under the title.
                String text = PromoCodeController.getInstance().getStoredStringQ();
                if (!text.isEmpty()) {
                    webView.loadUrl(text);
                }

            } else if (this.workMode == WorkMode.OFFER_SITE) {
                setupWebView();

                topBar.setTitle(getContext().getString(R.string.offer_site_title));

                webView.getSettings().setJavaScriptEnabled(true);

                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);

                webView.getSettings().setBuiltInZoomControls(true);  //We need to enable ZOOM in order to enable PINCH_ZOOM

                webView.getSettings().setDisplayZoomControls(false); //Enable PINCH_ZOOM by hiding the ZOOM controls.

                webView.getSettings().setUseWideViewPort(true);     //Enable double-tap zooming, and scroll view is moved out instead of being re-laid out.

                webView.setInitialScale(0);

                CrewType currentType = DraraRexManager.getInstance().getCurrentCrewType();
                // The agreement URL loads only when the current crew type uses a client agreement
                // and the URL is non-empty; otherwise the page stays blank.
                if (currentType != null && currentType.isUseClientAgreement()) {
                    String url = currentType.getAgreementOfferUrl();
                    if (url != null) {
                        if (!url.isEmpty()) {
                            webView.loadUrl(url);
                        }
                    }
                }

            }
        }
    }
    //endregion

    public final void removeWebView() {
        // Only detaches the view; webView still points at it, so canGoBack and
        // onDetachedFromWindow keep working on the old instance.
        rootLayout.removeView(webView);
    }

    private static void restrictToBrowsable(Intent intent) {
        // With the BROWSABLE category added and the explicit component and selector cleared, only
        // activities whose intent filters accept browsable links can receive the parsed intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    public final void showNoBrowserError() {
        // The resource is formatted with an empty argument and trimmed, leaving the message
        // without a name.
        String message = String.format(getContext().getString(R.string.activity_taxi_company_no_browser), "").trim();
        // A PermissionsActivity shows the message in its own content area; other contexts fall
        // back to a short Toast.
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showContentMessage(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void openUrl(String url) {
        Intent hyperlinkIntent = new Intent(Intent.ACTION_VIEW);
        hyperlinkIntent.setData(Uri.parse(url));
        // Unlike the http path in the link handler, no resolveActivity check comes before the
        // start.
        getContext().startActivity(hyperlinkIntent);
    }

    public final WebView createWebView() {
        WebView webView = new WebView(getContext());
        // A width and height of 0 become match-constraint sizes once the ConstraintSet below
        // stretches the view between its anchors.
        webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // Drops any earlier WebView children so each showAlert leaves one page host under the top
        // bar.
        int count = rootLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View nextChild = rootLayout.getChildAt(i);

            if (nextChild instanceof WebView) {
                rootLayout.removeView(nextChild);
            }
        }

        webView.setId(R.id.web_view);
        // Index 1 puts the WebView directly after the layout's first child in drawing order.
        rootLayout.addView(webView, 1);

        // Place the web view below the top bar and stretch it over the rest of the root layout
        ConstraintSet set = new ConstraintSet();
        // Cloning after addView captures the new view and its zero sizes, so applyTo keeps it
        // stretched between the connections.
        set.clone(rootLayout);
        set.connect(R.id.web_view, ConstraintSet.TOP, R.id.top_bar_view, ConstraintSet.BOTTOM, 0);
        set.connect(R.id.web_view, ConstraintSet.START, rootLayout.getId(), ConstraintSet.START, 0);
        set.connect(R.id.web_view, ConstraintSet.END, rootLayout.getId(), ConstraintSet.END, 0);
        set.connect(R.id.web_view, ConstraintSet.BOTTOM, rootLayout.getId(), ConstraintSet.BOTTOM, 0);
        set.applyTo(rootLayout);

        return webView;
    }

    //region Public methods
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    //endregion
}
