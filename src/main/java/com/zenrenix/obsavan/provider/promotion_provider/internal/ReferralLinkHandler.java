/*
 * Reads app deep links and turns them into referral, compare-taxi or partner state. handleIntent
 * dispatches on the "t" query parameter: referral links store the code and VTM key in
 * ReferralPrefs, while compare-taxi and partner links fill the CompareTaxiLink and PartnerLink
 * singletons. getReferralStatus is called later to decide what happens to a stored referral code,
 * using isSameVtm and saveReferralCode; getWrongVtmMessage builds the text shown when the link's
 * VTM differs from the selected one.
 */
package com.zenrenix.obsavan.provider.promotion_provider.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.obsavan.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;

import java.util.ArrayList;
import java.util.List;

import config.AuthManager;

import app.vtm.selection.VtmCityManager;

import referral.ReferralCodeHelper;
import referral.ReferralPrefs;

public class ReferralLinkHandler {

    /**
     * Query keys for the referral code and VTM key, and the recognised values of the "t" link-type
     * parameter.
     */
    private static final String LINK_CODE = "rc";
    private static final String LINK_VTM = "vk";
    private static final String TYPE_REFERRAL = "r";
    private static final String TYPE_CT = "ct";
    private static final String TYPE_PARTNER = "p";

    /**
     * The company name for the link's VTM key fills the base message; the city list is appended
     * only when that key has at least one city, e.g. two cities give "A, B".
     */
    public String getWrongVtmMessage(Context context) {
        String linkVtm = ReferralPrefs.getLinkVtmFromIntent();
        String wrongVtmName = VtmCityManager.getInstance().getCompanyName(linkVtm);
        String message = String.format(context.getString(R.string.provider_referral_wrong_vtm), wrongVtmName);

        List<String> cityList = new ArrayList<>();
        List<CityInfo> cities = VtmCityManager.getInstance().getCitiesByVtmKey(linkVtm);
        if (cities != null) {
            for (CityInfo city : cities) {
                cityList.add(city.getName());
            }
        }
        if (!cityList.isEmpty()) {
            message += String.format(context.getString(R.string.provider_referral_wrong_vtm_append), TextUtils.join(", ", cityList));
        }
        return message;
    }

    /**
     * Plain string equality between the VTM key stored from the link and the currently selected
     * one.
     */
    public final boolean isSameVtm() {
        return ReferralPrefs.getLinkVtmFromIntent().equals(VtmCityManager.getInstance().getSelectedVtmKey());
    }

    public void handleIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // A link without a non-empty "t" is ignored entirely.
            String linkType = data.getQueryParameter("t");
            if (TextUtils.isEmpty(linkType)) {
                return;
            }
            switch (linkType) {
                case TYPE_REFERRAL:
                    readReferralParams(data);
                    ReferralPrefs.setAppOpenedFromLink(true);
                    break;
                case TYPE_CT:
                    applyCompareTaxiLink(data);
                    ReferralPrefs.setLinkType(linkType);
                    break;
                case TYPE_PARTNER:
                    applyPartnerLink(data);
                    break;
                // Unknown types are handled as compare-taxi links and their type is stored;
                // referral and partner links do not store a link type.
                default:
                    applyCompareTaxiLink(data);
                    ReferralPrefs.setLinkType(linkType);
                    break;
            }
        }
    }

    /**
     * Reads partner id and code, start and end addresses, and crew type into CompareTaxiLink;
     * missing parameters are written as null.
     */
    public final void applyCompareTaxiLink(Uri data) {

        String partnerId = data.getQueryParameter("pid");
        CompareTaxiLink.getInstance().setPartnerId(partnerId);

        String partnerCode = data.getQueryParameter("pic");
        CompareTaxiLink.getInstance().setPartnerCode(partnerCode);

        AddressBeforeCreating addrFrom = new AddressBeforeCreating();
        addrFrom.setTitle(data.getQueryParameter("from_str"));

        String from_coord = data.getQueryParameter("from_coord");
        if (from_coord != null) {
            // Coordinates are "lat,lon"; only exactly two parts are applied, so "55.7,37.6" sets
            // both values while "55.7" leaves them unset.
            String[] splitCoord = from_coord.split(",");
            if (splitCoord.length == 2) {
                addrFrom.setLatitude(Double.valueOf(splitCoord[0]));
                addrFrom.setLongitude(Double.valueOf(splitCoord[1]));
            }
        }
        // The origin is marked as map-sourced even when no coordinates were supplied.
        addrFrom.setObtainedFrom("map");

        CompareTaxiLink.getInstance().setAddressFrom(addrFrom);

        AddressBeforeCreating addrTo = new AddressBeforeCreating();

        addrTo.setTitle(data.getQueryParameter("to_str"));

        String to_coord = data.getQueryParameter("to_coord");
        if (to_coord != null) {
            String[] splitCoord = to_coord.split(",");
            if (splitCoord.length == 2) {
                addrTo.setLatitude(Double.valueOf(splitCoord[0]));
                addrTo.setLongitude(Double.valueOf(splitCoord[1]));
            }
        }
        addrTo.setObtainedFrom("map");
        CompareTaxiLink.getInstance().setAddressTo(addrTo);

        // Without gid the crew type already held by CompareTaxiLink is left unchanged.
        String gid = data.getQueryParameter("gid"); // crewTypeId
        if (gid != null) {
            CompareTaxiLink.getInstance().setCrewTypeId(Integer.valueOf(gid));
        }
    }

    /**
     * Only partner id and code are taken; absent parameters are stored as null.
     */
    public final void applyPartnerLink(Uri data) {

        String partnerId = data.getQueryParameter("pid");
        PartnerLink.getInstance().setPartnerId(partnerId);

        String partnerCode = data.getQueryParameter("pic");
        PartnerLink.getInstance().setPartnerCode(partnerCode);
    }

    /**
     * The link code becomes the invite promo code only if the user has not used a referral code
     * yet; otherwise the link code stays stored.
     */
    public void saveReferralCode() {
        String linkCode = ReferralPrefs.getLinkCodeFromIntent();
        if (!TextUtils.isEmpty(linkCode)) {
            if (!ReferralCodeHelper.isUsersRefCodeUsed()) {
                ReferralPrefs.setInvitePromoCode(linkCode);
                ReferralPrefs.clearLinkCodes();
            }
        }
    }

    /**
     * Stores the referral code and VTM key from the link for getReferralStatus to evaluate later.
     */
    public final void readReferralParams(Uri data) {
        String linkCode = data.getQueryParameter(LINK_CODE);
        ReferralPrefs.setLinkCodeFromIntent(linkCode);

        String linkVtm = data.getQueryParameter(LINK_VTM);
        ReferralPrefs.setLinkVtmFromIntent(linkVtm);
    }

    /**
     * Checks in order: opened from a link with a code, same VTM, stored phone, code already used.
     * Wrong VTM and already-used outcomes clear the link codes; a missing phone keeps them so a
     * call after login can still apply the code.
     */
    public String getReferralStatus() {
        if (ReferralPrefs.hasOpenedFromLinkWithCode()) {
            if (isSameVtm()) {
                if (AuthManager.getInstance().hasStoredPhone()) {
                    if (ReferralCodeHelper.isUsersRefCodeUsed()) {
                        ReferralPrefs.clearLinkCodes();
                        return "REF_ALREADY_USED";
                    } else {
                        saveReferralCode();
                        return "REF_OKAY";
                    }
                } else {
                    return "REF_NOT_AUTH";
                }
            } else {
                ReferralPrefs.clearLinkCodes();
                return "REF_WRONG_VTM";
            }
        }
        return "REF_NOT_OPENED_FROM_LINK";
    }
}
