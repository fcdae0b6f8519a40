/*
 * Applies a pending comparison link's addresses and crew type to the order being built. It also
 * checks a referral link's state and shows a warning dialog when the link cannot be used.
 */
package com.zenrenix.obsavan.view.activities.base;

import app.order.OrderFacade;

import dialog.ObsavanBaseDialog;

import app.promotion.PromoCodeController;

import app.drararex.DraraRexManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.obsavan.ui.auth.AuthActivity;

import activity.BaseActivity2;

public class PromotionActivity extends BaseActivity2 {

	public void processPendingLink() {
		final CompareTaxiLink compareTaxiLink = PromoCodeController.getInstance().getCompareTaxiLink();

		// Applied only when it has coordinates. The departure address also becomes the cached
		// arrival address, then it is cleared from the link so a later call does not apply it
		// again.
		final AddressBeforeCreating addressFrom = compareTaxiLink.getAddressFrom();
		if (addressFrom != null && addressFrom.withCoordinates()) {
			OrderFacade.getInstance().setDepartureAddress(addressFrom);
			OrderFacade.getInstance().setCachedArrivalAddress(addressFrom);
			compareTaxiLink.setAddressFrom(null);
		}

		final AddressBeforeCreating addressTo = compareTaxiLink.getAddressTo();
		if (addressTo != null && addressTo.withCoordinates()) {
			// The destination is stored at address index 1 and likewise cleared from the link once
			// applied.
			OrderFacade.getInstance().setAddressAt(1, addressTo);
			compareTaxiLink.setAddressTo(null);
		}

		// The crew type is selected on every call, even when neither address was applied.
		DraraRexManager.getInstance().selectCrewTypeById(compareTaxiLink.getCrewTypeId());
	}

	public void openAuthScreen() {
		AuthActivity.start(this);
	}

	public void showReferralWarning(final String message) {
		final ObsavanBaseDialog.DialogBuilder builder = new ObsavanBaseDialog.DialogBuilder(this);
		builder.setTitleRes(android.R.string.dialog_alert_title);
		builder.setMessage(message);
		builder.setButton0Res(R.string.app_ok, null);
		// The extra sign-in button appears only when the message equals the resolved need-auth
		// text.
		if (message.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
			builder.setButton3Res(R.string.activity_referral_link_warning_need_auth_btn, this::openAuthScreen);
		}
		builder.setCancelable(true);
		builder.build(null);
	}

	public boolean checkReferralStatus() {
		boolean result = true;

		final String linkHash = PromoCodeController.getInstance().getLinkHash();
		// Returns false for REF_ALREADY_USED, REF_NOT_AUTH, REF_NOT_OPENED_FROM_LINK and
		// REF_WRONG_VTM. All of these except REF_NOT_OPENED_FROM_LINK show a warning, and the
		// REF_WRONG_VTM warning uses the device id as its message. REF_OKAY and any other hash
		// return true with no dialog.
		switch (linkHash) {
			case "REF_ALREADY_USED":
				String referrer = PromoCodeController.getInstance().getReferralCode();
				showReferralWarning(getString(R.string.activity_referral_link_warning_already_used, referrer));
				result = false;
				break;
			case "REF_OKAY":
				break;
			case "REF_NOT_AUTH":
				showReferralWarning(getString(R.string.activity_referral_link_warning_need_auth));
				result = false;
				break;
			case "REF_NOT_OPENED_FROM_LINK":
				result = false;
				break;
			case "REF_WRONG_VTM":
				showReferralWarning(PromoCodeController.getInstance().getDeviceId(this));
				result = false;
				break;
			default:
				break;
		}

		return result;
	}

}
