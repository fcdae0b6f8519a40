/*
 * Holds the static payment arithmetic and formatting helpers: splitting a price against a balance,
 * capping bonus spend, rounding it down to the client's bonus step, and formatting durations and
 * currency precision. The bonus-limit path runs from limitByBonusRounding or
 * limitByBonusRoundingWithCost, through the rounded-limit methods, into getCrewGroupCost or
 * getPreliminaryCost and then getBonusRounding. Each of these reads the current client, payment
 * options and order state from their singleton managers on every call, and keeps no state of its
 * own. The static block loads the native library before any native user-agent lookup can run.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.helpers;

import app.order.OrderFacade;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;

import app.payment.PaymentManager;

import app.drararex.DraraRexManager;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

public class PaymentHelper {

    /**
     * Has to match the whole format string, such as "%.2f", which gives precision 2; a format with
     * any text after the "f" does not match.
     */
    public static final Pattern precisionPattern;

    /**
     * Finds the first run of digits followed directly by "f" anywhere in the string, so for
     * "%10.2f" the lazy prefix keeps growing until the group captures "2".
     */
    public static final Pattern decimalsPattern;

    /**
     * Fallback user agent from the native library loaded in the static block, used when a WebView
     * cannot be created.
     */
    private native static String getUserAgent();

    /**
     * Pays the smallest of the full price, the available balance and the allowed percentage of the
     * price, and leaves the rest for another method. For example, price 1000, balance 300 and
     * percent 50 give min(1000, 300, 500) = 300 paid and 700 remaining. The raw Pair holds two
     * Double values.
     */
    public static Pair splitPayment(double price, double balanceSum, double balancePercent) {
        double paySum = Math.min(Math.min(price, balanceSum), price / 100 * balancePercent);
        Double payedSum = paySum;
        Double restSum = price - paySum;
        return new Pair<>(payedSum, restSum);
    }

    /**
     * Same three-way minimum as splitPayment, but only the capped amount is returned: cost 800,
     * sum 500 and 25 percent give 200.
     */
    public static double getMinPayment(double orderCost, double propertiesSum, double propertiesPercent) {
        return Math.min(Math.min(orderCost, propertiesSum), orderCost / 100 * propertiesPercent);
    }

    /**
     * The value is taken as minutes, clamped at zero and truncated to whole minutes; 125.7 becomes
     * 125, which is 2 hours and 5 minutes and uses the hours-and-minutes string, while anything
     * under 60 uses the minutes-only string.
     */
    public static String formatDuration(double eta) {
        int time = (int) (eta < 0 ? 0 : eta);
        int timeHour = time / 60;
        int timeMin = time % 60;

        String result;
        if (timeHour > 0) {
            result = String.format(ObsavanApplication.instance().getString(R.string.time_format_time_hours_minutes_abbr), timeHour, timeMin);
        } else {
            result = String.format(ObsavanApplication.instance().getString(R.string.time_format_time_minutes_abbr), timeMin);
        }
        return result;
    }

    /**
     * Caps the bonus at the crew-group cost and then rounds down to a multiple of the bonus step:
     * cost 537, limit 1000 and step 10 give 537 - 7 = 530. When the cost is 0, the result is 0 for
     * any positive limit.
     */
    public static double getRoundedCrewCostLimit(double bonusLimit) {
        double crewCostSum = getCrewGroupCost();
        double minLimit = Math.min(crewCostSum, bonusLimit);
        double bonusRounding = getBonusRounding();
        if (bonusRounding > 0) {
            minLimit -= minLimit % bonusRounding;
        }
        return minLimit;
    }

    /**
     * Defaults to a step of 1 when no client is loaded, so whole units are then the rounding step.
     */
    public static double getBonusRounding() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        double bonusRound = 1;
        if (clientInfo != null) {
            bonusRound = clientInfo.getBonusSumRounding();
        }
        return bonusRound;
    }

    /**
     * Hands back the caller's cost only while the order facade reports recent addresses enabled;
     * otherwise it reports 0, which makes the order limit 0.
     */
    public static double getPreliminaryCost(double stub) {
        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
            return stub;
        }
        return 0;
    }

    /**
     * Same rounding as getRoundedCrewCostLimit, with the caller's preliminary cost in place of the
     * crew-group cost.
     */
    public static double getRoundedOrderLimit(double bonusLimit, double preliminaryCost) {

        double orderCostSum = getPreliminaryCost(preliminaryCost);
        double minLimit = Math.min(orderCostSum, bonusLimit);
        double bonusRounding = getBonusRounding();
        if (bonusRounding > 0) {
            minLimit -= minLimit % bonusRounding;
        }
        return minLimit;
    }

    /**
     * Needs both a preliminary calculation and a selected crew type; if either is missing, or the
     * facade check fails, the cost is 0.
     */
    public static double getCrewGroupCost() {
        if (OrderFacade.getInstance().isRecentAddressesEnabled()) {
            OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (preliminaryInfo != null && crewType != null) {
                return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
            }
        }
        return 0;
    }

    /**
     * Leaves the sum alone unless a client and payment options exist and the rounding step is
     * positive; the negated comparison also lets a NaN step through unchanged. Otherwise the sum
     * is cut to the rounded crew-cost limit, so a sum of 700 with a limit of 530 becomes 530.
     */
    public static double limitByBonusRounding(double sum, double bonusLimit) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo == null || paymentOptions == null || !(clientInfo.getBonusSumRounding() > 0)) {
            return sum;
        }
        return Math.min(getRoundedCrewCostLimit(bonusLimit), sum);
    }

    /**
     * Variant of limitByBonusRounding that rounds against a cost supplied by the caller rather
     * than the crew-group cost.
     */
    public static double limitByBonusRoundingWithCost(double sum, double bonusLimit, double preliminaryCost) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo == null || paymentOptions == null || !(clientInfo.getBonusSumRounding() > 0)) {
            return sum;
        }
        return Math.min(getRoundedOrderLimit(bonusLimit, preliminaryCost), sum);
    }

    /**
     * Returns 0 for null, empty or non-matching formats; parse errors are logged rather than
     * thrown. The pattern has exactly one group, so the group-count check always holds after a
     * match.
     */
    public static int parsePrecision(String format) {
        if (format != null && !format.isEmpty()) {
            Matcher matcher = precisionPattern.matcher(format);
            if (matcher.matches() && matcher.groupCount() == 1) {
                try {
                    String precisionString = matcher.group(1);
                    if (precisionString != null && !precisionString.isEmpty()) {
                        return Integer.parseInt(precisionString);
                    }
                } catch (Exception e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }
        return 0;
    }

    /**
     * Building a WebView can throw, for example when no WebView provider is available, so any
     * Throwable is logged and the native user agent is returned instead.
     */
    public static String getWebViewUserAgent(Context context) {
        try {
            WebView webView = new WebView(context);
            return webView.getSettings().getUserAgentString();
        } catch (Throwable ex) {
            ErrorLogger.getInstance().log(ex);
            return getUserAgent();
        }
    }

    /**
     * Unlike the other helpers, this is an instance method and reads the currency format from
     * PaymentManager. Only a positive digit count replaces the default of 0, so "%.0f" and a
     * format without digits before "f" both give 0.
     */
    public int getPrecision() {
        int precision = 0;
        String currencyFormat = PaymentManager.getInstance().getFormatPattern();

        Matcher matcher = decimalsPattern.matcher(currencyFormat);
        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                String decimal = matcher.group(1);
                if (decimal != null) {
                    try {
                        int dec = Integer.parseInt(decimal);
                        if (dec > 0) precision = dec;
                    } catch (NumberFormatException ex) {
                        ErrorLogger.getInstance().log(ex);
                    }
                }
            }
        }

        return precision;
    }

    static {
        // The library is loaded first so that getUserAgent can be called; both patterns are
        // compiled once here and shared by all callers.
        System.loadLibrary("native-lib");
        precisionPattern = Pattern.compile("^%\\.(\\d+)f");
        decimalsPattern = Pattern.compile(".*?(\\d+)f.*");
    }
}
