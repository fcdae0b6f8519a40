/*
 * Displays the selected taxi company's name, contacts, icon and description, and lets the user
 * choose that company and restart into the initial screen. onCreate binds the views and configures
 * the top bar. initData then resolves the company and city from VtmCityManager and fills the
 * screen from the repository cache, or from a background load when the cache is stale. updateViews
 * renders everything once taxiCompany is set. The phone row either dials numbers directly or sends
 * a call-back request, after which a countdown of up to 60 seconds keeps it disabled. All Rx
 * subscriptions share one CompositeDisposable that is cleared in onDestroy, and the two static
 * launchers decide how the back button behaves.
 */
package com.zenrenix.obsavan.view.activities;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.analytics.AnalyticsManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import clientinfo.ClientInfoManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.EmailUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.ConnectivityActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.obsavan.view.fragments.WebFragment;
import com.zenrenix.obsavan.view.view.EllipsizedTextView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import company.cache.TaxiCompanyRepository;

import config.AuthManager;

import app.drararex.DraraRexManager;

import io.reactivex.rxjava3.core.Completable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import androidx.appcompat.app.AppCompatDelegate;

import com.bumptech.glide.request.RequestListener;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import com.bumptech.glide.request.target.Target;

import app.location.LocationStore;

import logging.ErrorLogger;

import map.markers.PinIconFactory;

import app.order.OrderFacade;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import obsavan.analytics.Screens;

import jaldato.JaldaToRepository;

import app.map.descriptor.ButtonStyle;

import androidx.core.content.ContextCompat;

import app.vtm.selection.VtmCityManager;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class TaxiCompanyActivity extends ConnectivityActivity implements WebFragment.PageLoadListener{

    private TopBarView topBar;
    private EllipsizedTextView companyNameText;
    private TextView phoneText;
    private TextView websiteText;
    private TextView emailText;
    private TextView infoText;
    private WebView infoWebView;

    private ImageView companyIcon;
    private ProgressBar iconLoadProgress;
    private Button selectButton;

    /**
     * Static, so it is shared by every instance; startWithDeparture sets it to false and
     * startWithoutDeparture sets it to true before the activity is launched.
     */
    private static boolean isFromMenu;
    /**
     * Computed once when the class loads, from the application's resources, so the application
     * instance must already exist by then; it is the square size in pixels that loadIcon asks
     * Glide for.
     */
    private static final int companyIconSize = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);

    private TaxiCompany taxiCompany;
    private CityInfo cityInfo;
    private VtmInfo vtmInfo;
    private AddressBeforeCreating departureAddress;
    /**
     * Holds the repository loads and call-back timers so that onDestroy can dispose all of them
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Prefers the current client's dispatcher phone when it is non-empty; otherwise it returns the
     * company phone split into separate numbers and joined one per line. The result is empty only
     * if the line separator property is missing.
     */
    @Nullable
    private String getContactPhone() {
        // First, try to get dispatcherPhone when available
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            String dispatcherPhone = clientInfo.getDispatcherPhone();
            if (!dispatcherPhone.isEmpty()) {
                return dispatcherPhone;
            }
        }
        // then just use company phone
        String newline = System.getProperty("line.separator");
        if (newline != null) {
            // The numbers go one per line because setupPhoneText later splits the displayed text
            // on this same separator to make each number a separate dial link.
            return TextUtils.join(newline, PhoneUtils.splitPhoneNumbers(taxiCompany.getPhone()));
        }
        return "";
    }

    private String getContactText() {
        String phone = getContactPhone();
        // Call-back text replaces the phone only when no phone exists and a call-back is possible.
        // For example, an empty phone with call-back available gives the call-back label, while an
        // empty phone without it returns "" and updateViews hides the row.
        if (phone != null && !phone.isEmpty() || !isCallBackAvailable()) {
            return phone != null ? phone.trim() : phone;
        }
        return getString(R.string.about_company_call_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The call order matters: views must be bound before initData and updateCallBackState
        // touch them, and initData must resolve vtmInfo before the company can be loaded from the
        // cache.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);

        contentLayout = findViewById(R.id.screen_root);
        bindViews();
        setupTopBar();
        initData();
        departureAddress = readDepartureFromIntent();
        updateCallBackState();
        registerBackHandler();
        applySystemBarsAppearance();
        adjustLayoutMargins();
    }

    private final String uniqueId = createUniqueId();

    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        companyNameText = findViewById(R.id.taxi_company_name);
        phoneText = findViewById(R.id.taxi_company_phone);
        websiteText = findViewById(R.id.taxi_company_website);
        emailText = findViewById(R.id.taxi_company_email);
        infoText = findViewById(R.id.taxi_company_info);
        companyIcon = findViewById(R.id.taxi_company_icon);
        selectButton = findViewById(R.id.taxi_company_select_button);
        iconLoadProgress = findViewById(R.id.vtm_icon_load_wait_bar);
        infoWebView = findViewById(R.id.taxi_company_view);
    }

    private void onCloseClicked(View view) {
        finish();
    }


    private String createUniqueId() {
        return TextHelper.getHtmlTemplate();
    }

    private void logScreenOpened() {
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.TAXI_COMPANY, this.getClass(), new Bundle());
    }

    /**
     * Disables the phone row only while a countdown strictly between 0 and 60 seconds is pending;
     * for example, 30 disables it and starts a 30-second timer, while null, 0 or 60 leave it
     * enabled.
     */
    private void updateCallBackState() {
        Long countdownSeconds = getCountdownSecondsWithFallback();
        boolean shouldDisablePhone = countdownSeconds != null &&
                countdownSeconds > 0L && countdownSeconds < 60L;

        if (shouldDisablePhone) {
            setPhoneEnabled(false);
            startCallBackTimer();
        } else {
            setPhoneEnabled(true);
        }
    }

    /**
     * Runs only on API 36 and above. The listener removes itself on the first layout pass, so the
     * margins are applied exactly once, after the window's navigation mode can be read.
     */
    private void adjustLayoutMargins() {
        if (Build.VERSION.SDK_INT < 36) return;

        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (isGestureNavigation(getWindow())) {
                            // With gesture navigation the bottom inset is the sum of two fixed
                            // margins; with button navigation it is the navigation bar height plus
                            // a small margin.
                            float dimenBToDp = getResources().getDimension(R.dimen.medium_margin) + getResources().getDimension(R.dimen.octa_1_margin);
                            ViewAnimations.setMargin(selectButton,(int)dimenBToDp, ViewAnimations.MarginSide.BOTTOM);
                        } else {
                            int bottomMarginPx = ScreenUtils.getNavigationBarHeight(ObsavanApplication.instance()) + (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.small_margin);
                            ViewAnimations.setMargin(selectButton,bottomMarginPx, ViewAnimations.MarginSide.BOTTOM);
                        }

                        int topMargin = (int) ObsavanApplication.getApplication().getResources().getDimension(R.dimen.small_margin);
                        // On the device families checked here the top bar gets an extra medium
                        // margin on top of the small one.
                        if (SystemUtils.hasMiuiAutoStart() || SystemUtils.isVivo() || SystemUtils.isPixel9Pro()){
                            topMargin += (int) ObsavanApplication.getApplication().getResources().getDimension(R.dimen.medium_margin);
                        }
                        ViewAnimations.setMargin(topBar,topMargin, ViewAnimations.MarginSide.TOP);
                    }
                });
    }

    public static void logError(Throwable throwable) {
        ErrorLogger.getInstance().logException(throwable);
    }

    /**
     * A call-back needs both a stored phone login and the repository feature flag; the contact
     * text, the phone click mode and the Contact row all depend on this check.
     */
    private boolean isCallBackAvailable() {
        return (AuthManager.getInstance().hasStoredPhone() && TaxiCompanyRepository.getInstance().hasFeature());
    }

    /**
     * Sends the call-back request for the given client in the background and, on completion, moves
     * on to the dialog and timer step on the main thread; failures go to onLoadError.
     */
    private void loadCompany(ClientInfo clientInfo) {
        Disposable disposable = TaxiCompanyRepository.getInstance().loadAsync(clientInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCallBackRequested, this::onLoadError);
        disposables.add(disposable);
    }

    private void onCallBackRequested() {
        // The wait dialog is shown only while the map is visible, but the countdown starts either
        // way, so the phone stays disabled until it ends.
        if (isMapVisible()) {
            showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallBackListener());
        }
        startCallBackTimer();
    }

    private PhoneCallBackWaitDialog.Listener createCallBackListener() {
        return this::onCallBackTypeSelected;
    }

    private void onCallBackTypeSelected(@NonNull PhoneCallBackWaitDialog.Type type) {
        // Selecting the dispatcher option re-enables the phone row early, unless the VTM time is
        // expiring, in which case the timer alone re-enables it.
        if (type == PhoneCallBackWaitDialog.Type.DISPATCHER && !VtmCityManager.getInstance().isVtmTimeExpiring()) {
            setPhoneEnabled(true);
        }
    }

    private void onLoadError(Throwable e) {
        // The phone row is re-enabled first so that a failed request never leaves it locked,
        // whatever the kind of error.
        setPhoneEnabled(true);
        // A blocked account is handed to onMapReady instead of being reported as a send error.
        if (e instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            showContentMessageRes(R.string.call_request_send_error);
            ErrorLogger.getInstance().logException(e);
        }
    }

    private void registerBackHandler() {
        // The callback is enabled from the start, so it replaces the default back behaviour. When
        // auto-select was disabled by startWithDeparture, the VTM selection screen is opened
        // before this screen closes; both paths end in finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(VtmCityManager.getInstance().isAutoSelectDisabled()) {
                    SelectVtmActivity.openSelectVtmPlain(TaxiCompanyActivity.this);
                    finish();
                }
                finish();
            }
        });
    }

    private void setupTopBar() {
        // The top bar's click listener closes the screen, just like the back button does when
        // auto-select is enabled.
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.setShouldShowTitle(true);
        topBar.configureTitleView();
        topBar.setTitle(getString(R.string.nav_item_about_company));
        topBar.setClickListener(this::onCloseClicked);
        topBar.showAlert();
    }

    /**
     * Both callbacks return false, so Glide still applies the loaded drawable, or the error
     * drawable set in loadIcon, to the target. The listener only swaps the progress bar for the
     * icon.
     */
    private RequestListener<Drawable> createImageLoadListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return showImage(resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                iconLoadProgress.setVisibility(View.GONE);
                companyIcon.setVisibility(View.VISIBLE);
                // On failure the launcher icon is shown explicitly in addition to the request's
                // error drawable.
                companyIcon.setImageDrawable(ContextCompat.getDrawable(TaxiCompanyActivity.this, R.drawable.ic_launcher));
                return false;
            }

            public boolean showImage(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // View updates are wrapped so that an exception here is logged instead of breaking
                // Glide's callback.
                try {
                    iconLoadProgress.setVisibility(View.GONE);
                    companyIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    ErrorLogger.getInstance().logException(e);
                }
                return false;
            }
        };
    }

    private void onCompanyLoaded(TaxiCompany taxiCompany) {
        // A null result is ignored, so whatever the screen already shows stays in place.
        if (taxiCompany != null) {
            this.taxiCompany = taxiCompany;
            updateViews();
        }
    }

    /**
     * Does nothing unless a VTM phone number exists. When support is available it disables the row
     * and sends a call-back request; otherwise it dials the company phone that the repository
     * gives for the selected VTM.
     */
    private void onPhoneClicked(ClientInfo clientInfo, View view) {
        if (BundlesStatusActivity.CrewCallHelper.hasVtmPhoneNumber()) {
            if (isSupportAvailable()) {
                setPhoneEnabled(false);
                loadCompany(clientInfo);
            } else {
                VtmInfo vtmInfo = VtmCityManager.getInstance().getSelectedVtm();
                PhoneUtils.dialPhone(TaxiCompanyActivity.this, TaxiCompanyRepository.getInstance().getCompanyPhone(vtmInfo));
            }
        }
    }

    private void onWebsiteClicked(View view) {
        String url = taxiCompany.getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            showContentMessageRes(R.string.activity_taxi_company_no_browser);
        }
    }

    private void onEmailClicked(View view) {
        // The subject is null and the body is prefilled; showMessageRes is the callback EmailUtils
        // uses to report a failure.
        EmailUtils.INSTANCE.sendEmail(this, taxiCompany.getEmail(),  null, buildEmailBody(), this::showMessageRes);
    }

    /**
     * Builds the prefilled email body. With a stored phone login it adds a "---" separator, then
     * the client name and stored login when a client exists. A created order adds a line with its
     * id formatted into a string resource, followed by a blank line. With neither, the body is
     * empty.
     */
    private String buildEmailBody() {
        StringBuilder sb = new StringBuilder();

        if (AuthManager.getInstance().hasStoredPhone()) {
            sb.append(System.lineSeparator());
            sb.append("---");
            sb.append(System.lineSeparator());
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (clientInfo != null) {
                sb.append(clientInfo.getName());
                sb.append(System.lineSeparator());
                sb.append(AuthManager.getInstance().getStoredLogin());
                sb.append(System.lineSeparator());
            }
        }

        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            sb.append(String.format(getResources().getString(R.string.kind_order_payment), createdOrder.getOrderId()));
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
        }

        return sb.toString();
    }

    /**
     * Adapts showContentMessageRes to a Kotlin function type; returning null stands in for Unit
     * here.
     */
    private Unit showMessageRes(Integer messageId) {
        showContentMessageRes(messageId);
        return null;
    }

    /**
     * A non-empty path hides the icon with INVISIBLE, which keeps its layout space, and shows the
     * progress bar until the listener swaps them back. An empty path sets the launcher icon
     * directly and leaves the progress bar as it is.
     */
    private void loadIcon(String iconPath) {
        if (!TextUtils.isEmpty(iconPath)) {
            companyIcon.setVisibility(View.INVISIBLE);
            iconLoadProgress.setVisibility(View.VISIBLE);
            RequestBuilder<Drawable> request = Glide.with(this)
                    .load(iconPath)
                    .override(companyIconSize, companyIconSize)
                    .listener(createImageLoadListener());

            // The disk cache is disabled, so the icon is fetched again each time the screen opens;
            // it is cross-faded over 250 ms and scaled to fit the square override.
            request.diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .error(R.drawable.ic_launcher)
                    .into(companyIcon);
        } else {
            companyIcon.setImageResource(R.drawable.ic_launcher);
        }
    }


    /**
     * Runs after updateViews has set the phone text. In call-back mode the whole row sends a
     * request on click. Otherwise each line of the text becomes its own link that dials that
     * number.
     */
    private void setupPhoneText() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (isCallBackAvailable() && clientInfo != null) {
            if (phoneText != null) {
                phoneText.setFocusable(true);
                phoneText.setClickable(true);
                phoneText.setOnClickListener(v -> onPhoneClicked(clientInfo, v));
            }
        } else {
            String source = phoneText != null ? phoneText.getText().toString() : null;
            if (!TextUtils.isEmpty(source)) {
                SpannableString result = new SpannableString(source);
                String newline = System.getProperty("line.separator");
                if (newline != null) {
                    // Splitting on the same separator that getContactPhone used gives one piece
                    // per number; for example, two numbers on two lines produce two separate dial
                    // spans.
                    for (String phone : source.split(newline)) {
                        ClickableSpan span = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                PhoneUtils.dialPhone(TaxiCompanyActivity.this, phone);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.vtm_ino_links_color));
                            }
                        };
                        // Positions come from indexOf, so the span covers the first occurrence of
                        // that piece's text; if the piece is not found, the span covers the whole
                        // text.
                        int startIndex = source.indexOf(phone);
                        if (startIndex < 0) {
                            startIndex = 0;
                            int endIndex = source.length();
                            result.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            int endIndex = startIndex + phone.length();
                            result.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // LinkMovementMethod is what delivers taps to the ClickableSpans; without it
                    // the numbers would look coloured but would not respond.
                    phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                    phoneText.setText(result, TextView.BufferType.SPANNABLE);
                }
            }
        }
    }

    private void setupWebsiteClick() {
        websiteText.setOnClickListener(this::onWebsiteClicked);

    }

    private void setupEmailClick() {
        emailText.setOnClickListener(this::onEmailClicked);
    }

    /**
     * Needs vtmInfo, which is set in setupSelectButton; with no VTM nothing loads and the views
     * keep their layout defaults. A stale cache entry triggers a background reload that goes
     * through onCompanyLoaded, and a fresh one is marked as checked and shown at once.
     */
    private void loadCompanyFromCache() {
        if (vtmInfo != null) {
            TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();
            TaxiCompanyTimestamped cachedCompanyTimestamped = repository.getCachedCompany(vtmInfo);

            if (TaxiCompanyRepository.isStale(cachedCompanyTimestamped, vtmInfo)) {
                ErrorLogger.getInstance().logDebug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany");

                // The repository result is cast to a Single so that it can be mapped to the bare
                // TaxiCompany; load errors are only logged, so the screen stays unfilled.
                Disposable disposable = ((Single<TaxiCompanyTimestamped>) repository.loadCompany(vtmInfo.getKey()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(TaxiCompanyTimestamped::getTaxiCompany)
                        .subscribe(this::onCompanyLoaded, TaxiCompanyActivity::logError);
                disposables.add(disposable);
            } else {
                // Update data but don't reload
                repository.saveWithCacheType(CacheableData.CacheDataType.CACHE_CHECKED, vtmInfo);
                TaxiCompany company = cachedCompanyTimestamped.getTaxiCompany();
                if (company != null) {
                    this.taxiCompany = company;
                    updateViews();
                }
            }
        }
    }

    /**
     * Assumes taxiCompany is non-null, which both callers ensure before calling it. Each text row
     * is hidden when its value is empty, and the click and description setup runs after the texts
     * are set, because setupPhoneText reads the phone text back.
     */
    private void updateViews() {
        if (vtmInfo != null) {
            companyNameText.setMaxLines(3);
            companyNameText.setText(vtmInfo.getCompanyName());
        }

        String url = taxiCompany.getUrl() != null ? taxiCompany.getUrl().trim() : null;
        String email = taxiCompany.getEmail() != null ? taxiCompany.getEmail().trim() : null;
        String iconId = taxiCompany.getIconPath();

        String contactData = getContactText();
        phoneText.setText(contactData);
        phoneText.setVisibility(!TextUtils.isEmpty(contactData) ? View.VISIBLE : View.GONE);

        websiteText.setText(url);
        websiteText.setVisibility(!TextUtils.isEmpty(url) ? View.VISIBLE : View.GONE);
        // The underline flag is OR-ed into the existing paint flags so that the other flags are
        // kept.
        websiteText.setPaintFlags(websiteText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        emailText.setText(email);
        emailText.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailText.setPaintFlags(emailText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        loadIcon(iconId);
        setupPhoneText();
        setupWebsiteClick();
        setupEmailClick();
        showDescription();
    }

    /**
     * Splits the text on single whitespace characters and turns each token that starts with https:
     * into a link that opens it. Tokens starting with http: stay plain text, and empty input
     * returns an empty spannable.
     */
    private Spannable linkifyDescription(String sourceString) {
        if (sourceString == null || sourceString.isEmpty()) {
            return new SpannableString("");
        }
        SpannableString spannableString = new SpannableString(sourceString);
        for (String substring : sourceString.split("\\s")) {
            if (substring.trim().startsWith("https:")) {
                ClickableSpan clickableSpan = new ClickableSpan() {

                    @Override
                    public void onClick(@NonNull View view) {
                        TextHelper.openUrl(
                                getApplicationContext(),
                                substring.trim(),
                                this::showNoBrowserMessage
                        );
                    }

                    private void showNoBrowserMessage() {
                        showViewMessageRes(
                                contentLayout,
                                R.string.activity_taxi_company_no_browser,
                                false
                        );
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.hyperlink_color));
                    }
                };
                // The span range is found with indexOf on the trimmed token, so a link that
                // appears twice is attached to its first occurrence both times.
                int startIndex = sourceString.indexOf(substring.trim());
                int endIndex = startIndex + substring.trim().length();
                spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Every non-empty URL returns true, so the WebView never navigates by itself. Known schemes
     * are handed to UrlOpener, and anything that matches none of the prefixes is ignored.
     */
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || url.isEmpty()) {
                    return false;
                }

                ErrorLogger errorLogger = ErrorLogger.getInstance();

                if (url.startsWith("tel:")) {
                    UrlOpener.openTel(TaxiCompanyActivity.this, url);
                } else if (url.startsWith("mailto")) {
                    UrlOpener.openMailto(TaxiCompanyActivity.this, url);
                } else if (url.startsWith("callto:")) {
                    UrlOpener.openCallto(TaxiCompanyActivity.this, url, errorLogger);
                } else if (url.startsWith("intent") || url.startsWith("market")) {
                    UrlOpener.openIntentUri(TaxiCompanyActivity.this, url, errorLogger);
                } else if (url.startsWith("http")) {
                    UrlOpener.openHttpUrl(TaxiCompanyActivity.this, url, errorLogger);
                } else if (url.startsWith("tg:")) {
                    UrlOpener.openTelegram(TaxiCompanyActivity.this, url, errorLogger);
                }

                return true;
            }
        };
    }

    private void showDescriptionText(String description) {
        int hColor = ContextCompat.getColor(this, R.color.hyperlink_highlight_color);
        infoText.setHighlightColor(hColor);
        Spannable spannable = linkifyDescription(description);
        infoText.setText(spannable, TextView.BufferType.SPANNABLE);
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Enables JavaScript, DOM storage and pinch zoom without on-screen buttons, and disables
     * caching. The description is wrapped with the app's style and loaded with no base URL, so
     * links go through createWebViewClient.
     */
    private void showDescriptionHtml(String description) {
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.getSettings().setDomStorageEnabled(true);
        infoWebView.getSettings().setBuiltInZoomControls(true);
        infoWebView.getSettings().setDisplayZoomControls(false);
        infoWebView.getSettings().setUseWideViewPort(true);
        infoWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A scale of 0 leaves the initial zoom to the WebView's default behaviour, combined with
        // the wide viewport.
        infoWebView.setInitialScale(0);
        infoWebView.setWebChromeClient(new WebChromeClient());
        infoWebView.setWebViewClient(createWebViewClient());

        String wrappedHtml = TextHelper.wrapHtmlWithStyle(description);
        infoWebView.loadDataWithBaseURL(null, wrappedHtml, "text/html", "utf-8", null);
    }


    /**
     * A description with HTML tags goes to the WebView and anything else to the linkified
     * TextView; exactly one of the two is visible, or neither when the description is empty.
     */
    private void showDescription() {
        String description = taxiCompany.getDescription();
        boolean isEmpty = TextUtils.isEmpty(description);
        if (!isEmpty) {
            if (TextHelper.containsHtmlTags(description)) {
                showDescriptionHtml(description);
                infoWebView.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.GONE);
            } else {
                showDescriptionText(description);
                infoText.setVisibility(View.VISIBLE);
                infoWebView.setVisibility(View.GONE);
            }
        } else {
            infoText.setVisibility(View.GONE);
            infoWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageLoaded() {
    }

    @Override
    public void onPageError() {
        // ничего не делать
    }


    /**
     * Maps the app's dark mode setting and the new system night flag to the cached value and the
     * default night mode. SYSTEM follows the system both ways, while DARK and WHITE act only when
     * the system already agrees. Pin icons are then cleared, the system bars are reapplied and the
     * activity is recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM
                && (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            ApplicationProvider.getInstance().setCachedValue(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM
                && (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ApplicationProvider.getInstance().setCachedValue(true);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK
                && (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ApplicationProvider.getInstance().setCachedValue(true);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE
                && (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            ApplicationProvider.getInstance().setCachedValue(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        PinIconFactory.clearCache();
        applySystemBarsAppearance();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    public void onDestroy() {
        // Disposing here stops pending loads and the call-back timer from touching views after the
        // activity is gone.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        logScreenOpened();
    }

    /**
     * Accepts countdowns from 1 to 60 seconds inclusive; for example, 45 re-enables the phone
     * after 45 seconds. Null, 0 or anything above 60 clears the VTM key and re-enables the phone
     * at once.
     */
    private void startCallBackTimer() {
        Long countdownSeconds = getCountdownSecondsWithFallback();
        if (countdownSeconds != null &&
                countdownSeconds > 0L && countdownSeconds <= 60L) {
            Disposable disposable = Completable.timer(countdownSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCallBackTimeout);
            disposables.add(disposable);
        } else {
            VtmCityManager.getInstance().clearVtmKey();
            setPhoneEnabled(true);
        }
    }

    /**
     * Clears the stored VTM key when the countdown ends, so the next updateCallBackState finds no
     * pending countdown.
     */
    private void onCallBackTimeout() {
        VtmCityManager.getInstance().clearVtmKey();
        setPhoneEnabled(true);
    }


    private void setPhoneEnabled(boolean enable) {
        if (phoneText != null) {
            phoneText.setFocusable(enable);
            phoneText.setClickable(enable);
            phoneText.setEnabled(enable);
            // An alpha of 0.4 visually dims the row while it is disabled; 1 restores it.
            phoneText.setAlpha(enable ? 1f : 0.4f);
        }
    }


    @Nullable
    private AddressBeforeCreating readDepartureFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }

        String departureString = intent.getStringExtra("DEPARTURE_STRING");
        if (!TextUtils.isEmpty(departureString)) {
            Gson gson = new Gson();
            return gson.fromJson(departureString, AddressBeforeCreating.class);
        } else {
            return null;
        }
    }

    /**
     * The select button setup must run first because it sets vtmInfo and cityInfo, which
     * loadCompanyFromCache needs.
     */
    private void initData() {
        setupSelectButton();
        loadCompanyFromCache();
    }

    private void setupSelectButton() {
        VtmCityManager vtmCityManager = VtmCityManager.getInstance();

        // A locked selection means the last selected city and VTM are shown instead of the current
        // ones. The lock is released straight away, so a later opening reads the current
        // selection.
        if (vtmCityManager.isVtmSelectionLocked()) {
            cityInfo = vtmCityManager.getLastSelectedCity();
            vtmInfo = vtmCityManager.getLastSelectedVtm();
            vtmCityManager.setVtmSelectionLocked(false);
        } else {
            vtmInfo = vtmCityManager.getSelectedVtm();
        }

        // cityInfo is only set in the locked branch; the button is shown if either value exists.
        boolean isSelectInfoAvailable = cityInfo != null || vtmInfo != null;
        selectButton.setVisibility(isSelectInfoAvailable ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(v -> onSelectClicked(vtmCityManager, v));
        updateSelectButtonText();
    }

    /**
     * Delivery and bus crew types switch to offline mode first. A departure with coordinates
     * persists the selection, logs out and restarts with that departure. Otherwise the app returns
     * to the initial screen, copying the saved location only when not switching to a different VTM
     * while orders exist.
     */
    private void onSelectClicked(VtmCityManager vtmCityManager, View view) {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType != null && (crewType.isDeliveryType() || crewType.isBusType())) {
            DraraRexManager.getInstance().setOfflineMode(true);
        }
        if (departureAddress != null && departureAddress.withCoordinates()) {
            String departureAddressString = new Gson().toJson(departureAddress);

            if (cityInfo != null) {
                VtmCityManager.getInstance().selectCityPersisted(cityInfo);
            }
            if (vtmInfo != null) {
                VtmCityManager.getInstance().selectVtmPersisted(vtmInfo);
            }

            ApplicationProvider.getInstance().logout();
            restartWithDepartureString(departureAddressString);

        } else {
            // Switching to a different VTM while orders exist skips restoring the saved location.
            if ((vtmCityManager.getSelectedVtm() != null)
                    && !vtmCityManager.getSelectedVtm().equals(vtmInfo)
                    && OrderFacade.getInstance().countOrders(true) > 0) {
                goToInitialScreen();
            } else {
                LocationStore locationStore = LocationStore.getInstance();
                locationStore.copySavedToLocation();
                locationStore.clearSavedLocation();
                goToInitialScreen();
            }
        }
    }

    /**
     * Applies the chosen city and VTM, logs out, resets the data-cleared flag unless a VTM switch
     * is pending, then launches the initial screen and closes this one.
     */
    private void goToInitialScreen() {
        if (cityInfo != null) {
            VtmCityManager.getInstance().selectCity(cityInfo);
        }
        if (vtmInfo != null) {
            VtmCityManager.getInstance().selectVtm(vtmInfo);
        }

        ApplicationProvider.getInstance().logout();
        if (!VtmCityManager.getInstance().needsVtmSwitch()) {
            JaldaToRepository.getInstance().setDataCleared(false);
        }

        InitialActivity.launch(this);
        finish();
    }

    private void updateSelectButtonText() {
        if (selectButton != null) {
            selectButton.setText(R.string.activity_taxi_company_select_button);
        }
    }

    /**
     * Marks the launch as not coming from the menu and disables auto-select, which makes the back
     * button open VTM selection. The departure extra is added only when the string is non-empty.
     */
    public static void startWithDeparture(Context context, @Nullable String departureString) {
        isFromMenu = false;
        VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        vtmCityManager.setAutoSelectDisabled(true);

        Intent intent = new Intent(context, TaxiCompanyActivity.class);

        if (departureString != null && !departureString.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("DEPARTURE_STRING", departureString);
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }


    /**
     * Marks the launch as coming from the menu and re-enables auto-select, so the back button just
     * closes this screen.
     */
    public static void startWithoutDeparture(Context context) {
        isFromMenu = true;
        VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        vtmCityManager.setAutoSelectDisabled(false);

        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        context.startActivity(intent);
    }

}
