/*
 * Shows the agreement screen. On creation it sets up the top bar and fetches the agreement text
 * through PaymentManager on an IO thread. It also applies system-bar styling and, on API 36 and
 * above, sets bottom spacing once the first layout pass is done. A successful fetch stores the
 * text with setPaymentCode and puts a WebFragment into the container. That fragment reports back
 * through onPageLoaded or onPageError. A failed fetch takes the same error path as a failed page,
 * and a night-mode configuration change re-syncs the app theme and recreates the activity.
 */
package com.zenrenix.obsavan.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import app.analytics.AnalyticsManager;
import app.map.descriptor.ButtonStyle;
import app.payment.PaymentManager;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.ConnectivityActivity;
import com.zenrenix.obsavan.view.fragments.WebFragment;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;
import logging.ErrorLogger;
import map.markers.PinIconFactory;
import obsavan.analytics.Screens;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.appcompat.app.AppCompatDelegate;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Экран отображения соглашения.
 */
public class AgreementActivity extends ConnectivityActivity implements WebFragment.PageLoadListener {

    /**
     * Subscription created by loadAgreement in onCreate and disposed in onDestroy. A second call
     * to loadAgreement overwrites it rather than adding to it.
     */
    public Disposable disposable;
    /** The lowest view of the screen; it is kept clear of the navigation bar (API 36+). */
    public View bottomElementView;

    /**
     * Starts the screen with a plain intent and no extras, because the new activity fetches the
     * agreement itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // contentLayout has to be set before setupBottomInsetListener, because applyBottomPadding
        // returns early while it is null.
        this.contentLayout = findViewById(R.id.screen_root);
        this.bottomElementView = findViewById(R.id.agreement_container);

        setupTopBar();
        // This only subscribes. The agreement arrives asynchronously and is handled on the main
        // thread by onAgreementLoaded or onAgreementError.
        loadAgreement();
        applySystemBarsAppearance();
        setupBottomInsetListener();
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from another screen reports the agreement screen to
        // analytics again.
        openScreen();
    }

    /**
     * Called back by the WebFragment created in showWebFragment once its page finishes. It only
     * removes the progress view.
     */
    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    /**
     * A page failure follows the same path as a failed fetch: progress is hidden, then the error
     * message is shown.
     */
    @Override
    public void onPageError() {
        showLoadError();
    }

    /**
     * Keeps the cached night flag and the AppCompat default mode in line with the user's DarkMode
     * choice. SYSTEM follows the new configuration both ways, DARK reacts only when night turns
     * on, and WHITE only when it turns off. For example, with SYSTEM and the device switching to
     * dark, the masked uiMode equals UI_MODE_NIGHT_YES, so the cached value becomes TRUE and
     * MODE_NIGHT_YES is set. The pin icon cache is cleared and the activity recreated on every
     * call, whichever branch ran.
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
        // Cleared before recreate so icons cached under the old configuration are not reused
        // afterwards.
        PinIconFactory.clearCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * The bar's click listener closes the screen, and the title shown is whatever
     * PaymentManager.getPaymentMode() returns. Both the bar and its back button use the white
     * style.
     */
    public final void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onCloseClicked);
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setTitle(PaymentManager.getInstance().getPaymentMode());
        topBar.configureTitleView();
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.showAlert();
    }

    public final void hideProgress() {
        View progressView = findViewById(R.id.agreement_progress);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Work runs on the IO scheduler and results are delivered on the main thread, because both
     * handlers change views.
     */
    public final void loadAgreement() {
        disposable = PaymentManager.getInstance().getCardsLoader()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        agreement -> onAgreementLoaded((String) agreement),
                        error -> onAgreementError((Throwable) error)
                );
    }

    public final void onCloseClicked(View view) {
        finish();
    }

    /**
     * Stores the fetched text in PaymentManager first, then shows the WebFragment that loads the
     * page.
     */
    public final void onAgreementLoaded(String agreement) {
        PaymentManager.getInstance().setPaymentCode(agreement);
        showWebFragment();
    }

    public final void onAgreementError(Throwable e) {
        ErrorLogger.getInstance().logError(e);
        showLoadError();
    }

    /**
     * Creates a new WebFragment on each call and passes this activity, which implements
     * WebFragment.PageLoadListener, as its host.
     */
    public final void showWebFragment() {
        WebFragment webFragment = new WebFragment();
        webFragment.setHostActivity(this);
        replaceFragment(R.id.agreement_container, webFragment, false);
    }

    /**
     * Shared by fetch failures and page failures. The progress view is hidden before the message
     * is shown.
     */
    private void showLoadError() {
        hideProgress();
        showContentMessageRes(R.string.activity_agreement_error);
    }

    /**
     * On API 36 and above only, this waits for the first global layout of the content view and
     * then sets the root's bottom padding and the container's bottom margin by navigation mode.
     * With gesture navigation the margin is menu_bottom_element_margin plus octa_1_margin. With a
     * navigation bar it is menu_bottom_element_margin plus the bar height minus smallest_margin;
     * for example, 16 + 48 − 4 gives 60 px.
     */
    private void setupBottomInsetListener() {
        if (Build.VERSION.SDK_INT < 36 /* Android 16 */) return;

        final View a = findViewById(android.R.id.content);
        a.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes do not apply the
                // spacing again.
                a.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                boolean isGestureNavigation = isGestureNavigation(getWindow());
                applyBottomPadding(isGestureNavigation);

                if (isGestureNavigation) {
                    if (bottomElementView != null) {
                        float margin = getResources().getDimension(R.dimen.menu_bottom_element_margin)
                                + getResources().getDimension(R.dimen.octa_1_margin);
                        ViewAnimations.setMargin(bottomElementView, (int) margin, ViewAnimations.MarginSide.BOTTOM);
                    }
                } else {
                    float margin = getResources().getDimension(R.dimen.menu_bottom_element_margin)
                            + ScreenUtils.getNavigationBarHeight(AgreementActivity.this)
                            - (int) getResources().getDimension(R.dimen.smallest_margin);
                    ViewAnimations.setMargin(bottomElementView, (int) margin, ViewAnimations.MarginSide.BOTTOM);
                }
            }
        });
    }

    /**
     * The root's bottom padding is octa_1_margin with gesture navigation and the navigation bar
     * height otherwise. Start, top and end padding keep their current values.
     */
    public void applyBottomPadding(boolean isGestureNavigation) {
        if (contentLayout == null) return;

        if (isGestureNavigation) {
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
    }

    /**
     * Reports the screen to analytics with an empty event bundle and this class as the screen
     * class.
     */
    private void openScreen() {
        Bundle eventData = new Bundle();
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.AGREEMENT, AgreementActivity.this.getClass(), eventData);
    }
}
