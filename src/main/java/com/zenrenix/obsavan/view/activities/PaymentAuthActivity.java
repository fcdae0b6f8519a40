/*
 * Hosts a payment-authorization page in a WebFragment, opened for a result by one of two launchers
 * with different request codes. Creation order matters: findViews fills contentLayout and
 * topBarView before the top bar is set up and before the inset listener reads them. The page
 * callbacks hide the progress view and, on error, show a message on the root. Every way out (back,
 * the top-bar close and the footer OK button) finishes with RESULT_OK and an empty intent, so the
 * caller tells the two flows apart only by request code.
 */
package com.zenrenix.obsavan.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.OnBackPressedCallback;

import app.analytics.AnalyticsManager;
import app.map.descriptor.ButtonStyle;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.ConnectivityActivity;
import com.zenrenix.obsavan.view.fragments.WebFragment;
import com.zenrenix.obsavan.view.view.FooterButtonView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import map.markers.PinIconFactory;
import obsavan.analytics.Screens;
import androidx.appcompat.app.AppCompatDelegate;

public class PaymentAuthActivity extends ConnectivityActivity implements WebFragment.PageLoadListener {
    /**
     * Opens the screen for a result under request code 525, which the caller's onActivityResult
     * receives.
     */
    public static void startForPaymentAuth(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 525);
    }

    /**
     * Opens the same screen under request code 351, so the caller can tell this launch apart from
     * the one above.
     */
    public static void startForAlternatePaymentAuth(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 351);
    }

    /**
     * Assigned in findViews and used by both setupTopBarView and applyPaymentPadding.
     */
    public TopBarView topBarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);
        // Must run first, because setupTopBarView dereferences topBarView.
        findViews();
        setupTopBarView();
        setupFooterButton();
        showWebFragment();
        // Back goes through the dispatcher callback so it returns RESULT_OK like the other exits,
        // instead of the default cancelled result.
        registerBackHandler();
        applySystemBarsAppearance();
        setupInsetListener();
    }

    @Override
    public void onResume() {
        // Reported before super.onResume, on every resume.
        reportScreenOpened();
        super.onResume();
    }

    @Override
    public void onPageLoaded() {
        hideProgressBar();
    }

    @Override
    public void onPageError() {
        showError();
    }

    /**
     * Creates a new WebFragment and passes this activity, which implements
     * WebFragment.PageLoadListener, as its host.
     */
    public final void showWebFragment() {
        WebFragment webFragment = new WebFragment();
        webFragment.setHostActivity(this);
        replaceFragment(R.id.payment_auth_container, webFragment, false);
    }

    /**
     * Removes the progress view once the page ends, whether it succeeded or failed.
     */
    private void hideProgressBar() {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void setupTopBarView() {
        topBarView.setClickListener(this::onTopBarClosed);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.configureTitleView();
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.showAlert();
    }

    private void findViews() {
        this.contentLayout = findViewById(R.id.screen_root);
        this.topBarView = findViewById(R.id.top_bar_view);
    }

    /**
     * The callback is tied to this activity's lifecycle and enabled from the start, so it replaces
     * the system back action while the screen is shown.
     */
    private void registerBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                PaymentAuthActivity.this.setResult(Activity.RESULT_OK, new Intent());
                PaymentAuthActivity.this.finish();
            }
        });
    }

    private void onTopBarClosed(View view) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    public final void setupFooterButton() {
        FooterButtonView footerButtonView = findViewById(R.id.payment_auth_button);
        footerButtonView.setText(R.string.app_ok);
        footerButtonView.setClickListener(this::onFooterButtonClick);
    }

    /**
     * The footer OK button ends the flow exactly like back and the top-bar close.
     */
    public final void onFooterButtonClick(View view) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Hides progress first, then shows the error on screen_root. The screen stays open, so the
     * user can still leave through a RESULT_OK exit.
     */
    private void showError() {
        hideProgressBar();
        showViewMessageRes(findViewById(R.id.screen_root), R.string.activity_payment_auth_error, false);
    }

    /**
     * Updates the cached night flag and the AppCompat night mode according to the DarkMode
     * setting. SYSTEM follows the new uiMode both ways, DARK reacts only to night turning on, and
     * WHITE only to night turning off. For example, DARK with the system going light changes
     * nothing. The icon cache is cleared and the activity recreated on every call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Синхронизируем тему приложения с системным ночным режимом
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE
                && (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            ApplicationProvider.getInstance().setCachedValue(Boolean.FALSE);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        PinIconFactory.clearCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * On API 36 and above only, the listener removes itself after the first layout of the content
     * view, so padding and the top-bar margin are applied once.
     */
    private void setupInsetListener() {
        if (Build.VERSION.SDK_INT < 36 /* Android 16 */) return;

        final View a = findViewById(android.R.id.content);
        a.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                a.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyPaymentPadding(isGestureNavigation(getWindow()));
            }
        });
    }

    /**
     * Bottom padding is octa_1_margin with gesture navigation and the navigation bar height
     * otherwise, and the other sides keep their values. The top bar then gets a normal_margin top
     * margin in both cases. Nothing changes if contentLayout is unset.
     */
    public void applyPaymentPadding(boolean hasGestureNavigation) {
        if (contentLayout == null) return;

        if (hasGestureNavigation) {
            contentLayout.setPaddingRelative(
                    contentLayout.getPaddingStart(),
                    contentLayout.getPaddingTop(),
                    contentLayout.getPaddingEnd(),
                    (int) getResources().getDimension(R.dimen.octa_1_margin));
        } else {
            contentLayout.setPaddingRelative(
                    contentLayout.getPaddingStart(),
                    contentLayout.getPaddingTop(),
                    contentLayout.getPaddingEnd(),
                    ScreenUtils.getNavigationBarHeight(this));
        }

        if (topBarView != null) {
            ViewAnimations.setMargin(topBarView, (int) getResources().getDimension(R.dimen.normal_margin), ViewAnimations.MarginSide.TOP);
        }
    }

    /**
     * Sends the screen-view event with an empty bundle and this class as the screen class.
     */
    private void reportScreenOpened() {
        Bundle eventData = new Bundle();
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.PAYMENT_AUTH, PaymentAuthActivity.this.getClass(), eventData);
    }
}
