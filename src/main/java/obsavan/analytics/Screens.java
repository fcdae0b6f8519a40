/*
 * String constants name the screens for analytics, each value being the lowercase,
 * underscore-separated form of its screen. Each is a static final String literal, so Java inlines
 * the value into every class that uses it, and a changed value reaches those classes only when
 * they are recompiled.
 */
package obsavan.analytics;

/** Screen names reported to analytics when a screen is shown. */
public final class Screens {
    /**
     * The constants are kept in ASCII order of their Java names; each value must stay unique, or
     * two screens would report the same name and could not be told apart.
     */
    public static final String ACCOUNT_DELETE = "account_delete";
    public static final String ACHIEVEMENTS = "achievements";
    public static final String ADD_CARD = "add_card";
    public static final String AGREEMENT = "agreement";
    public static final String AUTH = "auth";
    public static final String About = "about";
    public static final String BALANCE_DETAIL = "balance_detail";
    public static final String BUNDLES_SIMPLE_HISTORY = "bundles_simple_history";
    public static final String BUNDLES_STATUS = "bundles_status";
    public static final String BUNDLE_SIMPLE_STATE = "bundle_simple_state";
    public static final String CITY_SELECTION = "city_selection";
    public static final String CREW = "crew";
    public static final String CURRENT_ORDERS = "current_orders";
    public static final String DISCOUNTS = "discounts";
    public static final String DISPATCHER_CHAT = "dispatcher_chat";
    public static final String FAMILY = "family";
    public static final String FAVORITES = "favorites";
    public static final String FEEDBACKS = "feedbacks";
    public static final String FINISH_ORDER = "finish_order";
    public static final String FUNDS_FILLING = "funds_filling";
    public static final String GUIDES = "guides";
    public static final String NEWS = "news";
    public static final String NEW_ADDRESSES = "new_addresses";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String PAYMENT_AUTH = "payment_auth";
    public static final String PAYMENT_OPTIONS = "payment_options";
    public static final String PHOTO_VIEWER = "photo_viewer";
    public static final String PIN = "pin";
    public static final String POLLS = "polls";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String RENVINO = "renvino";
    public static final String SELECT_LANG = "select_lang";
    public static final String SELECT_VTM = "select_vtm";
    public static final String SETTINGS = "settings";
    public static final String TARIFFS = "tariffs";
    public static final String TAXI_COMPANY = "taxi_company";
    public static final String USER_INFO = "user_info";
    public static final String VEHICLE_SHARING = "vehicle_sharing";

    /**
     * The private constructor stops the class from being instantiated from outside, so it serves
     * only as a holder of the constants.
     */
    private Screens() {
    }
}
