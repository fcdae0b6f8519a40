/*
 * Shows either a remote page or a block of inline HTML in a WebView, and decides for each clicked
 * link where it goes. setHostActivity must run before the view is created: it stores the listener
 * and, depending on the listener's type, fills html or url. onCreateView then chooses the page
 * setup by whether url is set. LinkInterceptingClient routes links by their scheme prefix: with
 * html set it hands web, mail, phone and app links to other apps, and without html it keeps
 * ordinary navigation inside the WebView. Page finishes and load errors go to the same listener.
 */
package com.zenrenix.obsavan.view.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;

import app.auth.AuthScreenView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.EmailUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.view.activities.AgreementActivity;
import com.zenrenix.obsavan.view.activities.PaymentAuthActivity;
import com.zenrenix.obsavan.view.activities.TaxiCompanyActivity;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;
import com.zenrenix.obsavan.view.fragments.base.BaseFragment;

import app.payment.PaymentManager;

import company.cache.TaxiCompanyRepository;

import logging.ErrorLogger;

import java.net.URISyntaxException;

public class WebFragment extends BaseFragment {
	
	public interface PageLoadListener {
		void onPageLoaded();
		void onPageError();
	}

	
	public WebView webView;
	public String html;
	public String url;
	
	public PageLoadListener pageListener;

	@Keep
	public WebFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks Google Play services to update the platform security provider. Both failures are
		// caught and ignored, so the view is still created with the provider the device already
		// has.
		try {
			if(getContext() != null) {
				ProviderInstaller.installIfNeeded(getContext());
			}
		} catch (GooglePlayServicesRepairableException e) {
			// Indicates that Google Play services is out of date, disabled, etc.
		} catch (GooglePlayServicesNotAvailableException e) {
			// Indicates a non-recoverable error; the ProviderInstaller is not able
			// to install an up-to-date Provider.
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_web, container, false);
		webView = (WebView) rootView;
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new LinkInterceptingClient());
        webView.getSettings().setSafeBrowsingEnabled(true);
		// When url is set, html plays no part in what loads. The remote page gets JavaScript, DOM
		// storage, pinch zoom without on-screen buttons, and no cache.
		if(hasUrl()) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setInitialScale(0);
			webView.loadUrl(url);
		} else {
			if (SystemUtils.isNightMode()) {
				html = "<font color='#e0e0e0'>" + html + "</font>";
			} else {
				html = "<font color='#3e4446'>" + html + "</font>";
			}
			// An alpha of 1 out of 255 leaves the WebView almost fully transparent, so the host
			// layout's background shows behind the text.
			webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
			webView.getSettings().setDefaultFontSize(12);
			webView.getSettings().setStandardFontFamily("Roboto-Regular");
			// A null base URL makes the content load with about:blank as its origin.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		return rootView;
	}
	
	private boolean hasUrl() {
		return url != null;
	}
	
	private boolean hasHtml() {
		return html != null;
	}
	
	@Override
	public void onDestroy() {
		if(webView != null){
			// Passing true also deletes cached files on disk, not only the in-memory cache.
			webView.clearCache(true);
		}
		super.onDestroy();
	}
	
	
	/**
	 * The listener's type decides the content. AgreementActivity gets the payment code as html,
	 * TaxiCompanyActivity and AuthScreenView get the tertiary contact as html, and
	 * PaymentAuthActivity gets the payment url. Any other listener leaves both fields unchanged.
	 * html also switches handleUrl into its inline-HTML branch, even when url is set.
	 */
	public void setHostActivity(PageLoadListener listener) {
		this.pageListener = listener;
		if(listener instanceof AgreementActivity) {
			html = PaymentManager.getInstance().getPaymentCode();
		}
		else if(listener instanceof TaxiCompanyActivity ||
		        listener instanceof AuthScreenView) {
			html = TaxiCompanyRepository.getInstance().getTertiaryContact();
		}
		else if(listener instanceof PaymentAuthActivity) {
			url = PaymentManager.getInstance().paymentUrl;
		}
	}

	private void showUnableToCancelDialog() {
		if(getContext() instanceof PermissionsActivity) {
			((PermissionsActivity)getContext()).showContentMessageRes(R.string.dialog_about_unable_to_cancel_order_title);
		}
	}
	
	public class LinkInterceptingClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			// Older Android versions call the String overload and newer ones call the request
			// overload. Both share handleUrl, where returning true means the WebView must not load
			// the link itself.
			return handleUrl(urlNewString);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(request.getUrl().toString());
		}

		/**
		 * Parses an intent: URI, adds the browsable category and drops any explicit component and
		 * selector. The result resolves as an implicit intent matched by action and data.
		 */
		private Intent parseBrowsableIntent(String uri) throws URISyntaxException {
			Intent parsed = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			parsed.addCategory(Intent.CATEGORY_BROWSABLE);
			parsed.setComponent(null);
			parsed.setSelector(null);
			return parsed;
		}

		private boolean handleUrl(String urlNewString) {
			PackageManager packageManager = null;
			Intent intent;

			if(getContext() != null) {
				packageManager = getContext().getPackageManager();
			}

			// Inline-HTML mode applies whenever html is non-null. Schemes that match no branch
			// return false, so the WebView opens them itself.
			if(hasHtml()) {
				if (urlNewString.startsWith("http")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
					try {
						startActivity(intent);
					} catch (Exception e) {
						showUnableToCancelDialog();
						ErrorLogger.getInstance().logException(e);
					}
					return true;
				}
				else if (urlNewString.startsWith("mailto")) {
					MailTo mailTo = MailTo.parse(urlNewString);
					EmailUtils.INSTANCE.sendEmail(getContext(), mailTo.getTo(), null, null, null);
					return true;
				}
				else if (urlNewString.startsWith("tel:")) {
					// For "tel:100", indexOf gives 0, so the substring starts at 4 and yields
					// "100". An empty number dials nothing, but the link is still consumed.
					String phone = urlNewString.substring(urlNewString.indexOf("tel:") + 4).trim();
					if(getContext() instanceof BaseActivity && !phone.isEmpty()) {
						PhoneUtils.dialPhone((BaseActivity) getContext(), phone);
					}
					return true;
				}
				else if (urlNewString.startsWith("intent")
						|| urlNewString.startsWith("market")
						|| urlNewString.startsWith("callto:")
						|| urlNewString.startsWith("sberpay:")) {

					// These links are parsed as intents and started only when the package manager
					// finds a default activity and the context is a BaseActivity. A
					// URISyntaxException is logged, and the link is still reported as handled.
					try {
						intent = parseBrowsableIntent(urlNewString);
						if (intent != null && getContext() != null && getContext().getApplicationContext() != null) {
							if(packageManager != null
									&& packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
								if(getContext() instanceof BaseActivity) {
									try {
										getContext().startActivity(intent);
									} catch (Exception e) {
										showUnableToCancelDialog();
										ErrorLogger.getInstance().logException(e);
									}
								}
							}
						} else {
							String tempCall = urlNewString.replace("callto:", "tel:");
							if (tempCall != null && !tempCall.isEmpty() && tempCall.startsWith("tel:")) {
								String phone = tempCall.substring(urlNewString.indexOf("tel:") + 5).trim();
								if(getContext() instanceof BaseActivity && !phone.isEmpty()) {
									PhoneUtils.dialPhone((BaseActivity) getContext(), phone);
								}
							}
						}
					} catch (URISyntaxException e) {
						ErrorLogger.getInstance().logException(e);
					}
					return true;
				}
				else if(urlNewString.startsWith("bank")) {
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
						// The card flag is raised before the launch, so it stays set even if
						// startActivity throws.
						PaymentManager.getInstance().setCardFlag(true);
						startActivity(intent);
						return true;
					} catch (Exception e) {
						showUnableToCancelDialog();
						ErrorLogger.getInstance().logException(e);
					}
				}
				else if (urlNewString.startsWith("tg:") && getContext() != null) {
					UrlOpener.openTelegram(getContext(), urlNewString, ErrorLogger.getInstance());
					return true;
				}
				return false;
			} else {
				// Remote-page mode: only sberpay, bank and tg links leave the WebView. Anything
				// else, including plain http links, is loaded into this same WebView and reported
				// as handled.
				if(urlNewString.startsWith("sberpay:")) {
					try {
						intent = parseBrowsableIntent(urlNewString);
						if(intent != null && getContext() != null && getContext().getApplicationContext() != null) {
							if (packageManager != null && packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
								if(getContext() instanceof BaseActivity) {
									getContext().startActivity(intent);
								}
							}
						}
						// Returned whether or not an activity was found, so an sberpay link that
						// resolves to no activity is not loaded in the WebView either.
						return true;
					} catch (URISyntaxException e) {
						ErrorLogger.getInstance().logException(e);
						return false;
					}
				}
				else if(urlNewString.startsWith("bank")) {
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
						PaymentManager.getInstance().setCardFlag(true);
						startActivity(intent);
						return true;
					} catch (Exception e) {
						showUnableToCancelDialog();
						ErrorLogger.getInstance().logException(e);
						return false;
					}
				}
				else if (urlNewString.startsWith("tg:")) {
					if(getContext() != null) {
						UrlOpener.openTelegram(getContext(), urlNewString, ErrorLogger.getInstance());
						return true;
					}
					// Without a context, returning false lets the WebView try to load the tg: link
					// itself.
					return false;
				}

				webView.loadUrl(urlNewString);

				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(pageListener != null) {
				// Fires for every finished page, including each navigation loaded through
				// handleUrl, not just the first one.
				pageListener.onPageLoaded();
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			if(pageListener != null) {
				// This overload is also called for failing sub-resources, so a single broken
				// resource on an otherwise working page still reports a page error.
				pageListener.onPageError();
			}
		}
	}
	
}
