/*
 * Builds and drives the bottom panel of the main ordering menu: a payment-options tab, a
 * requirements tab, an optional comment field, auction and combined-order controls, and a footer
 * button whose label and click handler depend on the current app mode and the displayed order
 * state. The constructor finds the views and subscribes to several singleton data streams, and
 * most emissions end in refreshViews. refreshViews settles the mode first, then recomputes the
 * tabs, the comment field, the footer handler and the tab colours. updateFooterClickListener sets
 * the label through updateFooterButton before it installs the handler, so both come from the same
 * state, and the handlers report back through MenuActionListener. The nested
 * FooterButtonTextHelper holds the static rules that turn addresses, crew types and preliminary
 * costs into a price, a minimum cost, an address hint or a create-order label.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import app.routes.RoutesState;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewTransitions;
import com.zenrenix.obsavan.view.view.FooterButtonView;

import app.analytics.AnalyticsManager;

import app.payment.PaymentManager;

import jaldato.JaldaToRepository;

import company.cache.TaxiCompanyRepository;

import app.map.descriptor.AppMode;
import app.map.descriptor.OrderState;

import java.util.Date;
import java.util.List;

import app.ordertime.OrderTimeManager;

import app.sharing.DralaRixOrderManager;

import app.vtm.selection.VtmCityManager;

import config.AuthManager;

import logging.ErrorLogger;

import app.map2.MapSettings;

import clientinfo.ClientInfoManager;

import app.drararex.DraraRexManager;

import crews.CrewListManager;

import app.customization.CustomizationManager;

import requirements.RequirementsRepository;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import androidx.core.content.ContextCompat;

/**
 * Subclass of PaymentIconsView, whose icon fields and getters it uses and whose caches
 * clearCachedIcons resets. It also receives the combined-order switch through
 * CombinedControlListener.onCheckedChanged. The constructor inflates the layout, finds the views
 * and subscribes to data in one pass. The subscriptions end only when dispose is called.
 */
public class MainMenuTabsAndButtonView extends PaymentIconsView implements CombinedControlView.CombinedControlListener {

    /**
     * Holds every subscription made in subscribeToData. dispose clears it, which disposes each
     * held subscription but leaves the container usable for later additions.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The view references below are filled by the find* methods called from initViews. The code
     * that reads them assumes those methods have already run.
     */
    public CombinedControlView combinedControl;
    public AuctionControlView auctionControl;
    public ConstraintLayout additionalButtonsContainer;
    public FooterButtonView footerButton;
    public EditText commentEditText;

    public View spacer;
    public View buttonContainer;
    public Button addTechButton;
    public View tabsLargeSeparator;
    public View footerButtonSeparator;

    public View requirementsTab;
    public ImageView requirementsIcon3;
    public ImageView requirementsIconBackground;
    public TextView requirementsLabel;
    public TextView requirementsCountText;
    public Group requirementsGroup;

    public View paymentOptionsTab;
    public ImageView paymentOptionsIcon;
    public ImageView paymentOptionsIconBackground;
    public TextView paymentTypeText;
    public TextView paymentTypeSubtitle;
    public TextView preOrderTimeText;
    public TextView flightNumberText;
    public Group paymentOptionsGroup;

    /**
     * The order state the panel shows. Most label, visibility and handler decisions read it.
     * Inside this class it is written only by setDisplayingType, and some switches match it by
     * ordinal, so the declaration order of the OrderState constants affects which branch runs.
     */
    public OrderState currentDisplayingType = OrderState.NOTHING_SELECTED;

    /**
     * Heights cached by measureButtonsHeight. Zero means not yet measured, so a zero reading taken
     * before layout is retried on the next call instead of being kept.
     */
    public int withoutButtonsViewHeight;
    public int buttonsViewHeight;
    /**
     * One-shot request to animate on the next updateTabsVisibility. It is set from outside through
     * setUseAnimation and cleared by the branches that open the middle screen or start the
     * special-transport animation.
     */
    public boolean useAnimation;

    /**
     * The single host callback, set through setListener. Many paths check it for null and skip
     * their action without it.
     */
    public MenuActionListener listener;

    public Guideline buttonsGuideline;

    /**
     * When true, the next refreshViews does not call listener.requestPreliminaryCost and then
     * resets the flag to false, so one setLockRequestPreliminaryCost(true) call suppresses exactly
     * one request.
     */
    public boolean lockRequestPreliminaryCost;

    /**
     * Icon drawables kept between refreshes. sberPayBackDrawable and sbpBackDrawable are built
     * lazily in updatePaymentTab, and clearCachedIcons sets every one of these fields back to null
     * so the next use rebuilds it.
     */
    public Drawable cashIconDrawable;
    public Drawable cashIconBackDrawable;
    public Drawable cashBonusDrawable;
    public Drawable cashBonusBackDrawable;
    public Drawable noPaymentsDrawable;
    public Drawable noPaymentsBackDrawable;
    public Drawable qrDrawable;
    public Drawable qrBackDrawable;
    public Drawable qrBonusDrawable;
    public Drawable qrBonusBackDrawable;
    public Drawable bankCardDrawable;
    public Drawable bankCardBackDrawable;
    public Drawable bankCardBonusDrawable;
    public Drawable bankCardBonusBackDrawable;
    public Drawable visaBackDrawable;
    public Drawable mastercardBackDrawable;
    public Drawable sberPayBackDrawable;
    public Drawable sbpBackDrawable;
    public Drawable googlePayBackDrawable;
    public Drawable requirementsIconDrawable;
    public Drawable requirementsIconBackDrawable;
    public Drawable requirementsPreIconDrawable;
    public Drawable requirementsPreIconBackDrawable;

    /**
     * All setup, including the data subscriptions, happens inside initViews here, so stream
     * emissions can reach this view as soon as it is constructed.
     */
    public MainMenuTabsAndButtonView(Context context) {
        super(context);
        initViews();
    }

    /**
     * After every change the whole current text goes into OrderFacade, so the order note follows
     * the field, including text set from code by updateCommentField.
     */
    private void setupCommentField() {
        // A touch only adjusts the window's soft-input mode. onCommentTouch returns false, so the
        // field still receives the event and handles focus and cursor placement itself.
        commentEditText.setOnTouchListener(this::onCommentTouch);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is the only watcher callback that does any work. s holds the full text
                // after the edit, e.g. typing 5 after "Gate 4" stores "Gate 45".
                OrderFacade.getInstance().setComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Must run first in initViews: setupCombinedControlListener, updateButtonLayout and
     * setupAuctionClickListener use the controls and the guideline found here.
     */
    private void findFooterViews() {
        additionalButtonsContainer = findViewById(R.id.additional_buttons);
        auctionControl = findViewById(R.id.footer_auction);
        combinedControl = findViewById(R.id.footer_combined);
        buttonsGuideline = findViewById(R.id.guideline_buttons);
        buttonContainer = findViewById(R.id.footer_button_container);
        spacer = findViewById(R.id.spacer);
    }

    /**
     * Called only for the full final screen when all addresses are not being edited. INVISIBLE
     * rather than GONE keeps the field's space in the layout when comments are not allowed.
     */
    private void updateCommentField() {
        int commentAllowedVisibilityLevel = OrderFacade.getInstance().isCommentAllowed() ? VISIBLE : INVISIBLE;
        commentEditText.setVisibility(commentAllowedVisibilityLevel);
        commentEditText.setHint(R.string.finish_order_comment_hint);
        // setText fires the watcher from setupCommentField, which writes the same note back to
        // OrderFacade. The selection then puts the cursor after the last character, e.g. at
        // position 6 for a six-character note.
        commentEditText.setText(OrderFacade.getInstance().getOrderNote());
        commentEditText.setSelection(OrderFacade.getInstance().getOrderNote().length());
    }

    /**
     * Error handler of the requirements stream in subscribeToData. Like the other report methods
     * it only logs, and in RxJava an error ends the stream, so no further emissions arrive from
     * it.
     */
    public static void reportRequirementsError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Error handler of the customization stream.
     */
    public static void reportCustomizationError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Error handler of the session stream that feeds onPaymentStateChanged.
     */
    public static void reportPaymentError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Error handler of the payment-options stream that feeds onPaymentOptionsChanged.
     */
    public static void reportDraraRexError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Error handler of the crew-type loading stream that feeds onDraraRexChanged.
     */
    public static void reportClientInfoError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * The conditional operator binds more loosely than &&, so this reads (listener present and
     * state is AUCTION) ? listener.isCrewSelecting() : true. Outside the auction state, or with no
     * listener, the footer button is enabled by this check.
     */
    private boolean isAuctionCrewSelecting() {
        return listener != null && currentDisplayingType == OrderState.AUCTION ? listener.isCrewSelecting() : true;
    }

    /**
     * Returns a handler that runs onOrderButtonClick, the plain create-order action used by
     * several footer states.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onOrderButtonClick;
    }

    /**
     * Sums the orders counted by OrderFacade and by DralaRixOrderManager, e.g. 1 plus 1 gives 2.
     * The order-limit checks compare this sum against getMaxOrdersCount.
     */
    private int getCreatedObsavanOrdersNum() {
        int createdLocalObsavanOrdersNum = OrderFacade.getInstance().countObsavanOrders();
        int createdRemoteObsavanOrdersNum = DralaRixOrderManager.getInstance().getOrderCount();
        return (createdLocalObsavanOrdersNum + createdRemoteObsavanOrdersNum);
    }

    /**
     * Runs the next step of the full-mode flow; it returns nothing. The first matching branch
     * wins: partner crew types inside a super-group open a partner state, crew-type or route
     * selection toggles the menu for crew types outside a super-group, combined orders open crew
     * selection, then the requirements, payment-options and pre-order-time steps follow in that
     * order, and otherwise the order is created.
     */
    private void getFullModeClickHandler() {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType != null && (crewType.isInSuperGroup() && crewType.isPartnerType())) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties != null) {
                // Any non-null group property other than PARTNER, FRAME_PARTNER included, maps to
                // the FRAME_PARTNER state.
                OrderState orderState = crewGroupProperties == CrewType.CrewGroupProperties.PARTNER ? OrderState.PARTNER : OrderState.FRAME_PARTNER;
                listener.selectDisplayingType(orderState);
                sendNextButtonClickEvent();
            }
        } else if (((currentDisplayingType == OrderState.SELECTING_CREW_TYPE || currentDisplayingType == OrderState.SELECTING_ROUTE) && crewType != null && !crewType.isInSuperGroup())) {
            if (listener != null) {
                if (listener.isExpanded()) {
                    listener.collapseMenu();
                } else {
                    listener.expandMenu();
                }
            }
        } else if (DraraRexManager.getInstance().isCombinedOrdersEnabled()) {
            if (listener != null) {
                listener.openCrewSelection();
            }
        } else if (RequirementsRepository.getInstance().needsReload()) {
            if (listener != null) {
                listener.selectDisplayingType(OrderState.SELECTING_REQUIREMENTS);
            }
            sendNextButtonClickEvent();
        } else if (PaymentManager.getInstance().isFeatureFifteen()) {
            listener.selectDisplayingType(OrderState.SELECTING_PAYMENT_OPTIONS);
            sendNextButtonClickEvent();
        } else if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            listener.selectDisplayingType(OrderState.SELECTING_PRE_ORDER_TIME);
            sendNextButtonClickEvent();
        } else {
            listener.createOrder();
        }
    }

    /**
     * Returns null when there is no current client or no payment options. A family account of a
     * simple user looks up its card by payment-gate owner id and client id; every other client
     * gets the plain used card.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                if (clientInfo.isFamilyAccountForSimpleUser())
                    return paymentOptions.getUsedFamilyBankCard(clientInfo.getPaymentGateOwnerId(), clientInfo.getId());
                else
                    return paymentOptions.getUsedBankCard();
            }
        }
        return null;
    }

    /**
     * With no listener the invoice check passes, so updateFooterButton continues to its per-mode
     * rules.
     */
    private boolean isInvoiceAmountAllowed() {
        return listener != null ? listener.isInvoiceRequired() : true;
    }

    /**
     * Writes the description into paymentTypeText, and only while the payment feature flag is on.
     * In the four editing states listed below the current text is left unchanged.
     */
    private void setCacheLessPaymentOptionSubtitle(String paymentDescription) {
        if (PaymentManager.getInstance().isFeatureFifteen()) {
            if (currentDisplayingType == OrderState.EDITING_ALL_ADDRESS ||
                    currentDisplayingType == OrderState.ADDING_COMMENT ||
                    currentDisplayingType == OrderState.ADDING_PHONE ||
                    currentDisplayingType == OrderState.ADDING_SPECIAL_TRANSPORT
            ) {
                return;
            }
            paymentTypeText.setVisibility(VISIBLE);
            paymentTypeText.setText(paymentDescription);
        }
    }

    /**
     * Crew selection enablement lives in the host; without a listener the request is dropped.
     */
    private void setDraraRexSelectionEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewSelectionEnabled(enabled);
        }
    }

    /**
     * Set only through setCurrentAppMode, from updateAppMode or setJaldaToMode.
     */
    public AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    /**
     * Gate for updateControlsVisibility. It is cleared while a slide animation runs and set again
     * by the onAuctionShown, onAuctionHidden, onCombinedShown and onCombinedHidden callbacks, so
     * no second transition starts while one is in progress.
     */
    public boolean canAnimate = true;

    private void setCurrentAppMode(AppMode currentAppMode) {
        this.currentAppMode = currentAppMode;
    }

    /**
     * Switches to special-transport mode. The displayed state is kept only when its ordinal is one
     * of the cases listed and is reset to NOTHING_SELECTED otherwise. Because the match uses
     * ordinal positions, inserting or reordering OrderState constants changes which states are
     * kept.
     */
    public final void setJaldaToMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        if (currentDisplayingType != null) {
            switch (currentDisplayingType.ordinal()) {
                case 1:
                case 21:
                case 9:
                case 10:
                case 11:
                case 6:
                case 7:
                case 8:
                case 12:
                case 31:
                    break;
                default:
                    setDisplayingType(OrderState.NOTHING_SELECTED);
                    break;
            }
        }
    }

    /**
     * The large layout scales both height and width by 1.55, e.g. a 40-pixel dimension becomes 62,
     * and uses the payment icon top margin; the small layout keeps the dimension values and the
     * medium margin. Only the icon's size changes; the background view is just asked to lay out
     * again.
     */
    private void setImageLayout(boolean isLarge) {
        ViewGroup.MarginLayoutParams sizeParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();
        sizeParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (isLarge ? 1.55f : 1f));
        sizeParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (isLarge ? 1.55f : 1f));
        if (isLarge) {
            sizeParams.topMargin = (int) (getResources().getDimension(R.dimen.payment_icon_top_margin));
        } else {
            sizeParams.topMargin = (int) (getResources().getDimension(R.dimen.medium_margin));
        }
        paymentOptionsIcon.setLayoutParams(sizeParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * Tints the icon with the accent or the grey colour only for the cash and cashless payment
     * types; other icons keep their own colours. A disabled tab gets a null click listener, an
     * enabled one a new toggle listener built for the current displayed state.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        int iconColor = getTabColor(enabled);

        switch (PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType()) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.setTint(paymentOptionsIcon, iconColor);
                break;
        }

        View.OnClickListener clickListener = enabled ? createPaymentClickListener() : null;
        paymentOptionsTab.setOnClickListener(clickListener);
    }

    /**
     * The requirements icon is always tinted, and the listener is rebuilt or removed the same way
     * as for the payment tab.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        int iconColor = getTabColor(enabled);
        BitmapUtils.setTint(requirementsIcon3, iconColor);

        View.OnClickListener clickListener = enabled ? createRequirementsClickListener() : null;
        requirementsTab.setOnClickListener(clickListener);
    }

    /**
     * Order matters here: each find step comes before the steps that use its views, and the tabs
     * are disabled right after their listeners are installed. They are enabled later by updateTabs
     * once the cached data is valid.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        findFooterViews();
        setupCombinedControlListener();
        findPaymentTabViews();
        findRequirementsTabViews();
        findOrderButtonViews();
        setupAddTechButton();
        setupTabClickListeners();
        setupCommentField();
        setDraraRexSelectionEnabled(false);
        // Runs after setupTabClickListeners, so the toggle listeners installed there are removed
        // again until updateTabs enables the tabs.
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);
        subscribeToData();
        findSeparatorViews();
        // Sets the initial guideline split and footer-button margins from canUseAuction, which
        // reads the current client and crew type.
        updateButtonLayout();
        setupAuctionClickListener();
    }

    /**
     * Applied on every touch of the comment field, only when the context is a AppCompatActivity; other
     * contexts keep their soft input mode.
     */
    private void hideSoftInputOnTouch() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Registers this view so that toggles of the combined control arrive in onCheckedChanged.
     */
    private void setupCombinedControlListener() {
        combinedControl.setListener(this);
    }

    /**
     * Footer handler for the AUCTION state in the final and fast modes. The analytics event is
     * sent even when there is no listener.
     */
    public final void onAuctionPriceClick(View view) {
        if (listener != null) {
            listener.confirmAuctionPrice();
        }
        sendAuctionPriceChangeEvent();
    }

    /**
     * Without a customization the mode is forced to unspecified. With full mode and a middle
     * screen the mode follows the displayed state, and states without a listed case keep the
     * previous mode. When neither full nor fast mode is enabled the mode is left as it was.
     */
    public final void updateAppMode() {
        if (CustomizationManager.getInstance().getCustomization() == null) {
            setCurrentAppMode(AppMode.APP_IN_UNSPECIFIED_MODE);
        } else if (OrderFacade.getInstance().isFullModeEnabled()) {
            if (OrderFacade.getInstance().hasMiddleScreen()) {
                switch (currentDisplayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN);
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
                        break;
                    default:
                        break;
                }
            } else {
                setCurrentAppMode(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN);
            }
        } else if (OrderFacade.getInstance().isFastModeEnabled()) {
            setCurrentAppMode(AppMode.APP_IN_FAST_MODE);
        }
    }

    /**
     * Footer handler for the PARTNER state in the final and fast modes. Without a partner site the
     * tap opens nothing; it replaces the footer handler instead, with null outside the service
     * area or the create-order action inside it. The analytics balance and event use crew type id
     * 0 when no crew type is selected.
     */
    public final void onPartnerSiteClick(View view) {
        if (hasPartnerSite()) {
            if (listener != null) {
                listener.openPartnerSite();
            }
        } else if (!isInServiceArea()) {
            footerButton.setClickListener(null);
        } else {
            footerButton.setClickListener(getCreateOrderClickListener());
        }
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        int crewTypeId;
        if (crewType != null) {
            crewTypeId = crewType.getCrewTypeId();
        } else {
            crewTypeId = 0;
        }
        AnalyticsManager.getInstance().setBalance(crewTypeId);
        sendPartnerSiteOpenedEvent(crewTypeId);
    }

    // Checks that the departure address lies within the taxi service area
    private boolean isInServiceArea() {
        // The radius setting is in kilometres and is passed on in metres: 15 becomes 15000.
        return TaxiCompanyRepository.getInstance().checkAddressAllowed(OrderFacade.getInstance().getDepartureAddress(),
                VtmCityManager.getInstance().getSelectedCity(), MapSettings.getInstance().getCenterPosition(),
                MapSettings.getInstance().getZoomLimit() * 1000);
    }

    /**
     * Each stream is observed on the Android main thread because every handler touches views, and
     * each subscription is added to disposables so that dispose ends it. Emissions of crew types,
     * requirements, customization, session state and payment options each trigger a full
     * refreshViews.
     */
    public final void subscribeToData() {
        Disposable crewDisposable = DraraRexManager.getInstance().getDraraRexLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDraraRexChanged, MainMenuTabsAndButtonView::reportClientInfoError);
        disposables.add(crewDisposable);

        // The requirements cache emits untyped values, hence the casts to ListRequirements and
        // Throwable inside the lambdas.
        Disposable disposable = RequirementsRepository.getInstance().getCacheController()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(requirements -> onRequirementsChanged((ListRequirements) requirements), error -> reportRequirementsError((Throwable) error));
        disposables.add(disposable);

        Disposable customizationDisposable = CustomizationManager.getInstance().getUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customization -> onCustomizationChanged((Customization) customization), error -> reportCustomizationError((Throwable) error));
        disposables.add(customizationDisposable);

        // The Boolean carried by the session subject is not read by onPaymentStateChanged.
        // updateTabs instead asks the same subject whether it has a value when deciding if the
        // payment tab can be enabled.
        Disposable paymentStateDisposable = ApplicationProvider.getInstance().getSessionSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentStateChanged, MainMenuTabsAndButtonView::reportPaymentError);
        disposables.add(paymentStateDisposable);

        Disposable paymentOptionsDisposable = ApplicationProvider.getInstance().observePaymentOptions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsChanged, MainMenuTabsAndButtonView::reportDraraRexError);
        disposables.add(paymentOptionsDisposable);

        // Client info has its own chain. onClientInfoSelectionReset disables crew selection,
        // onClientInfoUpdated refreshes the crew type, and onDraraRexLoadError re-enables
        // selection.
        Disposable clientInfoDisposable = ClientInfoManager.getInstance().getStorage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onClientInfoSelectionReset)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoUpdated, this::onDraraRexLoadError);
        disposables.add(clientInfoDisposable);
    }

    /**
     * Installed by updateFooterClickListener in special-transport mode; it only asks the listener
     * to expand the menu.
     */
    public final void onSpecialExpandClick(View view) {
        if (listener != null) {
            listener.expandMenu();
        }
    }

    /**
     * Each listener captures its target state when built, so these are replaced by
     * setPaymentOptionsTabEnabled and setRequirementsTabEnabled on every updateTabs.
     */
    public final void setupTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentClickListener());
        requirementsTab.setOnClickListener(createRequirementsClickListener());
    }

    /**
     * Both the current client and the current crew type must allow auction orders. The result is
     * false whenever canUseCombined is true, so updateControlsVisibility and updateButtonLayout
     * never offer the auction control while combined orders apply.
     */
    public boolean canUseAuction() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return false;
        }
        if (!clientInfo.canUseAuctionOrders()) {
            return false;
        }
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        return crewType != null && crewType.canUseAuctionOrders() && !canUseCombined();
    }

    /**
     * Without a stored phone the auth screen opens and the button shows progress. Otherwise it
     * advances to the special-transport request step only in multi-stop mode, setting the state
     * locally before telling the listener.
     */
    public final void onJaldaToRequestClickOrderState(JaldaToRepository jaldaToRepository, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
        } else if (jaldaToRepository.isMultiStopEnabled()) {
            sendNextButtonClickEvent();
            setDisplayingType(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            if (listener != null) {
                listener.selectDisplayingType(OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            }
        }
    }

    public void setAddTechVisible(boolean visible) {
        addTechButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Needs a current client and a current crew type that both use combined orders; a missing
     * client or crew type gives false.
     */
    public boolean canUseCombined() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return false;
        }
        if (!clientInfo.isUseCombinedOrders()) {
            return false;
        }
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        return crewType != null && crewType.isUseCombinedOrders();
    }

    /**
     * Without a stored phone the auth screen opens and the button shows progress; otherwise the
     * listener confirms the comment.
     */
    public final void onSpecialConfirmClick(View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (listener != null) {
            listener.confirmComment();
        }
    }

    /**
     * The parent crew type decides when OrderFacade reports one and the parent has group
     * properties; otherwise the current crew type decides. A crew type without group properties
     * never counts, whatever link it carries.
     */
    public boolean hasPartnerSite() {
        if (OrderFacade.getInstance().hasParentCrewType()) {
            CrewType parentCrewType = DraraRexManager.getInstance().getParentCrewType();
            if (parentCrewType != null && parentCrewType.getCrewGroupProperties() != null) {
                return !TextUtils.isEmpty(parentCrewType.getLinkToPartnerSite());
            }
        }
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType != null && crewType.getCrewGroupProperties() != null) {
            return !TextUtils.isEmpty(crewType.getLinkToPartnerSite());
        }
        return false;
    }

    /**
     * Callback when the auction control has slid in: restores full opacity and reopens the
     * canAnimate gate closed by updateControlsVisibility.
     */
    public final void onAuctionShown() {
        auctionControl.setAlpha(1.0F);
        canAnimate = true;
    }

    /**
     * Footer handler for one special-transport state. After an order is created, a ready special
     * request is reset and the selection cleared instead of continuing. Otherwise, with a ready
     * request in multi-stop mode, the order is either created at once or the flow moves to
     * selecting available transport.
     */
    public final void onAvailableTransportClick(JaldaToRepository jaldaTo, OrderFacade orderFacade, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (jaldaTo.isOrderCreated()) {
            if (listener != null && listener.isSpecialRequestReady()) {
                listener.resetSpecialRequest();
                JaldaToRepository.getInstance().resetSelection();
                return;
            }
        }
        if (listener != null && listener.isSpecialRequestReady() && jaldaTo.isMultiStopEnabled()) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
            // A null bundle goes to the selection step. Only a non-null bundle without manual
            // selection and with no transport items creates the order at once, as does a plain
            // special order (no bundles), which has no vehicles to select here.
            if (jaldaTo.isNewFlowEnabled() || bundle != null && !bundle.isCanUseManualSelectMode() && bundle.getTransportItems().isEmpty()) {
                footerButton.setInProgress(true);
                orderFacade.prepareOrder();
                listener.createJaldaToOrder();
            } else {
                sendNextButtonClickEvent();
                OrderState orderState = OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                setDisplayingType(orderState);
                if (listener != null) {
                    listener.selectDisplayingType(orderState);
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the tab's space in the layout when the payment tab is not
     * shown.
     */
    public final void updatePaymentTabVisibility() {
        if (isPaymentTabVisible()) {
            paymentOptionsGroup.setVisibility(VISIBLE);
            paymentTypeSubtitle.setVisibility(VISIBLE);
        } else {
            paymentOptionsGroup.setVisibility(INVISIBLE);
            paymentTypeSubtitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Callback when the combined control has slid in: restores opacity and reopens the animation
     * gate.
     */
    public final void onCombinedShown() {
        combinedControl.setAlpha(1.0F);
        canAnimate = true;
    }

    /**
     * In multi-stop mode the button shows progress even without a listener; the order is prepared
     * and created only when a listener exists.
     */
    public final void onSpecialCreateOrderClick(JaldaToRepository jaldaTo, OrderFacade orderFacade, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isMultiStopEnabled()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                orderFacade.prepareOrder();
                listener.createJaldaToOrder();
            }
        }
    }

    public void setBottomSeparatorVisible(boolean visible) {
        footerButtonSeparator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Callback after the auction fade-out: the control becomes GONE, its alpha goes back to 1 so a
     * later show starts opaque, and the animation gate reopens.
     */
    public final void onAuctionHidden() {
        auctionControl.setVisibility(GONE);
        auctionControl.setAlpha(1.0F);
        canAnimate = true;
    }

    /**
     * setJaldaToSelected runs only when a listener exists, just before addTech. The local displaying
     * type is changed either way.
     */
    public final void onAddTechOrderClick(JaldaToRepository jaldaTo, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isMultiStopEnabled()) {
            OrderState orderState = OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(orderState);
            if (listener != null) {
                jaldaTo.setJaldaToSelected(true);
                listener.addTech();
                listener.selectDisplayingType(orderState);
            }
        }
    }

    /**
     * Has an effect only while the combined control is visible.
     */
    public void confirmCombinedSelection() {
        View view = combinedControl;
        if (view != null && view.getVisibility() == VISIBLE) {
            combinedControl.showPlaceholders();
        }
    }

    /**
     * Callback after the combined fade-out, with the same resets as onAuctionHidden.
     */
    public final void onCombinedHidden() {
        combinedControl.setVisibility(GONE);
        combinedControl.setAlpha(1.0F);
        canAnimate = true;
    }

    /**
     * Footer handler for the new-time state. It moves to available-transport selection in
     * multi-stop mode and asks the listener to apply the new time when one exists.
     */
    public final void onSetNewTimeClick(JaldaToRepository jaldaTo, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isMultiStopEnabled()) {
            OrderState orderState = OrderState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(orderState);
            if (listener != null) {
                listener.applyNewTime();
                listener.selectDisplayingType(orderState);
            }
        }
    }

    /**
     * Maps highlighting onto the footer's error state; does nothing before the footer button has
     * been found.
     */
    public void setFooterHighlighted(boolean highlighted) {
        FooterButtonView view = footerButton;
        if (view != null) {
            view.setErrorState(highlighted);
        }
    }

    /**
     * Sends editor action code 6 to the comment field. Footer clicks post this call, so it runs
     * after the current click has been handled.
     */
    public final void finishCommentInput() {
        commentEditText.onEditorAction(6);
    }

    /**
     * Footer handler for a state that edits an existing special request. It acts only after the
     * order has been created, setting the request state locally before notifying the listener.
     */
    public final void onSpecialRequestUpdateClick(JaldaToRepository jaldaTo, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isOrderCreated()) {
            OrderState orderState = OrderState.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            setDisplayingType(orderState);
            if (listener != null) {
                listener.updateSpecialRequest();
                listener.selectDisplayingType(orderState);
            }
        }
    }

    public void enableAnimation() {
        canAnimate = true;
    }

    /**
     * Default create-order action. Unlike the other auth redirects, this one passes true to
     * AuthActivity.start and leaves the progress state alone. With a listener, the order is
     * prepared first only when shouldPrepareOrder allows it, and then created.
     */
    public final void onOrderButtonClick(View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            AuthActivity.start(getContext(), true);
            return;
        }
        // Posted, so the comment input finishes after this click handler returns.
        commentEditText.post(this::finishCommentInput);
        if (listener != null) {
            if (shouldPrepareOrder()) {
                OrderFacade.getInstance().prepareOrder();
            }
            listener.createOrder();
        }
    }

    /**
     * Resets the local state to NOTHING_SELECTED even when there is no listener to close the
     * panel.
     */
    public final void onSpecialEntranceClick(View view) {
        setDisplayingType(OrderState.NOTHING_SELECTED);
        if (listener != null) {
            listener.closePanel();
        }
    }

    /**
     * Requires a listener. The local state changes first, so the refreshViews that follows
     * rebuilds the tab listeners and colours for the new state.
     */
    public final void onTabClick(OrderState orderState, View view) {
        if (listener != null) {
            setDisplayingType(orderState);
            listener.selectDisplayingType(orderState);
            refreshViews();
        }
    }

    public final boolean onCommentTouch(View view, MotionEvent event) {
        hideSoftInputOnTouch();
        return false;
    }

    /**
     * Sets the footer's label, enabled, progress and error state in priority order: a missing
     * phone, a departure outside the service area, a refused invoice check, then the per-mode
     * rules. Each early exit clears the struck-out price so an old discount is not left on screen.
     * Partner states skip the phone check.
     */
    public void updateFooterButton() {
        boolean hasStoredPhone = AuthManager.getInstance().hasStoredPhone();
        if (!hasStoredPhone) {
            if (currentDisplayingType != OrderState.PARTNER && currentDisplayingType != OrderState.FRAME_PARTNER) {
                footerButton.setErrorState(true);
                footerButton.setTypedTextWithResource(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                        FooterButtonView.ButtonType.DOUBLE_LINE);
                footerButton.setWithoutDiscountPrice(null);
                return;
            }
        }
        if (!isInServiceArea()) {
            footerButton.setErrorState(true);
            // Outside the service area the button stays enabled only in BONUS_SELECT and
            // CODE_INPUT.
            footerButton.setEnabled(currentDisplayingType == OrderState.BONUS_SELECT || currentDisplayingType == OrderState.CODE_INPUT);
            // An auction-capable crew type in the idle state still gets the create-order wording,
            // with the error state set.
            if (canUseAuctionOrdersFor(DraraRexManager.getInstance().getCurrentCrewType()) && currentDisplayingType == OrderState.NOTHING_SELECTED) {
                if (PaymentIconsView.isOrderOnlyMode()) {
                    footerButton.setText(R.string.offer_dialog_negative);
                } else {
                    footerButton.setText(R.string.create_order_btn_text);
                }
            } else {
                footerButton.setTypedTextWithResource(null, R.string.not_in_radius_of_taxi, FooterButtonView.ButtonType.DOUBLE_LINE);
            }
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        // A false answer from the listener disables the button and shows the invoice label.
        if (!isInvoiceAmountAllowed()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        // Cleared before the mode switch, so only branches that compute a discount show a
        // struck-out price.
        footerButton.setWithoutDiscountPrice(null);
        DraraRexManager draraRexManager = DraraRexManager.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        // Computed once for both full-screen branches; it is false only in AUCTION with a listener
        // that reports no crew selection.
        boolean crewSelecting = isAuctionCrewSelecting();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                // Order-limit check; see getCreatedObsavanOrdersNum. When it fails, the state
                // switch is skipped and the button gets the my-orders text.
                // updateFooterClickListener then installs onMiddleDefaultClick, which opens the
                // orders list under the same condition.
                if (getCreatedObsavanOrdersNum() < orderFacade.getMaxOrdersCount() && (orderFacade.allowsSecondOrder() || getCreatedObsavanOrdersNum() != 1)) {
                    footerButton.setEnabled(crewSelecting);
                    if (currentDisplayingType != OrderState.AUCTION) {
                        footerButton.setInProgress(false);
                    }
                    footerButton.setErrorState(false);
                    // Cases here are ordinal positions, like the other ordinal switches in this
                    // class, so they depend on OrderState's declaration order.
                    switch (currentDisplayingType.ordinal()) {
                        case 1:
                        case 28:
                            // Next is shown while a crew type still has to be picked from several
                            // in full mode; otherwise the label depends on whether the menu is
                            // expanded.
                            if (orderFacade.isFullModeEnabled() && !draraRexManager.isCrewTypeSelected() && draraRexManager.hasMultipleDraraRex()) {
                                footerButton.setText(R.string.button_next);
                            } else if (listener != null && listener.isExpanded()) {
                                footerButton.setText(R.string.user_photo_select_dialog_negative);
                            } else {
                                footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 2:
                        case 3:
                        case 4: {
                            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
                            // With neither a cashless option nor QR, the payment states show an
                            // error label and return early, before any middle-screen cost text is
                            // computed.
                            if (!PaymentManager.getInstance().canUseCashless(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
                                footerButton.setErrorState(true);
                                if (canUseAuctionOrdersFor(DraraRexManager.getInstance().getCurrentCrewType()) && currentDisplayingType == OrderState.NOTHING_SELECTED) {
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        footerButton.setText(R.string.offer_dialog_negative);
                                    } else {
                                        footerButton.setText(R.string.create_order_btn_text);
                                    }
                                } else {
                                    footerButton.setTypedTextWithResource(null, R.string.no_payments_available,
                                            FooterButtonView.ButtonType.DOUBLE_LINE);
                                }
                                footerButton.setWithoutDiscountPrice(null);
                                return;
                            }
                            FooterButtonTextHelper.setMiddleScreenButtonText(footerButton, currentDisplayingType, getContext());
                            break;
                        }
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                        case 26:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 17:
                            if (hasPartnerSite()) {
                                footerButton.setText(R.string.btm_to_site_txt);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 19:
                        case 20:
                            FooterButtonTextHelper.setBonusButtonText(footerButton, currentDisplayingType);
                            break;
                        case 0:
                            if (PaymentIconsView.canUseAuctionOrders()) {
                                footerButton.setText(R.string.button_next);
                            } else if (draraRexManager.isDralaRix()) {
                                footerButton.setText(R.string.create_order_btn_sharing_text);
                            } else {
                                FooterButtonTextHelper.setMiddleScreenButtonText(footerButton, currentDisplayingType, getContext());
                                footerButton.setWithoutDiscountPrice(null);
                            }
                            break;
                        case 16:
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 24:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Reached only when the order-limit check fails; the early return skips the cost
                // logic below.
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                // Same enabled, progress and error resets as the middle screen, but here the
                // payment check runs before the order-limit check, so a client with no usable
                // payment sees the payment error even when at the order limit.
                footerButton.setEnabled(crewSelecting);
                if (currentDisplayingType != OrderState.AUCTION) {
                    footerButton.setInProgress(false);
                }
                footerButton.setErrorState(false);
                ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
                if (!PaymentManager.getInstance().canUseCashless(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
                    footerButton.setErrorState(true);
                    footerButton.setTypedTextWithResource(null, R.string.no_payments_available, FooterButtonView.ButtonType.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }
                // Order-limit check as in the middle-screen branch; when it fails the label
                // becomes the my-orders text.
                if (getCreatedObsavanOrdersNum() < orderFacade.getMaxOrdersCount() && (orderFacade.allowsSecondOrder() || getCreatedObsavanOrdersNum() != 1)) {
                    switch (currentDisplayingType.ordinal()) {
                        case 1:
                        case 22:
                        case 28:
                            if (listener != null && listener.isExpanded()) {
                                footerButton.setText(R.string.user_photo_select_dialog_negative);
                            } else {
                                footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            FooterButtonTextHelper.setFinalScreenButtonText(footerButton, currentDisplayingType, getContext());
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 21:
                        case 26:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 17:
                            if (hasPartnerSite()) {
                                footerButton.setText(R.string.btm_to_site_txt);
                            }
                            break;
                        case 19:
                        case 20:
                            FooterButtonTextHelper.setBonusButtonText(footerButton, currentDisplayingType);
                            break;
                        case 0:
                            if (PaymentIconsView.canUseAuctionOrders()) {
                                // For auction-capable crew types, a crew type that requires client
                                // agreement gets a short two-line label.
                                if (draraRexManager.isClientAgreementRequired()) {
                                    footerButton.setTypedText(R.string.offer_dialog_negative_line_break,
                                            FooterButtonView.ButtonType.SHORT_DOUBLE_LINE);
                                } else {
                                    footerButton.setText(R.string.create_order_btn_text);
                                }
                            } else if (draraRexManager.isCombinedOrdersEnabled()) {
                                footerButton.setText(R.string.combined_footer_button_text);
                            } else if (draraRexManager.isDralaRix()) {
                                footerButton.setText(R.string.create_order_btn_sharing_text);
                            } else {
                                FooterButtonTextHelper.setFinalScreenButtonText(footerButton, currentDisplayingType, getContext());
                            }
                            break;
                        case 16:
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                footerButton.setText(R.string.offer_dialog_negative);
                            } else {
                                footerButton.setText(R.string.create_order_btn_text);
                            }
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        case 24:
                            footerButton.setText(R.string.request_invoice_btn_text);
                            footerButton.setWithoutDiscountPrice(null);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            }
            // In this mode the button is always enabled and free of progress and error state. The
            // labels follow the same ordinal cases that updateFooterClickListener maps to
            // handlers.
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);
                switch (currentDisplayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 21:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 0:
                        footerButton.setText(R.string.button_next);
                        break;
                    case 6: {
                        // With a bundle, the create label appears only when manual selection is
                        // off and there are no transport items, the same bundle test
                        // onAvailableTransportClick uses to create the order at once. Without a
                        // bundle, the created-order flag and the new-flow flag decide the label.
                        CarsForOrderBundle bundle = JaldaToRepository.getInstance().getBundle();
                        if (bundle != null) {
                            if (!bundle.isCanUseManualSelectMode() && bundle.getTransportItems().isEmpty()) {
                                footerButton.setText(R.string.special_transport_create_order);
                            } else {
                                footerButton.setText(R.string.button_next);
                            }
                        } else if (JaldaToRepository.getInstance().isOrderCreated()) {
                            if (JaldaToRepository.getInstance().isNewFlowEnabled()) {
                                footerButton.setText(R.string.simple_bundle_options_btn_text);
                            } else {
                                footerButton.setText(R.string.special_transport_create_order);
                            }
                        } else {
                            footerButton.setText(R.string.button_next);
                        }
                        break;
                    }
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                    case 31:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Unspecified mode, which updateAppMode sets while customization is missing, offers
            // the find-crew action.
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the adding-transport state only in multi-stop mode with a listener, then refreshes
     * so the footer matches the new state.
     */
    public final void onAddTechClick(View view) {
        if (JaldaToRepository.getInstance().isMultiStopEnabled() && listener != null) {
            OrderState orderState = OrderState.ADDING_SPECIAL_TRANSPORT;
            setDisplayingType(orderState);
            listener.selectDisplayingType(orderState);
            refreshViews();
        }
    }

    /**
     * Only controls that are currently visible are asked to update.
     */
    public void updateFooterControls() {
        View auctionView = auctionControl;
        if (auctionView != null && auctionView.getVisibility() == VISIBLE) {
            auctionControl.updateView();
        }
        View combinedView = combinedControl;
        if (combinedView != null && combinedView.getVisibility() == VISIBLE) {
            combinedControl.updateView();
        }
    }

    public final void applyInitialPaymentIcon(Drawable drawable) {
        paymentOptionsIcon.setImageDrawable(drawable);
    }

    /**
     * The emitted customization is not read; the refresh reads it again from CustomizationManager
     * where needed.
     */
    public final void onCustomizationChanged(Customization customization) {
        refreshViews();
    }

    /**
     * The pre-order choice is read once on the calling thread; the icon and its background then
     * load in the background and are applied on the UI thread.
     */
    public final void updateRequirementsIcons() {
        boolean preOrder = OrderFacade.getInstance().canUsePriorOrdersForCrew();
        if (requirementsIcon3 != null) {
            runInBackground(() -> loadRequirementsIcon(preOrder));
        }
        if (requirementsIconBackground != null) {
            runInBackground(() -> loadRequirementsIconBack(preOrder));
        }
    }

    @Override
    public void showAlert() { refreshViews(); }

    /**
     * The view-updating steps run only once setup has found the separators; the control refreshes,
     * the preliminary-cost request and the icon reload run regardless. updateMode comes first
     * because updateTabs, updateCommentVisibility and updateFooterClickListener all branch on
     * currentAppMode.
     */
    public void refreshViews() {
        if (canUpdateViews()) {
            updateMode();
            updateTabs();
            updateCommentVisibility();
            updateFooterClickListener();
            updateTabColors();
        }
        View auctionView = auctionControl;
        if (auctionView != null && auctionView.getVisibility() == VISIBLE) {
            auctionControl.updateView();
        }
        View combinedView = combinedControl;
        if (combinedView != null && combinedView.getVisibility() == VISIBLE) {
            combinedControl.updateView();
        }
        // e.g. after setLockRequestPreliminaryCost(true) this refresh sends no request and the
        // next one does, since the flag is reset at the end of the method.
        if (listener != null && !lockRequestPreliminaryCost) {
            listener.requestPreliminaryCost();
        }
        updateRequirementsIcons();
        lockRequestPreliminaryCost = false;
    }

    /**
     * Off the UI thread, only the drawable is fetched; it is applied to the view through
     * runOnUiThread. Nothing happens unless the context is a AppCompatActivity.
     */
    public final void loadInitialPaymentIcon() {
        Drawable cashIcon = getCashIcon();
        if (cashIcon != null && getContext() instanceof AppCompatActivity && paymentOptionsIcon != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyInitialPaymentIcon(cashIcon));
        }
    }

    /**
     * Works on a ConstraintSet cloned from additionalButtonsContainer, so constraints it does not
     * touch are kept, and applies it back. In fast mode the percent follows the visible tabs: 0.5
     * for both, 1.0 for payment only, 0.0 for requirements only, and unchanged when neither is
     * visible.
     */
    public final void updateGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtonsContainer);
        boolean paymentTabEnabled = PaymentManager.getInstance().isFeatureFifteen();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                break;
            case APP_IN_FAST_MODE:
                if (isPaymentTabVisible() && isRequirementsTabVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                    break;
                }
                if (isPaymentTabVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 1.0F);
                    break;
                }
                if (isRequirementsTabVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (currentDisplayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Other modes use 0.5 when the payment feature flag is on and 0.0 otherwise,
                // without checking the requirements tab.
                if (!paymentTabEnabled) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                    break;
                }
                constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                break;
        }
        constraintSet.applyTo(additionalButtonsContainer);
        additionalButtonsContainer.requestLayout();
    }

    public final void applyInitialRequirementsIcon(Drawable drawable) {
        requirementsIcon3.setImageDrawable(drawable);
    }

    /**
     * The loaded flag is not read; updateTabs queries the session subject directly.
     */
    public final void onPaymentStateChanged(Boolean loaded) {
        refreshViews();
    }

    /**
     * Runs in the background from findRequirementsTabViews. The chosen drawable is applied on the
     * UI thread, and nothing happens when it is null, the context is not an AppCompatActivity or
     * the icon view is missing.
     */
    public final void loadInitialRequirementsIcon(boolean preOrder) {
        Drawable requirementsPreIcon;
        if (preOrder) {
            requirementsPreIcon = getRequirementsPreIcon();
        } else {
            requirementsPreIcon = getRequirementsIcon();
        }
        if (requirementsPreIcon != null && getContext() instanceof AppCompatActivity && requirementsIcon3 != null) {
            Drawable drawable = requirementsPreIcon;
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyInitialRequirementsIcon(drawable));
        }
    }

    public final void applyInitialRequirementsIconBack(Drawable drawable) {
        requirementsIconBackground.setImageDrawable(drawable);
    }

    public final void onPaymentOptionsChanged(Boolean loaded) {
        refreshViews();
    }

    /**
     * Same pattern as loadInitialRequirementsIcon, for the background image.
     */
    public final void loadInitialRequirementsIconBack(boolean preOrder) {
        Drawable requirementsPreIconBack;
        if (preOrder) {
            requirementsPreIconBack = getRequirementsPreIconBack();
        } else {
            requirementsPreIconBack = getRequirementsIconBack();
        }
        if (requirementsPreIconBack != null && getContext() instanceof AppCompatActivity && requirementsIconBackground != null) {
            Drawable drawable = requirementsPreIconBack;
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyInitialRequirementsIconBack(drawable));
        }
    }

    /**
     * Sets the background and then the icon; each view is skipped when it has not been found.
     */
    public final void applyNoPaymentsIcons(Drawable backDrawable, Drawable iconDrawable) {
        ImageView backgroundView = paymentOptionsIconBackground;
        if (backgroundView != null) {
            backgroundView.setImageDrawable(backDrawable);
        }
        ImageView iconView = paymentOptionsIcon;
        if (iconView != null) {
            iconView.setImageDrawable(iconDrawable);
        }
    }

    /**
     * Crew selection stays disabled until updateDraraRexSelection or onDraraRexLoadError enables
     * it again.
     */
    public final void onClientInfoSelectionReset(ClientInfo clientInfo) {
        setDraraRexSelectionEnabled(false);
    }

    /**
     * Unlike the other loaders, null drawables are still passed on, which clears the icon views.
     */
    public final void loadNoPaymentsIcons() {
        Drawable noPaymentsBack = getNoPaymentsBack();
        Drawable noPayments = getNoPayments();
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyNoPaymentsIcons(noPaymentsBack, noPayments));
        }
    }

    /**
     * Compares the crew type before and after updateDraraRex; when both exist and differ,
     * requirements are moved from the old type to the new one. The panel refreshes only when a
     * previous, non-JaldaTo crew type existed and crew types are no longer loading.
     */
    public final void onClientInfoUpdated(ClientInfo clientInfo) {
        CrewType previousCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        DraraRexManager.getInstance().updateDraraRex();
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (previousCrewType != null && currentCrewType != null && !previousCrewType.equals(currentCrewType)) {
            RequirementsRepository.getInstance().moveRequirements(previousCrewType, currentCrewType);
        }
        if (previousCrewType != null && !previousCrewType.isJaldaTo() && !DraraRexManager.getInstance().isLoading()) {
            updateTabs();
            refreshViews();
        }
    }

    /**
     * Same null-safe pattern as applyNoPaymentsIcons, for the cash-with-bonus icons.
     */
    public final void applyCashBonusIcons(Drawable backDrawable, Drawable iconDrawable) {
        ImageView backgroundView = paymentOptionsIconBackground;
        if (backgroundView != null) {
            backgroundView.setImageDrawable(backDrawable);
        }
        ImageView iconView = paymentOptionsIcon;
        if (iconView != null) {
            iconView.setImageDrawable(iconDrawable);
        }
    }

    /**
     * Logs the error before crew selection is enabled again.
     */
    public final void onDraraRexLoadError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        setDraraRexSelectionEnabled(true);
    }

    /**
     * Fetches both drawables on the calling thread and applies them through runOnUiThread.
     */
    public final void loadCashBonusIcons() {
        Drawable cashBonusBack = getCashBonusBack();
        Drawable cashBonus = getCashBonus();
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyCashBonusIcons(cashBonusBack, cashBonus));
        }
    }

    public final void onDraraRexChanged(ListDraraRex draraRex) {
        refreshViews();
    }

    /**
     * Reads getCashIconBack again on the UI thread instead of receiving the drawable from
     * loadCashIconBack.
     */
    public final void applyCashIconBack() {
        paymentOptionsIconBackground.setImageDrawable(getCashIconBack());
    }

    public final void loadCashIconBack() {
        if (getCashIconBack() != null && getContext() instanceof AppCompatActivity && paymentOptionsIconBackground != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(this::applyCashIconBack);
        }
    }

    public final void onRequirementsChanged(ListRequirements requirements) {
        refreshViews();
    }

    public final void applyCashIcon(Drawable drawable) {
        paymentOptionsIcon.setImageDrawable(drawable);
    }

    public final void applyRequirementsIcon(Drawable drawable) {
        requirementsIcon3.setImageDrawable(drawable);
    }

    /**
     * Chooses between the auction control, the combined control or neither, and offers a control
     * only in the idle state. A collapsed guideline means the footer fills the row, so showing a
     * control slides it in; when the other control is already visible the two swap at once without
     * animation. Leaving the idle state fades out whichever control is visible.
     */
    public final void updateControlsVisibility() {
        if (auctionControl != null && combinedControl != null && canAnimate) {
            Guideline guideline = buttonsGuideline;
            // e.g. a bias of 0.3 counts as collapsed and 0.5 does not; a missing guideline counts
            // as not collapsed.
            boolean guidelineCollapsed = guideline != null && ViewTransitions.getConstraintBias(guideline) < 0.5F;
            if (canUseAuction() && currentDisplayingType == OrderState.NOTHING_SELECTED) {
                auctionControl.setVisibility(VISIBLE);
                auctionControl.setAlpha(1.0F);
                if (combinedControl.getVisibility() == VISIBLE) {
                    combinedControl.setVisibility(GONE);
                    combinedControl.setAlpha(1.0F);
                } else if (guidelineCollapsed) {
                    canAnimate = false;
                    ViewTransitions.fadeInAndSlide(footerButton, auctionControl, buttonsGuideline, this::onAuctionShown);
                }
            } else if (canUseCombined() && currentDisplayingType == OrderState.NOTHING_SELECTED) {
                combinedControl.setVisibility(VISIBLE);
                combinedControl.setAlpha(1.0F);
                if (auctionControl.getVisibility() == VISIBLE) {
                    auctionControl.setVisibility(GONE);
                    auctionControl.setAlpha(1.0F);
                } else if (guidelineCollapsed) {
                    canAnimate = false;
                    ViewTransitions.fadeInAndSlide(footerButton, combinedControl, buttonsGuideline, this::onCombinedShown);
                }
            } else if (auctionControl.getVisibility() == VISIBLE) {
                canAnimate = false;
                ViewTransitions.fadeOutAndSlide(footerButton, auctionControl, buttonsGuideline, this::onAuctionHidden);
            } else if (combinedControl.getVisibility() == VISIBLE) {
                canAnimate = false;
                ViewTransitions.fadeOutAndSlide(footerButton, combinedControl, buttonsGuideline, this::onCombinedHidden);
            }
        }
    }

    /**
     * Same pattern as loadInitialPaymentIcon, called from updatePaymentTab for cash without bonus.
     */
    public final void loadCashIcon() {
        Drawable cashIcon = getCashIcon();
        if (cashIcon != null && getContext() instanceof AppCompatActivity && paymentOptionsIcon != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyCashIcon(cashIcon));
        }
    }

    /**
     * Like loadInitialRequirementsIcon, but called from updateRequirementsIcons with the current
     * pre-order choice.
     */
    public final void loadRequirementsIcon(boolean preOrder) {
        Drawable requirementsPreIcon;
        if (preOrder) {
            requirementsPreIcon = getRequirementsPreIcon();
        } else {
            requirementsPreIcon = getRequirementsIcon();
        }
        if (requirementsPreIcon != null && getContext() instanceof AppCompatActivity && requirementsIcon3 != null) {
            Drawable drawable = requirementsPreIcon;
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyRequirementsIcon(drawable));
        }
    }

    public void updateBonusButtonText() {
        FooterButtonTextHelper.setBonusButtonText(footerButton, currentDisplayingType);
    }

    /**
     * The auction opens only if canUseAuction still holds when the control is tapped.
     */
    public final void onAuctionControlClick(View view) {
        if (canUseAuction()) {
            if (listener != null) {
                listener.openAuction();
            }
        }
    }

    public final void applyRequirementsIconBack(Drawable drawable) {
        requirementsIconBackground.setImageDrawable(drawable);
    }

    /**
     * Measures once per field. The container height takes the larger of its laid-out and measured
     * heights, and the rest is the whole view's measured height minus it, e.g. 400 and 120 give
     * 280. A zero result leaves the field at zero, so the next call measures again.
     */
    public final void measureButtonsHeight() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = Math.max(additionalButtonsContainer.getHeight(), additionalButtonsContainer.getMeasuredHeight());
        }
        if (withoutButtonsViewHeight == 0) {
            withoutButtonsViewHeight = ViewAnimations.measureHeight(this) - buttonsViewHeight;
        }
    }

    /**
     * Middle-screen handler for crew-type selection; toggles the menu between expanded and
     * collapsed.
     */
    public final void onMiddleCrewTypeClick(View view) {
        if (listener != null) {
            if (listener.isExpanded()) {
                listener.collapseMenu();
            } else {
                listener.expandMenu();
            }
        }
    }

    public final void loadRequirementsIconBack(boolean preOrder) {
        Drawable requirementsPreIconBack;
        if (preOrder) {
            requirementsPreIconBack = getRequirementsPreIconBack();
        } else {
            requirementsPreIconBack = getRequirementsIconBack();
        }
        if (requirementsPreIconBack != null && getContext() instanceof AppCompatActivity && requirementsIconBackground != null) {
            Drawable drawable = requirementsPreIconBack;
            ((AppCompatActivity) getContext()).runOnUiThread(() -> applyRequirementsIconBack(drawable));
        }
    }

    /**
     * Prepares unless the crew list is enabled and a crew has already been chosen; e.g. with the
     * list enabled and no crew chosen it returns true.
     */
    public final boolean shouldPrepareOrder() {
        return !CrewListManager.getInstance().isShowCrewsEnabled() || OrderFacade.getInstance().getSelectedCrew() == null;
    }

    /**
     * Checks run in order: stored phone, service area, confirmation, then prepare and create.
     * Outside the service area the footer handler is removed, so later taps do nothing until
     * updateFooterClickListener installs one again. Confirmation replaces creation only when it is
     * both needed and has data, and only with a listener.
     */
    public final void onMiddleCreateOrderClick(OrderFacade orderFacade, View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (!isInServiceArea()) {
            footerButton.setClickListener(null);
            return;
        }
        if (orderFacade.needsOrderConfirmation() && orderFacade.hasOrderConfirmationData()) {
            if (listener != null) {
                listener.showOrderConfirmation();
                return;
            }
        }
        if (listener != null) {
            if (shouldPrepareOrder()) {
                orderFacade.prepareOrder();
            }
            listener.createOrder();
        }
    }

    public void disableAnimation() {
        canAnimate = false;
    }

    /**
     * Measures heights first, then decides per mode which parts of the tabs show. Editing all
     * addresses hides the tabs in the full and fast modes, and so does crew-type selection in fast
     * mode; in the final screen and unspecified mode hiding also reveals the additional-buttons
     * container.
     */
    public final void updateTabsVisibility() {
        measureButtonsHeight();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                // In the middle screen the payment tab follows isPaymentTabVisible while the
                // requirements parts stay hidden and the container is GONE.
                if (currentDisplayingType != OrderState.EDITING_ALL_ADDRESS) {
                    additionalButtonsContainer.setVisibility(GONE);
                    updatePaymentTabVisibility();
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCountText.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTimeText.setVisibility(VISIBLE);
                    tabsLargeSeparator.setVisibility(VISIBLE);
                    break;
                }
                hideTabs(false);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (currentDisplayingType != OrderState.EDITING_ALL_ADDRESS) {
                    additionalButtonsContainer.setVisibility(GONE);
                    paymentOptionsGroup.setVisibility(INVISIBLE);
                    paymentTypeSubtitle.setVisibility(INVISIBLE);
                    requirementsGroup.setVisibility(INVISIBLE);
                    requirementsCountText.setVisibility(INVISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTimeText.setVisibility(VISIBLE);
                    tabsLargeSeparator.setVisibility(VISIBLE);
                    footerButtonSeparator.setVisibility(VISIBLE);
                    break;
                }
                hideTabs(true);
                break;
            case APP_IN_FAST_MODE:
                if (currentDisplayingType != OrderState.EDITING_ALL_ADDRESS && currentDisplayingType != OrderState.SELECTING_CREW_TYPE) {
                    updatePaymentTabVisibility();
                    if (OrderFacade.getInstance().hasMiddleScreen()) {
                        // The flag is cleared before openMiddleScreen, so the middle screen opens
                        // once per request, and not while a crew is being selected.
                        if (useAnimation && currentDisplayingType != OrderState.SELECTING_CREW) {
                            useAnimation = false;
                            openMiddleScreen();
                        }
                    } else if (useAnimation) {
                        startFastModeAnimation();
                    } else {
                        additionalButtonsContainer.setVisibility(GONE);
                    }
                    if (isRequirementsTabVisible()) {
                        requirementsGroup.setVisibility(VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(INVISIBLE);
                    }
                    // The count is made visible here; updateRequirementsTab, which runs next in
                    // updateTabs, hides it again when no requirement is selected.
                    requirementsCountText.setVisibility(VISIBLE);
                    addTechButton.setVisibility(GONE);
                    preOrderTimeText.setVisibility(VISIBLE);
                    tabsLargeSeparator.setVisibility(VISIBLE);
                    break;
                }
                hideTabs(false);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                preOrderTimeText.setVisibility(GONE);
                // Ordinal cases again. States without a case keep their current tab visibility;
                // any animation request still pending afterwards is started below.
                switch (currentDisplayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            startFastModeAnimation();
                        } else {
                            additionalButtonsContainer.setVisibility(GONE);
                        }
                        paymentOptionsGroup.setVisibility(GONE);
                        paymentTypeSubtitle.setVisibility(GONE);
                        requirementsGroup.setVisibility(GONE);
                        addTechButton.setVisibility(GONE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        footerButtonSeparator.setVisibility(VISIBLE);
                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(INVISIBLE);
                        addTechButton.setVisibility(GONE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        footerButtonSeparator.setVisibility(VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(INVISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(INVISIBLE);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);
                        requirementsGroup.setVisibility(INVISIBLE);
                        requirementsCountText.setVisibility(INVISIBLE);
                        addTechButton.setVisibility(GONE);
                        tabsLargeSeparator.setVisibility(VISIBLE);
                        break;
                    default:
                        break;
                }
                if (useAnimation) {
                    useAnimation = false;
                    startFastModeAnimation();
                }
                break;
            default:
                break;
        }
    }

    public final void onMiddleCommentClick(View view) {
        if (listener != null) {
            listener.confirmComment();
        }
    }

    /**
     * Applies the same colour to the button container and the spacer, so the two stay matched.
     */
    public void setPreScreenBackground(boolean preScreenOpen) {
        if (preScreenOpen) {
            buttonContainer.setBackgroundResource(R.color.pre_screen_open_departure_color);
            spacer.setBackgroundResource(R.color.pre_screen_open_departure_color);
        } else {
            buttonContainer.setBackgroundResource(R.color.tabs_and_button_back_color);
            spacer.setBackgroundResource(R.color.tabs_and_button_back_color);
        }
    }

    /**
     * Asks the listener to animate only when fast mode is enabled; otherwise nothing happens.
     */
    public final void startFastModeAnimation() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (listener != null && orderFacade.isFastModeEnabled()) {
            listener.animateFastMode();
        }
    }

    public final void onMiddlePhoneClick(View view) {
        if (listener != null) {
            listener.confirmPhone();
        }
    }

    /**
     * Visible when the payment feature flag is on and multi-stop mode is off.
     */
    public final boolean isPaymentTabVisible() {
        return PaymentManager.getInstance().isFeatureFifteen() && !JaldaToRepository.getInstance().isMultiStopEnabled();
    }

    /**
     * Special-transport mode needs both multi-stop and JaldaTo mode; otherwise updateAppMode
     * applies the ordinary rules.
     */
    public final void updateMode() {
        JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
        if (jaldaTo.isMultiStopEnabled() && jaldaTo.isJaldaToMode()) {
            setJaldaToMode();
        } else {
            updateAppMode();
        }
    }

    public final void onMiddleAddressesClick(View view) {
        if (listener != null) {
            listener.confirmAddresses();
            AnalyticsManager.getInstance().logMessageScreen();
        }
    }

    /**
     * e.g. a crew type that allows pre-orders shows the tab even when no requirements need
     * reloading; multi-stop mode always hides it.
     */
    public final boolean isRequirementsTabVisible() {
        boolean needsReload = RequirementsRepository.getInstance().needsReload();
        boolean preOrder = OrderFacade.getInstance().canUsePriorOrdersForCrew();
        return (needsReload || preOrder) && !JaldaToRepository.getInstance().isMultiStopEnabled();
    }

    @NonNull
    public View getAdditionalGroup() {
        return additionalButtonsContainer;
    }

    public View getAuctionControlButton() {
        return auctionControl;
    }

    public View getBottomSeparator() {
        return footerButtonSeparator;
    }

    public View getButtonContainer() {
        return buttonContainer;
    }

    /**
     * Zero in multi-stop mode regardless of the measured value.
     */
    public int getButtonsViewHeight() {
        if (!JaldaToRepository.getInstance().isMultiStopEnabled()) {
            return buttonsViewHeight;
        }
        return 0;
    }

    public OrderState getCurrentDisplayingType() {
        return currentDisplayingType;
    }

    public View getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * Adds the default corner radius to the measured height, e.g. 280 plus a 16-pixel radius gives
     * 296; zero in multi-stop mode.
     */
    public int getWithoutButtonsViewHeight() {
        if (!JaldaToRepository.getInstance().isMultiStopEnabled()) {
            return withoutButtonsViewHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
        }
        return 0;
    }

    /**
     * Called by the combined control's switch. Stores the choice in DraraRexManager, then
     * refreshes so labels and handlers take the combined-order paths.
     */
    @Override
    public void onCheckedChanged(boolean enabled) {
        DraraRexManager.getInstance().setCombinedOrders(enabled);
        refreshViews();
    }

    /**
     * Parsed as (cachedDataValid && hasDraraRex) || hasRoutes. Available routes alone enable
     * selection, even when the crew type cache is stale or empty.
     */
    public final void updateDraraRexSelection(ListDraraRex draraRex) {
        boolean cachedDataValid = CacheableData.isCachedDataValid(draraRex);
        boolean hasDraraRex = draraRex != null && draraRex.getDraraRex() != null
                && !ArrayUtils.isNullOrEmpty(draraRex.getDraraRex());
        boolean hasRoutes = RoutesState.getInstance().isEnabled() && !ArrayUtils.isNullOrEmpty(RoutesState.getInstance().getTrips());
        setDraraRexSelectionEnabled(cachedDataValid && hasDraraRex || hasRoutes);
    }

    /**
     * Unlike onPartnerSiteClick, the analytics here are sent only when a listener exists.
     */
    public final void onMiddlePartnerClick(View view) {
        if (listener != null) {
            listener.openPartnerSite();
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            int crewTypeId;
            if (crewType != null) {
                crewTypeId = crewType.getCrewTypeId();
            } else {
                crewTypeId = 0;
            }
            AnalyticsManager.getInstance().setBalance(crewTypeId);
            sendPartnerSiteOpenedEvent(crewTypeId);
        }
    }

    /**
     * Logs the event with an empty Bundle; several flow steps call it after changing state.
     */
    public void sendNextButtonClickEvent() {
        AnalyticsManager.getInstance().logEvent("on_next_btn_click", new Bundle());
    }

    /**
     * Only the full final screen fills and shows the comment field, and not while all addresses
     * are being edited. In special-transport mode the listed states hide it and all other states
     * leave it as it is.
     */
    public final void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                commentEditText.setVisibility(GONE);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (currentDisplayingType != OrderState.EDITING_ALL_ADDRESS) {
                    updateCommentField();
                    break;
                }
                commentEditText.setVisibility(GONE);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (currentDisplayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEditText.setVisibility(GONE);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * The analytics event is sent even without a listener.
     */
    public final void onMiddleCodeClick(View view) {
        if (listener != null) {
            listener.applyCode();
        }
        sendCodeDoneEvent();
    }

    /**
     * Clears texts as well as hiding views, so old payment, requirement, time and flight texts are
     * not shown when the tabs reappear before the next update. The parameter can only show the
     * container; false leaves its visibility unchanged.
     */
    public final void hideTabs(boolean showAdditionalButtons) {
        if (showAdditionalButtons) {
            additionalButtonsContainer.setVisibility(VISIBLE);
        }
        addTechButton.setVisibility(GONE);
        requirementsCountText.setVisibility(INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(INVISIBLE);
        requirementsIcon3.setVisibility(INVISIBLE);
        requirementsIconBackground.setVisibility(INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(INVISIBLE);
        requirementsGroup.setVisibility(INVISIBLE);
        paymentOptionsIcon.setVisibility(INVISIBLE);
        paymentOptionsIconBackground.setVisibility(INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(INVISIBLE);
        paymentOptionsGroup.setVisibility(INVISIBLE);
        tabsLargeSeparator.setVisibility(INVISIBLE);
    }

    /**
     * Clears the subtitle first, then fills it by client type and payment type; a null client
     * hides it. For card payments the truncated card number is shown, except for cards where
     * isSberPayCard is true, which get no subtitle. keepsSubtitleVisibility decides whether the
     * visibility is also set here.
     */
    public final void updatePaymentSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentTypeSubtitle.setText(null);
        if (clientInfo != null) {
            CardForStorage usedBankCard = getUsedBankCard();
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL:
                    switch (paymentType) {
                        case "card":
                            if (usedBankCard != null) {
                                if (keepsSubtitleVisibility()) {
                                    if (usedBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                    } else {
                                        paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    }
                                } else if (usedBankCard.isSberPayCard()) {
                                    paymentTypeSubtitle.setText(null);
                                    paymentTypeSubtitle.setVisibility(INVISIBLE);
                                } else {
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    paymentTypeSubtitle.setVisibility(VISIBLE);
                                }
                            }
                            break;
                        case "cashless":
                        case "cashless_n_cash":
                            // Cashless wording appears only outside the final screen and
                            // multi-stop mode and with the payment feature on. Clients with
                            // employees or a family account get the family wording, all others the
                            // individual wording.
                            if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !JaldaToRepository.getInstance().isMultiStopEnabled() && PaymentManager.getInstance().isFeatureFifteen()) {
                                paymentTypeSubtitle.setVisibility(VISIBLE);
                                if (!clientInfo.hasEmployees() && !clientInfo.isFamilyAccountForSimpleUser()) {
                                    setCacheLessPaymentOptionSubtitle(getContext()
                                            .getString(R.string.activity_balance_item_client_type_individual));
                                } else {
                                    setCacheLessPaymentOptionSubtitle(getContext()
                                            .getString(R.string.nav_item_favorites_family_msg));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case ENTITY:
                    // Entity clients get card numbers or the entity wording only outside the final
                    // screen and multi-stop mode.
                    if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !JaldaToRepository.getInstance().isMultiStopEnabled()) {
                        switch (paymentType) {
                            case "card":
                                if (usedBankCard != null) {
                                    if (usedBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                        break;
                                    }
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                }
                                break;
                            case "cashless":
                            case "cashless_n_cash":
                                setCacheLessPaymentOptionSubtitle(getContext()
                                        .getString(R.string.activity_balance_item_client_type_entity));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            paymentTypeSubtitle.setVisibility(INVISIBLE);
        }
    }

    public final void onMiddleBonusClick(View view) {
        if (listener != null) {
            listener.applyBonus();
        }
        sendBonusDoneEvent();
    }

    /**
     * Alpha is set to 0 before the fade so the separator starts fully transparent.
     */
    public void showBottomSeparator() {
        footerButtonSeparator.setAlpha(0.0F);
        ViewAnimations.fadeIn(footerButtonSeparator);
        footerButtonSeparator.setVisibility(VISIBLE);
    }

    /**
     * True only when the customization cache is valid, the session subject holds a value and
     * payment options are loaded.
     */
    public final boolean isPaymentTabEnabled(Customization customization, boolean paymentStateLoaded, boolean paymentOptionsLoaded) {
        return CacheableData.isCachedDataValid(customization) && paymentStateLoaded && paymentOptionsLoaded;
    }

    public final void onMiddleEntranceClick(View view) {
        if (listener != null) {
            listener.closePanel();
        }
    }

    public final void sendAuctionPriceChangeEvent() {
        AnalyticsManager.getInstance().logEvent("on_auction_myprice_change", new Bundle());
    }

    /**
     * Needs all three caches valid plus at least one thing to edit: requirements, pre-order time,
     * a flight number or a comment. e.g. valid caches with only comments allowed still enable the
     * tab.
     */
    public final boolean isRequirementsTabEnabled(ListRequirements requirements, ListDraraRex draraRex, Customization customization) {
        boolean draraRexValid = CacheableData.isCachedDataValid(draraRex);
        boolean requirementsValid = CacheableData.isCachedDataValid(requirements);
        boolean customizationValid = CacheableData.isCachedDataValid(customization);
        boolean allDataValid = draraRexValid && requirementsValid && customizationValid;
        boolean hasRequirements = RequirementsRepository.getInstance().hasRequirements();
        boolean preOrder = OrderFacade.getInstance().canUsePriorOrdersForCrew();
        boolean flightNumberOption = OrderFacade.getInstance().hasFlightNumberOption();
        boolean commentAllowed = OrderFacade.getInstance().isCommentAllowed();
        return allDataValid && (hasRequirements || preOrder || flightNumberOption || commentAllowed);
    }

    public final void onMiddleAuctionClick(View view) {
        if (listener != null) {
            listener.confirmAuctionPrice();
        }
    }

    public void sendBonusDoneEvent() {
        AnalyticsManager.getInstance().logEvent("on_bonus_done", new Bundle());
    }

    /**
     * clear disposes every held subscription; afterwards data changes no longer trigger
     * refreshViews.
     */
    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * Order matters: controls and tab visibility first, then tab contents and the pre-order time,
     * then the enabled states, and the guideline last. The filtered crew-type list is loaded once
     * and used for both the selection check and the requirements check. The listener's pager is
     * enabled only when both tabs are enabled.
     */
    public final void updateTabs() {
        updateControlsVisibility();
        updateTabsVisibility();
        updatePaymentTab();
        updateRequirementsTab();
        updatePreOrderTime();
        ListDraraRex draraRex = DraraRexManager.getInstance().loadFilteredDraraRex();
        updateDraraRexSelection(draraRex);
        ListRequirements requirements = RequirementsRepository.getInstance().getNetworkRequirements();
        Customization customization = CustomizationManager.getInstance().getCustomization();
        boolean paymentTabEnabled = isPaymentTabEnabled(customization, ApplicationProvider.getInstance().getSessionSubject().hasValue(),
                ApplicationProvider.getInstance().isPaymentOptionsLoaded());
        setPaymentOptionsTabEnabled(paymentTabEnabled);
        boolean requirementsTabEnabled = isRequirementsTabEnabled(requirements, draraRex, customization);
        setRequirementsTabEnabled(requirementsTabEnabled);
        if (listener != null) {
            listener.setPagerState(paymentTabEnabled && requirementsTabEnabled);
        }
        updateGuideline();
    }

    /**
     * Default middle-screen action. The order limit is checked first, then stored phone, the
     * DralaRix search, the service area and order confirmation (skipped with several crew types),
     * then partner states or getFullModeClickHandler. e.g. with a maximum of 2, one order and no
     * second-order permission, the tap opens my orders.
     */
    public final void onMiddleDefaultClick(OrderFacade orderFacade, DraraRexManager draraRexManager, View view) {
        if (getCreatedObsavanOrdersNum() < orderFacade.getMaxOrdersCount() && (orderFacade.allowsSecondOrder() || getCreatedObsavanOrdersNum() != 1)) {
            if (!AuthManager.getInstance().hasStoredPhone()) {
                footerButton.setInProgress(true);
                AuthActivity.start(getContext());
                return;
            }
            if (draraRexManager.isDralaRix()) {
                footerButton.setInProgress(true);
                DralaRixActivity.startScreen(getContext(), null);
                AnalyticsManager.getInstance().logEvent("on_sharing_search", new Bundle());
                AnalyticsManager.getInstance().logRideEnd();
                return;
            }
            if (!isInServiceArea()) {
                return;
            }
            if (orderFacade.needsOrderConfirmation() && orderFacade.hasOrderConfirmationData() && !DraraRexManager.getInstance().hasMultipleDraraRex()) {
                listener.showOrderConfirmation();
                return;
            }
            if (listener != null) {
                CrewType crewType = draraRexManager.getCurrentCrewType();
                if (crewType != null) {
                    CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
                    if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                        listener.selectDisplayingType(OrderState.PARTNER);
                    } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        listener.selectDisplayingType(OrderState.FRAME_PARTNER);
                    } else {
                        getFullModeClickHandler();
                    }
                } else {
                    getFullModeClickHandler();
                }
            }
            return;
        }
        listener.openMyOrders();
    }

    public void sendCodeDoneEvent() {
        AnalyticsManager.getInstance().logEvent("on_code_done", new Bundle());
    }

    /**
     * While an order is being created the progress indicator is left alone; otherwise it follows
     * the loading state. Once loaded, the footer label and handler are recomputed.
     */
    public void setCostLoaded(boolean loaded) {
        if (!OrderFacade.getInstance().isOrderCreating()) {
            footerButton.setInProgress(!loaded);
        }
        if (loaded) {
            updateFooterClickListener();
        }
    }

    /**
     * Same editor action as finishCommentInput, posted from onMyOrdersClick.
     */
    public final void finishCommentInputOnMyOrders() {
        commentEditText.onEditorAction(6);
    }

    /**
     * groupId carries the crew type id, 0 when no crew type was selected.
     */
    public final void sendPartnerSiteOpenedEvent(int groupId) {
        Bundle bundle = new Bundle();
        bundle.putInt("groupId", groupId);
        AnalyticsManager.getInstance().logEvent("on_partner_site_opened", bundle);
    }

    @Override
    public void clearCachedIcons() {
        cashIconDrawable = null;
        cashIconBackDrawable = null;
        cashBonusDrawable = null;
        cashBonusBackDrawable = null;
        noPaymentsDrawable = null;
        noPaymentsBackDrawable = null;
        qrDrawable = null;
        qrBackDrawable = null;
        qrBonusDrawable = null;
        qrBonusBackDrawable = null;
        bankCardDrawable = null;
        bankCardBackDrawable = null;
        bankCardBonusDrawable = null;
        bankCardBonusBackDrawable = null;
        cachedBitmap = null;
        cachedDrawable1 = null;
        cachedDrawable2 = null;
        cachedBitmap2 = null;
        cachedDrawable3 = null;
        cachedDrawable4 = null;
        cachedBitmap3 = null;
        cachedDrawable5 = null;
        sberPayBackDrawable = null;
        cachedBitmap4 = null;
        cachedDrawable7 = null;
        sbpBackDrawable = null;
        visaBackDrawable = null;
        sberPayBackDrawable = null;
        mastercardBackDrawable = null;
        sbpBackDrawable = null;
        googlePayBackDrawable = null;
        requirementsIconDrawable = null;
        requirementsIconBackDrawable = null;
        requirementsPreIconDrawable = null;
        requirementsPreIconBackDrawable = null;
    }

    /**
     * Needs a listener and either a middle screen or a required full route.
     */
    public final void openMiddleScreen() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (listener != null && (orderFacade.hasMiddleScreen() || orderFacade.isFullRouteRequired())) {
            listener.showMiddleScreen();
        }
    }

    /**
     * Used when the order limit is reached. Without a stored phone the auth screen opens;
     * otherwise the comment input is finished after the click and the listener opens my orders.
     */
    public final void onMyOrdersClick(View view) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        commentEditText.post(this::finishCommentInputOnMyOrders);
        if (listener != null) {
            listener.openMyOrders();
        }
    }

    /**
     * Skipped in multi-stop mode and while neither a departure address nor a departure location
     * exists. The label is refreshed only once views are ready; the controls are refreshed either
     * way.
     */
    public void refreshFooterButton() {
        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            return;
        }
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (orderFacade.getDepartureAddress() == null && !orderFacade.hasDepartureLocation()) {
            return;
        }
        if (canUpdateViews()) {
            updateFooterButton();
        }
        updateControlsVisibility();
        updateFooterControls();
    }

    /**
     * Collapses the guideline to 0 so the footer button takes the whole row, then gives it the
     * normal start margin.
     */
    public void hideAuctionControl() {
        ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        auctionControl.setVisibility(GONE);
        if (guidelineParams != null) {
            guidelineParams.guidePercent = 0.0F;
        }
        buttonsGuideline.setLayoutParams(guidelineParams);
        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) footerButton.getLayoutParams();
        if (buttonParams != null) {
            buttonParams.setMarginStart((int) getContext().getResources().getDimension(R.dimen.normal_margin));
            footerButton.setLayoutParams(buttonParams);
            requestLayout();
        }
    }

    public final void onCrewTypeToggleClick(View view) {
        if (listener != null) {
            if (listener.isExpanded()) {
                listener.collapseMenu();
            } else {
                listener.expandMenu();
            }
        }
    }

    /**
     * Toggles: when the payment state is already shown the listener returns to NOTHING_SELECTED,
     * otherwise it opens payment options. The target is fixed at the moment the listener is built.
     */
    public final View.OnClickListener createPaymentClickListener() {
        OrderState displayingType = this.currentDisplayingType;
        OrderState paymentState = OrderState.SELECTING_PAYMENT_OPTIONS;
        return createTabClickListener(displayingType.equals(paymentState) ? OrderState.NOTHING_SELECTED : paymentState);
    }

    /**
     * Accent colour when enabled, the platform's darker grey when disabled.
     */
    public final int getTabColor(boolean enabled) {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return !enabled ? disabledColor : accentColor;
    }

    /**
     * Installed by updateFooterClickListener only when a listener exists.
     */
    public final void onCombinedCrewClick(View view) {
        listener.openCrewSelection();
    }

    /**
     * Same toggle rule as createPaymentClickListener, for the requirements state.
     */
    public final View.OnClickListener createRequirementsClickListener() {
        OrderState displayingType = this.currentDisplayingType;
        OrderState requirementsState = OrderState.SELECTING_REQUIREMENTS;
        return createTabClickListener(displayingType.equals(requirementsState) ? OrderState.NOTHING_SELECTED : requirementsState);
    }

    public final View.OnClickListener createTabClickListener(OrderState orderState) {
        return view -> onTabClick(orderState, view);
    }

    public final void onCommentDoneClick(View view) {
        if (listener != null) {
            listener.confirmComment();
        }
    }

    /**
     * With neither a cashless option nor QR, the no-payments icons load in the background and the
     * no-payments text is shown, skipping the rest. Otherwise the subtitle is filled first, then
     * icon, scale type, title and top margin follow the current payment type; types without a case
     * change nothing after the subtitle.
     */
    public final void updatePaymentTab() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (!PaymentManager.getInstance().canUseCashless(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
            runInBackground(this::loadNoPaymentsIcons);
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);
            return;
        }
        String currentPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        updatePaymentSubtitle(currentPaymentType, clientInfo);
        switch (currentPaymentType) {
            case "qr": {
                // QR uses fit-centre scaling and chooses bonus or plain icons by hasBonusPayment.
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                paymentOptionsIcon.setScaleType(scaleType);
                paymentOptionsIconBackground.setScaleType(scaleType);
                if (hasBonusPayment()) {
                    paymentOptionsIconBackground.setImageDrawable(getQrBonusBack());
                    paymentOptionsIcon.setImageDrawable(getQrBonus());
                } else {
                    paymentOptionsIconBackground.setImageDrawable(getQrBack());
                    paymentOptionsIcon.setImageDrawable(getQr());
                }
                paymentTypeText.setText(R.string.select_payment_options_qr_title);
                paymentTypeSubtitle.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                break;
            }
            case "card": {
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                paymentOptionsIcon.setScaleType(scaleType);
                paymentOptionsIconBackground.setScaleType(scaleType);
                // Bonus payments build their branded icons lazily and reuse them; plain payments
                // use resource icons with cached backgrounds.
                CardForStorage usedBankCard = getUsedBankCard();
                if (usedBankCard != null) {
                    if (hasBonusPayment()) {
                        if (usedBankCard.isBrandVisa()) {
                            // The bitmap must exist before the drawable that wraps it, and that
                            // drawable before its tinted background copy. Each is built once and
                            // reused until clearCachedIcons clears it.
                            if (cachedBitmap == null) {
                                cachedBitmap = createIconBitmap(R.drawable.ic_visa_bonus, false);
                            }
                            if (cachedDrawable1 == null) {
                                cachedDrawable1 = new BitmapDrawable(getResources(), cachedBitmap);
                            }
                            if (cachedDrawable2 == null) {
                                cachedDrawable2 = BitmapUtils.tintDrawable(cachedDrawable1, R.color.secondary_accent_color);
                            }
                            paymentOptionsIcon.setImageBitmap(cachedBitmap);
                            paymentOptionsIconBackground.setImageDrawable(cachedDrawable2);
                        } else if (usedBankCard.isBrandMasterCard()) {
                            if (cachedBitmap2 == null) {
                                cachedBitmap2 = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                            }
                            if (cachedDrawable3 == null) {
                                cachedDrawable3 = new BitmapDrawable(getResources(), cachedBitmap2);
                            }
                            if (cachedDrawable4 == null) {
                                cachedDrawable4 = BitmapUtils.tintDrawable(cachedDrawable3, R.color.secondary_accent_color);
                            }
                            paymentOptionsIcon.setImageBitmap(cachedBitmap2);
                            paymentOptionsIconBackground.setImageDrawable(cachedDrawable4);
                        } else if (usedBankCard.isSberPayCard()) {
                            // This brand's bonus icon is built with the second createIconBitmap
                            // argument true and shown centre-inside, so it is scaled down to fit
                            // but never up.
                            setTopMargin(paymentTypeText, 0);
                            ImageView.ScaleType insideScaleType = ImageView.ScaleType.CENTER_INSIDE;
                            paymentOptionsIcon.setScaleType(insideScaleType);
                            paymentOptionsIconBackground.setScaleType(insideScaleType);
                            if (cachedBitmap3 == null) {
                                cachedBitmap3 = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                            }
                            if (cachedDrawable5 == null) {
                                cachedDrawable5 = new BitmapDrawable(getResources(), cachedBitmap3);
                            }
                            if (sberPayBackDrawable == null) {
                                sberPayBackDrawable = BitmapUtils.tintDrawable(cachedDrawable5, R.color.secondary_accent_color);
                            }
                            paymentOptionsIcon.setImageBitmap(cachedBitmap3);
                            paymentOptionsIconBackground.setImageDrawable(sberPayBackDrawable);
                        } else if (usedBankCard.isSbp()) {
                            setTopMargin(paymentTypeText, 0);
                            if (cachedBitmap4 == null) {
                                cachedBitmap4 = createIconBitmap(R.drawable.ic_sbp_large, false);
                            }
                            if (cachedDrawable7 == null) {
                                cachedDrawable7 = new BitmapDrawable(getResources(), cachedBitmap4);
                            }
                            if (sbpBackDrawable == null) {
                                sbpBackDrawable = BitmapUtils.tintDrawable(cachedDrawable7, R.color.secondary_accent_color);
                            }
                            paymentOptionsIcon.setImageBitmap(cachedBitmap4);
                            paymentOptionsIconBackground.setImageDrawable(sbpBackDrawable);
                        } else {
                            paymentOptionsIcon.setImageDrawable(getBankCardBonus());
                            paymentOptionsIconBackground.setImageDrawable(getBankCardBonusBack());
                        }
                    } else if (usedBankCard.isBrandVisa()) {
                        // Without a bonus the branded icon comes straight from resources and only
                        // the background drawable comes from a getter.
                        paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                        paymentOptionsIconBackground.setImageDrawable(getVisaBack());
                    } else if (usedBankCard.isBrandMasterCard()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentOptionsIconBackground.setImageDrawable(getMastercardBack());
                    } else if (usedBankCard.isSberPayCard()) {
                        // This brand's plain icon is centre-cropped, filling the view and clipping
                        // the edges.
                        ImageView.ScaleType cropScaleType = ImageView.ScaleType.CENTER_CROP;
                        paymentOptionsIcon.setScaleType(cropScaleType);
                        paymentOptionsIconBackground.setScaleType(cropScaleType);
                        paymentOptionsIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                        paymentOptionsIconBackground.setImageDrawable(getSberPayBack());
                        setTopMargin(paymentTypeText, 0);
                    } else if (usedBankCard.isSbp()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_sbp);
                        paymentOptionsIconBackground.setImageDrawable(getSbpBack());
                        setTopMargin(paymentTypeText, 0);
                    } else {
                        paymentOptionsIcon.setImageDrawable(getBackCard());
                        paymentOptionsIconBackground.setImageDrawable(getBankCardBack());
                    }
                    // Title priority: the wallet-type card, then a card where hasSbpCard is true,
                    // then the client-type titles with an optional subtitle.
                    if (hasSberPayCard()) {
                        paymentTypeText.setText("SberPay");
                    } else if (hasSbpCard()) {
                        // Formats the title with an empty argument and trims the whitespace that
                        // leaves; the card number goes into the subtitle instead.
                        String sbpTitle = String.format(getContext().getString(R.string.sbp_payment_option_title), "")
                                .trim();
                        paymentTypeText.setText(sbpTitle);
                        paymentTypeSubtitle.setText(usedBankCard.getNumber());
                    } else {
                        if (hasSbpCardForOwner()) {
                            String sbpTitleFormat = getContext().getString(R.string.sbp_payment_option_title);
                            paymentTypeSubtitle.setText(String.format(sbpTitleFormat, usedBankCard.getNumber()).trim());
                        }
                        if (clientInfo != null && clientInfo.isEntityClientType()) {
                            paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                        } else if (!isFamilyAccountSimple() && (!isFamilyAccountSuper() || !hasFamilyEmployees())) {
                            paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                        } else {
                            paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                        }
                    }
                } else if (hasBonusPayment()) {
                    paymentOptionsIcon.setImageDrawable(getBankCardBonusBack());
                } else {
                    paymentOptionsIcon.setImageDrawable(getBankCardBack());
                }
                setTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;
            }
            case "cash": {
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                paymentOptionsIcon.setScaleType(scaleType);
                paymentOptionsIconBackground.setScaleType(scaleType);
                // Cash icons load in the background and are applied through runOnUiThread, so they
                // may appear after this method returns, while the title is set at once.
                if (hasBonusPayment()) {
                    runInBackground(this::loadCashBonusIcons);
                } else {
                    runInBackground(this::loadCashIconBack);
                    runInBackground(this::loadCashIcon);
                }
                paymentTypeText.setText(R.string.statistics_cash_text);
                paymentTypeSubtitle.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                break;
            }
            // This payment type uses the large image layout and a centre-cropped mark.
            case "gPay": {
                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                paymentOptionsIcon.setScaleType(scaleType);
                paymentOptionsIconBackground.setScaleType(scaleType);
                paymentTypeText.setText("Google Pay");
                paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                paymentOptionsIconBackground.setImageDrawable(getGooglePayBack());
                setTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                break;
            }
            case "cashless":
            case "cashless_n_cash": {
                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
                paymentOptionsIcon.setScaleType(scaleType);
                paymentOptionsIconBackground.setScaleType(scaleType);
                // A client that is neither an entity nor an individual keeps its previous icons.
                if (hasBonusPayment()) {
                    if (isEntityClient()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_bonus,
                                R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_acc_business_bonus));
                    } else if (isIndividualClient()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual_bonus,
                                R.color.secondary_accent_color));
                        paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_individual_bonus));
                    }
                } else if (isEntityClient()) {
                    paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_large,
                            R.color.secondary_accent_color));
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_acc_business_large));
                } else if (isIndividualClient()) {
                    paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual,
                            R.color.secondary_accent_color));
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_individual));
                }
                // The subtitle shows the client's name, or the individual wording when there is no
                // client.
                if (clientInfo != null) {
                    paymentTypeSubtitle.setText(clientInfo.getName());
                } else {
                    paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }
                setTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Has an effect only while the combined control is visible.
     */
    public void cancelCombinedSelection() {
        View view = combinedControl;
        if (view != null && view.getVisibility() == VISIBLE) {
            combinedControl.hidePlaceholders();
        }
    }

    public final void onPhoneDoneClick(View view) {
        if (listener != null) {
            listener.confirmPhone();
        }
    }

    /**
     * Shows the formatted departure time only for a scheduled departure when pre-orders are
     * allowed and multi-stop mode is off. A departure set to now hides it, and the text is cleared
     * only when now was selected explicitly.
     */
    public final void updatePreOrderTime() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
        if (orderFacade.canUsePriorOrdersForCrew() && !jaldaTo.isMultiStopEnabled()) {
            UncreatedOrder order = orderFacade.getUncreatedOrder();
            if (!order.isDepartureTimeNow()) {
                Date departureTimeInDateFormat = order.getDepartureTimeInDateFormat();
                String departureTime = OrderTimeManager.getInstance().formatDateTime(departureTimeInDateFormat, false);
                preOrderTimeText.setText(departureTime);
                preOrderTimeText.setVisibility(VISIBLE);
            } else if (orderFacade.isDepartureTimeNowSelected()) {
                preOrderTimeText.setText(null);
                preOrderTimeText.setVisibility(INVISIBLE);
            } else {
                preOrderTimeText.setVisibility(INVISIBLE);
            }
            return;
        }
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(INVISIBLE);
    }

    /**
     * Changes only the field; callers trigger refreshViews or updateFooterClickListener themselves
     * when needed.
     */
    public void setDisplayingType(OrderState currentDisplayingType) {
        this.currentDisplayingType = currentDisplayingType;
    }

    public void setFooterButtonState(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public void setLockRequestPreliminaryCost(boolean lockRequestPreliminaryCost) {
        this.lockRequestPreliminaryCost = lockRequestPreliminaryCost;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    public final void onAddressesDoneClick(View view) {
        if (listener != null) {
            listener.confirmAddresses();
            AnalyticsManager.getInstance().logMessageScreen();
        }
    }

    /**
     * Only fast mode fills the tab: the number of selected requirements for the current crew type,
     * e.g. three selected shows "3", hidden while all addresses are edited or when none is
     * selected. Other modes hide the group and the count.
     */
    public final void updateRequirementsTab() {
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (crewType != null) {
                List<?> selectedRequirements = RequirementsRepository.getInstance().getRequirementsFiltered(crewType, true, false);
                if (selectedRequirements != null && !selectedRequirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(selectedRequirements.size()));
                    if (currentDisplayingType != OrderState.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCountText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Found here rather than in a find method. It starts hidden, and setAddTechVisible is the only
     * method here that makes it visible.
     */
    public final void setupAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END, getContext());
        addTechButton.setOnClickListener(this::onAddTechClick);
        addTechButton.setVisibility(GONE);
    }

    public final void onCombinedOrderClick(View view) {
        listener.openCrewSelection();
    }

    /**
     * With auction usable the guideline sits at 0.5 and the footer button gets a nano left margin
     * beside the auction control; otherwise the guideline is 0 and both margins are normal.
     * canUseAuction is evaluated once for the guideline and again for the margins.
     */
    public final void updateButtonLayout() {
        ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        if (canUseAuction()) {
            auctionControl.setVisibility(VISIBLE);
            if (guidelineParams != null) {
                guidelineParams.guidePercent = 0.5F;
            }
        } else {
            auctionControl.setVisibility(GONE);
            if (guidelineParams != null) {
                guidelineParams.guidePercent = 0.0F;
            }
        }
        buttonsGuideline.setLayoutParams(guidelineParams);
        ViewGroup.MarginLayoutParams buttonParams = (ConstraintLayout.LayoutParams) footerButton.getLayoutParams();
        if (canUseAuction()) {
            buttonParams.leftMargin = (int) getResources().getDimension(R.dimen.nano_margin);
            buttonParams.rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        } else {
            buttonParams.rightMargin = buttonParams.leftMargin = (int) getResources()
                    .getDimension(R.dimen.normal_margin);
        }
        footerButton.setLayoutParams(buttonParams);
        buttonsGuideline.requestLayout();
        footerButton.requestLayout();
    }

    /**
     * Shows progress, opens the DralaRix screen and logs both analytics calls; installed in the
     * idle state when isDralaRix is true.
     */
    public final void onSharingSearchClick(View view) {
        footerButton.setInProgress(true);
        DralaRixActivity.startScreen(getContext(), null);
        AnalyticsManager.getInstance().logEvent("on_sharing_search", new Bundle());
        AnalyticsManager.getInstance().logRideEnd();
    }

    /**
     * Must run before setupCommentField and any footer update, which use the comment field and
     * footer button found here.
     */
    public final void findOrderButtonViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEditText = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    public final void onCodeDoneClick(View view) {
        if (listener != null) {
            listener.applyCode();
        }
        sendCodeDoneEvent();
    }

    /**
     * Picks tab backgrounds, text colours and icon opacity by the displayed state, with a fixed
     * darker tab background in night mode. In the payment state the payment tab shows its
     * foreground icon and the requirements tab its background icon; the requirements state mirrors
     * this, and every other state shows both foreground icons.
     */
    public final void updateTabColors() {
        int transparentLayerColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int tabBackgroundColor;
        if (SystemUtils.isNightMode()) {
            tabBackgroundColor = 0xFF3C3C3C;
        } else {
            tabBackgroundColor = 0xFFFFFFFF;
        }
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        switch (currentDisplayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ViewAnimations.applyColor(paymentOptionsTab, transparentLayerColor, tabBackgroundColor);
                ViewAnimations.applyColor(requirementsTab, tabBackgroundColor, transparentLayerColor);
                ViewAnimations.applyTextColor(paymentTypeText, secondaryAccentColor, accentColor);
                ViewAnimations.applyTextColor(paymentTypeSubtitle, secondaryAccentColor, accentColor);
                ViewAnimations.applyTextColor(requirementsLabel, accentColor, secondaryAccentColor);
                ViewAnimations.applyColor(requirementsCountText, accentColor, secondaryAccentColor);
                ViewAnimations.applyAlpha(paymentOptionsIcon, 1.0F);
                ViewAnimations.applyAlpha(paymentOptionsIconBackground, 0.0F);
                ViewAnimations.applyAlpha(requirementsIcon3, 0.0F);
                ViewAnimations.applyAlpha(requirementsIconBackground, 1.0F);
                break;
            case SELECTING_REQUIREMENTS:
                ViewAnimations.applyColor(requirementsTab, transparentLayerColor, tabBackgroundColor);
                ViewAnimations.applyColor(paymentOptionsTab, tabBackgroundColor, transparentLayerColor);
                ViewAnimations.applyTextColor(paymentTypeText, accentColor, secondaryAccentColor);
                ViewAnimations.applyTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
                ViewAnimations.applyTextColor(requirementsLabel, secondaryAccentColor, accentColor);
                ViewAnimations.applyColor(requirementsCountText, secondaryAccentColor, accentColor);
                ViewAnimations.applyAlpha(requirementsIcon3, 1.0F);
                ViewAnimations.applyAlpha(requirementsIconBackground, 0.0F);
                ViewAnimations.applyAlpha(paymentOptionsIcon, 0.0F);
                ViewAnimations.applyAlpha(paymentOptionsIconBackground, 1.0F);
                break;
            default:
                ViewAnimations.applyColor(requirementsTab, transparentLayerColor, tabBackgroundColor);
                ViewAnimations.applyColor(paymentOptionsTab, transparentLayerColor, tabBackgroundColor);
                ViewAnimations.applyTextColor(paymentTypeText, accentColor, secondaryAccentColor);
                ViewAnimations.applyTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
                ViewAnimations.applyTextColor(requirementsLabel, accentColor, secondaryAccentColor);
                ViewAnimations.applyColor(requirementsCountText, secondaryAccentColor, accentColor);
                ViewAnimations.applyAlpha(paymentOptionsIcon, 1.0F);
                ViewAnimations.applyAlpha(paymentOptionsIconBackground, 0.0F);
                ViewAnimations.applyAlpha(requirementsIcon3, 1.0F);
                ViewAnimations.applyAlpha(requirementsIconBackground, 0.0F);
                break;
        }
    }

    /**
     * The initial payment icon starts loading as soon as the icon views are found; the loader
     * touches only the icon, so the text views can be found afterwards.
     */
    public final void findPaymentTabViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        runInBackground(this::loadInitialPaymentIcon);
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    public final void onBonusDoneClick(View view) {
        if (listener != null) {
            listener.applyBonus();
        }
        sendBonusDoneEvent();
    }

    /**
     * Null views and negative margins are ignored. The layout params are cast to
     * MarginLayoutParams, so the view must use them; e.g. setTopMargin(text, 0) removes any top
     * margin.
     */
    public final void setTopMargin(View view, int topMargin) {
        if (view != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = topMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * The pre-order choice is captured once here for the initial icons; updateRequirementsIcons
     * reloads them later with the current value.
     */
    public final void findRequirementsTabViews() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon3 = findViewById(R.id.select_requirements_icon);
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
        boolean preOrder = orderFacade.canUsePriorOrdersForCrew();
        runInBackground(() -> loadInitialRequirementsIcon(preOrder));
        runInBackground(() -> loadInitialRequirementsIconBack(preOrder));
    }

    public final void onEntranceDoneClick(View view) {
        if (listener != null) {
            listener.closePanel();
        }
    }

    /**
     * The auction control exposes a separate clickable view, and only that view gets the handler.
     */
    public final void setupAuctionClickListener() {
        auctionControl.getClickableView().setOnClickListener(this::onAuctionControlClick);
    }

    public final void findSeparatorViews() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /** Data updates arrive from subscribeToData before findSeparatorViews has run; views update only after it. */
    private boolean canUpdateViews() {
        return tabsLargeSeparator != null;
    }

    /** On the final screen and in multi-stop mode the subtitle's visibility is set by the mode, not by the card. */
    private boolean keepsSubtitleVisibility() {
        return currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) || JaldaToRepository.getInstance().isMultiStopEnabled();
    }

    /**
     * Footer handler for the invoice-amount state; asks the listener to confirm the amount.
     */
    public final void onInvoiceAmountClick(View view) {
        if (listener != null) {
            listener.confirmInvoiceAmount();
        }
    }

    /**
     * Recomputes the label through updateFooterButton, then installs the handler for the same mode
     * and state. Each call logs the mode and state, e.g. "APP_IN_FAST_MODE -> NOTHING_SELECTED".
     * In the middle screen the state alone picks the handler; in the final and fast modes the
     * order limit is checked first and, when it fails, taps open my orders.
     */
    public final void updateFooterClickListener() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        DraraRexManager draraRexManager = DraraRexManager.getInstance();
        JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
        String modeTransition = currentAppMode.name() + " -> " + currentDisplayingType.name();
        ErrorLogger.getInstance().log(MainMenuTabsAndButtonView.class, modeTransition);
        updateFooterButton();
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (currentDisplayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        footerButton.setClickListener(this::onMiddleCrewTypeClick);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        // The lambda captures the OrderFacade instance read at the start of this
                        // method.
                        footerButton.setClickListener(view -> onMiddleCreateOrderClick(orderFacade, view));
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onMiddleCommentClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onMiddlePhoneClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onMiddleAddressesClick);
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onMiddlePartnerClick);
                        break;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onMiddleCodeClick);
                        break;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onMiddleBonusClick);
                        break;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onMiddleEntranceClick);
                        break;
                    case AUCTION:
                        footerButton.setClickListener(this::onMiddleAuctionClick);
                        break;
                    default:
                        footerButton.setClickListener(view -> onMiddleDefaultClick(orderFacade, draraRexManager, view));
                        break;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                if (getCreatedObsavanOrdersNum() < orderFacade.getMaxOrdersCount() && (orderFacade.allowsSecondOrder() || getCreatedObsavanOrdersNum() != 1)) {
                    OrderState displayingType = currentDisplayingType;
                    if (displayingType == OrderState.SELECTING_CREW_TYPE || displayingType == OrderState.SELECTING_ROUTE) {
                        footerButton.setClickListener(this::onCrewTypeToggleClick);
                    } else if (displayingType == OrderState.SELECTING_PAYMENT_OPTIONS || displayingType == OrderState.SELECTING_REQUIREMENTS) {
                        // Outside the service area the handler is removed so taps do nothing; with
                        // combined orders and no listener no handler is installed here, so the
                        // previous one stays.
                        if (!isInServiceArea()) {
                            footerButton.setClickListener(null);
                        } else if (draraRexManager.isCombinedOrdersEnabled()) {
                            if (listener != null) {
                                footerButton.setClickListener(this::onCombinedCrewClick);
                            }
                        } else {
                            footerButton.setClickListener(getCreateOrderClickListener());
                        }
                    } else if (displayingType == OrderState.ADDING_COMMENT) {
                        footerButton.setClickListener(this::onCommentDoneClick);
                    } else if (displayingType == OrderState.ADDING_PHONE) {
                        footerButton.setClickListener(this::onPhoneDoneClick);
                    } else if (displayingType == OrderState.EDITING_ALL_ADDRESS) {
                        footerButton.setClickListener(this::onAddressesDoneClick);
                    } else if (displayingType == OrderState.NOTHING_SELECTED) {
                        // The idle state picks combined ordering, the DralaRix search or plain
                        // ordering, in that order, inside the service area.
                        if (!isInServiceArea()) {
                            footerButton.setClickListener(null);
                        } else {
                            if (draraRexManager.isCombinedOrdersEnabled() && listener != null) {
                                footerButton.setClickListener(this::onCombinedOrderClick);
                            } else if (draraRexManager.isDralaRix()) {
                                footerButton.setClickListener(this::onSharingSearchClick);
                            } else {
                                footerButton.setClickListener(getCreateOrderClickListener());
                            }
                        }
                    } else if (displayingType == OrderState.CODE_INPUT) {
                        footerButton.setClickListener(this::onCodeDoneClick);
                    } else if (displayingType == OrderState.BONUS_SELECT) {
                        footerButton.setClickListener(this::onBonusDoneClick);
                    } else if (displayingType == OrderState.ADDING_ENTRANCE) {
                        footerButton.setClickListener(this::onEntranceDoneClick);
                    } else if (displayingType == OrderState.INVOICE_AMOUNT) {
                        footerButton.setClickListener(this::onInvoiceAmountClick);
                    } else if (displayingType == OrderState.AUCTION) {
                        footerButton.setClickListener(this::onAuctionPriceClick);
                    } else if (displayingType == OrderState.PARTNER) {
                        // States without a branch of their own get the create-order action inside
                        // the service area and no handler outside it.
                        footerButton.setClickListener(this::onPartnerSiteClick);
                    } else if (!isInServiceArea()) {
                        footerButton.setClickListener(null);
                    } else {
                        footerButton.setClickListener(getCreateOrderClickListener());
                    }
                    break;
                }
                // Reached only when the order-limit check fails.
                footerButton.setClickListener(this::onMyOrdersClick);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Matched by ordinal, like setJaldaToMode and the special branch of
                // updateFooterButton. An unlisted ordinal falls to default and sets no handler, so
                // whatever handler was installed before stays active.
                switch (currentDisplayingType.ordinal()) {
                    case 1:
                        footerButton.setClickListener(this::onSpecialExpandClick);
                        break;
                    case 21:
                        footerButton.setClickListener(this::onSpecialEntranceClick);
                        break;
                    case 0:
                    case 9:
                    case 10:
                        footerButton.setClickListener(view -> onJaldaToRequestClickOrderState(jaldaTo, view));
                        break;
                    case 11:
                        footerButton.setClickListener(this::onSpecialConfirmClick);
                        break;
                    case 6:
                        footerButton.setClickListener(view -> onAvailableTransportClick(jaldaTo, orderFacade, view));
                        break;
                    case 7:
                        footerButton.setClickListener(view -> onSpecialCreateOrderClick(jaldaTo, orderFacade, view));
                        break;
                    case 8:
                        footerButton.setClickListener(view -> onAddTechOrderClick(jaldaTo, view));
                        break;
                    case 12:
                        footerButton.setClickListener(view -> onSetNewTimeClick(jaldaTo, view));
                        break;
                    case 31:
                        footerButton.setClickListener(view -> onSpecialRequestUpdateClick(jaldaTo, view));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks through which the panel asks its host to navigate, create orders and report UI
     * state. The host registers one instance with setListener.
     */
    public interface MenuActionListener {
        void openPartnerSite();

        void openMyOrders();

        void collapseMenu();

        void closePanel();

        /**
         * Read by onAvailableTransportClick to choose between resetting the request, creating the
         * order and moving to transport selection.
         */
        boolean isSpecialRequestReady();

        /**
         * Called at the end of refreshViews unless lockRequestPreliminaryCost is set.
         */
        void requestPreliminaryCost();

        void createOrder();

        void confirmPhone();

        /**
         * Consulted only in the AUCTION state, where its answer enables or disables the footer
         * button.
         */
        boolean isCrewSelecting();

        void showOrderConfirmation();

        void resetSpecialRequest();

        void showMiddleScreen();

        void confirmInvoiceAmount();

        void confirmAuctionPrice();

        void applyCode();

        void expandMenu();

        void openCrewSelection();

        /**
         * Many callers set the same state locally with setDisplayingType before notifying the
         * host.
         */
        void selectDisplayingType(OrderState orderState);

        void applyNewTime();

        void updateSpecialRequest();

        void confirmAddresses();

        void addTech();

        void animateFastMode();

        /**
         * Through isInvoiceAmountAllowed, a false answer disables the footer and shows the invoice
         * label.
         */
        boolean isInvoiceRequired();

        /**
         * Chooses between collapseMenu and expandMenu in the toggle handlers, and between two
         * labels in updateFooterButton.
         */
        boolean isExpanded();

        /**
         * updateTabs passes true only when both the payment and the requirements tab are enabled.
         */
        void setPagerState(boolean enabled);

        void confirmComment();

        void createJaldaToOrder();

        void openAuction();

        void applyBonus();

        /**
         * Receives false while client info is reloading and true once crew types or routes are
         * available, or after a load error.
         */
        void setCrewSelectionEnabled(boolean enabled);
    }

    /**
     * Static rules that write the footer label: address hints, a full or struck-out price, a
     * minimum cost or a create-order wording. Every rule reads the singleton managers at call
     * time, so the label follows the current order and crew type rather than values passed in. The
     * apply methods choose a branch, and the show methods format the price.
     */
    public abstract static class FooterButtonTextHelper {
        /**
         * Thin entry points that forward to the matching apply method.
         */
        public static void setBonusButtonText(FooterButtonView view, OrderState orderState) {
            applyBonusButtonText(view, orderState);
        }

        public static void setFinalScreenButtonText(FooterButtonView view, OrderState orderState, Context context) {
            applyFinalScreenButtonText(view, orderState, context);
        }

        public static void setMiddleScreenButtonText(FooterButtonView view, OrderState orderState, Context context) {
            applyMiddleScreenButtonText(view, orderState, context);
        }

        /**
         * A custom cost wins; otherwise the calculated cost, or the crew type's minimum before
         * calculation, is floored at 0. e.g. a calculated cost of -20 yields 0, which
         * showEstimatedCostForType turns into the create-order wording.
         */
        public static double getDisplayedCost(boolean costCalculated, CrewType crewType, OrderPreliminaryInfo.Cost cost) {
            OrderFacade orderFacade = OrderFacade.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (orderFacade.isCustomCostSet()) {
                return paymentManager.getAuctionCost();
            }
            if (costCalculated) {
                return Math.max(cost.getCost(), 0.0);
            }
            return Math.max(crewType.getMinCost(), 0.0);
        }

        /**
         * Shows a discounted price only in the bonus and code states, with a preliminary cost
         * enabled, a crew type selected, a positive cost, and a discount that can be shown and
         * changes the price. Every other path falls back to the plain label with no struck-out
         * price. With a bonus balance the auction cost is used as the base.
         */
        public static void applyBonusButtonText(FooterButtonView view, OrderState orderState) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderFacade orderFacade = OrderFacade.getInstance();
            if (orderState != OrderState.BONUS_SELECT && orderState != OrderState.CODE_INPUT) {
                view.setText(R.string.fragment_referral_code_checked_button);
                view.setWithoutDiscountPrice(null);
                return;
            }
            if (!orderFacade.isPreliminaryCostEnabled()) {
                view.setText(R.string.fragment_referral_code_checked_button);
                view.setWithoutDiscountPrice(null);
                return;
            }
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (crewType == null) {
                view.setText(R.string.fragment_referral_code_checked_button);
                view.setWithoutDiscountPrice(null);
                return;
            }
            double cost = PaymentIconsView.hasBonusBalance() ? paymentManager.getAuctionCost() : getCurrentCost();
            if (cost <= 0.0) {
                view.setText(R.string.fragment_referral_code_checked_button);
                view.setWithoutDiscountPrice(null);
                return;
            }
            double discountedCost;
            if (paymentManager.isAuctionOrder()) {
                // An auction price takes only the bonuses off; other prices take the regular
                // discounts.
                discountedCost = paymentManager.getFinalAuctionPrice(cost);
            } else {
                discountedCost = paymentManager.getCombinedPrice(cost, cost, crewType);
            }
            // Doubles are compared exactly, so any difference, e.g. 500 against 499.99, counts as
            // a discount.
            if (paymentManager.canShowDiscount() && cost != discountedCost) {
                boolean estimateIsFinal = crewType.isEstimateIsFinal();
                String prefix = "";
                // "~" marks an estimate. It is left out when the crew type's estimate is final,
                // for an auction order, or when the price is final. A cost of 500 reduced to
                // 400 shows ~400, with ~500 struck through.
                if (!estimateIsFinal && !paymentManager.isAuctionOrder() && !orderFacade.isPriceFinal() && cost > 0.0) {
                    prefix = "~";
                }
                String discountedText = String.format("%1$s%2$s", prefix, paymentManager.formatSum(discountedCost));
                // Crew types that hide estimates get the plain label even when a discount exists.
                if (crewType.needToShowEstimate()) {
                    view.setTypedTextWithResource(discountedText, R.string.fragment_referral_code_checked_button, FooterButtonView.ButtonType.DOUBLE_WORD);
                    view.setWithoutDiscountPrice(String.format("%1$s%2$s", prefix, paymentManager.formatSum(cost)));
                } else {
                    view.setText(R.string.fragment_referral_code_checked_button);
                    view.setWithoutDiscountPrice(null);
                }
                return;
            }
            view.setText(R.string.fragment_referral_code_checked_button);
            view.setWithoutDiscountPrice(null);
        }

        /**
         * Reads every flag once, then follows a fixed priority for the payment, requirements and
         * pre-order states and for the idle state: a single hidden crew type first, then a pending
         * crew-type choice, then crew types that hide estimates, then the address checks. Full
         * coordinates for departure and destination with no uncoordinated stops show the cost,
         * missing addresses give a hint, and partial addresses give an estimate or the
         * create-order wording. Other states leave the label unchanged.
         */
        public static void applyFinalScreenButtonText(FooterButtonView view, OrderState orderState, Context context) {
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean costEnabled = orderFacade.isPreliminaryCostEnabled();
            boolean withoutCoordinatesAllowed = orderFacade.allowsAddressWithoutCoordinates();
            // The final screen asks needsCrewTypeSelection with false, while the middle screen
            // passes the full-mode flag.
            boolean crewSelectionStep = draraRexManager.needsCrewTypeSelection(false);
            boolean singleHiddenCrewType = hasSingleHiddenCrewType();
            boolean stopsWithoutCoordinates = orderFacade.hasStopsWithoutCoordinates();
            boolean emptyStops = orderFacade.hasEmptyStops();
            boolean costCalculated = OrderFacade.getInstance().hasCalculatedCost();
            boolean destinationMandatory = orderFacade.isDestinationMandatory();
            boolean fullRouteRequired = orderFacade.isFullRouteRequired();
            CrewType crewType = draraRexManager.getCurrentCrewType();
            AddressBeforeCreating departure = orderFacade.getDepartureAddress();
            AddressBeforeCreating destination = orderFacade.getDestinationAddress();
            // e.g. an auction price of 300 with a tariff cost makes this true, while an auction
            // price of 0 makes it false whatever the costs.
            boolean fixedCostAvailable = paymentManager.getAuctionPrice(crewType) > 0.0 && (orderFacade.hasFixedCost(crewType) || orderFacade.hasTariffCost(crewType));
            boolean customCostSet = paymentManager.getAuctionCost() > 0.0;
            boolean priceFinal = OrderFacade.getInstance().isPriceFinal();
            boolean auctionAvailable = isAuctionAvailable();
            switch (orderState) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (costEnabled) {
                        if (singleHiddenCrewType) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showCost(view, context);
                                break;
                            }
                            // Departure known but route incomplete: the checks below run in order
                            // and the first match decides. An uncoordinated departure or
                            // uncoordinated stops get an estimate when such addresses are allowed;
                            // empty stops or a missing mandatory destination get a hint.
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    showEstimatedCost(view, context, costCalculated);
                                }
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        if (crewSelectionStep) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showCost(view, context);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    // Without a destination an estimate is shown, counting a fixed
                                    // or tariff cost as calculated, unless a custom cost is set,
                                    // the price is final or an auction is available, in which case
                                    // showCost runs.
                                    if (!customCostSet && !priceFinal && !auctionAvailable) {
                                        showEstimatedCost(view, context, costCalculated || fixedCostAvailable);
                                        break;
                                    }
                                    showCost(view, context);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    // A final price or an available auction also counts as a
                                    // calculated cost for this estimate.
                                    showEstimatedCost(view, context, costCalculated || priceFinal || auctionAvailable);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    showEstimatedCost(view, context, costCalculated);
                                }
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        // Crew types that hide estimates get the create-order wording here, before
                        // any address check.
                        if (crewType != null && !crewType.needToShowEstimate()) {
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                view.setText(R.string.offer_dialog_negative);
                                break;
                            }
                            view.setText(R.string.create_order_btn_text);
                            break;
                        }
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !stopsWithoutCoordinates) {
                            showCost(view, context);
                            break;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (emptyStops) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                // In this branch an estimate needs a calculated cost; without one
                                // the create-order wording appears.
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (!fullRouteRequired) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (costCalculated) {
                                showEstimatedCost(view, context, costCalculated);
                                break;
                            }
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                view.setText(R.string.offer_dialog_negative);
                                break;
                            }
                            view.setText(R.string.create_order_btn_text);
                            break;
                        }
                        showAddressHintOrCost(view, context);
                        break;
                    }
                    // With preliminary cost disabled, a single hidden crew type shows the full
                    // cost once calculated, and every other case shows an estimate.
                    if (singleHiddenCrewType) {
                        if (costCalculated) {
                            showCost(view, context);
                            break;
                        }
                        showEstimatedCost(view, context, costCalculated);
                        break;
                    }
                    showEstimatedCost(view, context, costCalculated);
                    break;
                // The idle state clears any struck-out price first. Delivery crew types go
                // straight to the create-order wording, and during crew-type selection a complete
                // route also gets that wording rather than a price.
                case NOTHING_SELECTED:
                    view.setWithoutDiscountPrice(null);
                    if (costEnabled) {
                        if (crewType != null && crewType.isDeliveryType()) {
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                view.setText(R.string.offer_dialog_negative);
                                break;
                            }
                            view.setText(R.string.create_order_btn_text);
                            break;
                        }
                        if (singleHiddenCrewType) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showCost(view, context);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    showEstimatedCost(view, context, costCalculated);
                                }
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        if (crewSelectionStep) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        // No crew-type choice pending: a complete route shows the cost, and the
                        // partial cases below show an estimate only once a cost is calculated.
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !stopsWithoutCoordinates) {
                            showCost(view, context);
                            break;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (emptyStops) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                view.setText(R.string.offer_dialog_negative);
                                break;
                            }
                            view.setText(R.string.create_order_btn_text);
                            break;
                        }
                        showAddressHintOrCost(view, context);
                        break;
                    }
                    // Without preliminary cost, a single hidden crew type shows an estimate and
                    // everything else the create-order wording.
                    if (singleHiddenCrewType) {
                        showEstimatedCost(view, context, costCalculated);
                        break;
                    }
                    if (PaymentIconsView.isOrderOnlyMode()) {
                        view.setText(R.string.offer_dialog_negative);
                        break;
                    }
                    view.setText(R.string.create_order_btn_text);
                    break;
                default:
                    break;
            }
        }

        /**
         * Mirrors applyFinalScreenButtonText for the payment, requirements and pre-order states,
         * adding a delivery check in the crew-selection step. In the idle state the labels are
         * next, combined, create-order or address hints instead of a price, except for the
         * estimates shown for empty stops with a single hidden crew type or for an uncoordinated
         * destination once a cost is calculated.
         */
        public static void applyMiddleScreenButtonText(FooterButtonView view, OrderState orderState, Context context) {
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean costEnabled = orderFacade.isPreliminaryCostEnabled();
            boolean withoutCoordinatesAllowed = orderFacade.allowsAddressWithoutCoordinates();
            // Passes the full-mode flag, unlike the final screen, which always passes false.
            boolean crewSelectionStep = draraRexManager.needsCrewTypeSelection(OrderFacade.getInstance().isFullModeEnabled());
            boolean singleHiddenCrewType = hasSingleHiddenCrewType();
            boolean stopsWithoutCoordinates = orderFacade.hasStopsWithoutCoordinates();
            boolean emptyStops = orderFacade.hasEmptyStops();
            // Decides between next and the create-order wording when a single hidden crew type is
            // shown in the idle state.
            boolean nextStep = orderFacade.hasNextStep();
            boolean costCalculated = OrderFacade.getInstance().hasCalculatedCost();
            boolean destinationMandatory = orderFacade.isDestinationMandatory();
            boolean fullRouteRequired = orderFacade.isFullRouteRequired();
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            AddressBeforeCreating departure = orderFacade.getDepartureAddress();
            AddressBeforeCreating destination = orderFacade.getDestinationAddress();
            boolean fixedCostAvailable = paymentManager.getAuctionPrice(crewType) > 0.0 && (orderFacade.hasFixedCost(crewType) || orderFacade.hasTariffCost(crewType));
            boolean customCostSet = paymentManager.getAuctionCost() > 0.0;
            boolean priceFinal = orderFacade.isPriceFinal();
            boolean auctionAvailable = isAuctionAvailable();
            switch (orderState) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (costEnabled) {
                        if (singleHiddenCrewType) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !orderFacade.hasStopsWithoutCoordinates()) {
                                showCost(view, context);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (orderFacade.hasEmptyStops()) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && orderFacade.hasStopsWithoutCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    showEstimatedCost(view, context, costCalculated);
                                }
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        if (crewSelectionStep) {
                            // Delivery crew types show an estimate here, or the order-only wording
                            // in order-only mode.
                            if (crewType != null && crewType.isDeliveryType()) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                showEstimatedCost(view, context, costCalculated);
                                break;
                            }
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showCost(view, context);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    if (!customCostSet && !priceFinal && !auctionAvailable) {
                                        showEstimatedCost(view, context, costCalculated || fixedCostAvailable);
                                        break;
                                    }
                                    showCost(view, context);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    showEstimatedCost(view, context, costCalculated || priceFinal || auctionAvailable);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                // A required full route with every earlier check passed ends on
                                // the create-order wording here.
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        if (crewType != null && !crewType.needToShowEstimate()) {
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                view.setText(R.string.offer_dialog_negative);
                                break;
                            }
                            view.setText(R.string.create_order_btn_text);
                            break;
                        }
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !stopsWithoutCoordinates) {
                            showCost(view, context);
                            break;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (emptyStops) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (!fullRouteRequired) {
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (costCalculated) {
                                showEstimatedCost(view, context, costCalculated);
                                break;
                            }
                            if (PaymentIconsView.isOrderOnlyMode()) {
                                view.setText(R.string.offer_dialog_negative);
                                break;
                            }
                            view.setText(R.string.create_order_btn_text);
                            break;
                        }
                        showAddressHintOrCost(view, context);
                        break;
                    }
                    if (singleHiddenCrewType) {
                        if (costCalculated) {
                            showCost(view, context);
                            break;
                        }
                        showEstimatedCost(view, context, costCalculated);
                        break;
                    }
                    showEstimatedCost(view, context, costCalculated);
                    break;
                // Clears any struck-out price before choosing the idle-state label.
                case NOTHING_SELECTED:
                    view.setWithoutDiscountPrice(null);
                    if (costEnabled) {
                        if (singleHiddenCrewType) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !orderFacade.hasStopsWithoutCoordinates()) {
                                if (nextStep) {
                                    view.setText(R.string.button_next);
                                    break;
                                }
                                if (PaymentIconsView.isOrderOnlyMode()) {
                                    view.setText(R.string.offer_dialog_negative);
                                    break;
                                }
                                view.setText(R.string.create_order_btn_text);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    if (nextStep) {
                                        view.setText(R.string.button_next);
                                        break;
                                    }
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                // With a single hidden crew type, empty stops show an estimate
                                // here rather than an address hint.
                                if (orderFacade.hasEmptyStops()) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && orderFacade.hasStopsWithoutCoordinates()) {
                                    if (nextStep) {
                                        view.setText(R.string.button_next);
                                        break;
                                    }
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    if (nextStep) {
                                        view.setText(R.string.button_next);
                                        break;
                                    }
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    if (nextStep) {
                                        view.setText(R.string.button_next);
                                        break;
                                    }
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    if (nextStep) {
                                        view.setText(R.string.button_next);
                                        break;
                                    }
                                    if (PaymentIconsView.isOrderOnlyMode()) {
                                        view.setText(R.string.offer_dialog_negative);
                                        break;
                                    }
                                    view.setText(R.string.create_order_btn_text);
                                }
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        if (crewSelectionStep) {
                            // Delivery and partner crew types skip the address checks and go
                            // straight to next or the combined wording.
                            if (crewType != null && crewType.isDeliveryType()) {
                                if (draraRexManager.isCombinedOrdersEnabled()) {
                                    view.setText(R.string.combined_footer_button_text);
                                    break;
                                }
                                view.setText(R.string.button_next);
                                break;
                            }
                            if (crewType != null && crewType.isPartnerType()) {
                                if (draraRexManager.isCombinedOrdersEnabled()) {
                                    view.setText(R.string.combined_footer_button_text);
                                    break;
                                }
                                view.setText(R.string.button_next);
                                break;
                            }
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                if (draraRexManager.isCombinedOrdersEnabled()) {
                                    view.setText(R.string.combined_footer_button_text);
                                    break;
                                }
                                view.setText(R.string.button_next);
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                    if (draraRexManager.isCombinedOrdersEnabled()) {
                                        view.setText(R.string.combined_footer_button_text);
                                        break;
                                    }
                                    view.setText(R.string.button_next);
                                    break;
                                }
                                if (emptyStops) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                    if (draraRexManager.isCombinedOrdersEnabled()) {
                                        view.setText(R.string.combined_footer_button_text);
                                        break;
                                    }
                                    view.setText(R.string.button_next);
                                    break;
                                }
                                if (!destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    if (draraRexManager.isCombinedOrdersEnabled()) {
                                        view.setText(R.string.combined_footer_button_text);
                                        break;
                                    }
                                    view.setText(R.string.button_next);
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                    showAddressHintOrCost(view, context);
                                    break;
                                }
                                if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                    if (draraRexManager.isCombinedOrdersEnabled()) {
                                        view.setText(R.string.combined_footer_button_text);
                                        break;
                                    }
                                    view.setText(R.string.button_next);
                                    break;
                                }
                                if (!fullRouteRequired) {
                                    if (draraRexManager.isCombinedOrdersEnabled()) {
                                        view.setText(R.string.combined_footer_button_text);
                                        break;
                                    }
                                    view.setText(R.string.button_next);
                                    break;
                                }
                                if (draraRexManager.isCombinedOrdersEnabled()) {
                                    view.setText(R.string.combined_footer_button_text);
                                    break;
                                }
                                view.setText(R.string.button_next);
                                break;
                            }
                            showAddressHintOrCost(view, context);
                            break;
                        }
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !stopsWithoutCoordinates) {
                            view.setText(R.string.button_next);
                            break;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (withoutCoordinatesAllowed && !departure.withCoordinates()) {
                                view.setText(R.string.button_next);
                                break;
                            }
                            if (emptyStops) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && stopsWithoutCoordinates) {
                                view.setText(R.string.button_next);
                                break;
                            }
                            // A required full route with a missing optional destination still
                            // offers next.
                            if (fullRouteRequired && !destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                view.setText(R.string.button_next);
                                break;
                            }
                            if (destinationMandatory && (destination == null || destination.isEmptyAddress())) {
                                showAddressHintOrCost(view, context);
                                break;
                            }
                            if (withoutCoordinatesAllowed && destination != null && !destination.withCoordinates()) {
                                if (costCalculated) {
                                    showEstimatedCost(view, context, costCalculated);
                                    break;
                                }
                                view.setText(R.string.button_next);
                                break;
                            }
                            if (!fullRouteRequired) {
                                view.setText(R.string.button_next);
                                break;
                            }
                            view.setText(R.string.button_next);
                            break;
                        }
                        showAddressHintOrCost(view, context);
                        break;
                    }
                    // Without preliminary cost the idle middle screen always offers next.
                    view.setText(R.string.button_next);
                    break;
                default:
                    break;
            }
        }

        /**
         * Zero when preliminary cost is off, no preliminary info exists or no crew type is
         * selected; applyBonusButtonText treats zero as no price.
         */
        public static double getCurrentCost() {
            if (OrderFacade.getInstance().isPreliminaryCostEnabled()) {
                OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
                CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
                if (info != null && crewType != null) {
                    return info.getCostForCrewGroup(crewType).getCost();
                }
            }
            return 0.0;
        }

        /**
         * Same client and crew-type tests as canUseAuction, without excluding combined orders.
         */
        public static boolean isAuctionAvailable() {
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            return crewType != null && crewType.canUseAuctionOrders() && clientInfo != null && clientInfo.canUseAuctionOrders();
        }

        /**
         * True only when a full route and a mandatory destination are required, the crew type is
         * neither partner nor delivery, and the destination is missing or has an empty title.
         */
        public static boolean needsDestinationAddress() {
            OrderFacade orderFacade = OrderFacade.getInstance();
            UncreatedOrder order = orderFacade.getUncreatedOrder();
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            AddressBeforeCreating destinationAddress = order.getDestinationAddress();
            boolean destinationMandatory = orderFacade.isDestinationMandatory();
            return orderFacade.isFullRouteRequired() && destinationMandatory && crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType()
                    && (destinationAddress == null || destinationAddress.isEmptyTitle());
        }

        /**
         * && binds tighter than ||, so this is three cost-enabled tests: no departure, an empty
         * one, or one without coordinates where such addresses are not allowed. A null departure
         * returns true at the first test when costs are on, and with costs off every test stops
         * before departure is read, giving false.
         */
        public static boolean needsDepartureAddress() {
            OrderFacade orderFacade = OrderFacade.getInstance();
            boolean costEnabled = orderFacade.isPreliminaryCostEnabled();
            boolean withoutCoordinatesAllowed = orderFacade.allowsAddressWithoutCoordinates();
            AddressBeforeCreating departure = orderFacade.getDepartureAddress();
            return costEnabled && departure == null || costEnabled && departure.isEmptyAddress() || costEnabled && !departure.withCoordinates() && !withoutCoordinatesAllowed;
        }

        /**
         * True only with preliminary cost on, stops enabled and at least one empty stop.
         */
        public static boolean needsStopAddresses() {
            OrderFacade orderFacade = OrderFacade.getInstance();
            return orderFacade.isPreliminaryCostEnabled() && orderFacade.areStopsEnabled() && orderFacade.hasEmptyStops();
        }

        /**
         * True only for a visible list of exactly one non-null hidden crew type; a null, empty or
         * longer list gives false.
         */
        public static boolean hasSingleHiddenCrewType() {
            ListDraraRex draraRex = DraraRexManager.getInstance().getVisibleDraraRex();
            boolean singleHidden = false;
            if (draraRex == null) {
                return false;
            }
            List<CrewType> crewTypeList = draraRex.getDraraRex();
            if (crewTypeList != null && crewTypeList.size() == 1) {
                CrewType crewType = crewTypeList.get(0);
                if (crewType != null && crewType.isHidden()) {
                    singleHidden = true;
                }
            }
            return singleHidden;
        }

        /**
         * With nothing missing it shows the cost. Otherwise one hint is built by appending the
         * missing part to the common need-address text, checked in the order both addresses,
         * departure, destination, stops; e.g. a missing departure and empty stops give only the
         * departure hint. Every hint clears the error state.
         */
        public static void showAddressHintOrCost(FooterButtonView view, Context context) {
            boolean needsDeparture = needsDepartureAddress();
            boolean needsDestination = needsDestinationAddress();
            boolean needsStops = needsStopAddresses();
            String needAddressText = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (!needsDeparture && !needsDestination && !needsStops) {
                showCost(view, context);
            } else if (needsDeparture && needsDestination) {
                String hint = String.format("%1$s%2$s", needAddressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                view.setErrorState(false);
                view.setTexts(null, hint, FooterButtonView.ButtonType.DOUBLE_LINE);
            } else if (needsDeparture) {
                String hint = String.format("%1$s%2$s", needAddressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                view.setErrorState(false);
                view.setTexts(null, hint, FooterButtonView.ButtonType.DOUBLE_LINE);
            } else if (needsDestination) {
                String hint = String.format("%1$s%2$s", needAddressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                view.setErrorState(false);
                view.setTexts(null, hint, FooterButtonView.ButtonType.DOUBLE_LINE);
            } else if (needsStops) {
                String hint = String.format("%1$s%2$s", needAddressText,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                view.setErrorState(false);
                view.setTexts(null, hint, FooterButtonView.ButtonType.DOUBLE_LINE);
            }
        }

        /**
         * Does nothing without preliminary info, leaving the previous label. A crossed sum is
         * shown only while combined orders are off.
         */
        public static void showCost(FooterButtonView view, Context context) {
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
            if (info != null) {
                OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(crewType);
                boolean combinedOrdersEnabled = DraraRexManager.getInstance().isCombinedOrdersEnabled();
                if (costForCrewGroup.isCrossedSumExists() && !combinedOrdersEnabled) {
                    showCrossedCost(view, context);
                } else {
                    showRegularCost(view, context);
                }
            }
        }

        /**
         * Falls back to a zero minimum cost when the crew type, preliminary info or group cost is
         * missing, or when a crew type still has to be chosen without a full route. Fake crew
         * types copy the order's estimate-final flag before the tilde prefix is computed.
         */
        public static void showCrossedCost(FooterButtonView view, Context context) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();
            CrewType crewType = draraRexManager.getCurrentCrewType();
            if (crewType == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(orderFacade.isEstimateFinal());
            }
            OrderPreliminaryInfo info = orderFacade.getPreliminaryInfo();
            if (info == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            boolean fullMode = orderFacade.isFullModeEnabled();
            boolean fullRouteRequired = orderFacade.isFullRouteRequired();
            boolean costEnabled = orderFacade.isPreliminaryCostEnabled();
            boolean crewSelectionStep = draraRexManager.needsCrewTypeSelection(fullMode);
            if (!fullRouteRequired && costEnabled && crewSelectionStep) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(crewType);
            if (costForCrewGroup == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            boolean costCalculated = OrderFacade.getInstance().hasCalculatedCost();
            // Minimal-cost mode shows the calculated cost, or the crew type's minimum before
            // calculation.
            if (DraraRexManager.getInstance().useMinimalCost()) {
                showMinimalCost(view, context, costCalculated ? costForCrewGroup.getCost() : crewType.getMinCost());
                return;
            }
            // The crossed sum, or the auction cost with a bonus balance, floored at 0; e.g. a
            // crossed sum of 650 with a discounted price of 520 shows ~520 with ~650 struck out.
            double crossedSum = Math.max(PaymentIconsView.hasBonusBalance() ? paymentManager.getAuctionCost() : costForCrewGroup.getCrossedSum(), 0.0);
            String prefix = !crewType.isEstimateIsFinal() && !orderFacade.isFinalPriceFor(crewType) && crossedSum > 0.0 ? "~" : "";
            if (crewType.needToShowEstimate()) {
                if (orderFacade.useSimpleCostFormat()) {
                    view.setTypedTextWithResource(String.format("%1$s%2$s", prefix, paymentManager.formatSum(PaymentIconsView.hasBonusBalance() ? paymentManager.getAuctionCost() : crossedSum)), PaymentIconsView.getOrderButtonText(),
                            PaymentIconsView.getOrderButtonType());
                    // Layout is requested in a posted task, after the text change has been made.
                    view.post(() -> view.requestLayout());
                } else {
                    double displayedCost = PaymentIconsView.hasBonusBalance() ? paymentManager.getAuctionCost() : crossedSum;
                    double discountedCost;
                    if (PaymentIconsView.hasBonusBalance()) {
                        discountedCost = paymentManager.getFinalAuctionPrice(paymentManager.getAuctionCost());
                    } else {
                        discountedCost = paymentManager.getCalculatedPrice(crewType, info, paymentManager.getCombinedPrice(costForCrewGroup.getCost(), costForCrewGroup.getCost(), crewType));
                    }
                    if (discountedCost != crossedSum && paymentManager.canShowDiscount()) {
                        view.setTypedTextWithResource(String.format("%1$s%2$s", prefix, paymentManager.formatSum(discountedCost)), PaymentIconsView.getOrderButtonText(),
                                PaymentIconsView.getOrderButtonType());
                        view.post(() -> view.requestLayout());
                        view.setWithoutDiscountPrice(String.format("%1$s%2$s", prefix, paymentManager.formatSum(crossedSum)));
                    } else {
                        view.setTypedTextWithResource(String.format("%1$s%2$s", prefix, paymentManager.formatSum(displayedCost)), PaymentIconsView.getOrderButtonText(),
                                PaymentIconsView.getOrderButtonType());
                        view.post(() -> view.requestLayout());
                    }
                }
            } else {
                if (PaymentIconsView.isOrderOnlyMode()) {
                    view.setText(R.string.offer_dialog_negative);
                } else {
                    view.setText(R.string.create_order_btn_text);
                }
                view.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Same guards and fallbacks as showCrossedCost, but the base is the group's regular cost
         * instead of the crossed sum.
         */
        public static void showRegularCost(FooterButtonView view, Context context) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderFacade orderFacade = OrderFacade.getInstance();
            DraraRexManager draraRexManager = DraraRexManager.getInstance();
            boolean combinedOrdersEnabled = DraraRexManager.getInstance().isCombinedOrdersEnabled();
            CrewType crewType = draraRexManager.getCurrentCrewType();
            if (crewType == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            if (crewType instanceof FakeCrewType) {
                crewType.setEstimateIsFinal(orderFacade.isEstimateFinal());
            }
            OrderPreliminaryInfo info = orderFacade.getPreliminaryInfo();
            if (info == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            boolean fullMode = orderFacade.isFullModeEnabled();
            boolean fullRouteRequired = orderFacade.isFullRouteRequired();
            boolean costEnabled = orderFacade.isPreliminaryCostEnabled();
            boolean crewSelectionStep = draraRexManager.needsCrewTypeSelection(fullMode);
            if (!fullRouteRequired && costEnabled && crewSelectionStep) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(crewType);
            if (costForCrewGroup == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            boolean costCalculated = OrderFacade.getInstance().hasCalculatedCost();
            if (DraraRexManager.getInstance().useMinimalCost()) {
                showMinimalCost(view, context, costCalculated ? costForCrewGroup.getCost() : crewType.getMinCost());
                return;
            }
            double rawCost;
            if (PaymentIconsView.hasBonusBalance()) {
                rawCost = paymentManager.getAuctionCost();
            } else {
                rawCost = costForCrewGroup.getCost();
            }
            double cost = Math.max(rawCost, 0.0);
            // e.g. a cost of 320 with neither the crew type's estimate nor the order's price final
            // shows ~320; a cost of 0 gets no tilde.
            String prefix = !crewType.isEstimateIsFinal() && !orderFacade.isFinalPriceFor(crewType) && cost > 0.0 ? "~" : "";
            // With combined orders, a raw cost of exactly 0 shows the create-order wording instead
            // of a zero price.
            if (combinedOrdersEnabled && rawCost == 0.0) {
                view.setText(R.string.create_order_btn_text);
            } else if (crewType.needToShowEstimate()) {
                if (orderFacade.useSimpleCostFormat()) {
                    view.setTypedTextWithResource(String.format("%1$s%2$s", prefix, paymentManager.formatSum(PaymentIconsView.hasBonusBalance() ? paymentManager.getAuctionCost() : cost)), PaymentIconsView.getOrderButtonText(),
                            PaymentIconsView.getOrderButtonType());
                    view.post(() -> view.requestLayout());
                } else {
                    double displayedCost;
                    if (PaymentIconsView.hasBonusBalance()) {
                        displayedCost = paymentManager.getAuctionCost();
                    } else {
                        displayedCost = cost;
                    }
                    double discountedCost;
                    if (PaymentIconsView.hasBonusBalance()) {
                        discountedCost = paymentManager.getFinalAuctionPrice(paymentManager.getAuctionCost());
                    } else {
                        discountedCost = paymentManager.getCalculatedPrice(crewType, info, paymentManager.getCombinedPrice(displayedCost, displayedCost, crewType));
                    }
                    // A struck-out price appears only when the discounted value differs from the
                    // base cost and discounts may be shown.
                    if (discountedCost != cost && paymentManager.canShowDiscount()) {
                        view.setTypedTextWithResource(String.format("%1$s%2$s", prefix, paymentManager.formatSum(discountedCost)), PaymentIconsView.getOrderButtonText(),
                                PaymentIconsView.getOrderButtonType());
                        view.post(() -> view.requestLayout());
                        view.setWithoutDiscountPrice(String.format("%1$s%2$s", prefix, paymentManager.formatSum(cost)));
                    } else {
                        view.setTypedTextWithResource(String.format("%1$s%2$s", prefix, paymentManager.formatSum(displayedCost)), PaymentIconsView.getOrderButtonText(),
                                PaymentIconsView.getOrderButtonType());
                        view.post(() -> view.requestLayout());
                    }
                }
            } else {
                if (PaymentIconsView.isOrderOnlyMode()) {
                    view.setText(R.string.offer_dialog_negative);
                } else {
                    view.setText(R.string.create_order_btn_text);
                }
                view.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Order-only mode wins, then combined ordering when it is both enabled and available, then
         * the plain create-order wording.
         */
        public static void showCreateOrderText(FooterButtonView view) {
            if (PaymentIconsView.isOrderOnlyMode()) {
                view.setText(R.string.offer_dialog_negative);
            } else if (DraraRexManager.getInstance().isCombinedOrdersEnabled() && OrderFacade.getInstance().isCombinedOrderAvailable()) {
                view.setText(R.string.combined_footer_button_text);
            } else {
                view.setText(R.string.create_order_btn_text);
            }
        }

        /**
         * Crew types that hide estimates get the create-order wording. Otherwise the cost is
         * floored at 0 and shown either bare or inside the minimal-cost format resource, e.g. -10
         * is shown as a formatted 0.
         */
        public static void showMinimalCost(FooterButtonView view, Context context, double cost) {
            String minimalCostFormat = context.getString(R.string.available_crew_minimal_cost_format_from);
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderFacade orderFacade = OrderFacade.getInstance();
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (crewType != null && !crewType.needToShowEstimate()) {
                if (PaymentIconsView.isOrderOnlyMode()) {
                    view.setText(R.string.offer_dialog_negative);
                } else {
                    view.setText(R.string.create_order_btn_text);
                }
                view.setWithoutDiscountPrice(null);
            } else {
                double minimalCost = Math.max(cost, 0.0);
                if (orderFacade.useSimpleCostFormat()) {
                    view.setTypedTextWithResource(paymentManager.formatSum(minimalCost), PaymentIconsView.getOrderButtonText(), PaymentIconsView.getOrderButtonType());
                    view.post(() -> view.requestLayout());
                } else {
                    view.setTypedTextWithResource(String.format(minimalCostFormat, paymentManager.formatSum(minimalCost)), PaymentIconsView.getOrderButtonText(), PaymentIconsView.getOrderButtonType());
                    view.post(() -> view.requestLayout());
                }
            }
        }

        /**
         * Null view or context makes this a no-op.
         */
        public static void showEstimatedCost(FooterButtonView view, Context context, boolean costCalculated) {
            if (view != null && context != null) {
                showEstimatedCostForCurrentType(view, context, costCalculated);
            }
        }

        /**
         * Without a current crew type the create-order wording is shown instead of an estimate.
         */
        public static void showEstimatedCostForCurrentType(FooterButtonView view, Context context, boolean costCalculated) {
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (crewType != null) {
                showEstimatedCostForType(view, context, costCalculated, crewType);
            } else {
                showCreateOrderText(view);
            }
        }

        /**
         * A positive displayed cost is shown as a minimal cost; zero, or missing preliminary info,
         * gives the create-order wording.
         */
        public static void showEstimatedCostForType(FooterButtonView view, Context context, boolean costCalculated, CrewType crewType) {
            OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
            if (info != null) {
                double cost = getDisplayedCost(costCalculated, crewType, info.getCostForCrewGroup(crewType));
                if (cost > 0.0) {
                    showMinimalCost(view, context, cost);
                } else {
                    showCreateOrderText(view);
                }
            } else {
                showCreateOrderText(view);
            }
        }
    }
}
