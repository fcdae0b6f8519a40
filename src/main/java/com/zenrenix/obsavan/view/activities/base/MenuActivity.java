/*
 * An abstract activity base that builds a side navigation drawer and keeps it up to date: it wraps
 * a subclass layout in a shared shell, binds header and item views from the NavigationView, and
 * sets each item's visibility from singletons that hold client, order, news, promo and payment
 * state. Setup runs initMenu, then inflateMenuLayout, then setupDrawer, where refreshMenuHeader
 * binds the views before bindMenuItems attaches listeners to them. The drawer listener re-runs the
 * header and state refresh when the drawer settles, and starts the employees fetch and the
 * orders-state refresh when it opens. Every menu click goes through onMenuItemClick, which may log
 * analytics, posts the navigation 150 ms later on the main looper, and closes the drawer at once.
 * Tinted icons are cached lazily in fields and dropped on configuration change, and RxJava
 * subscriptions kept in fields are disposed in onDestroy.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.client_info_provider.models.Achievement;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.ui.about.AboutActivity;
import com.zenrenix.obsavan.ui.achievement.AchievementActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.ui.family.FamilyActivity;
import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;
import com.zenrenix.obsavan.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.obsavan.ui.new_addresses.NewAddressesActivity;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.settings.SettingsActivity;
import com.zenrenix.obsavan.ui.sharing.SharingActivity;
import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;
import com.zenrenix.obsavan.ui.user_info.UserInfoActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.PaymentOptionsActivity;
import com.zenrenix.obsavan.view.activities.SelectVtmActivity;
import com.zenrenix.obsavan.view.activities.TaxiCompanyActivity;
import com.zenrenix.obsavan.view.view.main_menu.AchievementView;

import app.analytics.AnalyticsManager;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import dialog.ObsavanBaseDialog;
import app.geocoding.GeocodingManager;
import app.payment3.PaymentSettings;
import language.LanguageManager;
import logging.ErrorLogger;
import app.newaddresses.NewAddressManager;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import app.routes.RoutesState;
import jaldato.JaldaToRepository;
import storage.DataStorage;
import app.vtm.selection.VtmCityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import io.reactivex.rxjava3.disposables.Disposable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import io.reactivex.rxjava3.core.Single;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.BarcodeFormat;

/**
 * Subclasses supply createPaymentCallback and may override the empty hooks (onDrawerOpened,
 * onDrawerClosed, onFamilyRefresh, onBecomeDriver). The menu works only after initMenu, or the
 * same inflate-then-setup sequence, has run.
 */
public abstract class MenuActivity extends ConfigurationListenerActivity {

    /**
     * Read by refreshMenuState. SELECT_CREW_ACTIVITY disables the profile header. MAIN_ACTIVITY
     * enables the header only while there are no active orders, and it is the only type that can
     * show the become-driver item.
     */
    public enum ActivityType { MAIN_ACTIVITY, SELECT_CREW_ACTIVITY }

    /**
     * The menu item views are filled by bindMenuViews from navigationView. They stay null until
     * refreshMenuHeader has found a header view, and refreshMenuState dereferences most of them
     * without null checks.
     */
    public TextView ordersHistoryItem;
    public TextView bundlesHistoryItem;
    public TextView paymentMethodsItem;
    public TextView paymentMethodsSubtitle;
    public TextView familyItem;
    public TextView favoritesItem;
    public TextView newAddressesItem;
    public TextView referralItem;
    public TextView companyItem;
    public TextView companyNameView;
    public TextView tariffsItem;
    public TextView newsItem;
    public TextView feedbackItem;
    public TextView settingsItem;
    public TextView aboutItem;
    public TextView becomeDriverItem;
    public TextView debugItem;
    public TextView dispatcherChatItem;
    /**
     * Badge text is the sum of unread message counts computed in updateUnreadCounter.
     */
    public TextView dispatcherChatCounter;
    public TextView headerTitle;

    /**
     * The view's tag holds the id that the displayed QR bitmap encodes. showQrCode writes it and
     * getClientIdFromTag reads it back to decide whether the code must be rebuilt.
     */
    public ImageView qrCodeView;
    public ProgressBar qrProgress;

    public AchievementView achievementView;

    public TextView newsCounter;

    /**
     * Looked up on the activity rather than on the header view. bindClickListeners enables it,
     * then refreshMenuState may disable it again depending on activityType.
     */
    public View headerClickable;
    public View lockProfileView;

    /**
     * Set through setActivityType. While it is null, refreshMenuState leaves headerClickable as
     * bindClickListeners left it, which is enabled.
     */
    public MenuActivity.ActivityType activityType;

    public ConstraintLayout menuRoot;
    public ConstraintLayout companyLogoContainer;
    public View bottomElement;

    /**
     * ordersDisposable holds the cached-news load from loadNewsCount, and profileDisposable holds
     * the employees fetch from loadClientOrders. ordersStateDisposable holds the orders-state
     * refresh and qrDisposable the QR generation; onDestroy disposes all four.
     */
    public Disposable ordersDisposable;
    public Disposable profileDisposable;
    public Disposable ordersStateDisposable;
    public Disposable qrDisposable;

    /**
     * When false, taps on the company logo are ignored and the drawer is not opened.
     */
    public boolean drawerCloseEnabled = true;

    public DrawerLayout drawerLayout;
    /**
     * Kept so setupDrawerListener can unregister the previous listener. setupDrawer runs again on
     * every onNewIntent, and this keeps a single listener attached.
     */
    private DrawerLayout.DrawerListener drawerListener;
    public NavigationView navigationView;

    /**
     * Icon cache filled lazily by the matching get...Icon methods. clearDrawableCache resets every
     * field to null, so the next getter call rebuilds the icon from the current resources.
     */
    public Drawable backIcon;
    public Drawable newsIcon;
    public Drawable familyIcon;
    public Drawable settingsIcon;
    public Drawable ratingIcon;
    public Drawable historyIcon;
    public Drawable favoritesIcon;
    public Drawable referralIcon;
    public Drawable tariffsIcon;
    public Drawable becomeDriverIcon;
    public Drawable menuIconStandard;
    public Drawable profileDefaultIcon;
    public Drawable profileEditIcon;
    public Drawable companyIcon;
    public Drawable aboutIcon;
    public Drawable bonusIcon;
    public Drawable testIcon;
    public Drawable dispatcherChatIcon;

    /**
     * Static so it can serve as a method reference in Rx error consumers, such as
     * checkOrdersStateOnDrawerOpen.
     */
    public static void logError(final Throwable throwable) {
        ErrorLogger.getInstance().logException(throwable);
    }

    /**
     * Builds this package's launch intent, wraps it with makeRestartActivityTask so the task is
     * cleared, starts it, then ends the process with status 0. If the package manager or the
     * launch intent is null, nothing happens and the process keeps running.
     */
    public void restartApp() {
        PackageManager packageManager = this.getApplicationContext().getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
                this.startActivity(mainIntent);
                // The exit comes after startActivity so the restart request has already been
                // handed to the system before the process terminates.
                Runtime.getRuntime().exit(0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Cached drawables are dropped before the superclass handles the change, so any getter
        // called afterwards reloads tints and sizes for the new configuration.
        clearDrawableCache();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Each subscription is disposed and cleared so no late emission updates views of a
        // destroyed activity.
        if (ordersDisposable != null) {
            ordersDisposable.dispose();
            ordersDisposable = null;
        }

        if (profileDisposable != null) {
            profileDisposable.dispose();
            profileDisposable = null;
        }

        if (ordersStateDisposable != null) {
            ordersStateDisposable.dispose();
            ordersStateDisposable = null;
        }

        // Unlike the other three, qrDisposable is disposed and nulled only while it is still
        // active; a completed subscription keeps its reference.
        if (qrDisposable != null && !qrDisposable.isDisposed()) {
            qrDisposable.dispose();
            qrDisposable = null;
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebinds the header and items for the new intent. setupDrawerListener swaps out the old
        // listener, so repeated intents do not stack listeners.
        setupDrawer();
    }

    /**
     * Covers every cached icon field, including companyIcon and dispatcherChatIcon; an icon field
     * added later must be listed here too or it will survive configuration changes.
     */
    private void clearDrawableCache() {
        menuIconStandard = null;
        profileDefaultIcon = null;
        profileEditIcon = null;
        ratingIcon = null;
        bonusIcon = null;
        settingsIcon = null;
        historyIcon = null;
        familyIcon = null;
        favoritesIcon = null;
        referralIcon = null;
        tariffsIcon = null;
        newsIcon = null;
        backIcon = null;
        becomeDriverIcon = null;
        aboutIcon = null;
        testIcon = null;
        dispatcherChatIcon = null;
        companyIcon = null;
    }

    /**
     * Puts the shared activity_menu shell on screen and inflates the subclass layout into
     * content_container. Because a root is passed, inflate returns the container itself, so the
     * lookups below search the whole inflated content.
     */
    public final void inflateMenuLayout(int layoutResId) {
        setContentView(R.layout.activity_menu);
        LinearLayout cont = findViewById(R.id.content_container);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(layoutResId, cont);

        View logoBackground = view.findViewById(R.id.taxi_company_logo_clickable);
        bottomElement = findViewById(R.id.menu_bottom_element);

        companyLogoContainer = view.findViewById(R.id.taxi_company_logo);
        // getIdentifier returns 0 when no drawable named icon_menu exists in this package. That
        // result chooses between a custom logo loaded at a fixed size and the padded standard menu
        // icon.
        int resourceId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        ImageView headerImage = view.findViewById(R.id.taxi_company_logo_image);
        if (headerImage != null) {
            // With a custom logo, the clickable background is removed, padding is cleared, and
            // Glide loads the resource as a square of extra_extra_large_margin pixels without disk
            // caching.
            if (resourceId != 0) {
                logoBackground.setBackgroundResource(0);
                int size = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);
                headerImage.setPaddingRelative(0, 0, 0, 0);

                int finalResourceId = resourceId;
                Glide.with(this)
                        .load(finalResourceId)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(size, size)
                        .into(headerImage);
            } else {
                // Without a custom logo, the standard icon tinted with the accent colour is shown
                // inset by smallest_margin on every side.
                int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
                headerImage.setPaddingRelative(padding, padding, padding, padding);
                headerImage.setImageDrawable(getMenuIconStandard());
            }
        }

        if (logoBackground != null) {
            // Tapping the logo area opens the drawer through onHeaderClick, which respects
            // drawerCloseEnabled.
            logoBackground.setOnClickListener(this::onHeaderClick);
        }
    }

    /**
     * Order matters here. drawerLayout must be found before setupDrawerListener can attach to it,
     * and navigationView must be found before refreshMenuHeader binds the views that bindMenuItems
     * then configures. If navigationView is missing, no menu views are bound at all.
     */
    public final void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {
            // Dims the content behind the open drawer with the black65 colour and removes the
            // drawer's shadow elevation.
            drawerLayout.setScrimColor(getResources().getColor(R.color.black65));
            drawerLayout.setDrawerElevation(0);
        }

        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);

        if (navigationView != null) {
            disableNavigationScrollbar();
            refreshMenuHeader();
            bindMenuItems();
        }

        NestedScrollView nestedScrollView = findViewById(R.id.scrollable_container);
        setOverScrollModeCompat(nestedScrollView);
    }

    /**
     * Removes any earlier listener, then installs a new one. Open starts the async loads, close
     * cancels the employees fetch, and settling refreshes the header and item state.
     */
    public final void setupDrawerListener() {
        if (drawerLayout != null) {
            if (drawerListener != null) {
                drawerLayout.removeDrawerListener(drawerListener);
            }
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // The employees fetch and the orders-state refresh start before the subclass
                    // hook runs; their results update achievements and the chat badge when they
                    // arrive on the main thread.
                    loadClientOrders();
                    checkOrdersStateOnDrawerOpen();
                    MenuActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    MenuActivity.this.onDrawerClosed();
                    // Cancels a pending employees fetch so its result cannot refresh achievements
                    // after the drawer has closed.
                    if (profileDisposable != null) {
                        profileDisposable.dispose();
                        profileDisposable = null;
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // STATE_SETTLING occurs while the drawer animates toward open or closed. The
                    // header is rebound before the state is refreshed, so the visibility and
                    // enabled flags set by refreshMenuState are the ones that remain.
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        refreshMenuHeader();
                        refreshMenuState();
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Not use
                }
            };
            drawerLayout.addDrawerListener(drawerListener);
        }
    }

    /**
     * Closes every drawer in the layout; does nothing if setupDrawer did not find the
     * DrawerLayout.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Subclass hook. It runs from toggleDrawer before the drawer opens, and again from the
     * listener once the drawer is open.
     */
    public void onDrawerOpened() {
    }

    public void onDrawerClosed() {
    }

    /**
     * Because && binds tighter than ||, the result is: no current client, OR (bonus off AND
     * cashless account off AND (no payment system OR acquiring hidden)). For example, a client
     * with useBonus true gives false. A true result hides the family item and blocks opening the
     * family screen.
     */
    public boolean isBonusOrCashless() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();
        return client == null
                || (!client.useBonus())
                && (!client.isUseCashlessAccount()) &&
                (!PaymentSettings.hasPaymentSystem() || PaymentSettings.isAcquiringHidden());
    }

    /**
     * Takes the NavigationView's first child as its internal NavigationMenuView and turns off only
     * its vertical scrollbar.
     */
    public final void disableNavigationScrollbar() {
        if (navigationView != null) {
            NavigationMenuView menuView = (NavigationMenuView) navigationView.getChildAt(0);

            if (menuView != null) {
                menuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Requests the employee list for the current client's id on the io scheduler and delivers it
     * on the main thread. If there is no current client, no request is made. The list content is
     * ignored; success only triggers refreshAchievements through onUnreadLoaded.
     */
    private void loadClientOrders() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            profileDisposable =
                    ((Single<List<?>>) ClientInfoManager.getInstance().fetchEmployees(client.getId()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(list -> onUnreadLoaded((List<?>) list), ErrorLogger.getInstance()::logException);
        }
    }

    public final void checkOrdersStateOnDrawerOpen() {
        // Runs only when the dispatcher chat is available to the client. On success, the badge is
        // recomputed from the facade's cached orders rather than from the emitted value.
        if (ClientInfoManager.getInstance().canUseDispatcherChat()) {
            ordersStateDisposable = OrderFacade.getInstance().refreshOrdersState(true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orders -> onOrdersStateLoaded(), MenuActivity::logError);
        }
    }

    /**
     * Reads the facade cache, which the completed refresh is expected to have updated.
     */
    public final void onOrdersStateLoaded() {
        updateUnreadCounter(OrderFacade.getInstance().getCachedOrders());
    }

    /**
     * The loaded list is not inspected; its arrival only triggers an achievements refresh.
     */
    public final void onUnreadLoaded(List<?> list) {
        refreshAchievements();
    }

    /**
     * Recomputes visibility, enabled state, text and icons of every menu item from current
     * singleton state. It does nothing until navigationView exists, and it expects
     * refreshMenuHeader to have bound the views first.
     */
    public void refreshMenuState() {
        if (navigationView != null) {
            // The achievement view shows only when a client exists and achievements are enabled
            // (see hasActiveVtm). It is used without a null check, so bindHeaderViews must have
            // found it.
            boolean enable = hasActiveVtm();
            achievementView.setVisibility(enable ? View.VISIBLE : View.GONE);
            achievementView.updateView();

            // Pushes the item list below the header by using the header's measured height as the
            // list's top margin. For example, a header measuring 320 px gives topMargin 320.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) menuRoot.getLayoutParams();
            if(lp != null) {
                int h = ViewAnimations.measureHeight(findViewById(R.id.header_menu_container));
                lp.topMargin = h;
                menuRoot.setLayoutParams(lp);
            }

            ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
            boolean isAuthorized = AuthManager.getInstance().hasStoredPhone();
            ClientInfo curClient = clientInfoManager.getCurrentClient();

            if (curClient != null) curClient = new ClientInfo(curClient);

            // The QR block is shown only when a phone is stored, the client feature flag is on,
            // and a current client exists.
            boolean isQrCodeVisible = isAuthorized && clientInfoManager.isFeatureEnabled() && curClient != null;

            // True while an order is in progress or a JaldaTo order or bundle is current. It shows
            // the profile lock overlay and disables settings, and further down it disables the
            // payment item.
            boolean hasFreeloader = OrderFacade.getInstance().hasOrderInProgress()
                    || JaldaToRepository.getInstance().hasCurrentOrderOrBundle();

            lockProfileView.setVisibility(hasFreeloader ? View.VISIBLE : View.GONE);
            settingsItem.setEnabled(!hasFreeloader);

            if (isQrCodeVisible) {
                qrCodeView.setVisibility(View.VISIBLE);

                // For a family account of a simple user, or any client with employeeId above 0,
                // the QR encodes the employee id through a FakeClientInfo carrying only that id.
                // For example, employeeId 42 leads to an encoded "42" instead of the client's own
                // id.
                if (curClient.isFamilyAccountForSimpleUser()) {
                    int fakeClientId = curClient.getEmployeeId();
                    curClient = new FakeClientInfo();
                    curClient.setId(fakeClientId);
                } else if (curClient.getEmployeeId() > 0) {
                    int fakeClientId = curClient.getEmployeeId();
                    curClient = new FakeClientInfo();
                    curClient.setId(fakeClientId);
                }

                int clientId = curClient.getId();
                int viewClientId = getClientIdFromTag();

                // Regenerates only when the tagged id differs from the target id or no bitmap is
                // displayed. Before the first load the tag reads as 0, and hasQrBitmap is false,
                // so the code is built. The old image is cleared and the spinner shown until
                // showQrCode or onQrError runs.
                if (clientId != viewClientId || !hasQrBitmap()) {
                    qrCodeView.setImageBitmap(null);
                    qrProgress.setVisibility(View.VISIBLE);
                    loadQrCode(curClient);
                }
            } else {
                // Clearing the bitmap here makes hasQrBitmap false, so the code is rebuilt when
                // the block becomes visible again.
                qrCodeView.setVisibility(View.GONE);
                qrProgress.setVisibility(View.GONE);
                qrCodeView.setImageBitmap(null);
            }

            favoritesItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
            newAddressesItem.setVisibility(isAuthorized && canAddAddresses() ? View.VISIBLE : View.GONE);
            // The bundles history item follows canGoBack, which reflects whether the provider
            // allows JaldaTo.
            int visible = canGoBack() ? View.VISIBLE : View.GONE;
            bundlesHistoryItem.setVisibility(visible);

            VtmInfo currVtm = VtmCityManager.getInstance().getSelectedVtm();
            // Tariffs appear only when the company info text for the selected vtm is non-empty;
            // TextUtils.isEmpty also treats null as empty.
            String tariffsUrl = TaxiCompanyRepository.getInstance().getCompanyInfoText(currVtm);
            tariffsItem.setVisibility(TextUtils.isEmpty(tariffsUrl) ? View.GONE : View.VISIBLE);

            // The debug item is hidden on every refresh, whatever bindMenuItems did.
            debugItem.setVisibility(View.GONE);

            // Requires isFlagX, a non-empty getStoredStringQ value, and the main activity type;
            // all three must hold.
            boolean showBecomeDriver = PromoCodeController.getInstance().isFlagX() &&
                    !PromoCodeController.getInstance().getStoredStringQ().isEmpty()
                    && activityType == ActivityType.MAIN_ACTIVITY;

            becomeDriverItem.setVisibility(showBecomeDriver ? View.VISIBLE : View.GONE);

            final NewsManager newsManager = NewsManager.getInstance();
            // The news label depends on which kinds of items exist: both kinds, only non-action
            // items, or only action items. If hasItems is true but neither kind flag is set, the
            // previous text stays.
            if (isAuthorized && newsManager.hasItems()) {
                newsItem.setVisibility(View.VISIBLE);
                if (newsManager.hasActionItems() && newsManager.hasNonActionItems()) {
                    newsItem.setText(R.string.nav_item_news);
                } else if (newsManager.hasNonActionItems() && !newsManager.hasActionItems()) {
                    newsItem.setText(R.string.push_provider_channel_name_news);
                } else if (!newsManager.hasNonActionItems() && newsManager.hasActionItems()) {
                    newsItem.setText(R.string.actions_tab_title);
                }

                updateNewsCounter();
            } else {
                newsItem.setVisibility(View.GONE);
                newsCounter.setVisibility(View.GONE);
            }

            // The family item needs a super-user family account, at least one employee, and a
            // false isBonusOrCashless.
            familyItem.setVisibility(isFamilyAccountForSuperUser() && !isBonusOrCashless() && hasEmployees() ? View.VISIBLE : View.GONE);

            // The item and its subtitle are first set to the same visibility; when visible, the
            // promo-code branch below decides separately whether the subtitle stays.
            boolean paymentVisibility = canShowPaymentOptions();
            paymentMethodsItem.setVisibility(paymentVisibility ? View.VISIBLE : View.GONE);
            paymentMethodsSubtitle.setVisibility(paymentVisibility ? View.VISIBLE : View.GONE);
            if (paymentVisibility) {
                paymentMethodsItem.setEnabled(!hasFreeloader);
                // With a selected promo code, the subtitle is shown, the item gets small top and
                // medium bottom padding, and it gets the taller icon at alpha 150. Otherwise the
                // subtitle is hidden and the item gets normal_margin top and bottom padding with
                // the standard full-opacity icon.
                if (PromoCodeController.getInstance().isCodeSelected()) {
                    paymentMethodsSubtitle.setVisibility(View.VISIBLE);
                    // setPaddingRelative takes start and end, so the left padding is passed as
                    // start in LTR and as end in RTL. This keeps the horizontal padding unchanged
                    // while only top and bottom change.
                    paymentMethodsItem.setPaddingRelative(SystemUtils.isLeftToRight() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.small_margin), SystemUtils.isLeftToRight() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.medium_margin));
                    setMenuItemIconSized(paymentMethodsItem, R.drawable.icon_balance, 150);
                } else {
                    paymentMethodsSubtitle.setVisibility(View.GONE);
                    paymentMethodsItem.setPaddingRelative(SystemUtils.isLeftToRight() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.normal_margin), SystemUtils.isLeftToRight() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.normal_margin));
                    setMenuItemIcon(paymentMethodsItem, R.drawable.icon_balance, 255);
                    // The parent is asked to lay out again after the subtitle disappears and the
                    // padding changes, so the row height is recomputed.
                    paymentMethodsItem.getParent().requestLayout();
                }
            }

            // The invite item follows PromoCodeController.isFlagQ0 alone.
            referralItem.setVisibility(PromoCodeController.getInstance().isFlagQ0() ? View.VISIBLE : View.GONE);

            // Runs after bindClickListeners enabled the header, so these assignments are the final
            // enabled state until the next header rebind.
            if (activityType == ActivityType.SELECT_CREW_ACTIVITY) {
                if (headerClickable != null) headerClickable.setEnabled(false);
            } else if (activityType == ActivityType.MAIN_ACTIVITY) {
                if (headerClickable != null) headerClickable.setEnabled(!OrderFacade.getInstance().hasActiveOrders(true));
            }

            // Feedback appears only when the selected vtm has a phone, email, website URL or chat
            // links (see hasAnyContacts).
            feedbackItem.setVisibility(hasAnyContacts() ? View.VISIBLE : View.GONE);

            refreshAchievements();

            ApplicationProvider provider = ApplicationProvider.getInstance();
            boolean simpleHistory = provider.isSimpleOrdersOnly();

            ordersHistoryItem.setVisibility(simpleHistory ? View.VISIBLE : View.GONE);

            // The chat item and its counter are shown together; refreshChatBadge then hides the
            // counter again if there are no unread messages.
            boolean showChatItem = isAuthorized && clientInfoManager.canUseDispatcherChat();

            dispatcherChatItem.setVisibility(showChatItem ? View.VISIBLE : View.GONE);
            dispatcherChatCounter.setVisibility(showChatItem ? View.VISIBLE : View.GONE);

            if (showChatItem) {
                refreshChatBadge();
            }

            // This assignment overrides the one above, so the orders history item shows only when
            // the provider is limited to simple orders and a phone is stored.
            ordersHistoryItem.setVisibility(simpleHistory && isAuthorized ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The facade's cached orders are typed as a list of ClientMessage, whose unread counts feed
     * the badge.
     */
    public final void refreshChatBadge() {
        List<OrderForStateResponse.ClientMessage> messages = OrderFacade.getInstance().getCachedOrders();
        updateUnreadCounter(messages);
    }

    /**
     * True only when JaldaTo is allowed and its new flow is enabled.
     */
    public boolean isChatEnabled() {
        return canGoBack() && JaldaToRepository.getInstance().isNewFlowEnabled();
    }

    /**
     * Null-safe: with no current client it returns false.
     */
    public boolean hasEmployees() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        final ClientInfo clientInfo = clientInfoManager.getCurrentClient();
        return clientInfo != null && clientInfo.hasEmployees();
    }

    public boolean isFamilyAccountForSuperUser() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        final ClientInfo clientInfo = clientInfoManager.getCurrentClient();
        return clientInfo != null && clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * All three must hold: the current client may add addresses, geocoding is available, and
     * address search is enabled. With no client it returns false.
     */
    public boolean canAddAddresses() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        final ClientInfo clientInfo = clientInfoManager.getCurrentClient();

        final boolean geocodingEnabled = NewAddressManager.getInstance().isGeocodingAvailable();
        final boolean newAddressesEnabled = NewAddressManager.getInstance().isAddressSearchEnabled();

        return clientInfo != null && clientInfo.isCanUserAddAddresses()
                && geocodingEnabled
                && newAddressesEnabled;
    }

    /**
     * Requires a non-null navigationView, which refreshMenuHeader checks before calling. An id
     * missing from the layout leaves its field null; bindMenuItems skips null items, while
     * refreshMenuState does not.
     */
    public final void bindMenuViews() {
        menuRoot = navigationView.findViewById(R.id.menu_root);
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        bundlesHistoryItem = navigationView.findViewById(R.id.nav_item_renvino);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        familyItem = navigationView.findViewById(R.id.nav_item_favorites_family);
        favoritesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        newAddressesItem = navigationView.findViewById(R.id.nav_item_new_addresses);
        referralItem = navigationView.findViewById(R.id.nav_item_my_code);
        companyItem = navigationView.findViewById(R.id.nav_item_about_company);
        companyNameView = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        becomeDriverItem = navigationView.findViewById(R.id.nav_item_become_driver);
        newsCounter = navigationView.findViewById(R.id.news_counter);
        debugItem = navigationView.findViewById(R.id.nav_item_test);
        qrCodeView = navigationView.findViewById(R.id.qr_code);
        qrProgress = navigationView.findViewById(R.id.qr_in_progress);
        dispatcherChatItem = navigationView.findViewById(R.id.nav_item_dispatcher_chat);
        dispatcherChatCounter = navigationView.findViewById(R.id.dispatcher_chat_counter);
    }

    /**
     * Gives each present item its icon, text and click listener, all routed to onMenuItemClick. An
     * alpha of 255 leaves an icon opaque, and 150 makes it partly transparent. The payment icon
     * and the news label are set later by refreshMenuState.
     */
    public final void bindMenuItems() {
        if (navigationView != null) {
            // Clicks on the menu root match no branch in onMenuItemClick, so they only close the
            // drawer.
            menuRoot.setOnClickListener(this::onMenuItemClick);
        }

        if (ordersHistoryItem != null) {
            setMenuItemIcon(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (bundlesHistoryItem != null) {
            setMenuItemIcon(bundlesHistoryItem, R.drawable.icon_history_menu, 255);
            bundlesHistoryItem.setText(R.string.renvino_menu_title);
            bundlesHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (paymentMethodsItem != null) {
            // Assumes the subtitle view exists whenever the payment item does.
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (familyItem != null) {
            setMenuItemIcon(familyItem, R.drawable.ic_family, 255);
            familyItem.setText(R.string.nav_item_favorites_family_msg);
            familyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (favoritesItem != null) {
            setMenuItemIcon(favoritesItem, R.drawable.icon_favorites, 255);
            favoritesItem.setText(R.string.menu_item_favorite_addresses);
            favoritesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newAddressesItem != null) {
            setMenuItemIcon(newAddressesItem, R.drawable.icon_new_addr, 255);
            newAddressesItem.setText(R.string.new_addreses_list_screen_title);
            newAddressesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (referralItem != null) {
            setMenuItemIcon(referralItem, R.drawable.icon_referral_code_menu_item, 255);
            referralItem.setText(R.string.menu_bottom_invite_friends);
            referralItem.setOnClickListener(this::onMenuItemClick);
        }

        if (companyItem != null) {
            // Goes through the tinted-drawable branch of setMenuItemIconSized, because that method
            // maps only icon_history_menu to the cached company icon.
            setMenuItemIconSized(companyItem, R.drawable.icon_comany_menu_item, 150);
            companyItem.setText(R.string.nav_item_about_company);

            String companyName = getCompanyName();
            // When no vtm is selected, getCompanyName returns null and the name view shows empty
            // text.
            companyNameView.setText(companyName);

            companyItem.setOnClickListener(this::onMenuItemClick);
        }

        if(tariffsItem != null) {
            setMenuItemIcon(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newsItem != null) {
            setMenuItemIcon(newsItem, R.drawable.icon_news_menu, 255);
            newsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null) {
            // Resolves to the cached back icon through setMenuItemIcon, drawn at alpha 150.
            setMenuItemIcon(feedbackItem, R.drawable.ic_back, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null) {
            setMenuItemIcon(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null) {
            setMenuItemIcon(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onMenuItemClick);
            // A long press on the about item can offer to clear the selected vtm's cache and
            // restart the app (see onCompanyLongClick).
            aboutItem.setOnLongClickListener(this::onCompanyLongClick);
        }

        if (debugItem != null) {
            setMenuItemIcon(debugItem, R.drawable.ic_test, 150);
            // Literal text rather than a string resource; the item is hidden again on each
            // refreshMenuState.
            debugItem.setText("Debug item");
            debugItem.setOnClickListener(this::onMenuItemClick);
        }

        if (becomeDriverItem != null) {
            setMenuItemIcon(becomeDriverItem, R.drawable.ic_become_driver, 150);
            becomeDriverItem.setText(R.string.nav_item_become_driver);
            becomeDriverItem.setOnClickListener(this::onMenuItemClick);
        }

        if (dispatcherChatItem != null) {
            setMenuItemIcon(dispatcherChatItem, R.drawable.ic_dispatcher_chat, 255);
            dispatcherChatItem.setText(R.string.dispatcher_chat_menu_title);
            dispatcherChatItem.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Dispatches on the view id. Navigation is posted 150 ms later on the main looper, while
     * closeDrawer runs immediately, so the drawer starts closing before the next screen opens. Ids
     * with no branch, such as the menu root, only close the drawer.
     */
    public final void onMenuItemClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Header tap. Profile tracking logs only when a phone is stored; openProfile then
            // chooses between sign-in and the user info screen.
            if (id == R.id.menu_header_clickable) {
                trackProfileOpen();
                (new Handler(Looper.getMainLooper())).postDelayed(this::openProfile, 150);
            } else if (id == R.id.nav_item_orders_history) {
                trackOrdersHistoryOpen();
                (new Handler(Looper.getMainLooper())).postDelayed(this::openOrdersHistory, 150);
            } else if (id == R.id.nav_item_renvino) {
                // Rechecks at click time that JaldaTo is allowed before opening bundles history.
                if (canGoBack()) {
                    (new Handler(Looper.getMainLooper())).postDelayed(this::openBundlesHistory, 150);
                }
            } else if (id == R.id.nav_item_payment_methods) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openPaymentOptions, 150);
            } else if (id == R.id.nav_item_favorites_family) {
                // Rechecks the same account and payment conditions that decide the family item's
                // visibility.
                if (isFamilyAccountForSuperUser() && !isBonusOrCashless()) {
                    (new Handler(Looper.getMainLooper())).postDelayed(this::openFamily, 150);
                }
            } else if (id == R.id.nav_item_favorites_addresses) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openFavorites, 150);
            } else if (id == R.id.nav_item_my_code) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openSharing, 150);
            } else if (id == R.id.nav_item_about_company) {
                trackCompaniesOpen();
                (new Handler(Looper.getMainLooper())).postDelayed(this::openCompany, 150);
            } else if (id == R.id.nav_item_tariffs){
                trackTariffsOpen();
                (new Handler(Looper.getMainLooper())).postDelayed(this::openTariffs, 150);
            } else if (id == R.id.nav_item_news) {
                // Opens news only if refreshMenuState left the news item visible.
                if (newsItem.getVisibility() == View.VISIBLE) {
                    trackNewsOpen();
                    (new Handler(Looper.getMainLooper())).postDelayed(this::openNews, 150);
                }
            } else if (id == R.id.nav_item_feedback) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openFeedbacks, 150);

            } else if (id == R.id.nav_item_settings) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openSettings, 150);
            } else if (id == R.id.nav_item_about) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openAbout, 150);
            } else if (id == R.id.nav_item_test) {
                // The debug item has no action
            } else if (id == R.id.nav_item_become_driver) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::onBecomeDriver, 150);
            } else if (id == R.id.nav_item_new_addresses) {
                (new Handler(Looper.getMainLooper())).postDelayed(this::openNewAddresses, 150);
            } else if (id == R.id.achievements_view_clickable) {
                // Opens achievements only while the achievement view is visible.
                if (achievementView.getVisibility() == View.VISIBLE) {
                    (new Handler(Looper.getMainLooper())).postDelayed(this::openAchievements, 150);
                }
            } else if (id == R.id.nav_item_dispatcher_chat) {
                // Opens the dispatcher chat only while its item is visible.
                if (dispatcherChatItem.getVisibility() == View.VISIBLE) {
                    (new Handler(Looper.getMainLooper())).postDelayed(this::openDispatcherChat, 150);
                }
            }

            // Runs for every non-null view, including the debug item, which has no action.
            closeDrawer();
        }
    }

    /**
     * Null when no vtm is selected; otherwise the selected vtm's company name.
     */
    public final String getCompanyName() {
        VtmInfo currentVtm = VtmCityManager.getInstance().getSelectedVtm();

        if(currentVtm != null) {
            return currentVtm.getCompanyName();
        }

        return null;
    }

    /**
     * Known drawable ids map to the cached getters, so the same Drawable instance is reused; other
     * ids get a new tinted drawable on every call. Alpha is set on that instance, so a cached icon
     * keeps it until the cache is cleared. Nothing happens for resId 0 or below, or a null view.
     */
    public final void setMenuItemIcon(TextView textView, int resId, int alpha) {
        Drawable icon;
        int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        int margin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if ((resId > 0) && (textView != null)) {
            if (resId == R.drawable.icon_history_menu) {
                icon = getHistoryIcon();
            } else if (resId == R.drawable.ic_family) {
                icon = getFamilyIcon();
            } else if (resId == R.drawable.icon_favorites) {
                icon = getFavoritesIcon();
            } else if (resId == R.drawable.icon_referral_code_menu_item) {
                icon = getReferralIcon();
            } else if (resId == R.drawable.icon_tariffs) {
                icon = getTariffsIcon();
            } else if (resId == R.drawable.icon_news_menu) {
                icon = getNewsIcon();
            } else if (resId == R.drawable.ic_back) {
                icon = getBackIcon();
            } else if (resId == R.drawable.ic_settings) {
                icon = getSettingsIcon();
            } else if (resId == R.drawable.icon_about) {
                icon = getAboutIcon();
            } else if (resId == R.drawable.ic_become_driver) {
                icon = getBecomeDriverIcon();
            } else if (resId == R.drawable.ic_test) {
                icon = getTestIcon();
            } else if (resId == R.drawable.ic_dispatcher_chat) {
                icon = getDispatcherChatIcon();
            } else {
                icon = BitmapUtils.getTintedDrawable(this, resId, R.color.order_history_header_icon_color);
            }

            if (icon != null) {
                if (alpha < 255) {
                    icon.setAlpha(alpha);
                }

                // Bounds run from margin to size on both axes. For example, size 48 and margin 8
                // draw a 40 by 40 icon offset by 8.
                icon.setBounds(margin, margin, size, size);

                // setCompoundDrawables uses absolute sides, so in right-to-left layouts the icon
                // is placed on the right by hand.
                if (SystemUtils.isRightToLeft()) {
                    textView.setCompoundDrawables(null, null, icon, null);
                } else {
                    textView.setCompoundDrawables(icon, null, null, null);
                }
            }
        }
    }

    /**
     * A taller variant: bounds start at smallest_margin on top and end at 1.25 times size, so a
     * size of 48 gives a bottom edge of 60. Unlike setMenuItemIcon, it does not check that resId
     * is positive.
     */
    public final void setMenuItemIconSized(TextView textView, int resId, int alpha) {
        Drawable icon;
        int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        int margin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        int smallestMargin = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (textView != null) {
            if (resId == R.drawable.icon_history_menu) {
                icon = getCompanyIcon();
            } else {
                // The tint is chosen from the current night-mode state at each call; it is not
                // cached.
                icon = BitmapUtils.getTintedDrawable(this, resId, SystemUtils.isNightMode(this) ? R.color.attrs_selected_text_color : R.color.order_history_header_text_color);
            }

            if (icon != null) {
                if (alpha < 255) {
                    icon.setAlpha(alpha);
                }

                icon.setBounds(margin, smallestMargin, size, (int) (size * 1.25));

                if (SystemUtils.isRightToLeft()) {
                    textView.setCompoundDrawables(null, null, icon, null);
                } else {
                    textView.setCompoundDrawables(icon, null, null, null);
                }
            }
        }
    }

    /**
     * Looks up these views inside the NavigationView header; refreshMenuState and the title
     * methods use them without null checks.
     */
    public final void bindHeaderViews(View view) {
        headerTitle = view.findViewById(R.id.menu_header_icon_need_auth);
        lockProfileView = view.findViewById(R.id.lock_profile);

        achievementView = view.findViewById(R.id.nav_item_achievement);
    }

    /**
     * Shows profile.jpg from the app files directory when the file exists and the client manager
     * does not flag the photo as missing. The image is circle-cropped to a square of
     * extra_large_margin pixels. Memory and disk caches are skipped, so each load decodes the file
     * again.
     */
    public final void bindHeaderAvatar(View view) {
        int size = (int) getResources().getDimension(R.dimen.extra_large_margin);
        ImageView headerImage = view.findViewById(R.id.menu_header_icon);
        File f = new File(getFilesDir(), "profile.jpg");
        if (f.exists() && !ClientInfoManager.getInstance().isProfilePhotoMissing()) {
            headerImage.setPaddingRelative(0, 0, 0, 0);
            headerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(size, size)
                    .circleCrop()
                    .into(new CustomTarget() {

                        // Not a Glide callback; onResourceReady forwards to it after casting, and
                        // any exception from setting the bitmap is logged instead of thrown.
                        public void onBitmapReady(Bitmap bitmap, Transition transition) {
                            try {
                                headerImage.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                logError(e);
                            }
                        }

                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            // The request was built with asBitmap, which is why the raw resource
                            // can be cast to Bitmap.
                            onBitmapReady((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            // Fallback: the cached default avatar, padded and scaled with CENTER_INSIDE.
            int padding = (int) getResources().getDimension(R.dimen.menu_header_icon_padding);
            headerImage.setPaddingRelative(padding, padding, padding, padding);
            Drawable image = getDefaultProfileIcon();
            headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            headerImage.setImageDrawable(image);
        }
    }

    /**
     * The rating shows only for a current client with a stored phone and a rating above 0.01. It
     * is formatted with the pattern from TextHelper.getPriceFormat in the app's current locale.
     * The rating icon is attached even when the view is hidden.
     */
    public final void bindRating(View view) {
        double rating;
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo clientInfo = clientInfoManager.getCurrentClient();
        TextView headerRating = view.findViewById(R.id.menu_header_user_rating);
        if (clientInfo != null && AuthManager.getInstance().hasStoredPhone() && clientInfo.getRating() > 0.01f) {
            rating = Math.max(0.0, clientInfo.getRating());
            String priceFormat = TextHelper.getPriceFormat(rating);
            headerRating.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), priceFormat, rating));
            headerRating.setVisibility(View.VISIBLE);
        } else {
            headerRating.setText(null);
            headerRating.setVisibility(View.GONE);
        }

        headerRating.setCompoundDrawablesRelativeWithIntrinsicBounds(getRatingIcon(), null, null, null);
    }

    /**
     * The bonus balance shows when the client may view the balance, uses bonuses, and has a value
     * of 0 or more, so a zero balance is still displayed. The text uses PaymentManager's format
     * pattern.
     */
    public final void bindBonusView(View view) {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        final ClientInfo clientInfo = clientInfoManager.getCurrentClient();

        TextView bonusView = view.findViewById(R.id.menu_header_user_bonus);
        bonusView.setCompoundDrawablesRelativeWithIntrinsicBounds(getBonusIcon(), null, null, null);
        final boolean canViewBalance = clientInfo != null && clientInfo.isObsavanCanViewBalance();

        if (canViewBalance && clientInfo.useBonus()) {
            double bonus = clientInfo.getBonusValue();
            if (bonus >= 0) {
                bonusView.setText(String.format(PaymentManager.getInstance().getFormatPattern(), bonus));
                bonusView.setVisibility(View.VISIBLE);
            } else {
                bonusView.setVisibility(View.GONE);
            }
        } else {
            bonusView.setVisibility(View.GONE);
        }

    }

    public final void bindProfileEditIcon(View view) {
        ImageView profileEdit = view.findViewById(R.id.profile_edit_icon);
        profileEdit.setImageDrawable(getProfileEditIcon());
    }

    /**
     * Does nothing until the default profile icon loads and navigationView exists. headerClickable
     * is found first so bindClickListeners can use it, and the menu views are bound here too, so a
     * header refresh also refreshes the references used by refreshMenuState.
     */
    public final void refreshMenuHeader() {
        final Drawable profileIcon = getDefaultProfileIcon();

        if (profileIcon != null && navigationView != null) {
            View view = navigationView.getHeaderView(0);
            if (view != null) {
                headerClickable = findViewById(R.id.menu_header_clickable);
                bindHeaderViews(view);
                bindMenuViews();
                bindHeaderAvatar(view);
                bindProfileEditIcon(view);
                bindRating(view);
                bindBonusView(view);

                // A stored phone means signed in, which decides between the profile title and the
                // anonymous label.
                if (AuthManager.getInstance().hasStoredPhone()) {
                    updateHeaderTitle();
                } else {
                    showAnonymousHeader();
                }

                bindClickListeners();
            }
        }
    }

    /**
     * Re-enables the header on each rebind; refreshMenuState may disable it afterwards.
     */
    public final void bindClickListeners() {
        if (headerClickable != null) {
            headerClickable.setEnabled(true);
            headerClickable.setOnClickListener(this::onMenuItemClick);
        }

        // Visibility comes from the most recent refreshMenuState. On the first header bind it is
        // the layout default, so the achievements listener may be attached only on a later
        // refresh.
        if (achievementView != null && achievementView.getVisibility() == View.VISIBLE) {
            achievementView.getClickableView().setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * When isNotSetUp is true, the stored client name is shown; otherwise a fixed profile title is
     * shown. Nothing changes without a stored phone.
     */
    public final void updateHeaderTitle() {
        if (AuthManager.getInstance().hasStoredPhone()) {

            if (AuthManager.getInstance().isNotSetUp()) {
                final String name = AuthManager.getInstance().getClientName();

                headerTitle.setText(name);
            } else {
                headerTitle.setText(R.string.activity_auth_title_profile);
            }
        }
    }

    public final void showAnonymousHeader() {
        headerTitle.setText(R.string.menu_top_item_user_anon);
        headerTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Passed to PaymentOptionsActivity.launch each time payment options are opened from the menu.
     */
    public abstract Runnable createPaymentCallback();

    /**
     * The defaults return no-op callbacks; subclasses override these factories to react when the
     * history screens finish.
     */
    public BundlesSimpleHistoryActivity.ResultCallback createBundlesCallback() {
        return MenuActivity::emptyFamilyCallback;
    }

    public OrdersHistoryActivity.FinishListener createOrdersCallback() {
        return MenuActivity::emptyOrdersCallback;
    }

    public void onFamilyRefresh() {
    }

    public static void emptyFamilyCallback() {
    }

    public static void emptyOrdersCallback() {
    }

    /**
     * The analytics events in this group carry empty bundles; only the event name tells them
     * apart.
     */
    public final void trackOrdersHistoryOpen() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_menu_orders_history", bundle);
    }

    public final void trackProfileOpen() {
        if (AuthManager.getInstance().hasStoredPhone()) {
            Bundle bundle = new Bundle();
            AnalyticsManager.getInstance().logEventWithBundle("on_menu_open_profile", bundle);
        }
    }

    private void trackFamilyMenuOpen() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_menu_family_open", bundle);
    }

    private void trackPaymentOptionsOpened() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_payment_options_opened_from_menu", bundle);
    }

    public final void trackInviteWithReferral() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_invite_friends_with_referral", bundle);
    }

    public final void trackInviteWithoutReferral() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_invite_friends_without_referral", bundle);
    }

    public final void trackOperatorChatOpen() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_menu_operator_chat_open", bundle);
    }

    public final void trackCompaniesOpen() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_menu_companies_list", bundle);
    }

    public final void trackNewsOpen() {
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_menu_news", bundle);
    }

    /**
     * Also logs the notifications screen before the achievement event.
     */
    public void trackAchievementOpen() {
        AnalyticsManager.getInstance().logNotificationsScreen();
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_achievement_open", bundle);
    }

    public final void trackTariffsOpen(){
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_menu_tariffs", bundle);
    }

    /**
     * Builds the shell and content layout, wires the drawer, then starts loading the cached news
     * for the selected vtm.
     */
    public void initMenu(int layoutResId) {
        inflateMenuLayout(layoutResId);
        setupDrawer();
        loadNewsCount();
    }

    public final void openFavorites() {
        AnalyticsManager.getInstance().logBankCardScreen();
        FavoriteActivity.start(this);
    }

    public final void openNewAddresses() {
        NewAddressesActivity.launch(this);
    }

    /**
     * Eligible clients open the sharing screen. Others get a plain-text share chooser built from
     * buildReferralText. Each path logs its own invite event.
     */
    public final void openSharing() {
        if (canUseReferral()) {
            AnalyticsManager.getInstance().logTariffScreen();
            SharingActivity.start(this, SharingActivity.SharingSource.MENU, null);
            trackInviteWithReferral();
        } else {
            final String text = buildReferralText();
            shareText(text);
            trackInviteWithoutReferral();
        }
    }

    /**
     * Formats ref_from_menu_item_text with the app name as the first argument and
     * PromoCodeController.getAppVersion as the second.
     */
    public final String buildReferralText() {
        final String link = PromoCodeController.getInstance().getAppVersion();
        final String appName = getString(R.string.app_name);
        return String.format(getString(R.string.ref_from_menu_item_text), appName, link);
    }

    public void shareText(String text) {
        final Intent intent = buildShareIntent(text);
        startActivity(intent);
    }

    /**
     * Wraps an ACTION_SEND text/plain intent in a system chooser titled from a string resource.
     */
    public final Intent buildShareIntent(String text) {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        return Intent.createChooser(shareIntent, getString(R.string.activity_referral_sharing_text_title));
    }

    public final void openFeedbacks() {
        FeedbacksActivity.start(this);
    }

    public final void openDispatcherChat() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // Passes the current client's id as a Long, or null when no client exists.
        DispatcherChatActivity.start(this, null, clientInfo != null ? Long.valueOf(clientInfo.getId()) : null, true);
        trackOperatorChatOpen();

        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.logOrderCreated();
    }

    public final void openFamily() {
        // Hands onFamilyRefresh to the family screen so subclasses can react to family changes.
        FamilyActivity.start(this, this::onFamilyRefresh);
        trackFamilyMenuOpen();
    }

    public final void openProfile() {
        AnalyticsManager.getInstance().logProfileScreen();
        if (!AuthManager.getInstance().hasStoredPhone()) {
            AuthActivity.start(this);
        } else {
            UserInfoActivity.launch(this);
        }
    }

    public final void openSettings() {
        SettingsActivity.start(this);
    }

    /**
     * With a selected vtm, opens the company screen; otherwise opens vtm selection with the last
     * city.
     */
    public final void openCompany() {
        AnalyticsManager.getInstance().logSessionStart();

        if (VtmCityManager.getInstance().getSelectedVtm() != null) {
            TaxiCompanyActivity.startWithoutDeparture(this);
        } else {
            SelectVtmActivity.openSelectVtmWithLastCity(this);
        }
    }

    public final void openAbout() {
        AboutActivity.start(this);
    }

    public final void openAchievements() {
        AchievementActivity.start(this, 0);
        trackAchievementOpen();
    }

    /**
     * Subclass hook for the become-driver item; empty here.
     */
    public void onBecomeDriver() {

    }

    public final void openNews() {
        AnalyticsManager.getInstance().logHistoryScreen();
        NewsActivity.start(this, true, -1, -1, false);
    }

    public final void openTariffs() {
        AnalyticsManager.getInstance().logAddressScreen();
        TariffsActivity.start(this);
    }

    public final void openPaymentOptions() {
        AnalyticsManager.getInstance().logSessionEnd();
        trackPaymentOptionsOpened();
        PaymentOptionsActivity.launch(this, createPaymentCallback());
    }

    /**
     * False until client data has loaded; after that, PaymentManager.isFeatureFifteen decides.
     */
    public final boolean canShowPaymentOptions() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        if (!clientInfoManager.hasClientsLoaded()) {
            return false;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();

        return paymentManager.isFeatureFifteen();
    }

    public final void openOrdersHistory() {
        AnalyticsManager.getInstance().logProfileScreen();
        OrdersHistoryActivity.open(this, false, createOrdersCallback());
    }

    /**
     * With the JaldaTo new flow, opens the simple bundles history with the subclass callback;
     * otherwise opens BundlesHistoryActivity.
     */
    public final void openBundlesHistory() {
        boolean hasSimpleBundles = JaldaToRepository.getInstance().isNewFlowEnabled();
        if (hasSimpleBundles) {
            BundlesSimpleHistoryActivity.launchFrom(this, false, createBundlesCallback());
        } else {
            BundlesHistoryActivity.start(this);
        }
    }

    /**
     * Both must hold: the current client may use referral codes, and the promo controller reports
     * referral eligibility.
     */
    public final boolean canUseReferral() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        final ClientInfo clientInfo = clientInfoManager.getCurrentClient();
        final boolean isGranted = clientInfo != null && clientInfo.isCanUseReferralCodes();

        final PromoCodeController promoCodeController = PromoCodeController.getInstance();
        final boolean isAllowed = promoCodeController.isReferralEligible();

        return isGranted && isAllowed;
    }

    /**
     * Only opens the start drawer; it does not close one that is already open. The onDrawerOpened
     * hook runs here first, then again from the listener.
     */
    public final void toggleDrawer() {
        onDrawerOpened();
        if (drawerLayout != null)
            drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Gates the bundles history item, the bundles click branch, and isChatEnabled.
     */
    public boolean canGoBack() {
        ApplicationProvider provider = ApplicationProvider.getInstance();
        return provider.isJaldaToAllowed();
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    public final void onHeaderClick(View view) {
        if (drawerCloseEnabled) {
            toggleDrawer();
        }
    }

    /**
     * Assumes setupDrawer found the DrawerLayout; there is no null check here.
     */
    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Each icon getter below follows one pattern: return the cached field if set, else build the
     * drawable, store it, and return it. clearDrawableCache resets the fields.
     */
    public final Drawable getBackIcon() {
        Drawable icon = backIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_back, R.color.order_history_header_icon_color);
            backIcon = icon;
        }

        return icon;
    }

    public final Drawable getMenuIconStandard() {
        Drawable icon = menuIconStandard;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_menu_standard, R.color.accent);
            menuIconStandard = icon;
        }

        return icon;
    }

    public final Drawable getSettingsIcon() {
        Drawable icon = settingsIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_settings, R.color.order_history_header_icon_color);
            settingsIcon = icon;
        }

        return icon;
    }

    public final Drawable getTariffsIcon(){
        Drawable icon = tariffsIcon;

        if(icon == null){
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_tariffs, R.color.order_history_header_icon_color);
            tariffsIcon = icon;
        }

        return icon;
    }

    public final Drawable getNewsIcon() {
        Drawable icon = newsIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_news_menu, R.color.order_history_header_icon_color);
            newsIcon = icon;
        }

        return icon;
    }

    public final Drawable getBonusIcon() {
        Drawable icon = bonusIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonuses_small, R.color
                    .accent_button_text_color);
            bonusIcon = icon;
        }

        return icon;
    }

    public final Drawable getFavoritesIcon() {
        Drawable icon = favoritesIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_favorites, R.color.order_history_header_icon_color);
            favoritesIcon = icon;
        }

        return icon;
    }

    public final Drawable getHistoryIcon() {
        Drawable icon = historyIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_history_menu, R.color.order_history_header_icon_color);
            historyIcon = icon;
        }

        return icon;
    }

    public final Drawable getProfileEditIcon() {
        Drawable icon = profileEditIcon;

        if (icon == null) {
            icon = BitmapUtils.getDrawable(this, R.drawable.ic_profile_edit);
            profileEditIcon = icon;
        }

        return icon;
    }

    /**
     * Chooses between the smile and star icon when first called; later changes to isSmileRating
     * take effect only after the cache is cleared.
     */
    public final Drawable getRatingIcon() {
        Drawable icon = ratingIcon;

        if (icon == null) {
            final OrderFacade orderFacade = OrderFacade.getInstance();

            if(orderFacade.isSmileRating()) {
                icon = BitmapUtils.getDrawable(this, R.drawable.ic_smile_profile);
            } else {
                icon = BitmapUtils.getDrawable(this, R.drawable.ic_star);
            }

            ratingIcon = icon;
        }

        return icon;
    }

    public final Drawable getFamilyIcon() {
        Drawable icon = familyIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_family, R.color.order_history_header_icon_color);
            familyIcon = icon;
        }

        return icon;
    }

    public final Drawable getReferralIcon() {
        Drawable icon = referralIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_referral_code_menu_item, R.color.order_history_header_icon_color);
            referralIcon = icon;
        }

        return icon;
    }

    public final Drawable getAboutIcon() {
        Drawable icon = aboutIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_about, R.color.order_history_header_icon_color);
            aboutIcon = icon;
        }

        return icon;
    }

    public final Drawable getDefaultProfileIcon() {
        Drawable drawable = profileDefaultIcon;

        if (drawable == null) {
            drawable = BitmapUtils.getDrawable(this, R.drawable.ic_profile_default);
            profileDefaultIcon = drawable;
        }

        return drawable;
    }

    public final Drawable getCompanyIcon() {
        Drawable icon = companyIcon;

        if (icon == null) {
            // The night-mode tint is fixed at first creation and stays until a configuration
            // change clears the cache.
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.icon_comany_menu_item, SystemUtils.isNightMode(this) ? R.color.attrs_selected_text_color : R.color.order_history_header_text_color);
            companyIcon = icon;
        }

        return icon;
    }

    public final Drawable getTestIcon() {
        Drawable icon = testIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_become_driver, R.color.order_history_header_icon_color);
            testIcon = icon;
        }

        return icon;
    }

    public final Drawable getBecomeDriverIcon() {
        Drawable icon = becomeDriverIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_become_driver, R.color.order_history_header_icon_color);
            becomeDriverIcon = icon;
        }

        return icon;
    }

    public final Drawable getDispatcherChatIcon() {
        Drawable icon = dispatcherChatIcon;

        if (icon == null) {
            icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_dispatcher_chat, R.color.order_history_header_icon_color);
            dispatcherChatIcon = icon;
        }

        return icon;
    }

    /**
     * Always consumes the long press. The confirmation dialog appears only when a vtm key is
     * selected and non-empty and the is_cleanable boolean resource is true.
     */
    public final boolean onCompanyLongClick(View v) {
        final String vtmId = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmId != null && !vtmId.isEmpty()) {
            final Resources resources = getResources();
            final boolean isCleanable = resources.getBoolean(R.bool.is_cleanable);

            if (isCleanable) {
                confirmCacheClear(vtmId);
            }
        }
        return true;
    }

    /**
     * Clears the stored cache for the given vtm, passes the id to RoutesState.log, then restarts
     * the process through restartApp.
     */
    public final void clearCacheAndRestart(String vtmId) {
        final DataStorage dataStorage = DataStorage.getInstance();
        dataStorage.clearCache(vtmId);

        final RoutesState routesState = RoutesState.getInstance();
        routesState.log(vtmId);

        restartApp();
    }

    /**
     * Confirming runs clearCacheAndRestart; declining or cancelling leaves everything as it is.
     */
    public final void confirmCacheClear(String vtmId) {
        (new ObsavanBaseDialog.DialogBuilder(this))
                .setTitle("Attention")
                .setMessage("Do you wanna drop saved cache files and restart app?")
                .setButton0Res(R.string.app_yes, () -> clearCacheAndRestart(vtmId))
                .setButton1Res(R.string.app_no, null)
                .setCancelable(true)
                .build(null);
    }

    /**
     * The badge count comes from NewsManager.loadLastId for the selected vtm. 0 hides it, 1 to 99
     * shows the number, and 100 or more shows "99+". A negative count leaves the visibility
     * unchanged. Without a stored phone the badge is hidden and no count is read.
     */
    public final void updateNewsCounter() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            newsCounter.setVisibility(View.GONE);
            return;
        }

        final VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        final String vtmId = vtmCityManager.getSelectedVtmKey();
        final NewsManager newsManager = NewsManager.getInstance();

        final long count = newsManager.loadLastId(vtmId);
        if (count == 0) {
            newsCounter.setVisibility(View.GONE);
        } else if (count > 0 && count < 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(count));
        } else if (count >= 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        // Applies only when the badge's direct parent is a ConstraintLayout. The parent's
        // constraints are cloned, the ratio is changed, and the set is applied back. For example,
        // 150 gives a "99+" badge at 2:1, and 7 gives a "7" badge at 1:1.
        if (newsCounter.getParent() instanceof ConstraintLayout) {
            final ConstraintSet constraintSet = new ConstraintSet();
            final ConstraintLayout parentLayout = (ConstraintLayout) newsCounter.getParent();
            constraintSet.clone(parentLayout);
            // Multi-digit counters get a wider badge
            if (count > 9) {
                constraintSet.setDimensionRatio(newsCounter.getId(), "2:1");
            } else {
                constraintSet.setDimensionRatio(newsCounter.getId(), "1:1");
            }
            constraintSet.applyTo(parentLayout);
        }
    }

    /**
     * Loads the cached news for the selected vtm off the main thread; onDataLoaded ignores the
     * result. The subscription is held in ordersDisposable so onDestroy can dispose it.
     */
    public final void loadNewsCount() {
        final VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        final String vtmId = vtmCityManager.getSelectedVtmKey();
        final NewsManager newsManager = NewsManager.getInstance();

        ordersDisposable = ((Single<List<?>>) newsManager.loadCachedNewsAsync(vtmId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MenuActivity::onDataLoaded, ErrorLogger.getInstance()::logException);
    }

    public static void onDataLoaded(List<?> data) {
    }

    /**
     * Builds the bitmap on the io scheduler and delivers it on the main thread to showQrCode, or
     * to onQrError on failure.
     */
    public final void loadQrCode(final ClientInfo client) {
        qrDisposable = createQrObservable(client)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> showQrCode(client, bitmap), this::onQrError);
    }

    /**
     * fromCallable defers encoding until subscription, so the work runs on the io scheduler, and
     * checked exceptions thrown by the build become onError signals.
     */
    public final Single<Bitmap> createQrObservable(final ClientInfo client) {
        return Single.fromCallable(() -> buildQrBitmap(client));
    }

    public final Bitmap buildQrBitmap(final ClientInfo client) throws IllegalAccessException, WriterException {
        return buildQrCode(client);
    }

    /**
     * Encodes the client's id as its decimal string, for example 42 as "42". It uses UTF-8 and no
     * quiet-zone margin, in a square of getQrSize pixels. Each pixel is then copied into an
     * ARGB_8888 bitmap as opaque black or white, which takes size squared setPixel calls. A null
     * client raises IllegalAccessException, which reaches onQrError.
     */
    public final Bitmap buildQrCode(final ClientInfo client) throws IllegalAccessException, WriterException {
        if (client == null) {
            throw new IllegalAccessException("client cannot be null");
        }

        final QRCodeWriter writer = new QRCodeWriter();
        final Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);

        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, 0);

        final int screenWidth = getQrSize();

        final BitMatrix matrix = writer.encode(String.valueOf(client.getId()), BarcodeFormat.QR_CODE,
                screenWidth, screenWidth, hintMap);

        final Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenWidth,
                Bitmap.Config.ARGB_8888);

        for (int x = 0; x < screenWidth; x++) {
            for (int y = 0; y < screenWidth; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ?
                        0xFF000000 : 0xFFFFFFFF);
            }
        }

        return bitmap;
    }

    /**
     * The side length is the screen width minus menu_end_margin and medium_margin; for example,
     * 1080 - 120 - 24 = 936. It must stay positive, since Bitmap.createBitmap rejects a zero or
     * negative size.
     */
    public final int getQrSize() {
        final int screenSize = ScreenUtils.getScreenWidth() -
                (int)getResources().getDimension(R.dimen.menu_end_margin);
        return screenSize - (int)getResources().getDimension(R.dimen.medium_margin);
    }

    /**
     * Tags the view with the encoded id so refreshMenuState can skip regeneration for the same id.
     * A null bitmap hides the view but still records the tag and hides the spinner.
     */
    public final void showQrCode(final ClientInfo clientInfo, final Bitmap bitmap) {
        if (qrCodeView != null && qrProgress != null) {
            qrCodeView.setTag(clientInfo.getId());

            qrProgress.setVisibility(View.GONE);

            if (bitmap != null) {
                qrCodeView.setImageBitmap(bitmap);
                qrCodeView.setVisibility(View.VISIBLE);
            } else {
                qrCodeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the QR block and spinner and logs the error. If this activity is a
     * PermissionsActivity, it also shows a message from a string resource.
     */
    public final void onQrError(final Throwable throwable) {
        if (qrCodeView != null && qrProgress != null) {
            qrCodeView.setVisibility(View.GONE);
            qrProgress.setVisibility(View.GONE);
        }
        logError(throwable);

        if (this instanceof PermissionsActivity) {
            ((PermissionsActivity) this).showContentMessageRes(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * True when a current client exists and achievements are enabled; refreshMenuState uses it to
     * decide the achievement view's visibility.
     */
    public final boolean hasActiveVtm() {
        final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        final ClientInfo clientInfo = clientInfoManager.getCurrentClient();

        return clientInfo != null && clientInfoManager.isAchievementsEnabled();
    }

    /**
     * The tag is the Integer stored by showQrCode, read back through toString. A missing tag gives
     * 0, and an unparsable tag is logged and also gives 0. qrCodeView must be bound before this is
     * called.
     */
    public final int getClientIdFromTag() {
        final Object o = qrCodeView.getTag();

        if (o != null) {
            try {
                return Integer.parseInt(o.toString().trim());
            } catch (NumberFormatException e) {
                logError(e);
            }
        }

        return 0;
    }

    /**
     * True only when the view currently shows a BitmapDrawable that holds a bitmap.
     */
    public final boolean hasQrBitmap() {
        if (qrCodeView != null) {
            final Drawable d = qrCodeView.getDrawable();

            return d != null && d instanceof BitmapDrawable &&
                    ((BitmapDrawable) d).getBitmap() != null;
        }

        return false;
    }

    /**
     * Sums unread counts over non-null entries; for example, 2 + 0 + 3 shows "5". There is no cap,
     * unlike the news badge. A null or empty list, or a zero total, clears and hides the counter.
     */
    public final void updateUnreadCounter(final List<OrderForStateResponse.ClientMessage> messages) {
        if (!ArrayUtils.isNullOrEmpty(messages)) {
            int count = 0;
            for (final OrderForStateResponse.ClientMessage message : messages) {
                if (message != null) {
                    count += message.getUnreadMessagesCount();
                }
            }
            if (count > 0) {
                dispatcherChatCounter.setText(String.valueOf(count));
                dispatcherChatCounter.setVisibility(View.VISIBLE);
            } else {
                dispatcherChatCounter.setText(null);
                dispatcherChatCounter.setVisibility(View.GONE);
            }
        } else {
            dispatcherChatCounter.setText(null);
            dispatcherChatCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when no vtm is selected. Otherwise it returns true if any of phone, email,
     * company website URL or chat links is present; for example, an email alone is enough. The
     * phone is read before the vtm null check.
     */
    public final boolean hasAnyContacts() {
        final VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        final VtmInfo vtmInfo = vtmCityManager.getSelectedVtm();

        final String _phone = TaxiCompanyRepository.getInstance().getCompanyPhone(vtmInfo);

        final VtmCityManager cityManager = VtmCityManager.getInstance();
        final VtmInfo currentVtm = cityManager.getSelectedVtm();

        if (currentVtm == null) {
            return false;
        }

        final TaxiCompanyRepository taxiCompanyRepository = TaxiCompanyRepository.getInstance();

        // Records CACHE_CHECKED for the selected vtm's data on every call, so each menu refresh
        // writes to the repository.
        taxiCompanyRepository.saveWithCacheType(CacheableData.CacheDataType.CACHE_CHECKED, vtmInfo);

        final TaxiCompanyTimestamped taxiCompanyTimestamped = taxiCompanyRepository.getCachedCompany(vtmInfo);
        String _url = null;

        if (taxiCompanyTimestamped != null) {
            final TaxiCompany company = taxiCompanyTimestamped.getTaxiCompany();
            if (company != null) {
                _url = company.getUrl();
            }
        }

        final ChatsLinks _chatLinks = taxiCompanyRepository.getChatsLinks();

        final String _email = taxiCompanyRepository.getCompanyEmail(vtmInfo);

        return !TextUtils.isEmpty(_phone)
                || !TextUtils.isEmpty(_email)
                || !TextUtils.isEmpty(_url)
                || (_chatLinks != null && !_chatLinks.isEmpty());
    }

    /**
     * Returns the size of the achievement list, or 0 for a null or empty list.
     */
    public final int countClients(final List<Achievement> achievements) {
        if (!ArrayUtils.isNullOrEmpty(achievements)) {
            return achievements.size();
        }

        return 0;
    }

    /**
     * Counts the non-null achievements marked completed, or returns 0 for a null or empty list.
     */
    public final int countActiveClients(final List<Achievement> achievements) {
        if (!ArrayUtils.isNullOrEmpty(achievements)) {
            final List<Achievement> activeAchievements = new ArrayList<>();

            for (final Achievement achievement : achievements) {
                if (achievement != null && achievement.isCompleted()) {
                    activeAchievements.add(achievement);
                }
            }

            return activeAchievements.size();
        }

        return 0;
    }

    /**
     * Feeds the completed and total counts into the achievement view; for example, 10 achievements
     * with 3 completed set available to 3 and total to 10. Does nothing until bindHeaderViews has
     * found the view.
     */
    public final void refreshAchievements() {
        if (achievementView != null) {
            final ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

            final List<Achievement> fullList = clientInfoManager.getAchievements();
            final int activeClients = countActiveClients(fullList);
            final int clients = countClients(fullList);

            achievementView.setAvailable(activeClients);
            achievementView.setTotal(clients);
            achievementView.updateView();
        }
    }
}
