/*
 * Supplies payment-method list views with cached icon drawables and with the dialogs and checks
 * used while a payment method is chosen. Icons live in static fields, so one drawable per state is
 * shared by every instance: each getter builds it on first request from the asking view's context
 * and returns the same object afterwards until resetIconCache clears them all. Checked variants
 * are mostly the plain resources, and unchecked variants are the same resources tinted with a
 * disabled color. Availability checks combine PaymentManager singleton flags with the client that
 * the subclass supplies through getSelectedClientInfo. The card agreement dialog leads into the
 * SberPay confirmation dialog, which reports back through the caller's two callbacks.
 */
package com.zenrenix.obsavan.view.view;

import dialog.ObsavanBaseDialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialogs4.CardAgreementDialog;
import app.dialogs4.SberConfirmationDialog;
import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;

import activity.BaseActivity2;

import java.util.Locale;

import language.LanguageManager;
import logging.ErrorLogger;

public abstract class PaymentMethodView extends BaseCustomView {
    /**
     * Static cache of lazily created icons, shared by all instances; null means the icon has not
     * been built yet or was cleared by resetIconCache, and the next getter call rebuilds it.
     */
    public static Drawable checkedIndividualIcon;
    public static Drawable uncheckedIndividualIcon;
    public static Drawable checkedCashIcon;
    public static Drawable uncheckedCashIcon;
    public static Drawable bonusIcon;
    public static Drawable checkedQrIcon;
    public static Drawable uncheckedQrIcon;
    public static Drawable checkedIcon;
    public static Drawable uncheckedIcon;
    public static Drawable checkedVisaIcon;
    public static Drawable uncheckedVisaIcon;
    public static Drawable checkedMastercardIcon;
    public static Drawable uncheckedMastercardIcon;
    public static Drawable checkedSberPayIcon;
    public static Drawable uncheckedSberPayIcon;
    public static Drawable checkedBankCardIcon;
    public static Drawable uncheckedBankCardIcon;
    public static Drawable checkedSbpIcon;
    public static Drawable uncheckedSbpIcon;
    public static Drawable referralIcon;
    public static Drawable attrsMoreIcon;
    public static Drawable checkedAddCardIcon;
    public static Drawable uncheckedAddCardIcon;

    public static Drawable checkedAddBankCardIcon;
    public static Drawable uncheckedAddBankCardIcon;

    public static Drawable checkedAddFamilyItemIcon;
    public static Drawable uncheckedAddFamilyItemIcon;

    public static Drawable checkedGooglePayIcon;
    public static Drawable uncheckedGooglePayIcon;

    public static Drawable checkedAccBusinessIcon;
    public static Drawable uncheckedAccBusinessIcon;

    /**
     * One checker per view, consulted only when PaymentManager reports deeplink payments (see
     * isSberPayAvailable).
     */
    public final sberpay.SberPayChecker sberPayChecker = new sberpay.SberPayChecker();

    public PaymentMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May return null; isFamilySimpleUser and isSuperUserAvailable treat null as no client
     * selected and fall back to the caller's default or to PaymentManager flags alone.
     */
    public abstract ClientInfo getSelectedClientInfo();

    /**
     * Accent-tinted and without a checked/unchecked pair; getBonus and getReferral follow the same
     * pattern.
     */
    public Drawable getAttrsMore() {
        if (attrsMoreIcon == null) {
            attrsMoreIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent);
        }
        return attrsMoreIcon;
    }

    public Drawable getBonus() {
        if (bonusIcon == null) {
            bonusIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent);

        }
        return bonusIcon;
    }

    /**
     * The checked bank card is the untinted resource, while getUncheckedBankCard tints the same
     * resource with icon_disabled_color, so the two states differ only in color.
     */
    public Drawable getCheckedBankCard() {
        if (checkedBankCardIcon == null) {
            checkedBankCardIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
        }

        return checkedBankCardIcon;
    }

    /**
     * Radio-button marks for selected and unselected rows, loaded as they are with no tint.
     */
    public Drawable getCheckedIcon() {
        if (checkedIcon == null) {
            checkedIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
        }

        return checkedIcon;
    }

    /**
     * Brand logos for the checked state come from ContextCompat untinted, so they keep their own
     * colors.
     */
    public Drawable getCheckedMastercard() {
        if (checkedMastercardIcon == null) {
            checkedMastercardIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_mastercard);
        }

        return checkedMastercardIcon;
    }

    public Drawable getCheckedSBP() {
        if (checkedSbpIcon == null) {
            checkedSbpIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_sbp);
        }

        return checkedSbpIcon;
    }


    public Drawable getCheckedSberPay() {
        if (checkedSberPayIcon == null) {
            checkedSberPayIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);
        }

        return checkedSberPayIcon;
    }

    public Drawable getCheckedVisa() {
        if (checkedVisaIcon == null) {
            checkedVisaIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_visa);
        }

        return checkedVisaIcon;
    }

    public Drawable getReferral() {
        if (referralIcon == null) {
            referralIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_referral_code, R.color.accent);
        }

        return referralIcon;
    }

    /**
     * Unchecked variants share one recipe: the checked resource passed through
     * BitmapUtils.getTintedDrawable with icon_disabled_color.
     */
    public Drawable getUncheckedBankCard() {
        if (uncheckedBankCardIcon == null) {
            uncheckedBankCardIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color);
        }

        return uncheckedBankCardIcon;
    }

    public Drawable getUncheckedIcon() {
        if (uncheckedIcon == null) {
            uncheckedIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
        }

        return uncheckedIcon;
    }

    public Drawable getUncheckedMastercard() {
        if (uncheckedMastercardIcon == null) {
            uncheckedMastercardIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.icon_disabled_color);
        }

        return uncheckedMastercardIcon;
    }

    public Drawable getUncheckedSBP() {
        if (uncheckedSbpIcon == null) {
            uncheckedSbpIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.icon_disabled_color);
        }

        return uncheckedSbpIcon;
    }

    public Drawable getUncheckedSberPay() {
        if (uncheckedSberPayIcon == null) {
            uncheckedSberPayIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color);
        }

        return uncheckedSberPayIcon;
    }

    public Drawable getUncheckedVisa() {
        if (uncheckedVisaIcon == null) {
            uncheckedVisaIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_visa, R.color.icon_disabled_color);
        }

        return uncheckedVisaIcon;
    }

    /**
     * With deeplink payments the answer depends on SberPayChecker examining the device through the
     * context; otherwise SberPay counts as available exactly when PaymentManager reports push
     * payments, and the checker is not consulted.
     */
    public boolean isSberPayAvailable() {
        if (PaymentManager.getInstance().isDeeplinkPayment()) {
            return sberPayChecker.check(getContext());
        } else {
            return PaymentManager.getInstance().isPushPayment();
        }
    }

    /**
     * Nulls every static icon field so the next getter call rebuilds each one from the current
     * context and resources; drawables already handed to views keep working, since only the cache
     * references are dropped.
     */
    public void resetIconCache() {
        checkedIcon = null;
        uncheckedIcon = null;
        checkedVisaIcon = null;
        uncheckedVisaIcon = null;
        checkedMastercardIcon = null;
        uncheckedMastercardIcon = null;
        checkedSberPayIcon = null;
        uncheckedSberPayIcon = null;
        checkedBankCardIcon = null;
        uncheckedBankCardIcon = null;
        checkedSbpIcon = null;
        uncheckedSbpIcon = null;
        referralIcon = null;
        attrsMoreIcon = null;
        checkedAddCardIcon = null;
        uncheckedAddCardIcon = null;
        checkedAddBankCardIcon = null;
        uncheckedAddBankCardIcon = null;
        checkedAddFamilyItemIcon = null;
        uncheckedAddFamilyItemIcon = null;
        checkedGooglePayIcon = null;
        uncheckedGooglePayIcon = null;
        checkedAccBusinessIcon = null;
        uncheckedAccBusinessIcon = null;
        checkedIndividualIcon = null;
        uncheckedIndividualIcon = null;
        checkedCashIcon = null;
        uncheckedCashIcon = null;
        bonusIcon = null;
        checkedQrIcon = null;
        uncheckedQrIcon = null;
    }

    /**
     * Paired getter: isChecked picks between the untinted resource and a disabled-tinted copy,
     * each cached in its own static field, so toggling a row back and forth reuses the same two
     * objects.
     */
    public Drawable accBusinessIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedAccBusinessIcon == null) {
                checkedAccBusinessIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large);
            }
            return checkedAccBusinessIcon;
        } else {
            if (uncheckedAccBusinessIcon == null) {
                uncheckedAccBusinessIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.icon_disabled_color);
            }
            return uncheckedAccBusinessIcon;
        }
    }

    public Drawable cashIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedCashIcon == null) {
                checkedCashIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            }
            return checkedCashIcon;
        } else {
            if (uncheckedCashIcon == null) {
                uncheckedCashIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_cash, R.color.icon_disabled_color);
            }
            return uncheckedCashIcon;
        }
    }

    public Drawable individualIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedIndividualIcon == null) {
                checkedIndividualIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
            }
            return checkedIndividualIcon;
        } else {
            if (uncheckedIndividualIcon == null) {
                uncheckedIndividualIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual, R.color.icon_disabled_color);
            }
            return uncheckedIndividualIcon;
        }
    }

    public Drawable addCardIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedAddCardIcon == null) {
                checkedAddCardIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_card);
            }
            return checkedAddCardIcon;
        } else {
            if (uncheckedAddCardIcon == null) {
                uncheckedAddCardIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_card, R.color.icon_disabled_color);
            }
            return uncheckedAddCardIcon;
        }
    }

    /**
     * Unlike the other unchecked icons, this one is tinted with footer_button_view_disabled_color
     * instead of icon_disabled_color.
     */
    public Drawable addBankCardIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedAddBankCardIcon == null) {
                checkedAddBankCardIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card);
            }
            return checkedAddBankCardIcon;
        } else {
            if (uncheckedAddBankCardIcon == null) {
                uncheckedAddBankCardIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
            }
            return uncheckedAddBankCardIcon;
        }
    }

    public Drawable addFamilyItemIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedAddFamilyItemIcon == null) {
                checkedAddFamilyItemIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_family_item);
            }
            return checkedAddFamilyItemIcon;
        } else {
            if (uncheckedAddFamilyItemIcon == null) {
                uncheckedAddFamilyItemIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_family_item, R.color.icon_disabled_color);
            }
            return uncheckedAddFamilyItemIcon;
        }
    }

    /**
     * The checked mark comes from ContextCompat; the unchecked one comes from a BitmapUtils helper
     * that is not given this view's context and takes a white color alongside the disabled tint.
     */
    public Drawable googlePayIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedGooglePayIcon == null) {
                checkedGooglePayIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
            }
            return checkedGooglePayIcon;
        } else {
            if (uncheckedGooglePayIcon == null) {
                uncheckedGooglePayIcon = BitmapUtils.loadTintedDrawableWithColor(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));
            }
            return uncheckedGooglePayIcon;
        }
    }

    public Drawable qrIcon(boolean isChecked) {
        if (isChecked) {
            if (checkedQrIcon == null) {
                checkedQrIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
            }
            return checkedQrIcon;
        } else {
            if (uncheckedQrIcon == null) {
                uncheckedQrIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_qr, R.color.icon_disabled_color);
            }
            return uncheckedQrIcon;
        }
    }

    /**
     * The argument matters only when no client is selected; otherwise the client's
     * family-simple-user flag decides. For example, isFamilySimpleUser(true) with a null client
     * returns true although no account was examined.
     */
    public boolean isFamilySimpleUser(boolean isEnabledIfClientInfoIsNull) {
        ClientInfo client = getSelectedClientInfo();
        if (client == null) {
            return isEnabledIfClientInfoIsNull;
        } else {
            return client.isFamilyAccountForSimpleUser();
        }
    }

    /**
     * Both branches require cashless enabled and cash not allowed. With a client, the account must
     * also be a family super user, a personal account or an entity type. For example, cashless on
     * and cash off with a family simple user that is none of these yields false, while the same
     * flags with no client yield true.
     */
    public boolean isSuperUserAvailable() {
        ClientInfo client = getSelectedClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (client == null) {
            return paymentManager.isCashlessEnabled() && !paymentManager.isCashAllowed();
        } else {
            return paymentManager.isCashlessEnabled() && !paymentManager.isCashAllowed()
                    && (client.isFamilyAccountForSuperUser()
                    || client.isPersonalAccount()
                    || client.isEntityClientType());
        }
    }

    /**
     * Null or empty input does nothing. Otherwise the string is opened as an intent URI with
     * errors routed to ErrorLogger's callback, and then PaymentManager's card payment flag is set.
     */
    public void showPhoneNumberMessage(String numner) {
        if ((numner != null) && (!numner.isEmpty())) {
            UrlOpener.openResolvableIntentUri(getContext(), numner, ErrorLogger.getCallback());
            PaymentManager.getInstance().setCardPaymentFlag(true);
        }
    }

    /**
     * The view's context must be a FragmentActivity, because the dialog is committed through its
     * support fragment manager; any other context makes the cast throw ClassCastException. The
     * dialog is not cancelable, so the user leaves it only through the listener paths below.
     */
    public void showCardAgreementDialog(final ViewPropertyTween.EndListener onConfirm, final ViewPropertyTween.EndListener onDismiss) {
        final CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();

        cardAgreementDialog.setAgreementCode(null);

        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(new CardAgreementDialog.AgreementListener() {
            // Plain confirmation is ignored; only confirmation with a code moves the flow forward.
            @Override
            public void onConfirm() {
                //NO_OP
            }

            // Messages are shown only when the host is a PermissionsActivity; with any other
            // context they are dropped.
            @Override
            public void onMessage(int messageResource) {
                if (getContext() instanceof PermissionsActivity) {
                    ((PermissionsActivity) getContext()).showContentMessageRes(messageResource);
                }
            }

            // The entered code is not used here. Confirming opens the SberPay confirmation dialog
            // with both callbacks, so onConfirm fires only after that second dialog is confirmed.
            @Override
            public void onConfirmWithCode(String code) {
                showSberConfirmationDialog(onConfirm, onDismiss);
            }

            // Dismissing the agreement dialog ends the flow through onDismiss; a null callback is
            // skipped.
            @Override
            public void onDismiss() {
                if (onDismiss != null) {
                    onDismiss.onEnd();
                }
            }
        });
        cardAgreementDialog.commitFragment(((FragmentActivity) getContext())
                .getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Requires the context to be a BaseActivity2, otherwise the cast throws ClassCastException.
     * Each listener method forwards to the matching caller callback and skips it when it is null.
     */
    public void showSberConfirmationDialog(final ViewPropertyTween.EndListener onConfirm, final ViewPropertyTween.EndListener onDismiss) {
        FragmentActivity activity = (BaseActivity2) getContext();
        SberConfirmationDialog sberConfirmationDialog = new SberConfirmationDialog(
                new SberConfirmationDialog.SberConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        if (onConfirm != null) {
                            onConfirm.onEnd();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        if (onDismiss != null) {
                            onDismiss.onEnd();
                        }
                    }
                });
        // Back presses and outside touches do not close it, so it ends only through the confirm or
        // dismiss listener.
        sberConfirmationDialog.setCancelable(false);
        sberConfirmationDialog.show(activity.getSupportFragmentManager(), "SBER_CONFIRMATION_DIALOG");
    }

    /**
     * Does nothing unless the context is a BaseActivity2. The button label is upper-cased with the
     * system locale taken from LanguageManager, and onDismiss, if given, is called as soon as the
     * builder chain returns.
     */
    public void showPayWaitDialog(ViewPropertyTween.EndListener onDismiss) {
        if (getContext() instanceof BaseActivity2) {
            BaseActivity2 activity = (BaseActivity2) getContext();
            Locale locale = LanguageManager.getInstance().getSystemLocale();

            new ObsavanBaseDialog.DialogBuilder(activity)
                    .setTitleRes(R.string.spber_pay_phone_confirmation_dialog_wait_title)
                    .setMessageRes(R.string.spber_pay_phone_confirmation_dialog_wait_msg)
                    .setButton0(getContext().getString(R.string.spber_pay_phone_confirmation_dialog_wait_btn).toUpperCase(locale), null)
                    .setCancelable(true)
                    .build(null);

            if (onDismiss != null) {
                onDismiss.onEnd();
            }
        }
    }

    /**
     * Only passes resId to PermissionsActivity.showContentMessageRes; with any other context
     * nothing happens.
     */
    public void requestPermissionsFor(int resId) {
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showContentMessageRes(resId);
        }
    }
}
