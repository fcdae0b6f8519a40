/*
 * Builds a form for a special transport request: a switch that turns on a date/time row, a
 * duration field in hours, and hint rows that open the comment and work-attribute screens. The
 * constructor inflates the layout, binds the views and wires all listeners. User input is written
 * to the JaldaToRepository singleton: the route date, the silent mode and the crew group.
 * showAlert reads the repository back (lock state, bundle type, comment, requirements) to refill
 * the views. The date/time container's height is measured once after the first layout, and later
 * reveals and collapses use that height.
 */
package menu;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import activity.BaseActivity2;
import app.ui.base.BaseCustomView;
import app.drararex.DraraRexManager;
import app.dialogs4.DateTimePickerDialog;
import app.map.descriptor.OrderState;
import app.ordertime.OrderTimeManager;
import requirements.RequirementsRepository;

import clientinfo.ClientInfoManager;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewTransitions2;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;

import jaldato.JaldaToRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as both the inline picker's change listener and the dialog's listener, so picked dates from
 * either source reach setDepartureTime through the override methods further down.
 */
public class TimeSelectorView extends BaseCustomView implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.Listener {
	private TextView titleView;
	private SwitchCompat requirementsSwitch;
	private TextView dateTimeLabel;
	private TextView dateTimeView;
	private TextView durationLabel;
	private EditText durationInput;
	private ConstraintLayout dateTimeContainer;
	private View dateTimeClickableArea;
	private View durationClickable;
	private ConstraintLayout commentsContainer;
	private View commentHintClickable;
	private View workAttrsHintClickable;
	private TextView attrsHint;
	private TextView commentHint;
	private TextView attrsView;
	private TextView commentView;
	private ConstraintLayout attrsContainer;

	/**
	 * Measured height of the date/time container. It stays 0 until the first global layout. While
	 * it is 0, an unanimated show still collapses the container, because there is no target height
	 * to expand to.
	 */
	private int containerHeight;
	private TextWatcher durationWatcher;
	/**
	 * Cleared only around the programmatic setText in setDurationValue. It gates just the cursor
	 * move in afterTextChanged. onTextChanged still reformats the text and stores the value.
	 */
	private boolean textWatcherEnabled = true;

	/**
	 * Callbacks to the host. onCrewGroupSelected carries the OrderState of the screen to open.
	 * onDurationChanged carries the parsed duration when the duration row is tapped.
	 * onEntranceCleared fires when a back press is handled here.
	 */
	public interface JaldaToListener {
		void onCrewGroupSelected(OrderState pState);

		void onDurationChanged(int pCrewGroup);

		void onEntranceCleared();
	}

	private JaldaToListener listener;

	private boolean suppressFocus;

	public TimeSelectorView(Context pContext) {
		super(pContext);
		initLayout();
	}

	/**
	 * Keeps only the digits, drops leading zeros and fills them into the hours format resource.
	 * For example, "007" becomes "7". Empty text, text with no digits, or all zeros such as "000"
	 * fall through to the format with 0.
	 */
	private String formatHoursText(CharSequence text) {
		String hoursAvr = getContext().getString(R.string.special_transport_request_hours_abbr);
		if (!TextUtils.isEmpty(text)) {
			String digits = text.toString().replaceAll("\\D", "");
			digits = digits.replaceFirst("^0*", "");
			if (!TextUtils.isEmpty(digits)) {
				return String.format(hoursAvr, digits);
			}
		}
		return String.format(hoursAvr, 0);
	}

	private void initLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_simple_request_view, this, true);
		bindViews();
		initTextsAndListeners();
	}

	/**
	 * The watcher reformats every edit into the hours form and stores the number in the
	 * repository. afterTextChanged then moves the cursor back in front of the suffix.
	 */
	private void createDurationWatcher() {
		durationWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (textWatcherEnabled) {
					selectDurationNumber();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (durationInput != null) {
					// The watcher is removed before the rewrite and added back after it, so this
					// setText does not re-enter onTextChanged recursively.
					durationInput.removeTextChangedListener(this);
					durationInput.setText(formatHoursText(s));
					durationInput.addTextChangedListener(this);
					// The value stored is taken from the typed sequence, and only its digits are
					// used, by setDuration.
					setDuration(s.toString());
				}
			}
		};


	}

	private void bindViews() {
		titleView = findViewById(R.id.view_title);
		durationInput = findViewById(R.id.duration);
		requirementsSwitch = findViewById(R.id.requirements_switch);
		dateTimeLabel = findViewById(R.id.date_time_label);
		dateTimeView = findViewById(R.id.date_time);
		durationLabel = findViewById(R.id.duration_label);
		dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
		dateTimeContainer = findViewById(R.id.date_time_container);
		durationClickable = findViewById(R.id.duration_clickable);
		commentHintClickable = findViewById(R.id.comment_hint_clickable);
		workAttrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
		commentsContainer = findViewById(R.id.comments_container);
		attrsContainer = findViewById(R.id.attrs_container);
		attrsHint = findViewById(R.id.attrs_hint);
		commentHint = findViewById(R.id.comment_hint);
		attrsView = findViewById(R.id.attrs);
		commentView = findViewById(R.id.comment);

		// Turns off the overscroll effect on the scroll container that holds the form.
		View scrollView = findViewById(R.id.sp_transport_scroll);
		disableOverScroll(scrollView);
	}

	/**
	 * Forces a redraw and relayout of every row whose text showAlert may have changed. It runs
	 * from a delayed post, not inline.
	 */
	private void refreshViews() {
		invalidateAndLayout(requirementsSwitch);
		invalidateAndLayout(dateTimeLabel);
		invalidateAndLayout(dateTimeView);
		invalidateAndLayout(durationLabel);
		invalidateAndLayout(durationInput);
		invalidateAndLayout(attrsHint);
		invalidateAndLayout(attrsView);
		invalidateAndLayout(commentHint);
		invalidateAndLayout(commentView);
	}

	private void invalidateAndLayout(View view) {
		if (view != null) {
			view.invalidate();
			view.requestLayout();
		}
	}

	/**
	 * Returns null when the view is detached. Otherwise it builds one line per requirement of the
	 * current crew type whose value is marked to be shown. Boolean requirements appear only when
	 * true, and other types always appear. Each line is the text of a throwaway RequirementView.
	 * Because every appended line ends in a newline, cutting at the last newline trims only the
	 * trailing one. For example, "A\nB\n" becomes "A\nB", and an empty result stays "".
	 */
	private String getAttributesString() {
		if (!isAttachedToWindow()) {
			return null;
		}
		StringBuilder result = new StringBuilder();

		CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
		if (crewType != null) {
			List<Requirement> requirementList = RequirementsRepository.getInstance().getRequirementsFiltered(crewType, true, false);
			if (!ArrayUtils.isNullOrEmpty(requirementList)) {
				for (Requirement requirement : requirementList) {
					if (requirement == null) {
						continue;
					}
					if (requirement.getValue() == null) {
						continue;
					}
					if (!requirement.getValue().isNeedToShowAttr()) {
						continue;
					}
					Requirement.ValueType valueType = requirement.getValue().getValueType();
					if (valueType == Requirement.ValueType.BOOL) {
						if (requirement.getValue().getBooleanValue()) {
							RequirementView reqView = new RequirementView(getContext());
							reqView.setRequirement(requirement);
							reqView.showAlert();
							result.append(reqView.getText()).append("\n");
						}
					} else {
						RequirementView reqView = new RequirementView(getContext());
						reqView.setRequirement(requirement);
						reqView.showAlert();
						result.append(reqView.getText()).append("\n");
					}
				}
			}
		}
		String attrs = result.toString();
		int lastIndex = attrs.lastIndexOf("\n");
		if (lastIndex != -1) {
			attrs = attrs.substring(0, lastIndex);
		}
		return attrs;
	}

	/**
	 * Returns null when the crew group is locked. Otherwise it returns the repository's departure
	 * date expressed in the repository's time zone through calendarInZone.
	 */
	private Date getBundleTime() {
		JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
		boolean noBundle = jaldaToRepository.isCrewGroupLocked();
		if (noBundle) {
			return null;
		} else {
			OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
			Date bundleDate = jaldaToRepository.getDepartureDate();
			ObsavanTimeZone departureTimezone = jaldaToRepository.getTimeZone();
			Calendar bundleCalendar = orderTimeManager.calendarInZone(bundleDate, departureTimezone);
			return bundleCalendar.getTime();
		}
	}

	/**
	 * Parses only the digits of the field, so the hours suffix is ignored. It returns 0 when the
	 * field is missing or has no digits.
	 */
	private int getDuration() {
		if (durationInput != null) {
			String text = durationInput.getText().toString();
			String onlyDigits = text.replaceAll("\\D", "");
			if (!TextUtils.isEmpty(onlyDigits)) {
				return NumberUtils2.parseIntOrDefault(onlyDigits);
			}
		}
		return 0;
	}

	/**
	 * Starts from the normalized calendar of OrderTimeManager. It switches to the repository's
	 * departure date when the group is unlocked and a date exists. Finally it converts to the
	 * uncreated order's departure time zone, and the result seeds the picker dialog.
	 */
	@NonNull
	private Calendar getPreOrderDate() {
		JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();

		Calendar bundleCalendar = OrderTimeManager.getInstance().normalizeCalendar(OrderTimeManager.getInstance().getCalendar(false));
		boolean groupLocked = jaldaToRepository.isCrewGroupLocked();
		if (!groupLocked) {
			Date bundleDate = jaldaToRepository.getDepartureDate();
			if (bundleDate != null) {
				bundleCalendar.setTime(bundleDate);
			}
		}

		ObsavanTimeZone orderTimezone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();
		bundleCalendar = OrderTimeManager.getInstance().calendarInZone(bundleCalendar.getTime(), orderTimezone);
		return bundleCalendar;
	}

	// Places the cursor right after the number, before the hours suffix
	private void selectDurationNumber() {
		if (durationInput != null) {
			Editable etext = durationInput.getText();
			if (etext != null) {
				String string = etext.toString();
				if (!TextUtils.isEmpty(string)) {
					// The first space in the formatted text marks where the digits end.
					int position = string.indexOf(" ");
					durationInput.setSelection(position);
				}
			}
		}
	}

	private void setHintIcons() {
		Drawable bottomHead = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrow_back);
		((ImageView)findViewById(R.id.date_time_hint_select_icon)).setImageDrawable(bottomHead);
		((ImageView)findViewById(R.id.work_attrs_hint_select_icon)).setImageDrawable(bottomHead);
		((ImageView)findViewById(R.id.comment_hint_icon)).setImageDrawable(bottomHead);
	}

	/**
	 * If any required view is missing, the method returns before any text is set or any listener
	 * is wired.
	 */
	private void initTextsAndListeners() {
		if (titleView == null
				|| requirementsSwitch == null
				|| dateTimeLabel == null
				|| durationLabel == null
				|| dateTimeClickableArea == null
				|| durationInput == null
				|| commentHintClickable == null
				|| durationClickable == null
				|| workAttrsHintClickable == null
				|| commentsContainer == null
				|| attrsContainer == null
				|| attrsHint == null
				|| commentHint == null) {
			return;
		}
		titleView.setText(R.string.special_transport_request_title);
		requirementsSwitch.setText(R.string.simple_bundle_select_time);
		dateTimeLabel.setText(R.string.special_transport_request_time_label);
		durationLabel.setText(R.string.special_transport_request_work_duration);
		setupDateTimeListener();
		setHintIcons();
		measureContainerHeight();
		setupSwitchListener();
		// The watcher must be created before setupDurationWatcher registers it, or a null watcher
		// would be passed.
		createDurationWatcher();
		setupDurationWatcher();
		setupDurationClickListener();
		setupCommentHintListener();
		setupWorkAttrsListeners();
		attrsHint.setText(R.string.special_transport_request_attrs_hint);
		commentHint.setText(R.string.address_editable_entrance_comment);
		// The comments section is shown only when the order facade allows comments.
		commentsContainer.setVisibility(isPreOrderEnabled() ? VISIBLE : GONE);
	}

	private void setupDateTimeListener() {
		if (dateTimeClickableArea != null) {
			dateTimeClickableArea.setOnClickListener(v -> {
				seVisibleDurationFocus();
				showDateTimePicker();
			});
		}
	}

	/**
	 * Clears focus from the duration field and hides the keyboard before the picker opens, so the
	 * keyboard does not stay over the dialog.
	 */
	private void seVisibleDurationFocus() {
		if (durationInput != null) {
			suppressFocus = false;
			durationInput.clearFocus();
			hideKeyboard(durationInput);
		}
	}

	private void showDateTimePicker() {
		Context activityContext = getContext();
		if (!(activityContext instanceof BaseActivity2)) {
			//show only in from activity
			return;
		}
		BaseActivity2 baseActivity2 = (BaseActivity2) activityContext;
		DateTimePickerDialog dateTimeDialog = new DateTimePickerDialog();

		// The dialog opens on the stored departure date when one applies, or else on the
		// normalized current calendar, in the order's time zone.
		dateTimeDialog.setInitialCalendar(getPreOrderDate());
		dateTimeDialog.setPickerEnabled(true);
		dateTimeDialog.setListener(this);
		dateTimeDialog.show(baseActivity2.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
	}

	/**
	 * A null date is ignored. Otherwise it stores the route date, turns silent mode off and shows
	 * the formatted date in the row.
	 */
	private void setDepartureTime(Date pDate) {
		JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
		if (pDate != null) {
			jaldaToRepository.setRouteDate(pDate);
			jaldaToRepository.setSilentMode(false);
			if (dateTimeView != null) {
				dateTimeView.setText(DateTimeHelper.formatDateTime(pDate));
			}
		}
	}

	/**
	 * Stores the digits of the text as the crew group, and stores 0 when the text is empty or has
	 * no digits. A digit run too long for an int, such as "99999999999", throws inside the try and
	 * leaves the stored value unchanged.
	 */
	private void setDuration(String text) {
		JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
		if (!TextUtils.isEmpty(text)) {
			String onlyDigits = text.replaceAll("\\D", "");
			if (!TextUtils.isEmpty(onlyDigits)) {
				// There is at least one digit
				try {
					final int durationValue = Integer.parseInt(onlyDigits);
					jaldaToRepository.setCrewGroup(durationValue);
				} catch (NumberFormatException ignored) {
				}
			} else {
				// There are no digits
				jaldaToRepository.setCrewGroup(0);
			}
		} else {
			// TextUtils.isEmpty(text)
			jaldaToRepository.setCrewGroup(0);
		}
	}

	/**
	 * Does nothing unless multi-stop is enabled. When the crew group is not locked, it resets the
	 * label and shows the departure time from getBundleTime. That call cannot return null on this
	 * path, because the lock was checked first.
	 */
	public void refreshDepartureTime() {
		final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
		boolean multiStop = jaldaToRepository.isMultiStopEnabled();
		if (!multiStop) {
			return;
		}
		final boolean noBundle = jaldaToRepository.isCrewGroupLocked();
		if (!noBundle && dateTimeLabel != null && dateTimeView != null) {
			dateTimeLabel.setText(R.string.special_transport_request_time_label);
			final Date bundleTime = getBundleTime();
			dateTimeView.setText(DateTimeHelper.formatDateTime(bundleTime));
		}
	}

	/**
	 * Reloads every row from the repository. The switch reflects the lock state, and the duration
	 * comes from the bundle type. The comment and attributes rows are hidden when their text is
	 * empty, and the attributes container depends on whether any requirements exist.
	 */
	@Override
	public void showAlert() {
		JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
		if (requirementsSwitch != null) {
			final boolean enableBundleSelect = !JaldaToRepository.getInstance().isCrewGroupLocked();
			requirementsSwitch.setChecked(enableBundleSelect);
			// This runs after setChecked, so it sees the switch's new state and resets the date
			// only when selection is off.
			resetPreOrderDate();
		}

		int bundleType = jaldaToRepository.getBundleType();
		// Setting the text fires the duration watcher, which also writes the parsed value back as
		// the crew group.
		setDurationValue(bundleType);

		if (commentView != null) {
			String comment = jaldaToRepository.getComment();
			commentView.setText(comment);
			commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
		}

		if (attrsContainer != null) {
			attrsContainer.setVisibility(hasAvailableAttributes() ? VISIBLE : GONE);
		}

		if (attrsView != null) {
			String attrs = getAttributesString();
			attrsView.setText(attrs);
			attrsView.setVisibility(TextUtils.isEmpty(attrs) ? GONE : VISIBLE);
		}
		// Refreshes after a 100 ms delay, so the relayout follows the text and visibility changes
		// made above.
		postDelayed(() -> refreshViews(), 100);
	}

	/**
	 * Returns true when there is no current crew type, so the attributes section is shown by
	 * default. Otherwise it returns true only when the sorted requirement copy is non-empty.
	 */
	private boolean hasAvailableAttributes() {
		CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
		if (crewType == null) {
			return true;
		}
		List<Requirement> requirements = RequirementsRepository.getInstance().getSortedCopy(crewType);
		return !ArrayUtils.isNullOrEmpty(requirements);
	}

	/**
	 * End callback of the reveal animation. It restores full visibility and opacity, then
	 * refreshes the shown departure time.
	 */
	private void showDateTimeContainer() {
		if (dateTimeContainer != null) {
			dateTimeContainer.setVisibility(VISIBLE);
			dateTimeContainer.setAlpha(1);
		}
		refreshDepartureTime();
	}

	private void hideDateTimeContainer() {
		if (dateTimeContainer != null) {
			dateTimeContainer.setVisibility(GONE);
		}
	}

	private void setupDurationClickListener() {
		if (durationClickable != null) {
			durationClickable.setOnClickListener(v -> onDurationClick(v));
		}
	}

	/**
	 * Reports the currently parsed duration only when a listener exists. The keyboard is shown
	 * either way.
	 */
	private void onDurationClick(View v) {
		if (durationInput != null && listener != null) {
			int duration = getDuration();
			listener.onDurationChanged(duration);
		}
		showKeyboard(durationInput);
	}

	public void setListener(JaldaToListener pListener) {
		this.listener = pListener;
	}

	/**
	 * Returns true only when a listener is set and the view is attached and laid out. In that case
	 * it hides the keyboard and notifies the host.
	 */
	public boolean handleBackPress() {
		if (listener == null) {
			return false;
		}
		if (!isAttachedAndLaidOut()) {
			return false;
		}
		hideKeyboard(durationInput);
		listener.onEntranceCleared();
		return true;
	}

	private void setupDurationWatcher() {
		if (durationInput == null) {
			return;
		}
		durationInput.addTextChangedListener(durationWatcher);
		// On Done, the field loses focus, the cursor moves to the end and the keyboard hides.
		// Returning true consumes every editor action, including actions other than Done.
		durationInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				if (durationInput != null) {
					suppressFocus = false;
					durationInput.clearFocus();
					durationInput.setSelection(durationInput.getText().length());
					hideKeyboard(textView);
				}
			}
			return true;
		});
	}

	private void setupSwitchListener() {
		if (requirementsSwitch != null) {
			// Unchecking turns silent mode on, and checking turns it off. In both cases the route
			// date is reset to the picker's minimum date before the row is animated in or out.
			requirementsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
				boolean silent = !checked;
				JaldaToRepository.getInstance().setSilentMode(silent);
				Date preOrderDate = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
				JaldaToRepository.getInstance().setRouteDate(preOrderDate);
				updateDateTimeVisibility(checked, true);
				if (durationInput != null) {
					suppressFocus = false;
					durationInput.clearFocus();
					durationInput.setSelection(durationInput.getText().length());
					hideKeyboard(durationInput);
				}
			});
		}
	}

	/**
	 * Registers a one-shot global layout listener only while the height is unknown. The listener
	 * removes itself first. It then records the measured height and applies the initial visibility
	 * from the lock state without animation.
	 */
	private void measureContainerHeight() {
		boolean needInit = containerHeight <= 0;
		if (!needInit
				|| dateTimeContainer == null) {
			return;
		}
		dateTimeContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				dateTimeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (containerHeight <= 0) {
					containerHeight = dateTimeContainer.getMeasuredHeight();
					final boolean enableBundleSelect = !JaldaToRepository.getInstance().isCrewGroupLocked();
					updateDateTimeVisibility(enableBundleSelect, false);
				}
			}
		});
	}

	private void updateDateTimeVisibility(boolean pChecked, boolean withAnimation) {
		if (withAnimation) {
			animateDateTimeContainer(pChecked);
		} else {
			animateDateTimeVisibility(pChecked);
		}
	}

	private void animateDateTimeContainer(boolean show) {
		if (show) {
			// Expands the container to the measured height and calls showDateTimeContainer when
			// the reveal is done. Hiding fades out and then sets the container to GONE.
			ViewTransitions2.revealHeight(dateTimeContainer, containerHeight, this::showDateTimeContainer);
		} else {
			ViewTransitions2.hideWithFade(dateTimeContainer, this::hideDateTimeContainer);
		}
	}

	/**
	 * Jumps straight to the final state with no animation. A collapsed container gets height 1,
	 * GONE and alpha 0. The expanded state is used only once a measured height exists.
	 */
	private void animateDateTimeVisibility(boolean visible) {
		if (dateTimeContainer == null) {
			return;
		}
		if (visible) {
			if (containerHeight > 0) {
				ViewAnimations.setHeight(dateTimeContainer, containerHeight);
				dateTimeContainer.setVisibility(VISIBLE);
				dateTimeContainer.setAlpha(1);
			} else {
				ViewAnimations.setHeight(dateTimeContainer, 1);
				dateTimeContainer.setVisibility(GONE);
				dateTimeContainer.setAlpha(0);
			}
		} else {
			ViewAnimations.setHeight(dateTimeContainer, 1);
			dateTimeContainer.setVisibility(GONE);
			dateTimeContainer.setAlpha(0);
		}
	}

	private void setupCommentHintListener() {
		if (commentHintClickable != null) {
			commentHintClickable.setOnClickListener(v -> onCommentHintClick(v));
		}
	}

	private void onCommentHintClick(View v) {
		if (durationInput != null) {
			suppressFocus = false;
			durationInput.clearFocus();
			durationInput.setSelection(durationInput.getText().length());
			hideKeyboard(durationInput);
		}
		if (listener != null) {
			listener.onCrewGroupSelected(OrderState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
		}
	}

	private void setupWorkAttrsListeners() {
		if (workAttrsHintClickable != null) {
			workAttrsHintClickable.setOnClickListener(v -> onWorkAttrsHintClick(v));
			if (durationInput != null) {
				durationInput.setOnFocusChangeListener((v, hasFocus) -> onDurationFocusChanged(v, hasFocus));
			}
		}
	}

	private void onDurationFocusChanged(View v, boolean hasFocus) {
		if (!hasFocus) {
			isAttachedToWindow();
		}
	}

	private void onWorkAttrsHintClick(View v) {
		if (durationInput != null) {
			suppressFocus = false;
			durationInput.clearFocus();
			durationInput.setSelection(durationInput.getText().length());
			hideKeyboard(durationInput);
		}
		if (listener != null) {
			listener.onCrewGroupSelected(OrderState.SIMPLE_SPECIAL_TRANSPORT_ATTRS);
		}
	}

	private boolean isPreOrderEnabled() {
		return OrderFacade.getInstance().isCommentAllowed();
	}

	@Override
	public void onDateSelected(Date pDate) {
		setDepartureTime(pDate);
	}

	/**
	 * Stores the date only when it lies strictly between the picker's minimum date and the limit
	 * for the current client's crew type. A date equal to either bound is ignored.
	 */
	@Override
	public void onDateChanged(String text, Date pDate) {
		ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
		CrewType jaldaToCrewType = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);

		Date min = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
		Date limit = MenuSelectPreOrderView.PickerDates.getLimitDate(false, jaldaToCrewType).getTime();
		if (pDate.compareTo(min) > 0 && pDate.compareTo(limit) < 0) {
			setDepartureTime(pDate);
		}
	}

	/**
	 * Writes the value in the hours format while the cursor step is disabled. For example, 3 is
	 * formatted from "3".
	 */
	public void setDurationValue(int pBundleType) {
		if (durationInput != null) {
			String onlyHour = String.valueOf(pBundleType);
			textWatcherEnabled = false; // hack
			durationInput.setText(formatHoursText(onlyHour));
			textWatcherEnabled = true; // hack
		}
	}

	@Override
	public void onReset() {

	}

	/**
	 * Applies only while the switch is off. It sets the route date to the picker's minimum date
	 * and turns silent mode on.
	 */
	private void resetPreOrderDate() {
		if (requirementsSwitch != null && !requirementsSwitch.isChecked()) {
			Date preOrderDate = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
			JaldaToRepository.getInstance().setRouteDate(preOrderDate);
			JaldaToRepository.getInstance().setSilentMode(true);
		}
	}

	/**
	 * Once the height has been measured, every reattach reapplies the visibility from the lock
	 * state without animation.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (containerHeight > 0) {
			final boolean enableBundleSelect = !JaldaToRepository.getInstance().isCrewGroupLocked();
			updateDateTimeVisibility(enableBundleSelect, false);
		}
	}

	/**
	 * The keyboard is hidden before super runs, while the field is still attached.
	 */
	@Override
	public void onDetachedFromWindow() {
		suppressFocus = false;
		if (durationInput != null) {
			hideKeyboard(durationInput);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Returns -1 when there is no error. It returns the "duration not selected" string resource
	 * when the stored bundle type is 0.
	 */
	public int getDurationErrorResId() {
		int result = -1;
		int bundleType = JaldaToRepository.getInstance().getBundleType();
		if (bundleType == 0) {
			result = R.string.special_transport_request_duration_not_selected;
		}
		return result;
	}

	@Override
	public void onDismissed() {

	}
}
