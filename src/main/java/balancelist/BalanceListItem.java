/*
 * Wraps one AccountHistoryItem together with the adapter view type it is drawn as and a Calendar
 * date; the getters pass the item's fields through, and parseDate turns a date string into a
 * Calendar.
 */
package balancelist;

import android.content.Context;

import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.obsavan.ui.balance_detail.adapters.BalanceDetailAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** One row of the balance history list: a day header, an operation or a divider. */
public class BalanceListItem {

    private final AccountHistoryItem item;
    private final BalanceDetailAdapter.ViewType viewType;
    private final Calendar date;

    public BalanceListItem(AccountHistoryItem item, BalanceDetailAdapter.ViewType viewType, Calendar date) {
        this.item = item;
        this.viewType = viewType;
        this.date = date;
    }

    /** Parses value with the given pattern; null when it is empty or does not match. */
    public static Calendar parseDate(String pattern, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // Locale.US makes month and day names parse the same on every device locale; the
            // result uses the device's default time zone.
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(value));
            return calendar;
        } catch (ParseException e) {
            // parse needs only the start of value to match and ignores trailing text, so only an
            // unparseable start ends here.
            return null;
        }
    }

    public BalanceDetailAdapter.ViewType getViewType() {
        return viewType;
    }

    public Calendar getDate() {
        return date;
    }

    public int getOperationId() {
        return item.getOperationId();
    }

    public long getId() {
        // Reports the item's order id, not its operation id.
        return item.getOrderId();
    }

    public AccountHistoryItem.OperationKind getOperationKind() {
        return item.getOperationKind();
    }

    public AccountHistoryItem.OperationType getOperationType() {
        return item.getOperationType();
    }

    public double getSum() {
        return item.getSum();
    }

    /**
     * The context is not used; the title is the item's name as it stands.
     */
    public String getTitle(Context context) {
        return item.getName();
    }
}
