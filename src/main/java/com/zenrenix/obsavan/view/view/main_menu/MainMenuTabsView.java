/*
 * Builds a strip of three tabs for a main menu: requirements, payment type and pre-order time, all
 * inflated from one layout and bound once in the constructor. showAlert is the refresh entry
 * point. It reads three flags (PaymentManager.isFeatureFifteen, RequirementsRepository.needsReload
 * and OrderFacade.canUsePriorOrdersForCrew), sets the guidelines and group visibility, restores a
 * saved height, then fills each tab's icons and texts from the payment, requirements and order
 * singletons. setSelectedTab asks createTabViews for a TabViews bundle and passes it to
 * applyTabStyles, which swaps the selected and unselected icons and recolors the tabs. Tab clicks
 * are forwarded to a TabListener.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import app.drararex.DraraRexManager;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import jaldato.JaldaToRepository;

import java.util.Date;
import java.util.List;

/**
 * Extends PaymentIconsView and uses its icon getters (getCashIcon, getNoPayments and the others),
 * its checks such as hasBonusPayment and isEntityClient, and its cached bitmap fields. It also
 * serves as the click listener for the three tab views.
 */
public class MainMenuTabsView extends PaymentIconsView implements View.OnClickListener {

    /**
     * Root of the inflated layout. updateGuidelines clones its constraints, changes the two
     * guideline percentages and applies the set back to it.
     */
    public ConstraintLayout rootLayout;
    /**
     * Paired with paymentTypeIconUnselected: applyTabStyles shows one of the two through alpha and
     * hides the other, so updatePaymentTab sets both for the same payment type.
     */
    public ImageView paymentTypeIcon;
    public ImageView paymentTypeIconUnselected;
    public TextView paymentTypeName;
    public TextView paymentTypeSubtitle;
    public View paymentTypeTabView;
    /**
     * Groups are shown or hidden as a unit by updateGuidelines and by the update*Tab methods.
     * showAlert runs the tab updates last, so their visibility choices win.
     */
    public Group paymentGroup;

    /**
     * Selected-state requirements image. createTabViews puts it in a highlight slot, and
     * requirementsIconUnselected goes in an icon slot.
     */
    public ImageView requirementsIcon2;
    public ImageView requirementsIconUnselected;
    public TextView requirementsCounter;
    public TextView requirementsLabel;
    public View requirementsTabView;
    public Group requirementsGroup;

    /**
     * The pre-order icons only get drawables in findViews, and only when pre-order use is allowed
     * at construction time.
     */
    public ImageView preOrderTimeIcon;
    public ImageView preOrderTimeIconUnselected;
    public TextView preOrderLabel;
    public TextView dateTime;
    public TextView flightNumber;
    public View preOrderTimeTabView;
    public Group preOrderTimeGroup;

    /**
     * May be null. Every use below checks it first, so events are simply dropped until setListener
     * is called.
     */
    public TabListener listener;
    /**
     * Height that restoreHeight grows the view back to. Zero means nothing is stored and turns
     * restoring off.
     */
    public int savedHeight;
    /**
     * Last index passed to setSelectedTab: 0 for requirements, 1 for payment, 2 for pre-order.
     * createTabViews reads it before setSelectedTab overwrites it, so inside createTabViews it
     * means the tab selected previously.
     */
    public int selectedTab;

    /**
     * Packs views into TabViews slots. The first slot is the tab being selected and the other
     * slots hold the remaining tabs. Highlight slots get the selected-state icons and icon slots
     * get the unselected ones. Any index other than 1 or 2 is treated as requirements. Pre-order
     * views become null when pre-order use is not allowed.
     */
    public final TabViews createTabViews(int selectedTab) {
        // Read on every call, so the bundle follows the flag's current value rather than its value
        // at construction.
        boolean isPreOrderTabVisible = OrderFacade.getInstance().canUsePriorOrdersForCrew();
        return switch (selectedTab) {
            // The second and third title slots depend on the previous selection. For example,
            // moving from payment (1) to requirements (0) puts paymentTypeName and
            // paymentTypeSubtitle there, so applyTabStyles fades exactly the texts that were
            // accented.
            default -> new TabViews(
                    requirementsTabView,
                    paymentTypeTabView,
                    isPreOrderTabVisible ? preOrderTimeTabView : null,
                    requirementsLabel,
                    null,
                    this.selectedTab == 1 ? paymentTypeName : isPreOrderTabVisible ? preOrderLabel : null,
                    this.selectedTab == 1 ? paymentTypeSubtitle : isPreOrderTabVisible ? dateTime : null,
                    requirementsIcon2,
                    paymentTypeIcon,
                    isPreOrderTabVisible ? preOrderTimeIcon : null,
                    requirementsIconUnselected,
                    paymentTypeIconUnselected,
                    isPreOrderTabVisible ? preOrderTimeIconUnselected : null
            );

            // Selecting payment. When the previous tab was pre-order and pre-order is allowed, the
            // pre-order label and dateTime are the texts to fade. Otherwise requirementsLabel
            // fills both of those slots.
            case 1 -> new TabViews(
                    paymentTypeTabView,
                    requirementsTabView,
                    isPreOrderTabVisible ? preOrderTimeTabView : null,
                    paymentTypeName,
                    paymentTypeSubtitle,
                    this.selectedTab == 2 && isPreOrderTabVisible ? preOrderLabel : requirementsLabel,
                    this.selectedTab == 2 && isPreOrderTabVisible ? dateTime : requirementsLabel,
                    paymentTypeIcon,
                    requirementsIcon2,
                    isPreOrderTabVisible ? preOrderTimeIcon : null,
                    paymentTypeIconUnselected,
                    requirementsIconUnselected,
                    isPreOrderTabVisible ? preOrderTimeIconUnselected : null
            );

            // Selecting pre-order. When pre-order use is not allowed, the first view, title,
            // highlight and icon slots are null, while dateTime is still passed as the first
            // subtitle.
            case 2 -> new TabViews(
                    isPreOrderTabVisible ? preOrderTimeTabView : null,
                    requirementsTabView,
                    paymentTypeTabView,
                    isPreOrderTabVisible ? preOrderLabel : null,
                    dateTime,
                    this.selectedTab == 1 ? paymentTypeName : requirementsLabel,
                    this.selectedTab == 1 ? paymentTypeSubtitle : paymentTypeName,
                    isPreOrderTabVisible ? preOrderTimeIcon : null,
                    paymentTypeIcon,
                    requirementsIcon2,
                    isPreOrderTabVisible ? preOrderTimeIconUnselected : null,
                    paymentTypeIconUnselected,
                    requirementsIconUnselected
            );
        };

    }

    /**
     * Inflates and binds every view before returning, so all public view fields are set once
     * construction finishes.
     */
    public MainMenuTabsView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        // attachToRoot is true, so the layout's views become children of this view, and findViews
        // can locate them with findViewById on this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        findViews();
    }

    /**
     * Looks up each view by id and registers this view as the click listener of the three tab
     * views. The requirements icons and both labels get their first content here, which later
     * update calls replace or clear.
     */
    private void findViews() {
        rootLayout = findViewById(R.id.root);

        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = findViewById(R.id.payment_type_tab_view);
        paymentTypeTabView.setOnClickListener(this);
        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon2 = findViewById(R.id.requirements_icon);
        requirementsIcon2.setImageDrawable(getRequirementsFull());
        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(getRequirementsFullBack());
        requirementsCounter = findViewById(R.id.requirements_counter);
        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);
        // Checked once at construction. If pre-order use becomes allowed later, these icons keep
        // whatever the layout defines, because no other method sets them.
        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            preOrderTimeIcon.setImageDrawable(getPreOrderFull());
            preOrderTimeIconUnselected.setImageDrawable(getPreOrderFullBack());
        }
        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        dateTime = findViewById(R.id.date_time);
        flightNumber = findViewById(R.id.flight_number);
        preOrderTimeTabView = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);
        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);

    }

    /**
     * Returns null when there is no current client or no payment options. For a simple user on a
     * family account, the card is looked up by the payment gate owner id and the client's own id.
     * Every other client gets the options' used bank card.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) return null;
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) return null;
        return clientInfo.isFamilyAccountForSimpleUser() ? paymentOptions.getUsedFamilyBankCard(clientInfo.getPaymentGateOwnerId(), clientInfo.getId()) : paymentOptions.getUsedBankCard();
    }

    /**
     * Resizes the payment icon. With large set, icon_size is multiplied by 1.4 and the small top
     * margin is used; otherwise the plain size gets the medium margin. The product is a double and
     * the int cast truncates: an icon_size of 41 px gives 57 (from 57.4).
     */
    private void setImageLayout(boolean large) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        params.height = (int) (getResources().getDimension(R.dimen.icon_size) * (large ? 1.4F : 1.0));
        params.width = (int) (getResources().getDimension(R.dimen.icon_size) * (large ? 1.4F : 1.0));

        if (large) {
            params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
        } else {
            params.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        }
        paymentTypeIcon.setLayoutParams(params);

        // Only paymentTypeIcon receives new params. Both icons are asked to lay out again.
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    /**
     * True when any two of the three tab flags hold, so for the same flag values it returns the
     * opposite of hasAtMostOneTab.
     */
    public boolean hasAtLeastTwoTabs() {
        boolean isPaymentFeatureFifteen = PaymentManager.getInstance().isFeatureFifteen();
        // needsReload from RequirementsRepository acts as the requirements tab flag in every
        // method of this class.
        boolean isRequirementsFeatureOne = RequirementsRepository.getInstance().needsReload();
        boolean canUsePriorOrdersForCrew = OrderFacade.getInstance().canUsePriorOrdersForCrew();

        return (isPaymentFeatureFifteen && isRequirementsFeatureOne && canUsePriorOrdersForCrew) ||
                (isPaymentFeatureFifteen && isRequirementsFeatureOne) ||
                (isRequirementsFeatureOne && canUsePriorOrdersForCrew) ||
                (isPaymentFeatureFifteen && canUsePriorOrdersForCrew);
    }

    /**
     * Counts the enabled tabs and returns true for 0 or 1. The update*Tab methods use it to empty
     * their tab whenever the strip would show fewer than two tabs.
     */
    public boolean hasAtMostOneTab() {
        boolean isPaymentFeatureFifteen = PaymentManager.getInstance().isFeatureFifteen();
        boolean isRequirementsFeatureOne = RequirementsRepository.getInstance().needsReload();
        boolean canUsePriorOrdersForCrew = OrderFacade.getInstance().canUsePriorOrdersForCrew();

        int enabledTabsCount = 0;
        if (isPaymentFeatureFifteen) {
            ++enabledTabsCount;
        }
        if (isRequirementsFeatureOne) {
            ++enabledTabsCount;
        }
        if (canUsePriorOrdersForCrew) {
            ++enabledTabsCount;
        }

        return enabledTabsCount < 2;
    }

    /**
     * Sets the counter's background to the accent color when it is a ColorDrawable or a
     * GradientDrawable. Any other background type, or no background, is left unchanged.
     */
    public final void tintCounterBackground() {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable background = (ColorDrawable) requirementsCounter.getBackground();
            if (background != null) {
                background.setColor(accentColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) requirementsCounter.getBackground();
            if (background != null) {
                background.setColor(accentColor);
            }
        }
    }

    /**
     * Restyles the strip with the first slot as the selected tab: its highlight image is shown and
     * its unselected image hidden, and the other tabs get the reverse. With animate, the
     * ViewAnimations helpers run from the old colors to the new ones. Without it, the final colors
     * are set directly and null slots are skipped.
     */
    public final void applyTabStyles(TabViews tabViews, boolean animate) {
        int colorMainBackground = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        // The selected background is a fixed color chosen by night mode rather than read from
        // resources. colorMainBackground is the background of unselected tabs.
        int colorTabs1Selected = SystemUtils.isNightMode() ? 0xFF3C3C3C : 0xFFFFFFFF;
        int colorTabs2Selected = ContextCompat.getColor(getContext(), R.color.accent);
        int colorTabs1UnSelected = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // Icon slots hold the unselected images. Alpha 0 on the first one and 1 on the others,
        // together with the highlight alphas below, leaves exactly one image visible per tab.
        if (tabViews.firstTabIcon != null) {
            tabViews.firstTabIcon.setAlpha(0f);
        }
        if (tabViews.secondTabIcon != null) {
            tabViews.secondTabIcon.setAlpha(1f);
        }
        if (tabViews.thirdTabIcon != null) {
            tabViews.thirdTabIcon.setAlpha(1f);
        }

        // The first tab moves from unselected to selected: its background goes from the layer
        // color to the selected color, and its title and subtitle go from the secondary color to
        // accent.
        if (animate) {
            ViewAnimations.applyColor(tabViews.firstTabView, colorMainBackground, colorTabs1Selected);
            ViewAnimations.applyTextColor(tabViews.firstTabTitle, colorTabs1UnSelected, colorTabs2Selected);
            ViewAnimations.applyTextColor(tabViews.firstTabSubtitle, colorTabs1UnSelected, colorTabs2Selected);
            ViewAnimations.applyAlpha(tabViews.firstTabHighlight, 1f);
        } else {
            if (tabViews.firstTabView != null) {
                tabViews.firstTabView.setBackgroundColor(colorTabs1Selected);
            }
            if (tabViews.firstTabTitle != null) {
                tabViews.firstTabTitle.setTextColor(colorTabs2Selected);
            }
            if (tabViews.firstTabHighlight != null) {
                tabViews.firstTabHighlight.setAlpha(1f);
            }
        }

        // The second tab moves from selected to unselected, reversing each transition used for the
        // first tab.
        if (animate) {
            ViewAnimations.applyColor(tabViews.secondTabView, colorTabs1Selected, colorMainBackground);
            ViewAnimations.applyTextColor(tabViews.secondTabTitle, colorTabs2Selected, colorTabs1UnSelected);
            ViewAnimations.applyTextColor(tabViews.thirdTabTitle, colorTabs2Selected, colorTabs1UnSelected);
            ViewAnimations.applyAlpha(tabViews.secondTabHighlight, 0f);
        } else {
            if (tabViews.secondTabView != null) {
                tabViews.secondTabView.setBackgroundColor(colorMainBackground);
            }
            if (tabViews.secondTabTitle != null) {
                tabViews.secondTabTitle.setTextColor(colorTabs1UnSelected);
            }
            if (tabViews.secondTabHighlight != null) {
                tabViews.secondTabHighlight.setAlpha(0f);
            }
        }

        // The third tab gets the same selected-to-unselected transition as the second.
        if (animate) {
            ViewAnimations.applyColor(tabViews.thirdTabView, colorTabs1Selected, colorMainBackground);
            ViewAnimations.applyTextColor(tabViews.thirdTabTitle, colorTabs2Selected, colorTabs1UnSelected);
            ViewAnimations.applyAlpha(tabViews.thirdTabHighlight, 0f);
        } else {
            if (tabViews.thirdTabView != null) {
                tabViews.thirdTabView.setBackgroundColor(colorMainBackground);
            }
            if (tabViews.thirdTabTitle != null) {
                tabViews.thirdTabTitle.setTextColor(colorTabs1UnSelected);
            }
            if (tabViews.thirdTabHighlight != null) {
                tabViews.thirdTabHighlight.setAlpha(0f);
            }
        }

        // The counter color follows the selection even when animate is false. It animates toward
        // accent when requirements is the selected tab and toward the secondary color otherwise.
        // Tabs are matched by view id.
        if (tabViews.firstTabView != null) {
            if (tabViews.firstTabView.getId() == requirementsTabView.getId()) {
                ViewAnimations.applyColor(requirementsCounter, colorTabs1UnSelected, colorTabs2Selected);
            } else {
                ViewAnimations.applyColor(requirementsCounter, colorTabs2Selected, colorTabs1UnSelected);
            }
        }
    }

    /**
     * Only ever grows the view. With savedHeight 300 and a current height of 200, the layout
     * height becomes 300. A current height of 350, a savedHeight of 0 or missing layout params
     * leave it unchanged.
     */
    public final void restoreHeight() {
        if (getHeight() < savedHeight && savedHeight != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = savedHeight;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Places the two guidelines of rootLayout and sets the three groups' visibility for each flag
     * combination. Three tabs get thirds (0.333 and 0.666). Each two-tab case gives the pair equal
     * halves and leaves the missing tab no span; for example, requirements plus pre-order puts
     * both guidelines at 0.5.
     */
    public final void updateGuidelines() {
        /*
         * В зависимости от состояния вкладок (видны/невидимы) обновляем гаидлайны так,
         * чтобы доступные вкладке размеры были одинаковыми.
         * */
        ConstraintSet constraintSet = new ConstraintSet();

        boolean isPaymentFeatureFifteen = PaymentManager.getInstance().isFeatureFifteen();
        boolean isRequirementsFeatureOne = RequirementsRepository.getInstance().needsReload();
        boolean canUsePriorOrdersForCrew = OrderFacade.getInstance().canUsePriorOrdersForCrew();

        // clone copies the layout's current constraints, so only the guideline percentages differ
        // when applyTo writes the set back.
        constraintSet.clone(rootLayout);
        if (isPaymentFeatureFifteen && isRequirementsFeatureOne && canUsePriorOrdersForCrew) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);

        } else if (isRequirementsFeatureOne && isPaymentFeatureFifteen) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);

        } else if (isRequirementsFeatureOne && canUsePriorOrdersForCrew) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(VISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);

        } else if (isPaymentFeatureFifteen && canUsePriorOrdersForCrew) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(VISIBLE);
            requirementsGroup.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(VISIBLE);
        } else {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(GONE);
            requirementsGroup.setVisibility(GONE);
            preOrderTimeGroup.setVisibility(GONE);
        }
        // Writing the set back and requesting layout makes the new percentages take effect on the
        // next layout pass.
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Fills the payment tab from the current payment type name in the payment options. When the
     * payment flag is off, or fewer than two tabs are enabled, the icons and texts are emptied and
     * the group hidden. A type name outside the listed cases leaves the tab's content as it was.
     */
    public final void updatePaymentTab() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // accounts: если доступны 2 или больше вкладки, то выводим иконки в этом же View
        if (paymentManager.isFeatureFifteen() && !hasAtMostOneTab()) {

            // отображаем текущую оплату в кнопку

            ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
            // Shows the no-payments state when the current client cannot use cashless and QR is
            // not offered. In that case the group visibility chosen by updateGuidelines is kept.
            if (!paymentManager.canUseCashless(currentClient) && !paymentManager.getPaymentOptions().useQR()) {
                paymentTypeIconUnselected.setImageDrawable(getNoPaymentsBack());
                paymentTypeIcon.setImageDrawable(getNoPayments());
                paymentTypeName.setText(R.string.no_payments_available_msg);
                paymentTypeSubtitle.setText(null);
            } else {
                // Undoes the INVISIBLE that the else branch of an earlier call may have set.
                paymentGroup.setVisibility(VISIBLE);
                String currentPaymentName = paymentManager.getPaymentOptions().getCurrentPaymentType();

                switch (currentPaymentName) {

                    // Cash uses normal-size icons (bonus or plain) and hides the subtitle.
                    case "cash" -> {
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            paymentTypeIcon.setImageDrawable(getCashBonus());
                            paymentTypeIconUnselected.setImageDrawable(getCashBonusBack());

                        } else {
                            paymentTypeIcon.setImageDrawable(getCashIcon());
                            paymentTypeIconUnselected.setImageDrawable(getCashIconBack());
                        }
                        paymentTypeName.setText(R.string.statistics_cash_text);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    }

                    // Both cashless variants pick an icon by bonus availability and by client
                    // kind. When the client is neither an entity nor an individual, the icons from
                    // the previous refresh stay.
                    case "cashless", "cashless_n_cash" -> {
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            if (isEntityClient()) {
                                paymentTypeIcon.setImageDrawable(getBusinessBonusFullFull());
                                paymentTypeIconUnselected.setImageDrawable(getBusinessBonusFullFullBack());
                            } else if (isIndividualClient()) {
                                paymentTypeIcon.setImageDrawable(getIndividualBonusFull());
                                paymentTypeIconUnselected.setImageDrawable(getIndividualBonusFullBack());
                            }

                        } else {
                            if (isEntityClient()) {
                                paymentTypeIcon.setImageDrawable(getAccBusinessLargeFullFull());
                                paymentTypeIconUnselected.setImageDrawable(getAccBusinessLargeFullFullBack());
                            } else if (isIndividualClient()) {
                                paymentTypeIcon.setImageDrawable(getAccIndividualFull());
                                paymentTypeIconUnselected.setImageDrawable(getAccIndividualFullBack());
                            }
                        }
                        // With a client, the subtitle shows the client's name and the title shows
                        // the client kind. Family wording is used for a simple family member, or
                        // for a super user who has family employees.
                        if (currentClient != null) {
                            paymentTypeSubtitle.setText(currentClient.getName());
                            paymentTypeSubtitle.setVisibility(VISIBLE);

                            switch (currentClient.getClientType()) {
                                case ENTITY ->
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);

                                default -> {
                                    if ((currentClient.isFamilyAccountForSuperUser() && hasFamilyEmployees()) || currentClient.isFamilyAccountForSimpleUser())
                                        paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                    else
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                }
                            }
                        } else {
                            // Without a client, the individual wording goes into the subtitle and
                            // paymentTypeName is left unchanged.
                            paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                        }

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    }

                    // Card payments choose an icon by the brand checks on the used bank card. With
                    // no card, a generic bank card icon is shown.
                    case "card" -> {
                        // Если выбираем картой - отобразим иконку и номер карты
                        CardForStorage usedBankCard = getUsedBankCard();
                        if (usedBankCard != null) {
                            // Bonus brand icons use the large layout. Each is rendered once into a
                            // bitmap kept in a cache field inherited from PaymentIconsView, and
                            // the unselected image tints a BitmapDrawable built once around that
                            // bitmap, so later refreshes reuse both.
                            if (hasBonusPayment()) {
                                if (usedBankCard.isBrandVisa()) {
                                    setImageLayout(true);
                                    if (cachedBitmap == null) {
                                        cachedBitmap = createIconBitmap(R.drawable.ic_visa_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(cachedBitmap);
                                    if (cachedDrawable1 == null) {
                                        cachedDrawable1 = new BitmapDrawable(getResources(), cachedBitmap);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(cachedDrawable1, R.color.secondary_accent_color));

                                } else if (usedBankCard.isBrandMasterCard()) {
                                    setImageLayout(true);
                                    if (cachedBitmap2 == null) {
                                        cachedBitmap2 = createIconBitmap(R.drawable.ic_mastercard_bonus, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(cachedBitmap2);
                                    if (cachedDrawable3 == null) {
                                        cachedDrawable3 = new BitmapDrawable(getResources(), cachedBitmap2);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(cachedDrawable3, R.color.secondary_accent_color));

                                } else if (usedBankCard.isSberPayCard()) {
                                    setImageLayout(true);
                                    if (cachedBitmap3 == null) {
                                        cachedBitmap3 = createIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                                    }
                                    paymentTypeIcon.setImageBitmap(cachedBitmap3);
                                    if (cachedDrawable5 == null) {
                                        cachedDrawable5 = new BitmapDrawable(getResources(), cachedBitmap3);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(cachedDrawable5, R.color.secondary_accent_color));

                                } else if (usedBankCard.isSbp()) {
                                    setImageLayout(true);
                                    if (cachedBitmap4 == null) {
                                        cachedBitmap4 = createIconBitmap(R.drawable.ic_sbp_large, false);
                                    }
                                    paymentTypeIcon.setImageBitmap(cachedBitmap4);
                                    if (cachedDrawable7 == null) {
                                        cachedDrawable7 = new BitmapDrawable(getResources(), cachedBitmap4);
                                    }
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(cachedDrawable7, R.color.secondary_accent_color));

                                } else {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_bank_card_bonus));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                                }
                            } else {
                                // Without a bonus, brand icons load straight from resources at
                                // normal size. Two brands use the tint helper that also takes an
                                // explicit color.
                                if (usedBankCard.isBrandVisa()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_visa, R.color.secondary_accent_color));

                                } else if (usedBankCard.isBrandMasterCard()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.secondary_accent_color));

                                } else if (usedBankCard.isSberPayCard()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawableWithColor(R.drawable.ic_sberpay_logo_04, R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));

                                } else if (usedBankCard.isSbp()) {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageResource(R.drawable.ic_sbp);
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawableWithColor(R.drawable.ic_sbp, R.color.secondary_accent_color, Color.parseColor("#FFFFFF")));

                                } else {
                                    setImageLayout(false);
                                    paymentTypeIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_bank_card));
                                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color));
                                }
                            }
                        } else {
                            setImageLayout(false);
                            paymentTypeIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }

                        // Entities show the truncated card number. Other clients check
                        // hasSberPayCard, then hasSbpCard, then fall back to family or individual
                        // wording with the card number as subtitle.
                        if (currentClient != null) {
                            switch (currentClient.getClientType()) {
                                case ENTITY -> {
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    if (usedBankCard != null) {
                                        paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    }
                                    paymentTypeSubtitle.setVisibility(VISIBLE);
                                }
                                default -> {
                                    if (hasSberPayCard()) {
                                        paymentTypeName.setText("SberPay");
                                        paymentTypeSubtitle.setText(null);
                                        paymentTypeSubtitle.setVisibility(VISIBLE);

                                    } else if (hasSbpCard()) {
                                        // The title template is formatted with an empty argument
                                        // and then trimmed, so a template such as "Pay %s" yields
                                        // "Pay".
                                        String sbpTitle = String.format(getContext().getString(R.string.sbp_payment_option_title), "").trim();
                                        paymentTypeName.setText(sbpTitle);
                                        paymentTypeSubtitle.setText(usedBankCard != null ? usedBankCard.getNumber() : null);
                                        paymentTypeSubtitle.setVisibility(VISIBLE);

                                    } else {
                                        if (isFamilyAccountSimple() || (isFamilyAccountSuper() && hasFamilyEmployees())) {
                                            paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                        } else {
                                            paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                        }
                                        paymentTypeSubtitle.setVisibility(VISIBLE);
                                        if (usedBankCard != null) {
                                            // For an owner with an SBP card, the card number fills
                                            // the same template, giving "Pay 1234" for that
                                            // example template.
                                            if (hasSbpCardForOwner()) {
                                                String sbpTitleOwner = getContext().getString(R.string.sbp_payment_option_title);
                                                paymentTypeSubtitle.setText(String.format(sbpTitleOwner, usedBankCard.getNumber()).trim());
                                            } else {
                                                paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Multi-stop mode overrides any subtitle set above by hiding and clearing
                        // it.
                        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                            paymentTypeSubtitle.setVisibility(INVISIBLE);
                            paymentTypeSubtitle.setText(null);
                        }

                        // CENTER_INSIDE scales larger card bitmaps down to fit the icon, while the
                        // other types use CENTER and no scaling.
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }

                    // QR uses normal-size icons, bonus or plain, with a fixed title and no
                    // subtitle.
                    case "qr" -> {
                        setImageLayout(false);
                        if (hasBonusPayment()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_qr_bonus));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_qr_small));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_qr_small, R.color.secondary_accent_color));
                        }
                        paymentTypeName.setText(R.string.select_payment_options_qr_title);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                    }

                    // Uses the large layout with CENTER_CROP, so the image fills the enlarged icon
                    // bounds and any overflow is cropped.
                    case "gPay" -> {
                        setImageLayout(true);
                        paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                        Drawable drawable = BitmapUtils.loadTintedDrawableWithColor(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                        paymentTypeIconUnselected.setImageDrawable(drawable);
                        paymentTypeName.setText("Google Pay");
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            }
        } else {
            // Empties both images and both texts, and keeps the group in layout as INVISIBLE.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(INVISIBLE);
        }

    }

    /**
     * Fills the requirements tab when needsReload is true and at least two tabs are enabled.
     * Otherwise it clears the tab and hides the group and the counter.
     */
    public final void updateRequirementsTab() {
        // requirements: если доступны 2 или больше вкладки, то выводим иконки в этом же View

        if (RequirementsRepository.getInstance().needsReload() && !hasAtMostOneTab()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon2.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.ic_requirements));
            requirementsIcon2.setAlpha(1f);
            requirementsIconUnselected.setImageDrawable(BitmapUtils.loadTintedDrawable(getContext(), R.drawable.ic_requirements, R.color.secondary_accent_color));
            requirementsGroup.setVisibility(VISIBLE);

            CrewType currentCrew = DraraRexManager.getInstance().getCurrentCrewType();
            // Without a current crew type the method stops after setting the icons, so the counter
            // keeps its previous text and visibility.
            if (currentCrew == null) return;

            // The counter shows the size of the filtered list for the crew; three entries show
            // "3". A null or empty list hides the counter.
            List requirementsFiltered = RequirementsRepository.getInstance().getRequirementsFiltered(currentCrew, true, false);
            if (requirementsFiltered == null || requirementsFiltered.isEmpty()) {
                requirementsCounter.setVisibility(INVISIBLE);
                requirementsCounter.setText(null);
            } else {
                requirementsCounter.setText(String.valueOf(requirementsFiltered.size()));
                // Tinted before it is made visible, so the badge appears already in the accent
                // color.
                tintCounterBackground();
                requirementsCounter.setVisibility(VISIBLE);
            }

        } else {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon2.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCounter.setVisibility(INVISIBLE);
        }
    }

    /**
     * Fills the pre-order tab when pre-order use is allowed and at least two tabs are enabled.
     * Otherwise it clears the texts and hides the group.
     */
    public final void updatePreOrderTab() {
        OrderFacade emu = OrderFacade.getInstance();
        if (emu.canUsePriorOrdersForCrew() && !hasAtMostOneTab()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            UncreatedOrder uncreatedOrder = emu.getUncreatedOrder();
            // A departure time of now hides the date and the flight number. A set time shows the
            // date formatted by OrderTimeManager.
            if (!uncreatedOrder.isDepartureTimeNow()) {

                // заказ на определенное время
                Date departureTimeInDateFormat = uncreatedOrder.getDepartureTimeInDateFormat();

                String formattedDate = OrderTimeManager.getInstance().formatOrderDate(departureTimeInDateFormat, false);
                dateTime.setText(formattedDate);
                dateTime.setVisibility(VISIBLE);

                // The flight number is shown only when announcements are on and the number is not
                // empty.
                if (emu.isAnnouncementOn() && !TextUtils.isEmpty(uncreatedOrder.getFlightNumber())) {
                    flightNumber.setText(uncreatedOrder.getFlightNumber());
                    flightNumber.setVisibility(VISIBLE);
                }
            } else {
                dateTime.setText(null);
                dateTime.setVisibility(INVISIBLE);
                flightNumber.setText(null);
                flightNumber.setVisibility(INVISIBLE);
            }
        } else {
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderLabel.setText(null);
            dateTime.setVisibility(INVISIBLE);
            preOrderTimeGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * Refresh entry point. It does nothing unless isShown is true. The listener hears
     * onBeforeRefresh before any view changes. updateGuidelines runs before the tab updates
     * because they then adjust the visibility of their own groups, for example making the payment
     * group visible again.
     */
    @Override
    public void showAlert() {
        if (isShown()) {
            if (listener != null) {
                listener.onBeforeRefresh();
            }

            updateGuidelines();
            // Runs before the content updates, so the tabs are refilled at the restored height.
            restoreHeight();
            updatePaymentTab();
            updateRequirementsTab();
            updatePreOrderTab();
        }
    }

    /**
     * Dispatches by view id to the matching listener callback. Clicks are ignored when no listener
     * is set. Selection styling does not change here; it changes only through setSelectedTab.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Вкладка - выбор способа оплаты

        if (id == R.id.payment_type_tab_view) {
            if (listener != null) {
                listener.onPaymentTypeTabClick();
            }
        }

        // Вкладка - редактирование требований к машинам

        else if (id == R.id.requirements_tab_view) {
            if (listener != null) {
                listener.onRequirementsTabClick();
            }
        }

        // Вкладка - предзаказ

        else if (id == R.id.pre_order_time_tab_view) {
            if (listener != null) {
                listener.onPreOrderTimeTabClick();
            }
        }
    }

    /**
     * Only stores the value. Nothing resizes until restoreHeight runs, which showAlert does on
     * each refresh.
     */
    public void setHeight(int savedHeight) {
        this.savedHeight = savedHeight;
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the requested index to an enabled tab. Payment (1) falls back to pre-order styling when
     * the payment flag is off. Requirements (0) falls back to payment, or restyles nothing when
     * both flags are off. Pre-order (2) restyles only when allowed. Styling is always animated,
     * and the raw index is stored afterwards even when nothing was restyled.
     */
    public void setSelectedTab(int selectedTab) {
        boolean isPaymentFeatureFifteen = PaymentManager.getInstance().isFeatureFifteen();
        boolean isRequirementsFeatureOne = RequirementsRepository.getInstance().needsReload();
        boolean canUsePriorOrdersForCrew = OrderFacade.getInstance().canUsePriorOrdersForCrew();
        if (selectedTab == 1) {
            if (isPaymentFeatureFifteen) {
                applyTabStyles(createTabViews(1), true);
            } else {
                applyTabStyles(createTabViews(2), true);
            }
        } else if (selectedTab == 0) {
            if (isRequirementsFeatureOne) {
                applyTabStyles(createTabViews(0), true);
            } else if (isPaymentFeatureFifteen) {
                applyTabStyles(createTabViews(1), true);
            }
        } else if (selectedTab == 2 && canUsePriorOrdersForCrew) {
            applyTabStyles(createTabViews(2), true);
        }
        this.selectedTab = selectedTab;
    }

    /**
     * Positional bundle: the first slot is the tab being selected, and the second and third slots
     * hold the other tabs. As createTabViews fills it, the highlight slots receive the
     * selected-state icons and the icon slots the unselected ones. Any slot may be null.
     */
    public static class TabViews {
        public View firstTabView;
        public View secondTabView;
        public View thirdTabView;

        public TextView firstTabTitle;
        public TextView firstTabSubtitle;
        public TextView secondTabTitle;
        public TextView thirdTabTitle;

        public ImageView firstTabHighlight;
        public ImageView secondTabHighlight;
        public ImageView thirdTabHighlight;

        public ImageView firstTabIcon;
        public ImageView secondTabIcon;
        public ImageView thirdTabIcon;


        /**
         * Stores every argument as given, nulls included. applyTabStyles guards the null slots on
         * its non-animated path.
         */
        public TabViews(
                View firstTabView,
                View secondTabView,
                View thirdTabView,

                TextView firstTabTitle,
                TextView firstTabSubtitle,
                TextView secondTabTitle,
                TextView thirdTabTitle,

                ImageView firstTabHighlight,
                ImageView secondTabHighlight,
                ImageView thirdTabHighlight,

                ImageView firstTabIcon,
                ImageView secondTabIcon,
                ImageView thirdTabIcon

        ) {
            this.firstTabView = firstTabView;
            this.secondTabView = secondTabView;
            this.thirdTabView = thirdTabView;

            this.firstTabTitle = firstTabTitle;
            this.firstTabSubtitle = firstTabSubtitle;
            this.secondTabTitle = secondTabTitle;
            this.thirdTabTitle = thirdTabTitle;

            this.firstTabHighlight = firstTabHighlight;
            this.secondTabHighlight = secondTabHighlight;
            this.thirdTabHighlight = thirdTabHighlight;

            this.firstTabIcon = firstTabIcon;
            this.secondTabIcon = secondTabIcon;
            this.thirdTabIcon = thirdTabIcon;
        }
    }

    /**
     * Host callbacks. onBeforeRefresh fires at the start of each showAlert that runs, and there is
     * one click callback per tab.
     */
    public interface TabListener {
        void onBeforeRefresh();

        void onPaymentTypeTabClick();

        void onRequirementsTabClick();

        void onPreOrderTimeTabClick();
    }
}
