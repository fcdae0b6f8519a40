package com.zenrenix.obsavan.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PromoCodeStorage {

    /**
     * Turns the stored JSON strings into promo codes, newest index first; empty or unparsable
     * entries are dropped.
     */
    public List<PromoCode> parsePromoCodes(Set promoCodeSet, Gson gson) {
        List<PromoCode> codes = new ArrayList<>();
        if (promoCodeSet == null) return codes;
        for (Object json : promoCodeSet) {
            PromoCode code = PromoCode.fromGson((String) json, gson);
            if (code != null) {
                codes.add(code);
            }
        }
        Collections.sort(codes, PromoCode.getCodesComparator());
        return codes;
    }
}
