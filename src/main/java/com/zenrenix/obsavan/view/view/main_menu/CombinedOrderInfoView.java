/*
 * Shows a panel that explains combined orders: an HTML description in a WebView, plus an order
 * button and a cancel button whose taps go to a CombinedOrderListener. The constructor inflates
 * the layout, finds the child views, sets the icon and title, wires both buttons and installs a
 * WebViewClient. showAlert loads the current crew type's description, then asks the buttons to lay
 * out again 200 ms later. Links tapped in the description go through
 * CombinedWebViewClient.handleUrl, which opens them outside the WebView. Scroll reports reach the
 * listener only while isActive is true, and attaching or detaching the view re-enables the order
 * button.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.EmailUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.UrlOpener;

import app.ui.base.BaseCustomView;

import app.drararex.DraraRexManager;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;

import logging.ErrorLogger;

import java.net.URISyntaxException;

public class CombinedOrderInfoView extends BaseCustomView {
    public CombinedOrderListener listener;
    public WebView contentWebView;
    public Button createOrderButton;
    public Button cancelButton;
    public ProgressBar createOrderProgress;
    /**
     * Gates the scroll reports sent by onContentScrolled; setActive sets it and
     * onDetachedFromWindow clears it.
     */
    public boolean isActive;

    public CombinedOrderInfoView(Context context) {
        super(context);
        init();
    }

    private void initIconAndTitle() {
        ImageView iconView = findViewById(R.id.view_icon);

        iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_combined));

        TextView titleView = findViewById(R.id.view_title);

        titleView.setText(R.string.combined_trip_view_title);
    }

    /**
     * Runs from onAttachedToWindow, so each attach registers onContentScrolled on the WebView's
     * view tree observer.
     */
    private void addScrollListener() {
        if (contentWebView != null) {
            contentWebView.getViewTreeObserver().addOnScrollChangedListener(this::onContentScrolled);
        }
    }

    /**
     * findViews must run before the init methods, because they all read the fields it fills; a
     * null field only skips the matching setup.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combined_order_info_view, this, true);
        findViews();
        initIconAndTitle();
        initOrderButton();
        initCancelButton();
        initWebView();

        disableOverScroll(contentWebView);
    }

    private void findViews() {
        contentWebView = findViewById(R.id.combined_content);
        createOrderButton = findViewById(R.id.combined_create_order);
        cancelButton = findViewById(R.id.combined_cancel);
        createOrderProgress = findViewById(R.id.create_order_progress);
    }

    public final void initWebView() {
        if (contentWebView != null) {
            contentWebView.setWebChromeClient(new WebChromeClient());
            contentWebView.setWebViewClient(new CombinedWebViewClient());
            contentWebView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    /**
     * Picks the label from OrderFacade: the create-order text when crew sharing is on or rating
     * cannot be shown, else the next text when the pre-order template is on, else the layout's own
     * text stays.
     */
    public final void initOrderButton() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (orderFacade.isCrewSharingOn() || !orderFacade.canShowRating()) {
            if (createOrderButton != null) {
                createOrderButton.setText(R.string.create_order_btn_text);
            }
        } else if (orderFacade.isPreOrderTemplateOn()) {
            if (createOrderButton != null) {
                createOrderButton.setText(R.string.button_next);
            }
        }

        if (createOrderButton != null) {
            // The lambda captures the facade fetched above, and the click decides what to do from
            // its flags at tap time, not from the label chosen here.
            createOrderButton.setOnClickListener((view) -> onOrderButtonClicked(orderFacade, view));
        }
    }

    public final void initCancelButton() {
        if (cancelButton != null) {
            cancelButton.setText(R.string.app_error_dialog_btn);
            cancelButton.setOnClickListener(this::onCancelClicked);
        }
    }

    @Override
    public void showAlert() {
        loadCombinedDescription();
        // Runs on the UI thread 200 ms after the description load starts; the WebView loads on its
        // own, so this does not wait for the page to finish.
        postDelayed(() -> requestLayoutForButtons(), 200);
    }

    private void requestLayoutForButtons() {
        if (createOrderButton != null) {
            createOrderButton.requestLayout();
        }

        if (cancelButton != null) {
            cancelButton.requestLayout();
        }
    }

    /**
     * Returns without touching the WebView when there is no current crew type or it does not use
     * combined orders, so any earlier content stays. Otherwise the description goes through
     * TextHelper.wrapHtmlWithStyle and loads as UTF-8 text/html with no base URL.
     */
    public final void loadCombinedDescription() {
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentCrewType == null || !currentCrewType.isUseCombinedOrders()) {
            return;
        }

        String content = TextHelper.wrapHtmlWithStyle(currentCrewType.getCombinedOrdersClientDescription());

        if (contentWebView != null) {
            contentWebView.loadDataWithBaseURL(null, TextHelper.wrapHtmlWithStyle(content), "text/html", "utf-8", null);
        }
    }

    public final void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Crew sharing wins and calls onNextStep; otherwise the pre-order template calls
     * onCreateOrder; with neither flag on, or with no listener, the tap does nothing.
     */
    public final void onOrderButtonClicked(OrderFacade orderFacade, View button) {
        if (listener != null) {
            if (orderFacade.isCrewSharingOn()) {
                listener.onNextStep();
                return;
            }

            if (orderFacade.isPreOrderTemplateOn()) {
                listener.onCreateOrder();
            }
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        addScrollListener();
        // Each attach resets the button to enabled and hides the progress bar, even if it was
        // disabled before the view was detached.
        setOrderButtonStateEnabled(true);
    }

    /**
     * Uses the same label rules as initOrderButton but leaves the click handler alone; call it
     * when the facade's flags change while the view is alive.
     */
    public void updateOrderButtonText() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (orderFacade.isCrewSharingOn() || !orderFacade.canShowRating()) {
            if (createOrderButton != null) {
                createOrderButton.setText(R.string.create_order_btn_text);
            }
        } else if (orderFacade.isPreOrderTemplateOn()) {
            if (createOrderButton != null) {
                createOrderButton.setText(R.string.button_next);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Scroll reports stop until setActive(true) is called again.
        isActive = false;
        setOrderButtonStateEnabled(true);
        super.onDetachedFromWindow();
    }

    public void setListener(CombinedOrderListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * canScrollVertically(1) is true when more content lies below and (-1) when content lies
     * above. At the top of a long page this reports (true, false), in the middle (true, true) and
     * at the bottom (false, true). With no WebView both flags are false.
     */
    public void onContentScrolled() {
        boolean disableUp = contentWebView != null && contentWebView.canScrollVertically(1);
        boolean disableDown = contentWebView != null && contentWebView.canScrollVertically(-1);

        if (listener != null && isActive) {
            // Content that cannot scroll either way reports true for the first flag
            listener.onScrollStateChanged(disableUp || disableDown ? disableUp : true, disableDown);
        }
    }

    /**
     * Consumes back only when a listener exists and the view is attached and laid out; the caller
     * then treats the press as handled.
     */
    public boolean handleBack() {
        if (listener != null && isAttachedAndLaidOut()) {
            listener.onCancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disabling hides the button with INVISIBLE, which keeps its space, and shows the progress bar
     * in its place; enabling reverses this and removes the progress bar with GONE.
     */
    public void setOrderButtonStateEnabled(boolean enabled) {
        if (createOrderButton != null) {
            createOrderButton.setEnabled(enabled);
            createOrderButton.setClickable(enabled);
            createOrderButton.setFocusable(enabled);
            createOrderButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }

        if (createOrderProgress != null) {
            createOrderProgress.setVisibility(enabled ? GONE : VISIBLE);
        }
    }


    public interface CombinedOrderListener {
        void onCancel();

        void onCreateOrder();

        void onNextStep();

        void onScrollStateChanged(boolean disableUp, boolean disableDown);
    }

    /**
     * An inner class, so getContext() here is the enclosing view's context.
     */
    public class CombinedWebViewClient extends WebViewClient {

        /**
         * Both overloads go through handleUrl, so older and newer platform versions route links
         * the same way.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        /**
         * Returning true stops the WebView from loading the URL; only URLs matching none of the
         * prefixes below return false and load in place. Prefixes are tested in order, and "http"
         * also matches https links.
         */
        public final boolean handleUrl(String url) {
            if (url.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // The link is opened only from a BaseActivity context; otherwise it is swallowed.
                // A failed start, such as no app to handle the link, is logged.
                if (getContext() instanceof BaseActivity) {
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                }
                return true;
            }

            if (url.startsWith("mailto")) {
                // Only the recipient goes to EmailUtils; subject and body from the mailto link are
                // dropped.
                MailTo mailTo = MailTo.parse(url);
                EmailUtils.INSTANCE.sendEmail(getContext(), mailTo.getTo(), null, null, null);
                return true;
            }

            String phone;
            if (url.startsWith("tel:")) {
                // Takes everything after the first "tel:" and trims it, so "tel: 123 " dials
                // "123". An empty number dials nothing, but the link is still consumed.
                phone = url.substring(url.indexOf("tel:") + "tel:".length()).trim();
                if (getContext() instanceof BaseActivity && !phone.isEmpty()) {
                    PhoneUtils.dialPhone(getContext(), phone);
                }
                return true;

            } else if (url.startsWith("intent") || url.startsWith("market")
                    || url.startsWith("callto:")
                    || url.startsWith("sberpay:")) {
                try {
                    // Parses the link as an intent URI; a malformed one throws URISyntaxException,
                    // which is logged below.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                    if (intent != null) {
                        // Adding BROWSABLE and clearing the component and selector lets the intent
                        // resolve only by its action and data, the way a browser link would, not
                        // to a target named inside the URI.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (getContext() != null && getContext().getApplicationContext() != null) {
                            // If no activity can handle the intent, the link is consumed and
                            // nothing starts.
                            if (getContext().getApplicationContext().getPackageManager().resolveActivity(
                                    intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                                return true;
                            }

                            if (getContext() instanceof BaseActivity) {
                                try {
                                    getContext().startActivity(intent);
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logException(e);
                                }
                                return true;
                            }

                            return true;
                        }
                    }

                    // Without a usable intent, callto: links are dialed as phone numbers
                    String callTo = url.replace("callto:", "tel:");

                    if (callTo != null && callTo.startsWith("tel:")) {
                        phone = callTo.substring(url.indexOf("tel:") + "tel:".length() + 1).trim();

                        if (getContext() instanceof BaseActivity && !phone.isEmpty()) {
                            PhoneUtils.dialPhone(getContext(), phone);
                            return true;
                        }
                    }

                    return true;
                } catch (URISyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                }

                // A parse failure is logged and the link is still consumed, so the WebView never
                // tries to load it.
                return true;
            } else if (url.startsWith("tg:")) {
                // Passes tg: links to UrlOpener together with the error logger.
                UrlOpener.openTelegram(getContext(), url, ErrorLogger.getInstance());
                return true;
            }

            return false;
        }

    }
}
