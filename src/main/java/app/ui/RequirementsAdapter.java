/*
 * Backs a RecyclerView list of order requirements. Each row either edits one typed value (boolean,
 * number, string, number list, enum, date or date-time) or is one of two link rows, for the order
 * comment and for another phone number. setRequirements inserts the link rows, getItemViewType
 * maps a row to its value type ordinal or its negative id, onCreateViewHolder builds the matching
 * attribute view, and RequirementViewHolder binds it, adding checkbox, step-button and row clicks
 * only in PARAMS mode. Each edit writes the new value into the Requirement and the shared list,
 * then pushes it into a PublishSubject. setSubscriptions subscribes a 250 ms debounce on that
 * subject, which hands the last edited requirement to the listener on the main thread.
 * setSortOrder has to come before setRequirements, and edits are not emitted while no listener is
 * set.
 */
package app.ui;

import app.order.OrderFacade;
import app.ui.RequirementsAdapter2.Mode;
import app.ui.RequirementsAdapter2.StepDirection;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ordertime.OrderTimeManager;
import app.ui.base.BaseCustomView;
import app.ui.base.ConfigurableDigitsFilter;
import app.ui.base.FixedSeparatorsFilter;
import app.ui.base.NumberTextWatcher;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.view.main_menu.LinkToOtherViewView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectRequirementsListView;

import config.AuthManager;

import activity.BaseActivity2;

import language.LanguageManager;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

import ui.attributes.views.AttributeCheckboxView;
import ui.attributes.views.AttributeListView;
import ui.attributes.views.AttributeNumberView;
import ui.attributes.views.AttributeTextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class RequirementsAdapter extends CheckboxDrawableCache {

    /**
     * Shared formatter for whole numbers, used when a number-list or decimal value has no
     * fractional part, for example 3.0 shown as "3".
     */
    public final DecimalFormat integerFormat = NumberUtils.getIntegerFormat();
    /**
     * Shared grouped formatter used by FractionFormatter for values with fraction digits.
     * formatNumberText changes its minimum fraction digits to 0, and that change is seen by every
     * later use in bindNumberListValue.
     */
    public final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();

    /**
     * Null until setMode is called. getMode(...) == PARAMS is then false, so rows bind read-only,
     * without step buttons or click handlers, and with disabled checkbox drawables.
     */
    public RequirementsAdapter2.Mode mode;
    /**
     * Holds the caller's list itself, not a copy. addSpecialRows inserts into it, and holders
     * write edited requirements back into it by position.
     */
    public List requirements;

    public RequirementActionListener listener;
    public CompositeDisposable subscriptions;

    /**
     * Carries each edited requirement from persistRequirement to the debounced subscription made
     * in subscribeToRequirementSelections. Because it is a PublishSubject, edits pushed before
     * that subscription exists are not delivered to anyone.
     */
    public final PublishSubject database = PublishSubject.create();
    public RecyclerView recyclerView;
    /**
     * Read only inside addSpecialRows. Changing it after setRequirements has no effect until the
     * list is set again.
     */
    public MenuSelectRequirementsListView.WorkMode sortOrder = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;

    /**
     * Stores the context in the inherited context field, which is then used to create views and to
     * resolve colors, dimensions and strings.
     */
    public RequirementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the RecyclerView for scheduleScrollToPosition. Until the adapter is attached, that
     * field is null and touches schedule no scroll.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * An offset of 0 puts the top of the row at the top edge of the list.
     */
    private static void scrollToPositionWithOffset(LinearLayoutManager linearLayoutManager, int position) {
        linearLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Runs for every motion event on a number or text field, so a single gesture posts several
     * scrolls. Each scroll fires 500 ms later through a Handler on the current thread's looper.
     * Returning false leaves the event unconsumed, so the field still takes focus and places the
     * cursor normally.
     */
    private boolean scheduleScrollToPosition(int position, View view, MotionEvent event) {
        if (recyclerView != null) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (linearLayoutManager != null) {
                Handler handler = new Handler();
                handler.postDelayed(() -> scrollToPositionWithOffset(linearLayoutManager, position), 500);
            }
        }
        return false;
    }

    public List getRequirements() {
        return this.requirements;
    }

    /**
     * Does nothing while the list is null. Binding adds click listeners and text watchers to the
     * holder's views and never removes them, so the holder is marked not recyclable and its views
     * are not reused for another row.
     */
    public void bindRequirementViewHolder(RequirementViewHolder holder, int position) {
        if (this.requirements != null) {
            holder.setIsRecyclable(false);
            holder.bindRequirement((Requirement) this.requirements.get(position), position);
        }
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseCustomView baseCustomView2;
        Requirement.ValueType valueType = valueTypeOf(viewType);
        if (valueType != null) {
            switch (valueType) {
                case BOOL:
                    baseCustomView2 = new AttributeCheckboxView(this.context);
                    break;
                case NUM:
                    baseCustomView2 = new AttributeNumberView(this.context);
                    break;
                case STR:
                    baseCustomView2 = new AttributeTextView(this.context);
                    break;
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    baseCustomView2 = new AttributeListView(this.context);
                    break;
                default:
                    baseCustomView2 = null;
                    break;
            }
        } else {
            // Pushes the app's chosen locale into the context's resources before the link view
            // loads its strings, so the hint text appears in that language.
            applyLocale();
            LinkToOtherViewView linkToOtherViewView = new LinkToOtherViewView(this.context);
            baseCustomView2 = linkToOtherViewView;
            linkToOtherViewView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
            if (viewType == -100) {
                linkToOtherViewView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                linkToOtherViewView.setTextResource(R.string.menu_select_other_phone_desc);
            }
            linkToOtherViewView.setArrowColor(R.color.accent);
        }
        // Full width and wrap-content height, so each row fills the list's width and sizes to its
        // own content.
        baseCustomView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RequirementViewHolder(baseCustomView2, viewType);
    }

    public void setMode(RequirementsAdapter2.Mode mode) {
        this.mode = mode;
    }

    /**
     * Subscribes right away, so the bag passed in owns the debounced stream, and disposing it
     * stops selection events. Each call adds one more subscription to whatever bag is passed.
     */
    public void setSubscriptions(CompositeDisposable subscriptions) {
        this.subscriptions = subscriptions;
        subscribeToRequirementSelections();
    }

    /**
     * The list is mutated in place. With UNCREATED_ORDER, a caller passing [A, B] can get back
     * [comment, phone, A, B] in the same list object.
     */
    public void setRequirements(List requirements) {
        this.requirements = requirements;
        addSpecialRows();
    }

    // Special rows: -100 is the order comment, -200 the other phone
    private void addSpecialRows() {
        // A null list is replaced by an empty one, so getItemCount and the special-row inserts
        // have a list to work on.
        if (this.requirements == null) {
            this.requirements = new ArrayList();
        }
        if (this.sortOrder == MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER) {
            // The comment row always goes first. Both rows are skipped when canCreateBundle() is
            // true.
            if (OrderFacade.getInstance().isCommentAllowed() && !JaldaToRepository.getInstance().canCreateBundle()) {
                Requirement requirement = new Requirement();
                requirement.setRequirementId(-100L);
                // The contains check skips the insert when the list already holds an equal
                // Requirement. This matters when setRequirements is called again with a list that
                // went through this method before.
                if (!requirements.contains(requirement)) {
                    this.requirements.add(0, requirement);
                }
            }
            if (OrderFacade.getInstance().isNotFriendOrder() && !JaldaToRepository.getInstance().canCreateBundle()) {
                Requirement requirement = new Requirement();
                requirement.setRequirementId(-200L);
                if (!requirements.contains(requirement)) {
                    // When comments are allowed, the comment row already sits at index 0, so the
                    // phone row goes right after it at index 1. Otherwise the phone row takes
                    // index 0.
                    int position = OrderFacade.getInstance().isCommentAllowed() ? 1 : 0;
                    this.requirements.add(position, requirement);
                }
            }
        }
    }

    /**
     * Called on the main thread from the debounced subscription. A null requirement or a missing
     * listener drops the event.
     */
    private void dispatchRequirementSelected(Requirement requirement) {
        if (requirement != null && this.listener != null) {
            this.listener.onRequirementSelected(requirement);
        }
    }

    private boolean isStatusOrHistory() {
        return this.mode == RequirementsAdapter2.Mode.STATUS || this.mode == RequirementsAdapter2.Mode.HISTORY;
    }

    /**
     * The only producer for the debounced stream. With no listener set, the edit is not emitted,
     * even though the value was already written into the Requirement and the list.
     */
    private void saveRequirementToDatabase(Requirement requirement) {
        if (this.listener != null) {
            this.database.onNext(requirement);
        }
    }

    /**
     * These codes have to match the ValueType ordinal order, because getItemViewType returns
     * ordinal(): BOOL 0, NUM 1, NUM_LIST 2, STR 3, ENUM 4, DATE 5, DATE_TIME 6. Anything else
     * yields null, which onCreateViewHolder treats as a link row.
     */
    private Requirement.ValueType valueTypeOf(int typeCode) {
        switch (typeCode) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
            case 5:
                return Requirement.ValueType.DATE;
            case 6:
                return Requirement.ValueType.DATE_TIME;
            default:
                return null;
        }
    }

    private void applyLocale() {
        Context context = this.context;
        // Both branches do the same work. They set the JVM default locale and update the base
        // context's resources to the current app locale. Contexts that are neither an Application
        // nor a BaseActivity2 are left unchanged.
        if (context instanceof Application) {
            Application application = (Application) context;
            Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
            Configuration configuration = new Configuration();
            Locale.setDefault(currentLocale);
            configuration.locale = currentLocale;
            DisplayMetrics resources = application.getBaseContext().getResources().getDisplayMetrics();
            application.getBaseContext().getResources().updateConfiguration(configuration, resources);
        } else if (context instanceof BaseActivity2) {
            BaseActivity2 baseActivity = (BaseActivity2) context;
            Locale currentLocale2 = LanguageManager.getInstance().getCurrentLocale();
            Configuration configuration2 = new Configuration();
            Locale.setDefault(currentLocale2);
            configuration2.locale = currentLocale2;
            DisplayMetrics resources2 = baseActivity.getBaseContext().getResources().getDisplayMetrics();
            baseActivity.getBaseContext().getResources().updateConfiguration(configuration2, resources2);
        }
    }

    /**
     * Builds a mask from the user's formatted phone, with HASH replaced by UNDERSCORE, and returns
     * the input pushed through it. With no formatted phone, the predefined phone slots are used. Returns null
     * for null or empty input.
     */
    private String formatTemplateText(String input) {
        if (!TextUtils.isEmpty(input)) {
            String formattedPhone = AuthManager.getInstance().getFormattedPhone();
            // The HASH to UNDERSCORE swap turns the stored phone template into a pattern that
            // UnderscoreDigitSlotsParser reads as digit slots.
            MaskImpl mask = MaskImpl.createTerminated(formattedPhone == null ? PredefinedSlots.RUS_PHONE_NUMBER : new UnderscoreDigitSlotsParser().parseSlots(formattedPhone.replace(PhoneNumberHelper.HASH, PhoneNumberHelper.UNDERSCORE)));
            mask.insertFront(input);
            return mask.toString();
        }
        return null;
    }

    public void setListener(RequirementActionListener requirementActionListener) {
        this.listener = requirementActionListener;
    }

    public void setSortOrder(MenuSelectRequirementsListView.WorkMode sortOrder2) {
        this.sortOrder = sortOrder2;
    }

    /**
     * -100 and -200 are the ids that addSpecialRows assigns to the comment and phone rows. They
     * also serve as their view types.
     */
    private boolean isSpecialRowId(int itemId) {
        return itemId == -100 || itemId == -200;
    }

    @Override
    public int getItemCount() {
        // An unset list counts as empty, so the RecyclerView shows nothing until setRequirements
        // is called.
        List list = this.requirements;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Real requirements return their value type ordinal, 0 to 6. Special rows return their id,
        // -100 or -200. A null list or a null row returns -1.
        List list = this.requirements;
        if (list != null) {
            Requirement requirement = (Requirement) list.get(position);
            if (requirement != null) {
                if (requirement.isRequirement()) {
                    return requirement.getValue().getValueType().ordinal();
                }
                return (int) requirement.getRequirementId();
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRequirementViewHolder((RequirementViewHolder) holder, position);
    }

    /**
     * Receives two kinds of events. onValueStep comes straight from a tap on a row's clickable
     * area. onRequirementSelected comes from the 250 ms debounced stream of edited requirements.
     */
    public interface RequirementActionListener {
        void onValueStep(Requirement requirement, int position);

        void onRequirementSelected(Requirement requirement);
    }

    /**
     * Holds the views of one row. Which fields are looked up depends on the view type given at
     * creation, and fields that don't apply to that type stay null. Each bind method reads the
     * mode and the shared list through the outer adapter.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        public View clickableView;
        public final TextView titleView;
        public TextView subtitleView;
        public TextView valueView;
        public EditText textEdit;
        public ImageView checkImage;
        public ImageView arrowView;
        public final View rootView;
        public View minusButton;
        public EditText numberEdit;
        public View plusButton;

        public RequirementViewHolder(View itemView, int itemViewType) {
            super(itemView);
            // Link rows look up their own ids. subtitleView is found only here, so bindRequirement
            // styles it only for rows that are not requirements.
            if (isSpecialRowId(itemViewType)) {
                this.rootView = itemView.findViewById(R.id.link_root);
                this.titleView = itemView.findViewById(R.id.link_view);
                this.subtitleView = itemView.findViewById(R.id.sub_title);
                return;
            }
            this.rootView = itemView.findViewById(R.id.root);
            this.titleView = itemView.findViewById(R.id.attr_name);
            // Type codes are compared to ordinals, matching getItemViewType. NUM_LIST, ENUM, DATE
            // and DATE_TIME all use the same value text and arrow views.
            if (itemViewType == Requirement.ValueType.BOOL.ordinal()) {
                this.checkImage = itemView.findViewById(R.id.image_view);
            } else if (itemViewType == Requirement.ValueType.NUM.ordinal()) {
                this.minusButton = itemView.findViewById(R.id.value_minus);
                this.numberEdit = itemView.findViewById(R.id.number_value);
                this.plusButton = itemView.findViewById(R.id.value_plus);
                this.clickableView = itemView.findViewById(R.id.attr_clickable);
            } else if (itemViewType == Requirement.ValueType.NUM_LIST.ordinal()) {
                this.valueView = itemView.findViewById(R.id.attr_value);
                this.arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (itemViewType == Requirement.ValueType.ENUM.ordinal()) {
                this.valueView = itemView.findViewById(R.id.attr_value);
                this.arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (itemViewType == Requirement.ValueType.DATE.ordinal()) {
                this.valueView = itemView.findViewById(R.id.attr_value);
                this.arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (itemViewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                this.valueView = itemView.findViewById(R.id.attr_value);
                this.arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (itemViewType == Requirement.ValueType.STR.ordinal()) {
                this.textEdit = itemView.findViewById(R.id.attr_text);
                this.clickableView = itemView.findViewById(R.id.attr_clickable);
            }
        }

        /**
         * Only PARAMS mode makes the checkbox tappable. In the other modes it just shows the
         * state.
         */
        private void bindCheckClick(Requirement requirement, int position) {
            if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                this.checkImage.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        /**
         * The checked image depends on the mode through getCheckDrawable. The unchecked image is
         * the same in every mode.
         */
        private void updateCheckImage(Requirement requirement) {
            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = getCheckDrawable();
                this.checkImage.setImageDrawable(drawable);
            } else {
                Drawable drawable2 = getUncheckedDrawable();
                this.checkImage.setImageDrawable(drawable2);
            }
        }

        /**
         * A null part, or a requirement without a value, leaves the button with no click listener
         * at all.
         */
        private void bindStepButton(View button, EditText numberInput, StepDirection direction, Requirement requirement, String decimalSeparator) {
            if (button != null && numberInput != null && direction != null && requirement != null && requirement.getValue() != null) {
                button.setOnClickListener(v -> stepNumericValue(requirement, direction, numberInput, decimalSeparator, v));
            }
        }

        /**
         * The style color goes on the value text, while the typeface for that color goes on the
         * title. Values are epoch milliseconds, and zero or negative values show a dash. For
         * example, 0 shows "—", while a positive value with isUseSecondsForDateTime shows
         * "dd.MM.yyyy HH:mm:ss".
         */
        private void bindDateValue(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int textColor = getTextColor(requirement);
                Typeface typeface = getTypeface(textColor);
                this.valueView.setTextColor(textColor);
                if (typeface != null) {
                    this.titleView.setTypeface(typeface);
                }
                Requirement.Value value = requirement.getValue();
                OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.DATE) {
                        long numberValue = value.getNumberValue();
                        if (numberValue > 0) {
                            Date date = new Date();
                            date.setTime(numberValue);
                            String formatDate = orderTimeManager.formatDate(date, "dd.MM.yyyy");
                            this.valueView.setText(formatDate);
                        } else {
                            this.valueView.setText("—");
                        }
                    } else if (valueType == Requirement.ValueType.DATE_TIME) {
                        long numberValue2 = value.getNumberValue();
                        if (numberValue2 > 0) {
                            Date date2 = new Date();
                            date2.setTime(numberValue2);
                            if (value.isUseSecondsForDateTime()) {
                                String formatDate2 = orderTimeManager.formatDate(date2, "dd.MM.yyyy HH:mm:ss");
                                this.valueView.setText(formatDate2);
                            } else {
                                String formatDate3 = orderTimeManager.formatDate(date2, "dd.MM.yyyy HH:mm");
                                this.valueView.setText(formatDate3);
                            }
                        } else {
                            this.valueView.setText("—");
                        }
                    }
                    // The chevron is shown only in PARAMS mode.
                    if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                        this.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        this.arrowView.setVisibility(View.GONE);
                    }
                }
                // In STATUS and HISTORY the arrow is gone, so the value's right margin and padding
                // are cleared to let it reach the row edge.
                if (isStatusOrHistoryMode(RequirementsAdapter.this)) {
                    removeRightMarginOf(RequirementsAdapter.this, this.valueView);
                    removeRightPaddingOf(RequirementsAdapter.this, this.valueView);
                }
            }
        }

        /**
         * The style color goes on the value text and the typeface goes on the title. ENUM rows
         * show the translated value when there is one, fall back to the raw string, and show a
         * dash when both are empty.
         */
        private void bindNumberListValue(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int textColor = getTextColor(requirement);
                Typeface typeface = getTypeface(textColor);
                this.valueView.setTextColor(textColor);
                if (typeface != null) {
                    this.titleView.setTypeface(typeface);
                }
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    // Whole numbers go through the integer format, for example 3.0 shows as "3".
                    // Others keep as many fraction digits as the double has, for example 2.5
                    // keeps one.
                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        double decimalValue = value.getDecimalValue();
                        int i = (int) decimalValue;
                        if (decimalValue - i == 0.0d) {
                            this.valueView.setText(getIntegerFormat(RequirementsAdapter.this).format(i));
                        } else {
                            String valueOf = String.valueOf(decimalValue);
                            if (!TextUtils.isEmpty(valueOf)) {
                                // The scale of the shortest string form gives the digit count. For
                                // example, "2.25" has scale 2. A negative scale, as for values
                                // written in exponent form like "3.0E10", is clamped to 0.
                                int countDecimalPlaces = Math.max(0, new BigDecimal(valueOf).stripTrailingZeros().scale());
                                this.valueView.setText(new FractionFormatter(getDecimalFormat(RequirementsAdapter.this), countDecimalPlaces).formatWithDigitsOf(valueOf, decimalValue));
                            }
                        }
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        String stringValue = value.getStringValue();
                        String translatedCurrentValue = value.getTranslatedCurrentValue();
                        if (translatedCurrentValue != null) {
                            stringValue = translatedCurrentValue;
                        }
                        if (TextUtils.isEmpty(stringValue)) {
                            stringValue = "—";
                        }
                        this.valueView.setText(stringValue);
                    }
                    if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                        this.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        this.arrowView.setVisibility(View.GONE);
                    }
                }
                if (isStatusOrHistoryMode(RequirementsAdapter.this)) {
                    removeRightMarginOf(RequirementsAdapter.this, this.valueView);
                    removeRightPaddingOf(RequirementsAdapter.this, this.valueView);
                }
            }
        }

        /**
         * Runs once after the next layout, because the listener removes itself before it changes
         * the text, so the setText below doesn't start another pass. For example, with a limit of
         * 2 and the second line ending at offset 40, the text keeps characters 0 to 38. It is then
         * trimmed, '…' is appended, and the view is fixed at 2 lines. Shorter texts get exactly
         * their own line count.
         */
        private void ellipsizeLines(TextView textView, int lineLimit) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (textView.getLineCount() > lineLimit) {
                        int lineEnd = textView.getLayout().getLineEnd(lineLimit - 1);
                        String formatted = textView.getText().subSequence(0, lineEnd - lineLimit).toString().trim() + '…';
                        textView.setText(formatted);
                        textView.setLines(lineLimit);
                        return;
                    }
                    textView.setLines(textView.getLineCount());
                }
            });
        }

        /**
         * Returns early unless all three number views exist, which is only for NUM holders. The
         * touch-scroll listener is still attached when the value is null.
         */
        private void bindNumberRow(Requirement requirement, final View clickable, final int position) {
            if (this.minusButton == null || this.numberEdit == null || this.plusButton == null) {
                return;
            }
            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);
            this.numberEdit.setTextColor(textColor);
            if (typeface != null) {
                this.titleView.setTypeface(typeface);
            }
            if (requirement.getValue() != null) {
                final EditText textEdit = this.numberEdit;
                final String decSeparator = NumberUtils2.getDecimalSeparator2();
                String groupSeparator = NumberUtils2.getGroupingSeparator2();
                // The minus and plus buttons only work in PARAMS mode and are hidden in the other
                // modes.
                if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                    bindStepButton(this.minusButton, textEdit, StepDirection.SUB, requirement, decSeparator);
                } else {
                    this.minusButton.setVisibility(View.GONE);
                }
                if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                    bindStepButton(this.plusButton, textEdit, StepDirection.ADD, requirement, decSeparator);
                } else {
                    this.plusButton.setVisibility(View.GONE);
                }
                setEditClickListeners(textEdit);
                setMaxTextWidth(textEdit);
                // The filters and the NumberTextWatcher are installed before the first setText, so
                // the initial number already goes through them.
                applyNumberFilters(requirement, textEdit, decSeparator, groupSeparator);
                // The initial text is set before addValueWatcher, so filling the field does not
                // write back into the list or emit a persist.
                formatNumberText(requirement, textEdit);
                addValueWatcher(requirement, position, textEdit);
                if (getMode(RequirementsAdapter.this) == Mode.PARAMS && clickable != null) {
                    clickable.setOnClickListener(v -> onAddStepClick(requirement, position, v));
                }
                if (isStatusOrHistoryMode(RequirementsAdapter.this)) {
                    alignTextRightOf(RequirementsAdapter.this, textEdit);
                    removeRightMarginOf(RequirementsAdapter.this, textEdit);
                    removeRightPaddingOf(RequirementsAdapter.this, textEdit);
                }
            }
            attachTouchListener(RequirementsAdapter.this, this.numberEdit, position);
        }

        /**
         * The style color and typeface go on the title passed in, not on the edit field. An empty
         * stored value leaves the field's existing text.
         */
        private void bindStringRow(final Requirement requirement, TextView titleTextView, EditText textEdit, View clickableView, int position) {
            if (requirement != null && requirement.getValue() != null && textEdit != null) {
                final int textColor = getTextColor(requirement);
                Typeface typeface = getTypeface(textColor);
                titleTextView.setTextColor(textColor);
                if (typeface != null) {
                    titleTextView.setTypeface(typeface);
                }
                String stringValue = requirement.getValue().getStringValue();
                if (!TextUtils.isEmpty(stringValue)) {
                    textEdit.setText(stringValue);
                }
                // The watcher is added after the initial setText, so that fill does not persist
                // anything.
                addTextWatcher(requirement, textEdit, position);
                if (getMode(RequirementsAdapter.this) == Mode.PARAMS && clickableView != null) {
                    clickableView.setOnClickListener(v -> onSubStepClick(requirement, position, v));
                }
                final int typeStrMaxLen = requirement.getValue().getTypeStrMaxLen();
                // setFilters does not re-filter text that is already there, so a stored value
                // longer than the limit stays whole until the user edits it.
                textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(typeStrMaxLen)});// to prevent the user from entering anything that is out of the string type's range
                if (isStatusOrHistoryMode(RequirementsAdapter.this)) {
                    removeRightMarginOf(RequirementsAdapter.this, textEdit);
                    removeRightPaddingOf(RequirementsAdapter.this, textEdit);
                }
                // The listener returns true for every editor action. DONE and NEXT also drop
                // focus.
                textEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(textEdit, v, actionId, event));
                attachTouchListener(RequirementsAdapter.this, textEdit, position);
            }
        }

        /**
         * Styles the title by how the value looks in the current mode, then clamps the name to the
         * line count from resources. It then branches on the value type. A null value marks one of
         * the link rows, which bindSpecialRow fills.
         */
        public void bindRequirement(Requirement requirement, int position) {
            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);
            this.titleView.setTextColor(textColor);
            if (typeface != null) {
                this.titleView.setTypeface(typeface);
            }
            if (!requirement.isRequirement()) {
                this.subtitleView.setTextColor(textColor);
                this.subtitleView.setTypeface(typeface);
            }
            this.titleView.setText(requirement.getName());
            int maxNameLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            ellipsizeLines(this.titleView, maxNameLines);
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                switch (value.getValueType()) {
                    case BOOL:
                        bindBoolRow(requirement, position);
                        break;
                    case NUM:
                        bindNumberRow(requirement, this.clickableView, position);
                        break;
                    case STR:
                        bindStringRow(requirement, this.titleView, this.textEdit, this.clickableView, position);
                        // STR rows also track global layouts, so the field loses focus once the
                        // keyboard is judged closed.
                        addKeyboardLayoutListener(this.textEdit);
                        break;
                    case NUM_LIST:
                    case ENUM:
                        // In PARAMS mode the whole row reports its adapter position to
                        // onItemClick.
                        if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                            clickListenerForText(RequirementsAdapter.this, this.rootView, position);
                        }
                        bindNumberListValue(requirement);
                        break;
                    case DATE:
                    case DATE_TIME:
                        if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                            clickListenerForDate(RequirementsAdapter.this, this.rootView, position);
                        }
                        bindDateValue(requirement);
                        break;
                }
            } else {
                bindSpecialRow(requirement);
            }
        }

        /**
         * The phone row shows the dial number formatted through formatTemplateText, followed by
         * the passenger name when there is one. An empty dial number clears the subtitle to null.
         * The comment row shows the uncreated order's comment, or an empty string.
         */
        private void bindSpecialRow(Requirement requirement) {
            String formatTemplateText;
            if (requirement != null) {
                if (requirement.getRequirementId() == -200) {
                    String altPhone = getAltPhone();
                    String phoneNumber = getPhoneNumber();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        formatTemplateText = formatTemplateText(phoneNumber);
                        if (!TextUtils.isEmpty(formatTemplateText) && !TextUtils.isEmpty(altPhone)) {
                            formatTemplateText = formatTemplateText + " " + altPhone;
                        }
                    } else {
                        formatTemplateText = null;
                    }
                    this.subtitleView.setText(formatTemplateText);
                } else if (requirement.getRequirementId() == -100) {
                    this.subtitleView.setText(getCommentText());
                }
                // For special rows the value passed as the position is the row id (-100 or -200),
                // not the adapter position, so onItemClick sees the id for these rows.
                RequirementsAdapter.this.clickListenerForNumber(RequirementsAdapter.this, this.rootView.findViewById(R.id.clickable), (int) requirement.getRequirementId());
            }
        }

        private void bindBoolRow(Requirement requirement, int position) {
            if (this.checkImage != null) {
                // A value without a current value hides the checkbox with INVISIBLE, so the row
                // keeps its height and layout.
                if (requirement.getValue() == null || requirement.getValue().getCurrentValue() == null) {
                    this.checkImage.setVisibility(View.INVISIBLE);
                    return;
                }
                updateCheckImage(requirement);
                bindCheckClick(requirement, position);
            }
        }

        private boolean isCommentRow(Requirement requirement) {
            return requirement.getRequirementId() == -100;
        }

        private boolean isPhoneRow(Requirement requirement) {
            return requirement.getRequirementId() == -200;
        }

        // Treats more than 100dp between the view bottom and the visible frame as an open keyboard
        private boolean isKeyboardShown(View view) {
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            // Example: with density 2.0 the threshold is 200 px. A root bottom of 1900 and a
            // visible frame bottom of 1200 give a difference of 700, so the keyboard counts as
            // shown.
            int heightDiff = view.getBottom() - rect.bottom;
            return heightDiff > metrics.density * 100.0F;
        }

        /**
         * Flips the value, stores it at the position captured at bind time, and swaps the image.
         * The title is restyled only when its color actually changes, for example from the default
         * color back to primary when turning the value on in PARAMS mode. Then the requirement is
         * persisted.
         */
        private void toggleBoolean(Requirement requirement, int position, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (getRequirementsOf(RequirementsAdapter.this) != null) {
                getRequirementsOf(RequirementsAdapter.this).set(position, requirement);
            }
            if (requirement.getValue().getBooleanValue()) {
                this.checkImage.setImageDrawable(getCheckDrawable());
            } else {
                this.checkImage.setImageDrawable(getUncheckedDrawable());
            }
            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);
            if (getTitleViewOf(this).getCurrentTextColor() != textColor) {
                getTitleViewOf(this).setTextColor(textColor);
                if (typeface != null) {
                    getTitleViewOf(this).setTypeface(typeface);
                }
            }
            persistRequirement(RequirementsAdapter.this, requirement);
        }

        private void stepNumericValue(Requirement requirement, StepDirection direction, EditText numberInput, String decimalSeparator, View anchor) {
            // Decimal values step in float precision and are clamped to the range [min, max].
            // Example: current 9.5, increment 1 and max 10 give 10.5, which is at least 10, so the
            // value becomes 10.
            if (requirement.getValue().isDecimalValue()) {
                double currentValue = requirement.getValue().getDecimalValue();
                double typeNumMaxValue = requirement.getValue().getTypeNumMaxValue();
                double typeNumMinValue = requirement.getValue().getTypeNumMinValue();
                double typeNumIncrement = requirement.getValue().getTypeNumIncrement();
                float nextValue = (float) (direction == StepDirection.ADD ? currentValue + typeNumIncrement : currentValue - typeNumIncrement);
                if (((double) nextValue) < typeNumMaxValue && ((double) nextValue) > typeNumMinValue) {
                    requirement.getValue().setCurrentValue(nextValue);
                    persistRequirement(RequirementsAdapter.this, requirement);
                } else if (nextValue >= typeNumMaxValue) {
                    requirement.getValue().setCurrentValue(typeNumMaxValue);
                    persistRequirement(RequirementsAdapter.this, requirement);
                } else {
                    requirement.getValue().setCurrentValue(typeNumMinValue);
                    persistRequirement(RequirementsAdapter.this, requirement);
                }
                formatNumberText(requirement, numberInput);
            } else {
                // Whole values step as longs, after casting the double limits and increment.
                // Example: current 5, increment 2, min 0 and max 6 with ADD give 7, so the value
                // becomes 6. The clamped branches don't persist directly, but updateNumberText
                // sets the field text, and that runs the value watcher, which persists.
                long currentValue2 = requirement.getValue().getNumberValue();
                long typeNumMaxValue2 = (long) requirement.getValue().getTypeNumMaxValue();
                long typeNumMinValue2 = (long) requirement.getValue().getTypeNumMinValue();
                long typeNumIncrement2 = (long) requirement.getValue().getTypeNumIncrement();
                long nextValue2 = direction == StepDirection.ADD ? currentValue2 + typeNumIncrement2 : currentValue2 - typeNumIncrement2;
                if (nextValue2 <= typeNumMaxValue2 && nextValue2 >= typeNumMinValue2) {
                    requirement.getValue().setCurrentValue(nextValue2);
                    persistRequirement(RequirementsAdapter.this, requirement);
                } else if (nextValue2 > typeNumMaxValue2) {
                    requirement.getValue().setCurrentValue(typeNumMaxValue2);
                } else {
                    requirement.getValue().setCurrentValue(typeNumMinValue2);
                }
                updateNumberText(requirement, numberInput, decimalSeparator);
            }
        }

        /**
         * Forwards to the listener's onValueStep with the position captured at bind time.
         */
        private void onAddStepClick(Requirement requirement, int position, View target) {
            RequirementsAdapter.dispatchValueStep(RequirementsAdapter.this, requirement, position);
        }

        /**
         * Forwards to the listener's onValueStep with the position captured at bind time, the same
         * way onAddStepClick does.
         */
        private void onSubStepClick(Requirement requirement, int position, View target) {
            RequirementsAdapter.dispatchValueStep(RequirementsAdapter.this, requirement, position);
        }

        private boolean onEditorAction(EditText textEdit, TextView editor, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                clearFocusAndHideKeyboard(textEdit);
                hideSoftInput(editor);
            }
            return true;
        }

        /**
         * A null dial number becomes "", so the emptiness checks in bindSpecialRow and
         * getTextColor are safe from null.
         */
        private String getPhoneNumber() {
            String phone = OrderFacade.getInstance().getPhoneToDial();
            return phone != null ? phone : "";
        }

        /**
         * Returns the passenger name, or "" when it is null. bindSpecialRow appends it after the
         * formatted phone.
         */
        private String getAltPhone() {
            String name = OrderFacade.getInstance().getPassengerName();
            return name != null ? name : "";
        }

        /**
         * A null comment becomes "", so an empty comment keeps the comment row in the default text
         * color.
         */
        private String getCommentText() {
            String comment = OrderFacade.getInstance().getUncreatedOrder().getComment();
            return comment != null ? comment : "";
        }

        private void setEditClickListeners(final EditText editText) {
            editText.setOnClickListener(v -> selectAllOnClick(editText, v));
            editText.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(editText, v, hasFocus));
        }

        /**
         * Clearing focus and then requesting it again fires the focus listener, so a tap on a
         * field that is already focused still selects all of its text.
         */
        private static void selectAllOnClick(EditText editText, View view) {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        /**
         * Selects the whole number when the field gains focus, so typing replaces it instead of
         * adding to it.
         */
        private static void selectAllOnFocus(EditText editText, View view, boolean hasFocus) {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        }

        /**
         * Set once per holder, so addKeyboardLayoutListener never stacks a second listener.
         */
        private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

        private void addKeyboardLayoutListener(EditText editText) {
            if (this.keyboardLayoutListener != null) {
                return;
            }
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> hideKeyboardOnLayout(editText);
            this.keyboardLayoutListener = layoutListener;
            // The listener follows the field's window attachment. It is added on attach and
            // removed on detach, so a detached row holds no global layout listener.
            editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });
            // A field that is already attached won't get an attach callback, so the listener is
            // added directly.
            if (editText.isAttachedToWindow()) {
                editText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        /**
         * Checks the root view. When the keyboard is not judged open, the field gives up focus,
         * for example after the keyboard is dismissed with the back key.
         */
        private void hideKeyboardOnLayout(EditText editText) {
            if (!isKeyboardShown(editText.getRootView())) {
                clearFocusAndHideKeyboard(editText);
            }
        }

        private void hideSoftInput(View view) {
            if (view != null) {
                // Uses the view's window token. A view not attached to a window has no token, and
                // then nothing is hidden.
                InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * Switching focusable off clears focus from the field itself. Switching it back on lets a
         * later tap focus it again. The decor view is also cleared when the context is a
         * BaseActivity2.
         */
        private void clearFocusAndHideKeyboard(EditText editText) {
            if (editText != null) {
                Context context = RequirementsAdapter.this.context;
                if (context instanceof BaseActivity2) {
                    Window window = ((BaseActivity2) context).getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            decorView.clearFocus();
                        }
                    }
                }
                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        /**
         * Decimal values start from the float's string form. When the locale separator is "." or
         * is already present, that text is used as is. Otherwise the dot is swapped for the
         * separator, for example "2.5" becomes "2,5" with ",". Whole values are shown as plain
         * digits, converted to Arabic digits in right-to-left layouts.
         */
        private void updateNumberText(Requirement requirement, EditText numberInput, String decimalSeparator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                String formatNumberText;
                if (value.isDecimalValue()) {
                    String token = String.valueOf((float) value.getDecimalValue());
                    if (TextUtils.isEmpty(token) || token.contains(decimalSeparator) || decimalSeparator.equalsIgnoreCase(".")) {
                        formatNumberText = NumberUtils2.replaceArabicDecimalSeparator(token);
                    } else {
                        String decimal = token.replaceAll("[.]", decimalSeparator);
                        int decIndex = decimal.indexOf(decimalSeparator);
                        String decimalNumbers = decimal.substring(decIndex + 1);
                        if (decimalNumbers.length() < value.getTypeNumFracLen()) {
                            int decimalPlaceDiff = value.getTypeNumFracLen() - decIndex;
                            String zero = TextHelper.repeat("0", decimalPlaceDiff);
                            decimal += zero;
                        }
                        formatNumberText = NumberUtils2.replaceArabicDecimalSeparator(decimal);
                    }
                } else {
                    long longValue = value.getNumberValue();
                    if (SystemUtils.isLeftToRight()) {
                        formatNumberText = NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(longValue));
                    } else {
                        formatNumberText = NumberUtils2.latinToArabicDigits(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(longValue)));
                    }
                }
                numberInput.setText(formatNumberText);
            }
        }

        private void formatNumberText(Requirement requirement, EditText numberInput) {
            String numberText;
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float fractional = (float) value.getDecimalValue();
                        String fractionalNumbers = String.valueOf(fractional);
                        // A value with fraction digits is shown through FractionFormatter using
                        // that many digits. A whole value like 4.0 goes through integerFormat as
                        // "4".
                        int countDecimalPlaces = NumberUtils2.countDecimalPlaces(fractional);
                        if (countDecimalPlaces > 0) {
                            getDecimalFormat(RequirementsAdapter.this).setMinimumFractionDigits(0);
                            numberInput.setText(NumberUtils2.replaceArabicDecimalSeparator(new FractionFormatter(getDecimalFormat(RequirementsAdapter.this), countDecimalPlaces).formatWithDigitsOf(fractionalNumbers, fractional)));
                            return;
                        }
                        numberInput.setText(NumberUtils2.replaceArabicDecimalSeparator(getIntegerFormat(RequirementsAdapter.this).format((int) fractional)));
                        return;
                    }
                    numberInput.setText(NumberUtils2.replaceArabicDecimalSeparator(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(requirement.getValue().getNumberValue()))));
                    return;
                }
                // For non-decimal values, a non-zero decimal value is shown truncated to a long,
                // for example 7.9 as "7". Otherwise the long value is shown, in Arabic digits in
                // right-to-left layouts.
                double decimalValue = value.getDecimalValue();
                if (decimalValue != 0.0) {
                    numberInput.setText(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf((long) decimalValue)));
                    return;
                }
                long longValue = value.getNumberValue();
                if (SystemUtils.isLeftToRight()) {
                    numberText = NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(longValue));
                } else {
                    numberText = NumberUtils2.latinToArabicDigits(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(longValue)));
                }
                numberInput.setText(numberText);
            }
        }

        /**
         * getDimension returns pixels. Example: a screen width of 1080, a control size of 96 and a
         * small margin of 16 give 540 - 192 - 64 = 284 px as the widest the number text may grow.
         */
        private void setMaxTextWidth(EditText numberInput) {
            int controlWidth = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int screenWidth = ScreenUtils.getScreenWidth();
            int maxTextWidth = (screenWidth / 2) - (controlWidth * 2) - (((int) context.getResources().getDimension(R.dimen.small_margin)) * 4);
            numberInput.setMaxWidth(maxTextWidth);
        }

        /**
         * Runs after every text change, including the setText calls from stepping and from the
         * first format. Each change parses the normalized text as a double or a long, stores it at
         * the bind-time position, restyles, and persists.
         */
        private void addValueWatcher(final Requirement requirement, final int position, EditText textEdit) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (getRequirementsOf(RequirementsAdapter.this) != null) {
                        String textValue;
                        // In right-to-left layouts the digits are turned back to Latin before
                        // parsing, since the field may show Arabic digits.
                        if (SystemUtils.isRightToLeft()) {
                            textValue = NumberUtils2.arabicToLatinDigits(getTextOf(RequirementViewHolder.this, s));
                        } else {
                            textValue = getTextOf(RequirementViewHolder.this, s);
                        }
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseDoubleSafe(textValue));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseLongSafe(textValue));
                        }
                        getRequirementsOf(RequirementsAdapter.this).set(position, requirement);
                        int textColor = getTextColorOf(RequirementViewHolder.this, requirement);
                        Typeface typeface = getTypefaceOf(RequirementViewHolder.this, textColor);
                        if (getTitleViewOf(RequirementViewHolder.this).getCurrentTextColor() != textColor) {
                            getTitleViewOf(RequirementViewHolder.this).setTextColor(textColor);
                        }
                        if (typeface != null) {
                            getTitleViewOf(RequirementViewHolder.this).setTypeface(typeface);
                        }
                        if (textEdit.getCurrentTextColor() != textColor) {
                            textEdit.setTextColor(textColor);
                        }
                        persistRequirement(RequirementsAdapter.this, requirement);
                    }
                }
            });
        }

        public static TextView getTitleViewOf(RequirementViewHolder holder) {
            return holder.titleView;
        }

        public static String getTextOf(RequirementViewHolder holder, Editable editable) {
            return holder.normalizeInput(editable);
        }

        public static int getTextColorOf(RequirementViewHolder holder, Requirement requirement) {
            return holder.getTextColor(requirement);
        }

        public static Typeface getTypefaceOf(RequirementViewHolder holder, int textColor) {
            return holder.getTypeface(textColor);
        }

        /**
         * Drops all whitespace and grouping separators, turns commas into dots and cuts one
         * trailing dot unless it is the only character. For example "1 234,5" becomes "1234.5",
         * "12," becomes "12" and "." stays ".".
         */
        private String normalizeInput(Editable editable) {
            String normalized = editable.toString().trim().replaceAll("[\\s]", "").replace(NumberUtils2.getGroupingSeparator2(), "").replaceAll("[,]", ".");
            return ((normalized.length() > 1 && normalized.endsWith(".")) || normalized.endsWith(",")) ? normalized.substring(0, normalized.length() - 1) : normalized;
        }

        /**
         * Enabled checked image in PARAMS mode, disabled checked image in the other modes.
         */
        private Drawable getCheckDrawable() {
            if (getMode(RequirementsAdapter.this) == Mode.PARAMS) {
                return getCheckedDrawable();
            }
            return getDisabledCheckedDrawable();
        }

        /**
         * Acts in onTextChanged. Each keystroke stores the trimmed text and persists it, and the
         * 250 ms debounce later collapses a burst of typing into a single selection event.
         */
        private void addTextWatcher(final Requirement requirement, EditText textEdit, int position) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Storing is skipped while the list is null, but the title is still restyled
                    // from the requirement's current value.
                    if (getRequirementsOf(RequirementsAdapter.this) != null) {
                        String value = s.toString().trim();
                        requirement.getValue().setCurrentValue(value);
                        getRequirementsOf(RequirementsAdapter.this).set(position, requirement);
                        persistRequirement(RequirementsAdapter.this, requirement);
                    }
                    int textColor = getTextColorOf(RequirementViewHolder.this, requirement);
                    Typeface typeface = getTypefaceOf(RequirementViewHolder.this, textColor);
                    if (getTitleViewOf(RequirementViewHolder.this).getCurrentTextColor() != textColor) {
                        getTitleViewOf(RequirementViewHolder.this).setTextColor(textColor);
                        if (typeface != null) {
                            getTitleViewOf(RequirementViewHolder.this).setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Decimal fields get FixedSeparatorsFilter, and whole-number fields get a digits filter
         * whose extra characters are the grouping separator, plus "-" when negatives are allowed.
         * For example, grouping " " with negatives allowed gives "- ". The NumberTextWatcher is
         * added only in left-to-right layouts, with the fraction length for decimal fields and 0
         * for whole numbers.
         */
        private void applyNumberFilters(Requirement requirement, EditText numberInput, String decimalSeparator, String groupingSeparator) {
            if (requirement.getValue().isDecimalValue()) {
                numberInput.setFilters(new InputFilter[]{new FixedSeparatorsFilter()});
                if (SystemUtils.isLeftToRight()) {
                    numberInput.addTextChangedListener(new NumberTextWatcher(numberInput, groupingSeparator, decimalSeparator, requirement.getValue().getTypeNumFracLen(), requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                    return;
                }
                return;
            }
            String separators = requirement.getValue().negativeValuesAllowed() ? "-" + groupingSeparator : groupingSeparator;
            ConfigurableDigitsFilter configurableDigitsFilter = new ConfigurableDigitsFilter();
            configurableDigitsFilter.setSeparators(separators);
            numberInput.setFilters(new InputFilter[]{configurableDigitsFilter});
            if (SystemUtils.isLeftToRight()) {
                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput, groupingSeparator, decimalSeparator, 0, requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
            }
        }

        /**
         * In PARAMS mode, an untouched value uses the default color. Untouched means a false
         * boolean, an empty non-null string, or a number, list or date value that isChanged
         * reports as unchanged. Other values use primary, or the selected color in night mode.
         * Link rows use primary only in PARAMS mode when the comment or the dial number has text.
         * A null requirement uses the default color.
         */
        private int getTextColor(Requirement requirement) {
            int textColor;
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (getMode(RequirementsAdapter.this) == Mode.PARAMS && ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()) || ((valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty()) || ((valueType == Requirement.ValueType.NUM || valueType == Requirement.ValueType.NUM_LIST || valueType == Requirement.ValueType.ENUM || valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) && !value.isValueChanged())))) {
                        textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
                    } else {
                        textColor = ContextCompat.getColor(context, SystemUtils.isNightMode() ? R.color.attrs_selected_text_color : R.color.primary_text_color);
                    }
                } else if (getMode(RequirementsAdapter.this) != Mode.PARAMS || ((!isCommentRow(requirement) || getCommentText().isEmpty()) && (!isPhoneRow(requirement) || getPhoneNumber().isEmpty()))) {
                    textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
                } else {
                    textColor = ContextCompat.getColor(context, R.color.primary_text_color);
                }
            } else {
                textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
            }
            return textColor;
        }

        private Typeface getTypeface(int textColor) {
            // Matches on the resolved color int, so only the default color gets the light face.
            // Every other color gets the regular face.
            if (textColor == ContextCompat.getColor(context, R.color.attrs_default_text_color)) {
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            }
            return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }

    /**
     * Static bridges so the holder can reach the adapter's private members. Each one forwards
     * unchanged.
     */
    public static void persistRequirement(RequirementsAdapter adapter, Requirement requirement) {
        adapter.saveRequirementToDatabase(requirement);
    }

    public static boolean isStatusOrHistoryMode(RequirementsAdapter adapter) {
        return adapter.isStatusOrHistory();
    }

    /**
     * Gravity.END is right in left-to-right layouts and left in right-to-left layouts.
     */
    public static void alignTextRightOf(RequirementsAdapter adapter, EditText editText) {
        adapter.alignTextRight(editText);
    }

    public static void removeRightMarginOf(RequirementsAdapter adapter, View view) {
        adapter.removeRightMargin(view);
    }

    public static void removeRightPaddingOf(RequirementsAdapter adapter, View view) {
        adapter.removeRightPadding(view);
    }

    public static void attachTouchListener(RequirementsAdapter adapter, View view, int position) {
        adapter.attachRepeatTouchListener(view, position);
    }

    public static void dispatchValueStep(RequirementsAdapter adapter, Requirement requirement, int position) {
        adapter.notifyValueStep(requirement, position);
    }

    /**
     * The three click helpers all call onItemClick the same way. Special rows pass their id (-100
     * or -200) in place of a position.
     */
    public static void clickListenerForDate(RequirementsAdapter adapter, View view, int position) {
        adapter.onItemClick(view, position);
    }

    public static void clickListenerForText(RequirementsAdapter adapter, View view, int position) {
        adapter.onItemClick(view, position);
    }

    public static void clickListenerForNumber(RequirementsAdapter adapter, View view, int position) {
        adapter.onItemClick(view, position);
    }

    public static String formatTemplateTextOf(RequirementsAdapter adapter, String input) {
        return adapter.formatTemplateText(input);
    }

    public static DecimalFormat getDecimalFormat(RequirementsAdapter adapter) {
        return adapter.decimalFormat;
    }

    public static DecimalFormat getIntegerFormat(RequirementsAdapter adapter) {
        return adapter.integerFormat;
    }

    public static boolean isSpecialRowIdOf(RequirementsAdapter adapter, int itemId) {
        return adapter.isSpecialRowId(itemId);
    }

    public static RequirementsAdapter2.Mode getMode(RequirementsAdapter adapter) {
        return adapter.mode;
    }

    public static List getRequirementsOf(RequirementsAdapter adapter) {
        return adapter.requirements;
    }

    private void removeRightMargin(View view) {
        if (view != null) {
            // Requires the view's layout params to be MarginLayoutParams, because the cast fails
            // for any other type.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.rightMargin = 0;
            view.setLayoutParams(marginLayoutParams);
            view.requestLayout();
        }
    }

    private void alignTextRight(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Clears only the right padding and keeps the left, top and bottom values. Views that are not
     * TextViews are left unchanged.
     */
    private void removeRightPadding(View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    private void attachRepeatTouchListener(final View view, final int position) {
        // A null view or a negative position gets no touch listener.
        if (view != null && position >= 0) {
            view.setOnTouchListener((touchedView, event) -> scheduleScrollToPosition(position, touchedView, event));
        }
    }

    /**
     * Sends the bind-time position. Nothing is sent while no listener is set.
     */
    private void notifyValueStep(Requirement requirement, int position) {
        if (this.listener != null) {
            this.listener.onValueStep(requirement, position);
        }
    }

    private void subscribeToRequirementSelections() {
        if (this.subscriptions != null) {
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            // debounce emits only after 250 ms without a new edit, so two requirements edited
            // within that window deliver only the later one. Delivery is moved to the main thread,
            // and errors are logged instead of reaching the listener.
            Disposable subscription = this.database.debounce(250L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(newValue -> {
                RequirementsAdapter.this.dispatchRequirementSelected((Requirement) newValue);
            }, error -> {
                errorLogger.logError((Throwable) error);
            });
            // Adding to the caller's bag ties this subscription's lifetime to that bag.
            this.subscriptions.add(subscription);
        }
    }
}
