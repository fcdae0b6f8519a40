/*
 * Shows a list of Requirement items as RecyclerView rows and writes the user's edits back into
 * them. Real requirements get a row type from their value type's ordinal (checkbox, number
 * stepper, list-style value row or text field). The pseudo-rows that ensureSpecialRequirements
 * adds for the order comment (-100) and the other phone (-200) use their id as the type and become
 * link rows. Row handlers store the new value in the Requirement and in the list, then push it
 * into changeSubject, which subscribeChanges debounces and hands to listener.onRequirementUpdated
 * on the main thread. Click, toggle and step handlers are wired only in Mode.PARAMS; STATUS and
 * HISTORY rows show their values flush right.
 */
package app.ui;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.ui.RequirementsAdapter2.Mode;
import app.ui.RequirementsAdapter2.StepDirection;
import app.ui.base.BaseCustomView;
import app.ui.base.ConfigurableDigitsFilter;
import app.ui.base.FixedSeparatorsFilter;
import app.ui.base.NumberTextWatcher;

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

import config.AuthManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import language.LanguageManager;

import logging.ErrorLogger;

import menu.RequirementsView;

import jaldato.JaldaToRepository;

import ui.attributes.views.AttributeCheckboxView;
import ui.attributes.views.AttributeListView;
import ui.attributes.views.AttributeNumberView;
import ui.attributes.views.AttributeTextView;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.core.content.ContextCompat;
import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;

public class RequirementsAdapter4 extends CheckboxDrawableCache {
    /**
     * Null until setMode is called; a null mode fails both the PARAMS checks and
     * isStatusOrHistory, so rows then get neither editing handlers nor the right-edge layout
     * changes.
     */
    public Mode mode;
    /**
     * Held by reference, not copied, so ensureSpecialRequirements and the row watchers insert and
     * set items in the caller's own list.
     */
    public List<Requirement> requirements;

    /**
     * Pseudo-rows are added only in UNCREATED_ORDER. setOrderState does not re-run
     * ensureSpecialRequirements, so a new state must be set before setRequirements for it to
     * affect which rows are added.
     */
    public RequirementsView.WorkMode orderState = RequirementsView.WorkMode.UNCREATED_ORDER;
    /**
     * The change subscription is added here, so whoever owns this composite ends it by disposing
     * it.
     */
    public CompositeDisposable disposables;
    /**
     * Checked for null at every use; while it is null, emitRequirementChange drops changes instead
     * of holding them for later.
     */
    public RequirementListener listener;
    /**
     * A PublishSubject replays nothing, so any change emitted before subscribeChanges has run is
     * lost.
     */
    public final PublishSubject<Requirement> changeSubject = PublishSubject.create();
    public final DecimalFormat integerFormat = NumberUtils.getIntegerFormat();
    /**
     * Shared by every row. formatValueText sets its minimum fraction digits to 0, and that setting
     * stays for later uses in bindNumberListValue.
     */
    public final DecimalFormat decimalFormat = NumberUtils.getGroupedFormat();
    /**
     * Stays null until the adapter is attached, and while it is null onTouchScroll posts no
     * scroll.
     */
    public RecyclerView recyclerView;
    /**
     * The stored context's type decides what applyLocaleToContext and resetFocus do: only an
     * Application or an AppCompatActivity gets the locale update, and only an activity has its
     * window focus cleared.
     */
    public RequirementsAdapter4(Context c) {
        this.context = c;
    }

    /**
     * An offset of 0 puts the row's top edge at the top of the list.
     */
    public static void scrollToPosition(LinearLayoutManager layoutManager, int position) {
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * STATUS and HISTORY are the read-only display modes; in them the value views lose their right
     * margin and padding so the values sit at the row's edge.
     */
    private boolean isStatusOrHistory() {
        return mode == Mode.STATUS || mode == Mode.HISTORY;
    }

    /**
     * Row clicks reach the host only through here; with no listener set, the click is ignored.
     */
    private void dispatchRequirementClick(Requirement requirement, int position) {
        if (listener != null) {
            listener.onRequirementClick(requirement, position);
        }
    }

    /**
     * Gravity.END follows the layout direction, so in right-to-left layouts the text goes to the
     * left edge.
     */
    private void alignTextRight(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Sets the right margin to 0 and requests a new layout so the change shows at once. The view's
     * layout params are cast to MarginLayoutParams.
     */
    private void removeRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = 0;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Only the right padding becomes 0; the left, top and bottom padding are kept. An EditText
     * passes the check because it is a TextView.
     */
    private void removeRightPadding(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    /**
     * Reverses getItemViewType, which returns ValueType.ordinal(). This fixed table therefore has
     * to follow the declared order of ValueType: 0 is BOOL through 6 is DATE_TIME. Any other
     * number, including -100, -200 and -1, gives null, which onCreateViewHolder turns into a link
     * row.
     */
    private Requirement.ValueType valueTypeFor(int viewType) {
        switch (viewType) {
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

    // Adds the pseudo-rows for the order comment (-100) and the other phone (-200).
    public final void ensureSpecialRequirements() {
        // A null list is replaced by a new empty one, so pseudo-rows can be added even when no
        // requirements were given.
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        if (orderState == RequirementsView.WorkMode.UNCREATED_ORDER) {
            // Both pseudo-rows are skipped when JaldaToRepository reports that a bundle can be
            // created. The contains check stops a second call from adding the row again, so it
            // relies on Requirement.equals matching a new instance that has the same id.
            if (OrderFacade.getInstance().isCommentAllowed() && !JaldaToRepository.getInstance().canCreateBundle()) {
                Requirement commentRequirement = new Requirement();
                commentRequirement.setRequirementId(-100);
                if (!requirements.contains(commentRequirement)) {
                    requirements.add(0, commentRequirement);
                }
            }
            if (OrderFacade.getInstance().isNotFriendOrder() && !JaldaToRepository.getInstance().canCreateBundle()) {
                Requirement phoneRequirement = new Requirement();
                phoneRequirement.setRequirementId(-200);
                if (!requirements.contains(phoneRequirement)) {
                    // The phone row goes after the comment row when comments are allowed. Example:
                    // with requirements [A, B], comments allowed and a not-friend order, the list
                    // becomes [-100, -200, A, B]; without comments it becomes [-200, A, B].
                    requirements.add(OrderFacade.getInstance().isCommentAllowed() ? 1 : 0, phoneRequirement);
                }
            }
        }
    }

    /**
     * Formats a raw phone number with the signed-in user's phone mask. The mask's HASH characters
     * are replaced by UNDERSCORE so PhoneNumberUnderscoreSlotsParser reads them as digit slots.
     * With no stored mask, the predefined Russian phone number slots are used. A terminated mask
     * takes no input past its last slot. Returns null for null or empty text.
     */
    @Nullable
    public final String translateText(String text) {
        if (!TextUtils.isEmpty(text)) {
            String phoneMask = AuthManager.getInstance().getFormattedPhone();
            Mask protocol = MaskImpl.createTerminated(phoneMask == null
                    ? PredefinedSlots.RUS_PHONE_NUMBER
                    : new PhoneNumberUnderscoreSlotsParser()
                            .parseSlots(phoneMask.replace(PhoneNumberHelper.HASH, PhoneNumberHelper.UNDERSCORE)));
            protocol.insertFront(text);
            return protocol.toString();
        }
        return null;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty one, so the RecyclerView shows no rows before
        // setRequirements.
        return requirements != null ? requirements.size() : 0;
    }

    public final boolean isSpecialId(int requirementId) {
        return requirementId == -100 || requirementId == -200;
    }

    @Override
    public int getItemViewType(int position) {
        if (requirements != null) {
            Requirement requirement = requirements.get(position);
            if (requirement != null) {
                return requirement.isRequirement()
                        ? requirement.getValue().getValueType().ordinal()
                        : (int) requirement.getRequirementId();
            }
        }
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The view is kept so onTouchScroll can reach its LinearLayoutManager; the cast there
        // assumes a linear layout manager.
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    // Scrolls the touched row to the top after a short delay.
    public final boolean onTouchScroll(int position, View view, MotionEvent event) {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // The no-argument Handler uses the looper of the calling thread, here the UI
                // thread that delivers touch events.
                new Handler().postDelayed(() -> scrollToPosition(layoutManager, position), 500L);
            }
        }
        return false;
    }

    /**
     * Called from the debounced stream; a null requirement or a missing listener ends the update
     * silently.
     */
    public final void dispatchRequirementUpdated(@Nullable Requirement requirement) {
        if (requirement != null && listener != null) {
            listener.onRequirementUpdated(requirement);
        }
    }

    public final void emitRequirementChange(Requirement requirement) {
        if (listener != null) {
            // Only the last value in a burst of emissions reaches dispatchRequirementUpdated,
            // because subscribeChanges debounces this subject.
            changeSubject.onNext(requirement);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a RequirementViewHolder, so the cast holds for
        // holders from onCreateViewHolder.
        bindRequirement((RequirementViewHolder) holder, position);
    }

    public void bindRequirement(RequirementViewHolder holder, int position) {
        if (requirements != null) {
            // The bind methods add text watchers and layout listeners without removing older ones.
            // Keeping the holder out of the recycled pool stops its view from being handed to
            // another row with those handlers still attached.
            holder.setIsRecyclable(false);
            holder.bind(requirements.get(position), position);
        }
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Typed rows are built from the value type; NUM_LIST, ENUM, DATE and DATE_TIME all use the
        // same list-style view, which the holder reads through the same view ids.
        Requirement.ValueType valueType = valueTypeFor(viewType);
        BaseCustomView view;
        if (valueType != null) {
            switch (valueType) {
                case BOOL:
                    view = new AttributeCheckboxView(context);
                    break;
                case NUM:
                    view = new AttributeNumberView(context);
                    break;
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    view = new AttributeListView(context);
                    break;
                case STR:
                    view = new AttributeTextView(context);
                    break;
                default:
                    view = null;
                    break;
            }
        } else {
            // Updates the context's resources to the app's current locale before the link view is
            // built, so the link row is built under the chosen language.
            applyLocaleToContext();
            LinkToOtherViewView linkView = new LinkToOtherViewView(context);
            view = linkView;
            linkView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
            // Only -100 and -200 get a text resource; any other unknown type, such as -1, gets a
            // link row with no text set.
            if (viewType == -100) {
                linkView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                linkView.setTextResource(R.string.menu_select_other_phone_desc);
            }
            linkView.setArrowColor(R.color.accent);
        }
        // Rows fill the list's width and take the height of their content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RequirementViewHolder(view, viewType);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Each call subscribes again, so calling it twice delivers every change twice. It must run
     * before edits start, since changeSubject keeps nothing for late subscribers.
     */
    public void setDisposables(CompositeDisposable disposables) {
        this.disposables = disposables;
        subscribeChanges();
    }

    /**
     * The pseudo-rows are added straight into the given list. Nothing here notifies the
     * RecyclerView, so a caller swapping lists on a shown adapter has to do that.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        ensureSpecialRequirements();
    }

    public void setListener(RequirementListener listener) {
        this.listener = listener;
    }

    /**
     * Locale.setDefault changes the default locale of the whole process, not just this view. The
     * new Configuration carries only the locale and is applied to the base context's resources
     * with their current display metrics.
     */
    public final void applyLocaleToContext() {
        if (context instanceof Application) {
            Application application = (Application) context;
            Locale locale = LanguageManager.getInstance().getCurrentLocale();
            Configuration configuration = new Configuration();
            Locale.setDefault(locale);
            configuration.locale = locale;
            DisplayMetrics metrics = application.getBaseContext().getResources().getDisplayMetrics();
            application.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        } else if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            Locale locale = LanguageManager.getInstance().getCurrentLocale();
            Configuration configuration = new Configuration();
            Locale.setDefault(locale);
            configuration.locale = locale;
            DisplayMetrics metrics = activity.getBaseContext().getResources().getDisplayMetrics();
            activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Replaces any touch listener the view had before. A null view or a negative position leaves
     * the view unchanged.
     */
    public final void enableScrollOnTouch(View view, int position) {
        if (view != null && position >= 0) {
            view.setOnTouchListener((touchedView, event) -> RequirementsAdapter4.this.onTouchScroll(position, touchedView, event));
        }
    }

    public void setOrderState(RequirementsView.WorkMode orderState) {
        this.orderState = orderState;
    }

    /**
     * Without disposables nothing subscribes and no change reaches the listener. The debounce
     * covers the whole stream, not each requirement: if one row is toggled and another edited
     * within 250 ms, only the second requirement is delivered. Results are observed on the main
     * thread. An error is logged and, as in any Rx stream, ends the subscription.
     */
    public final void subscribeChanges() {
        if (disposables != null) {
            Disposable disposable = changeSubject
                    .debounce(250L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(requirement -> dispatchRequirementUpdated(requirement),
                            throwable -> ErrorLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }
    }

    /**
     * onRequirementClick comes straight from row taps; onRequirementUpdated comes only through the
     * debounced change stream.
     */
    public interface RequirementListener {
        void onRequirementClick(Requirement requirement, int position);

        void onRequirementUpdated(Requirement requirement);
    }

    /**
     * Only the view fields for the holder's row type are looked up; the rest stay null, and the
     * bind methods check or rely on that per type.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView titleView;
        public TextView subTitleView;
        public EditText textEditText;
        public ImageView imageView;
        public TextView valueView;
        public ImageView arrowView;
        public View minusButton;
        public EditText numberEditText;
        public View plusButton;
        public View clickableView;
        private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

        public RequirementViewHolder(View rootView, int viewType) {
            super(rootView);
            // Pseudo-rows use the link view's ids and return early, so every value field stays
            // null for them.
            if (isSpecialId(viewType)) {
                this.rootView = rootView.findViewById(R.id.link_root);
                this.titleView = rootView.findViewById(R.id.link_view);
                this.subTitleView = rootView.findViewById(R.id.sub_title);
                return;
            }
            this.rootView = rootView.findViewById(R.id.root);
            this.titleView = rootView.findViewById(R.id.attr_name);
            if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                imageView = rootView.findViewById(R.id.image_view);
            } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                minusButton = rootView.findViewById(R.id.value_minus);
                numberEditText = rootView.findViewById(R.id.number_value);
                plusButton = rootView.findViewById(R.id.value_plus);
                clickableView = rootView.findViewById(R.id.attr_clickable);
            } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()) {
                valueView = rootView.findViewById(R.id.attr_value);
                arrowView = rootView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.ENUM.ordinal()) {
                valueView = rootView.findViewById(R.id.attr_value);
                arrowView = rootView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.DATE.ordinal()) {
                valueView = rootView.findViewById(R.id.attr_value);
                arrowView = rootView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                valueView = rootView.findViewById(R.id.attr_value);
                arrowView = rootView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                textEditText = rootView.findViewById(R.id.attr_text);
                clickableView = rootView.findViewById(R.id.attr_clickable);
            }
        }

        /**
         * A missing value or a null current value hides the checkbox with INVISIBLE, which keeps
         * its space in the row, and binds no click.
         */
        private void bindBooleanValue(Requirement requirement, int position) {
            if (imageView != null) {
                if (requirement.getValue() == null || requirement.getValue().getCurrentValue() == null) {
                    imageView.setVisibility(View.INVISIBLE);
                    return;
                }
                updateImage(requirement);
                bindImageClick(requirement, position);
            }
        }

        /**
         * The checked image depends on the mode through selectedDrawable, so a checked box looks
         * different outside PARAMS.
         */
        private void updateImage(Requirement requirement) {
            if (requirement.getValue().getBooleanValue()) {
                Drawable checkedDrawable = selectedDrawable();
                imageView.setImageDrawable(checkedDrawable);
            } else {
                imageView.setImageDrawable(getUncheckedDrawable());
            }
        }

        /**
         * Outside PARAMS no click listener is set, so the checkbox cannot be toggled there.
         */
        private void bindImageClick(Requirement requirement, int position) {
            if (mode == Mode.PARAMS) {
                imageView.setOnClickListener(view -> toggleBoolean(requirement, position, view));
            }
        }

        /**
         * A step button gets its listener only when all parts are present; any null leaves the
         * button without a handler.
         */
        private void bindStepButton(View button, EditText editText, StepDirection direction, Requirement requirement, String decimalSeparator) {
            if (button != null && editText != null && direction != null && requirement != null && requirement.getValue() != null) {
                button.setOnClickListener(view -> stepNumber(requirement, direction, editText, decimalSeparator, view));
            }
        }

        /**
         * The title's typeface follows the value colour: light when the value counts as unset in
         * PARAMS.
         */
        private void bindDateValue(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int color = resolveTextColorFor(requirement);
                Typeface typeface = createTypeface(color);
                valueView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
                Requirement.Value value = requirement.getValue();
                OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.DATE) {
                        // The stored number is treated as epoch milliseconds; 0 or a negative
                        // value shows a dash instead of a date.
                        long dateValue = value.getNumberValue();
                        if (dateValue > 0L) {
                            Date date = new Date();
                            date.setTime(dateValue);
                            String formatted = orderTimeManager.formatDate(date, "dd.MM.yyyy");
                            valueView.setText(formatted);
                        } else {
                            valueView.setText("—");
                        }
                    } else if (valueType == Requirement.ValueType.DATE_TIME) {
                        long dateValue = value.getNumberValue();
                        if (dateValue > 0L) {
                            Date date = new Date();
                            date.setTime(dateValue);
                            // Whether seconds are shown is decided per value, giving either a
                            // "HH:mm:ss" or an "HH:mm" time after the date.
                            if (value.isUseSecondsForDateTime()) {
                                String formatted = orderTimeManager.formatDate(date, "dd.MM.yyyy HH:mm:ss");
                                valueView.setText(formatted);
                            } else {
                                String formatted = orderTimeManager.formatDate(date, "dd.MM.yyyy HH:mm");
                                valueView.setText(formatted);
                            }
                        } else {
                            valueView.setText("—");
                        }
                    }
                    // The arrow that marks the row as a picker is shown only in PARAMS, where the
                    // row can be tapped.
                    if (mode == Mode.PARAMS) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                }
                if (isStatusOrHistory()) {
                    removeRightMargin(valueView);
                    removeRightPadding(valueView);
                }
            }
        }

        /**
         * Shows NUM_LIST values as numbers and ENUM values as text, coloured like the title, and
         * with a dash for an empty enum.
         */
        private void bindNumberListValue(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int color = resolveTextColorFor(requirement);
                Typeface typeface = createTypeface(color);
                valueView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        double numValue = value.getDecimalValue();
                        int intValue = (int) numValue;
                        // Whole numbers use integerFormat, so 3.0 shows as "3". Others keep the
                        // decimal places of the double itself.
                        if (numValue - intValue == 0.0D) {
                            valueView.setText(integerFormat.format(intValue));
                        } else {
                            String text = String.valueOf(numValue);
                            if (!TextUtils.isEmpty(text)) {
                                // The places come from the double's own string. Example: 2.50
                                // prints as "2.5", whose stripped scale is 1. A value above
                                // Integer.MAX_VALUE, such as 1.0E20, also lands here because the
                                // int cast clamps; stripping gives 1E+20 with scale -20, and
                                // Math.max turns that into 0.
                                int decimalPlaces = Math.max(0, new BigDecimal(text).stripTrailingZeros().scale());
                                FractionFormatter formatter = new FractionFormatter(decimalFormat, decimalPlaces);
                                valueView.setText(formatter.formatWithDigitsOf(text, numValue));
                            }
                        }
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        String currentValue = value.getStringValue();
                        // A translated value is preferred to the raw string whenever one exists,
                        // even when the raw string is empty.
                        String translated = value.getTranslatedCurrentValue();
                        if (translated != null) {
                            currentValue = translated;
                        }
                        if (TextUtils.isEmpty(currentValue)) {
                            currentValue = "—";
                        }
                        valueView.setText(currentValue);
                    }
                    if (mode == Mode.PARAMS) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                }
                if (isStatusOrHistory()) {
                    removeRightMargin(valueView);
                    removeRightPadding(valueView);
                }
            }
        }

        // Cuts the text to maxLines once laid out and ends it with an ellipsis.
        private void limitLines(TextView textView, int maxLines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so it runs once per call; each bind adds a
                    // new one for the next layout.
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (textView.getLineCount() > maxLines) {
                        // getLineEnd gives the index just after the last allowed line. It is cut
                        // back by maxLines more characters to make room for the ellipsis. Example:
                        // with maxLines 2 and a line end of 40, the first 38 characters are kept,
                        // trimmed, and "…" is added.
                        int index = textView.getLayout().getLineEnd(maxLines - 1);
                        String text = textView.getText().subSequence(0, index - maxLines).toString().trim() + "…";
                        textView.setText(text);
                        textView.setLines(maxLines);
                    } else {
                        // Text that fits is fixed to its own line count, so the view is exactly as
                        // tall as its lines.
                        textView.setLines(textView.getLineCount());
                    }
                }
            });
        }

        /**
         * Binds a number row: step buttons in PARAMS, input filters, the formatted value and a
         * watcher that writes edits back. The number watcher is added after formatValueText, so
         * setting the first text does not store a value or emit a change.
         */
        private void bindNumberValue(Requirement requirement, View clickView, int position) {
            if (minusButton != null && numberEditText != null && plusButton != null) {
                int color = resolveTextColorFor(requirement);
                Typeface typeface = createTypeface(color);
                numberEditText.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
                if (requirement.getValue() != null) {
                    String decimalSeparator = NumberUtils2.getDecimalSeparator2();
                    String groupingSeparator = NumberUtils2.getGroupingSeparator2();
                    // Outside PARAMS the minus and plus buttons are hidden with GONE, removing
                    // them from the row.
                    if (mode == Mode.PARAMS) {
                        bindStepButton(minusButton, numberEditText, StepDirection.SUB, requirement, decimalSeparator);
                    } else {
                        minusButton.setVisibility(View.GONE);
                    }
                    if (mode == Mode.PARAMS) {
                        bindStepButton(plusButton, numberEditText, StepDirection.ADD, requirement, decimalSeparator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }
                    bindEditClicks(numberEditText);
                    limitEditWidth(numberEditText);
                    setNumberFilters(requirement, numberEditText, decimalSeparator, groupingSeparator);
                    formatValueText(requirement, numberEditText);
                    addNumberWatcher(requirement, position, numberEditText);
                    if (mode == Mode.PARAMS && clickView != null) {
                        clickView.setOnClickListener(view -> onItemClick(requirement, position, view));
                    }
                    if (isStatusOrHistory()) {
                        alignTextRight(numberEditText);
                        removeRightMargin(numberEditText);
                        removeRightPadding(numberEditText);
                    }
                }
                // Runs even when the value is null, so touching the field still scrolls its row to
                // the top.
                enableScrollOnTouch(numberEditText, position);
            }
        }

        /**
         * Both Done and Next clear focus and hide the keyboard. It returns true for every action,
         * so the editor's default action, such as moving to the next field on Next, does not run.
         */
        public final boolean onEditorAction(EditText editText, TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                resetFocus(editText);
                hideKeyboard(textView);
            }
            return true;
        }

        /**
         * The textView passed in is the row title; it takes the value colour and typeface. An
         * empty stored value leaves the field's current text as it is. The string watcher is added
         * after the first setText, so filling the field does not emit a change.
         */
        private void bindStringValue(Requirement requirement, TextView textView, EditText editText, View clickView, int position) {
            if (requirement != null && requirement.getValue() != null && editText != null) {
                int color = resolveTextColorFor(requirement);
                Typeface typeface = createTypeface(color);
                textView.setTextColor(color);
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
                String value = requirement.getValue().getStringValue();
                if (!TextUtils.isEmpty(value)) {
                    editText.setText(value);
                }
                addStringWatcher(requirement, editText, position);
                if (mode == Mode.PARAMS && clickView != null) {
                    clickView.setOnClickListener(view -> onStringItemClick(requirement, position, view));
                }
                // setFilters replaces any filters the field had and caps its length at the value's
                // maximum string length.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});
                if (isStatusOrHistory()) {
                    removeRightMargin(editText);
                    removeRightPadding(editText);
                }
                editText.setOnEditorActionListener((view, actionId, event) -> onEditorAction(editText, view, actionId, event));
                enableScrollOnTouch(editText, position);
            }
        }

        /**
         * Clearing and then requesting focus before selectAll makes a tap select the whole value
         * even when the field already has focus.
         */
        public static void selectAllOnClick(EditText editText, View view) {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        public static void selectAllOnFocus(EditText editText, View view, boolean hasFocus) {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        }

        /**
         * Used after an integer step. For a decimal value in a locale whose separator is not a
         * dot, the float's dot becomes that separator and zeros are added up to the value's
         * fraction length. Example: 2.5 with "," and a fraction length of 3 gives "2,500". Whole
         * values use Arabic digits in right-to-left layouts.
         */
        private void formatNumberText(Requirement requirement, EditText editText, String decimalSeparator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    String text = String.valueOf((float) value.getDecimalValue());
                    if (!TextUtils.isEmpty(text) && !text.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                        String replaced = text.replaceAll("[.]", decimalSeparator);
                        int separatorIndex = replaced.indexOf(decimalSeparator);
                        int decimals = replaced.substring(separatorIndex + 1).length();
                        int fraction = value.getTypeNumFracLen();
                        if (decimals < value.getTypeNumFracLen()) {
                            text = replaced + TextHelper.repeat("0", fraction - decimals);
                        } else {
                            text = replaced;
                        }
                        editText.setText(NumberUtils2.replaceArabicDecimalSeparator(text));
                    } else {
                        editText.setText(NumberUtils2.replaceArabicDecimalSeparator(text));
                    }
                } else {
                    long numberValue = value.getNumberValue();
                    if (SystemUtils.isLeftToRight()) {
                        editText.setText(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(numberValue)));
                    } else {
                        editText.setText(NumberUtils2.latinToArabicDigits(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(numberValue))));
                    }
                }
            }
        }

        private void formatValueText(Requirement requirement, EditText editText) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float decimalValue = (float) value.getDecimalValue();
                        String textValue = String.valueOf(decimalValue);
                        // With decimals the value goes through the shared grouped format with that
                        // many places; a whole value such as 5.0 shows as "5" through
                        // integerFormat.
                        int decimals = NumberUtils2.countDecimalPlaces(decimalValue);
                        if (decimals > 0) {
                            decimalFormat.setMinimumFractionDigits(0);
                            FractionFormatter formatter = new FractionFormatter(decimalFormat, decimals);
                            editText.setText(NumberUtils2.replaceArabicDecimalSeparator(formatter.formatWithDigitsOf(textValue, decimalValue)));
                        } else {
                            editText.setText(NumberUtils2.replaceArabicDecimalSeparator(integerFormat.format((int) decimalValue)));
                        }
                    } else {
                        editText.setText(NumberUtils2.replaceArabicDecimalSeparator(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(requirement.getValue().getNumberValue()))));
                    }
                } else {
                    // For a non-decimal value a non-zero decimal is shown first, cut to a whole
                    // number (7.9 shows as "7"). Only when it is 0 is the long value used, with
                    // Arabic digits in right-to-left layouts.
                    double decimalValue = value.getDecimalValue();
                    if (decimalValue != 0.0D) {
                        editText.setText(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf((long) decimalValue)));
                    } else {
                        long longValue = value.getNumberValue();
                        if (SystemUtils.isLeftToRight()) {
                            editText.setText(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(longValue)));
                        } else {
                            editText.setText(NumberUtils2.latinToArabicDigits(NumberUtils2.replaceArabicDecimalSeparator(String.valueOf(longValue))));
                        }
                    }
                }
            }
        }

        /**
         * The field may use half the screen width minus two step buttons and four small margins.
         * Example: a 1080 px screen, 96 px buttons and 8 px margins give 540 − 192 − 32 = 316 px.
         */
        private void limitEditWidth(EditText editText) {
            int buttonSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int availableWidth = ScreenUtils.getScreenWidth() / 2 - buttonSize * 2 - (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
            editText.setMaxWidth(availableWidth);
        }

        private void addNumberWatcher(Requirement requirement, int position, EditText editText) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    // The text is normalized and, in right-to-left layouts, converted back to
                    // Latin digits before parsing, then stored as a double or a long by the
                    // value's type. The result is written back at the position captured when the
                    // row was bound, and the title and field are recoloured before the change is
                    // emitted.
                    if (requirements != null) {
                        String value;
                        if (SystemUtils.isRightToLeft()) {
                            value = NumberUtils2.arabicToLatinDigits(normalizeNumber(text));
                        } else {
                            value = normalizeNumber(text);
                        }
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseDoubleSafe(value));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils2.parseLongSafe(value));
                        }
                        requirements.set(position, requirement);
                        int color = resolveTextColorFor(requirement);
                        Typeface typeface = createTypeface(color);
                        if (titleView.getCurrentTextColor() != color) {
                            titleView.setTextColor(color);
                        }
                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }
                        if (editText.getCurrentTextColor() != color) {
                            editText.setTextColor(color);
                        }
                        emitRequirementChange(requirement);
                    }
                }
            });
        }

        private void bindEditClicks(EditText editText) {
            editText.setOnClickListener(view -> selectAllOnClick(editText, view));
            editText.setOnFocusChangeListener((view, hasFocus) -> selectAllOnFocus(editText, view, hasFocus));
        }

        /**
         * Decimal values get FixedSeparatorsFilter; integers get digit filtering with the grouping
         * separator, with a leading "-" allowed when negatives are. Example: grouping " " with
         * negatives gives the separators "- ". The NumberTextWatcher, which is given the
         * separators, fraction length (0 for integers), max and min, is added only in
         * left-to-right layouts.
         */
        private void setNumberFilters(Requirement requirement, EditText editText, String decimalSeparator, String groupingSeparator) {
            if (requirement.getValue().isDecimalValue()) {
                editText.setFilters(new InputFilter[]{new FixedSeparatorsFilter()});
                if (SystemUtils.isLeftToRight()) {
                    editText.addTextChangedListener(new NumberTextWatcher(
                            editText,
                            groupingSeparator,
                            decimalSeparator,
                            requirement.getValue().getTypeNumFracLen(),
                            requirement.getValue().getTypeNumMaxValue(),
                            requirement.getValue().getTypeNumMinValue()
                    ));
                }
            } else {
                String separators = requirement.getValue().negativeValuesAllowed() ? "-" + groupingSeparator : groupingSeparator;
                ConfigurableDigitsFilter filter = new ConfigurableDigitsFilter();
                filter.setSeparators(separators);
                editText.setFilters(new InputFilter[]{filter});
                if (SystemUtils.isLeftToRight()) {
                    editText.addTextChangedListener(new NumberTextWatcher(
                            editText,
                            groupingSeparator,
                            decimalSeparator,
                            0,
                            requirement.getValue().getTypeNumMaxValue(),
                            requirement.getValue().getTypeNumMinValue()
                    ));
                }
            }
        }

        private void addStringWatcher(Requirement requirement, EditText editText, int position) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The stored string is trimmed, so leading and trailing spaces typed by the
                    // user never reach the requirement. The title is recoloured even when the list
                    // is null, and its typeface changes only together with a colour change.
                    if (requirements != null) {
                        String value = charSequence.toString().trim();
                        requirement.getValue().setCurrentValue(value);
                        requirements.set(position, requirement);
                        emitRequirementChange(requirement);
                    }
                    int color = resolveTextColorFor(requirement);
                    Typeface typeface = createTypeface(color);
                    if (titleView.getCurrentTextColor() != color) {
                        titleView.setTextColor(color);
                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        private String normalizeNumber(Editable editable) {
            // Whitespace and grouping separators are removed and commas become dots before
            // parsing. Example: "1 234."
            // becomes "1234", and "12." becomes "12". A lone "." is kept, since only text longer
            // than one character loses a trailing dot.
            String text = editable.toString().trim().replaceAll("[\\s]", "").replace(NumberUtils2.getGroupingSeparator2(), "").replaceAll("[,]", ".");
            if ((text.length() > 1 && text.endsWith(".")) || text.endsWith(",")) {
                text = text.substring(0, text.length() - 1);
            }
            return text;
        }

        /**
         * Outside PARAMS a checked box uses the disabled checked image, so it reads as not
         * editable.
         */
        private Drawable selectedDrawable() {
            if (mode == Mode.PARAMS) {
                return getCheckedDrawable();
            }
            return getDisabledCheckedDrawable();
        }

        /**
         * In PARAMS an unset value gets the default colour: a false BOOL, an empty (not null) STR,
         * or any other type whose value was not changed. Example: an untouched NUM is
         * default-coloured in PARAMS but primary in STATUS. Set values use the selected colour in
         * night mode and the primary colour otherwise.
         */
        private int resolveTextColorFor(Requirement requirement) {
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (mode == Mode.PARAMS && ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue())
                            || (valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty())
                            || (valueType == Requirement.ValueType.NUM && !value.isValueChanged())
                            || (valueType == Requirement.ValueType.NUM_LIST && !value.isValueChanged())
                            || (valueType == Requirement.ValueType.ENUM && !value.isValueChanged())
                            || (valueType == Requirement.ValueType.DATE && !value.isValueChanged())
                            || (valueType == Requirement.ValueType.DATE_TIME && !value.isValueChanged()))) {
                        return ContextCompat.getColor(context, R.color.attrs_default_text_color);
                    }
                    int colorResId = SystemUtils.isNightMode() ? R.color.attrs_selected_text_color : R.color.primary_text_color;
                    return ContextCompat.getColor(context, colorResId);
                }
                // Value-less items are pseudo-rows: in PARAMS the comment row turns primary once
                // the order has a comment, and the phone row once a phone to dial exists.
                if (mode == Mode.PARAMS
                        && ((isCommentRequirement(requirement) && !getCommentText().isEmpty())
                        || (isAttachmentRequirement(requirement) && !getRequirementDefaultText().isEmpty()))) {
                    return ContextCompat.getColor(context, R.color.primary_text_color);
                }
            }
            return ContextCompat.getColor(context, R.color.attrs_default_text_color);
        }

        public final boolean isCommentRequirement(Requirement requirement) {
            return requirement.getRequirementId() == -100;
        }

        /**
         * Matches id -200, the same id ensureSpecialRequirements gives the other-phone row.
         */
        public final boolean isAttachmentRequirement(Requirement requirement) {
            return requirement.getRequirementId() == -200;
        }

        /**
         * The keyboard counts as shown when more than 100 dp of the root's bottom lies outside the
         * visible window frame. Example: at density 2.75 the limit is 275 px.
         */
        public final boolean isKeyboardVisible(View rootView) {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
            return rootView.getBottom() - rect.bottom > 100.0F * metrics.density;
        }

        /**
         * Flips the stored boolean, writes it back at the bound position, swaps the image and
         * recolours the title before emitting. The typeface changes only when the colour changes.
         */
        public final void toggleBoolean(Requirement requirement, int position, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                requirements.set(position, requirement);
            }
            if (requirement.getValue().getBooleanValue()) {
                Drawable checkedDrawable = selectedDrawable();
                imageView.setImageDrawable(checkedDrawable);
            } else {
                imageView.setImageDrawable(getUncheckedDrawable());
            }
            int color = resolveTextColorFor(requirement);
            Typeface typeface = createTypeface(color);
            if (titleView.getCurrentTextColor() != color) {
                titleView.setTextColor(color);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
            }
            emitRequirementChange(requirement);
        }

        /**
         * Decimal steps are rounded to float. A result strictly inside (min, max) is stored, and a
         * result at or past a bound is clamped to it; all three cases emit. Example: 1.0 plus 0.5
         * with max 1.5 gives 1.5, which is at max and so is stored as max.
         */
        public final void stepNumber(Requirement requirement, StepDirection direction, EditText editText, String decimalSeparator, View view) {
            if (requirement.getValue().isDecimalValue()) {
                double currentValue = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double increment = requirement.getValue().getTypeNumIncrement();
                float nextValue = (float) (direction == StepDirection.ADD ? currentValue + increment : currentValue - increment);
                if (nextValue < maxValue && nextValue > minValue) {
                    requirement.getValue().setCurrentValue(nextValue);
                    emitRequirementChange(requirement);
                } else if (nextValue >= maxValue) {
                    requirement.getValue().setCurrentValue(maxValue);
                    emitRequirementChange(requirement);
                } else {
                    requirement.getValue().setCurrentValue(minValue);
                    emitRequirementChange(requirement);
                }
                formatValueText(requirement, editText);
            } else {
                // Integer bounds are inclusive, and only an in-range step emits directly. Example:
                // 9 plus 2 with max 10 stores 10 without emitting here, but the text then set by
                // formatNumberText still passes through the number watcher, which parses it and
                // emits.
                long currentValue = requirement.getValue().getNumberValue();
                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();
                long increment = (long) requirement.getValue().getTypeNumIncrement();
                long nextValue = direction == StepDirection.ADD ? currentValue + increment : currentValue - increment;
                if (nextValue <= maxValue && nextValue >= minValue) {
                    requirement.getValue().setCurrentValue(nextValue);
                    emitRequirementChange(requirement);
                } else if (nextValue > maxValue) {
                    requirement.getValue().setCurrentValue(maxValue);
                } else {
                    requirement.getValue().setCurrentValue(minValue);
                }
                formatNumberText(requirement, editText, decimalSeparator);
            }
        }

        /**
         * The clicked view is ignored; only the requirement and its bound position reach the
         * listener.
         */
        public final void onItemClick(Requirement requirement, int position, View view) {
            dispatchRequirementClick(requirement, position);
        }

        public final void onStringItemClick(Requirement requirement, int position, View view) {
            dispatchRequirementClick(requirement, position);
        }

        /**
         * Runs on layout passes of the field's tree; once the keyboard is gone the field loses
         * focus.
         */
        public final void onGlobalLayoutHideKeyboard(EditText editText) {
            if (!isKeyboardVisible(editText.getRootView())) {
                resetFocus(editText);
            }
        }

        /**
         * Clears the activity window's focus, then turns the field's focusability off and on
         * again. This drops its focus but leaves it focusable again by the next touch.
         */
        public final void resetFocus(EditText editText) {
            if (editText != null) {
                if (context instanceof AppCompatActivity) {
                    Window window = ((AppCompatActivity) context).getWindow();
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
         * The null check adds the listener only once per holder, even though bind runs this on
         * every bind of a text row.
         */
        public final void hideKeyboardOnLayout(EditText editText) {
            // The listener runs on every layout pass of this field's tree while it is attached.
            // It resets focus whenever the keyboard is not shown.
            if (keyboardLayoutListener != null) {
                return;
            }
            keyboardLayoutListener = () -> onGlobalLayoutHideKeyboard(editText);
            // The listener follows attachment: it is added on attach and removed on detach so a
            // detached tree does not keep it.
            editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
                }
            });
            // The attach callback does not fire for a field that is already attached, so in that
            // case the listener is added here.
            if (editText.isAttachedToWindow()) {
                editText.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            }
        }

        /**
         * Colour and typeface are set before the text so the title never shows in the wrong style.
         * Pseudo-rows also colour their subtitle. The title is limited to a line count taken from
         * resources, then the row is bound by value type; a null value means a pseudo-row.
         */
        public void bind(Requirement requirement, int position) {
            int color = resolveTextColorFor(requirement);
            Typeface typeface = createTypeface(color);
            titleView.setTextColor(color);
            if (typeface != null) {
                titleView.setTypeface(typeface);
            }
            if (!requirement.isRequirement()) {
                subTitleView.setTextColor(color);
                subTitleView.setTypeface(typeface);
            }
            titleView.setText(requirement.getName());
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(titleView, maxLines);
            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindBooleanValue(requirement, position);
                        break;
                    case NUM:
                        bindNumberValue(requirement, clickableView, position);
                        break;
                    case NUM_LIST:
                    case ENUM:
                        // In PARAMS, list, enum and date rows pass their root view and position to
                        // the adapter's onItemClick(View, int) before their value is bound.
                        if (mode == Mode.PARAMS) {
                            RequirementsAdapter4.this.onItemClick(rootView, position);
                        }
                        bindNumberListValue(requirement);
                        break;
                    case DATE:
                    case DATE_TIME:
                        if (mode == Mode.PARAMS) {
                            RequirementsAdapter4.this.onItemClick(rootView, position);
                        }
                        bindDateValue(requirement);
                        break;
                    case STR:
                        bindStringValue(requirement, titleView, textEditText, clickableView, position);
                        // Text rows also register the layout listener that drops focus once the
                        // keyboard is hidden.
                        hideKeyboardOnLayout(textEditText);
                        break;
                }
            } else {
                bindSpecialRequirement(requirement);
            }
        }

        /**
         * Returns the order's phone to dial, or an empty string so callers can test it with
         * isEmpty.
         */
        public final String getRequirementDefaultText() {
            String phone = OrderFacade.getInstance().getPhoneToDial();
            return phone != null ? phone : "";
        }

        /**
         * Reads the comment of the uncreated order; null becomes an empty string.
         */
        public final String getCommentText() {
            String comment = OrderFacade.getInstance().getUncreatedOrder().getComment();
            return comment != null ? comment : "";
        }

        /**
         * The passenger name shown after the phone on the other-phone row, or an empty string.
         */
        public final String getAttrText() {
            String text = OrderFacade.getInstance().getPassengerName();
            return text != null ? text : "";
        }

        /**
         * The weight follows the colour: the default colour gets sans-serif-light, any other
         * colour regular sans-serif, so unset values look both muted and lighter.
         */
        public final Typeface createTypeface(int textColor) {
            return textColor == ContextCompat.getColor(context, R.color.attrs_default_text_color)
                    ? Typeface.create("sans-serif-light", Typeface.NORMAL)
                    : Typeface.create("sans-serif", Typeface.NORMAL);
        }

        /**
         * Hides the keyboard for the window that holds the view; a null view or a missing service
         * does nothing.
         */
        public final void hideKeyboard(View view) {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        public final void bindSpecialRequirement(@Nullable Requirement requirement) {
            if (requirement != null) {
                // The phone is formatted with the user's mask, and the passenger name is added
                // after a space when both are non-empty, giving the masked phone, a space, then
                // the name. With no phone the subtitle is cleared.
                if (requirement.getRequirementId() == -200) {
                    String name = getAttrText();
                    String value = getRequirementDefaultText();
                    if (!TextUtils.isEmpty(value)) {
                        String translatedValue = translateText(value);
                        if (!TextUtils.isEmpty(translatedValue) && !TextUtils.isEmpty(name)) {
                            value = translatedValue + " " + name;
                        } else {
                            value = translatedValue;
                        }
                        subTitleView.setText(value);
                    } else {
                        subTitleView.setText(null);
                    }
                } else if (requirement.getRequirementId() == -100) {
                    subTitleView.setText(getCommentText());
                }
                // Passes the requirement id (-100 or -200) as the second argument, where typed
                // rows pass their list position.
                RequirementsAdapter4.this.onItemClick(rootView.findViewById(R.id.clickable), (int) requirement.getRequirementId());
            }
        }
    }
}
