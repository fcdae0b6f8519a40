/*
 * Lets the user set a different phone number and passenger name for an order. The order is either
 * the pending uncreated order held by OrderFacade or the UpdatedOrder handed in, and workMode
 * decides which. Phone text passes through a mask formatter. Its callback normalizes the number,
 * shows a helper or error message measured against the account phone, stores the result in
 * phoneNumber and re-syncs the family-member rows. Name edits go through a TextWatcher into
 * passengerName and straight into the order. showAlert wires the buttons and loads values each
 * time the view is shown, and attach/detach add and remove that watcher and switch the window's
 * soft-input mode. Picking a contact needs READ_CONTACTS; without it, an inner requester asks for
 * the permission and retries the pick once it is granted.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.base.BaseCustomView;

import ru.tinkoff.decoro.FormattedTextChangeListener;

import ru.tinkoff.decoro.MaskImpl;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;

import clientinfo.ClientInfoManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;

import ru.tinkoff.decoro.slots.PredefinedSlots;

import ru.tinkoff.decoro.slots.Slot;

import androidx.core.content.ContextCompat;

import config.AuthManager;

import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

import ru.tinkoff.decoro.watchers.FormatWatcher;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;

import io.reactivex.rxjava3.disposables.Disposable;


import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import ui.employees.CheckableEmployeeView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PhoneToDialView extends BaseCustomView {

    /**
     * Request code given to startActivityForResult when the contact picker is launched; the host
     * activity gets the picked contact back under this code.
     */
    private static final int CONTACT_PICKER_RESULT = 422;

    public TextView titleView;
    public TextInputLayout otherNumberLayout;
    public TextInputEditText otherNumberInput;
    public ImageButton clearPhoneButton;
    public ImageButton choosePhoneButton;
    public TextInputLayout otherNameLayout;
    public TextInputEditText otherNameInput;
    public ImageButton clearNameButton;
    public TextView familyMembersTitle;
    public LinearLayout familyMembersContainer;
    public Group familyMembersGroup;
    public Disposable disposable;
    /**
     * Starts in UNCREATED_ORDER mode, so reads and writes go to OrderFacade's uncreated order
     * until setWorkMode switches to CREATED_ORDER, after which updatedOrder is used.
     */
    public MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    /**
     * Normalized phone written by the formatter callback on every formatting pass; employee rows
     * are matched against it.
     */
    public String phoneNumber;
    public String passengerName;
    /**
     * Raw list of CheckableEmployeeView rows, cast on every read; updateFamilyMembers rebuilds it
     * in the same order as the children of familyMembersContainer.
     */
    public final List employeeViews = new ArrayList<>();
    public Listener listener;
    /**
     * Records which field the user touched last: a touch sets one flag and clears the other. The
     * focus-change handlers use the flags to pull focus back, and detach resets both.
     */
    public boolean phoneTouched;
    public boolean nameTouched;
    /**
     * Delay in milliseconds for every posted focus request, so focus is asked for again after the
     * current touch or focus event has been handled.
     */
    public final long focusDelayMs = 200;
    /**
     * Created once in initViews and reused, so the instance added in onAttachedToWindow is the
     * same one removed in onDetachedFromWindow.
     */
    public TextWatcher nameWatcher;
    /**
     * Only read in CREATED_ORDER mode; while it is null, reads yield empty or null values and
     * writes to it are skipped.
     */
    public UpdatedOrder updatedOrder;

    public PhoneToDialView(Context context) {
        super(context);
        initViews();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    // Keeps the window unchanged while the keyboard is shown
    private void bindViewsMode() {
        // Only a MainActivity host is changed; restoreAdjustPanModeInternal switches it back to
        // pan mode on detach.
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Called from onDetachedFromWindow and guarded by the same MainActivity check, so other hosts
     * never have their soft-input mode touched.
     */
    private void restoreAdjustPanModeInternal() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * The layout is inflated straight into this view, and bindViews must run before the setup
     * calls because they all use the bound fields. The name watcher is only created here;
     * onAttachedToWindow is what adds it.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_phone_to_dial_view, this, true);

        bindViews();
        setupNameField();
        setupPhoneInput();
        setupPhoneEditorAction();
        setupNameEditorAction();
        setupClearNameButton();
        setupTouchListeners();

        if (nameWatcher == null) {
            nameWatcher = getNameChangeWatcher();
        }
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        otherNumberLayout = findViewById(R.id.other_number_layout);
        otherNumberInput = findViewById(R.id.other_number);
        clearPhoneButton = findViewById(R.id.clear_phone);
        choosePhoneButton = findViewById(R.id.choose_contacts_phone);
        otherNameLayout = findViewById(R.id.other_name_layout);
        otherNameInput = findViewById(R.id.other_name);
        clearNameButton = findViewById(R.id.clear_name);
        familyMembersTitle = findViewById(R.id.family_members_title);
        familyMembersContainer = findViewById(R.id.family_members);
        familyMembersGroup = findViewById(R.id.family_members_group);
    }

    /**
     * Removes every ellipsis character from the description string; for example, "Pick a phone…"
     * becomes "Pick a phone".
     */
    public void updateTitle() {
        String titleText = getResources().getString(R.string.menu_select_other_phone_desc);
        if (titleText.contains("…")) {
            titleText = titleText.replaceAll("…", "");
        }
        titleView.setText(titleText);
    }

    /**
     * Trims and normalizes phoneNumber and writes the result back to the field. It is returned
     * when it is empty or differs from the account phone; a number equal to the account phone, or
     * no number at all, gives null.
     */
    public String getPhoneNumber() {
        AuthManager authManager = AuthManager.getInstance();
        if (phoneNumber != null) {
            phoneNumber = authManager.normalizePhone(phoneNumber.trim());
            // The account phone is compared with every "(" removed and trimmed.
            String currentPhoneToDial = authManager.getNormalizedPhone().replaceAll("\\(", "").trim();
            if (TextUtils.isEmpty(phoneNumber) || !phoneNumber.equals(currentPhoneToDial)) {
                return phoneNumber;
            }
        }
        return null;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Does not reload anything; call refresh or showAlert afterwards so the fields reflect the new
     * mode.
     */
    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void clearPhoneField() {
        otherNumberInput.setText(null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reloads phone and name from the order of the current mode and re-syncs the checks. Unlike
     * showAlert, it neither rebuilds the family list nor rewires the buttons.
     */
    public void refresh() {
        refreshPhoneFromCallback();
        refreshPassengerName();
        updateEmployeeChecks();
    }

    @Override
    public void showAlert() {
        // Does nothing while the view is not shown. The phone is loaded before updateFamilyMembers
        // runs, so the initial check state of the rows uses whatever phoneNumber holds after that
        // load.
        if (isShown()) {
            clearPhoneButton.setOnClickListener(this::onClearPhoneClick);
            choosePhoneButton.setOnClickListener(this::onChoosePhoneClick);
            setupContactsButton(otherNumberInput, choosePhoneButton);
            bindViewsMode();
            refreshPhoneFromCallback();
            refreshPassengerName();
            updateTitle();
            updateFamilyMembers();
        }
    }

    public final boolean hasContactsPermission() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null input or button is ignored. Otherwise the focus listener set here replaces any
     * earlier one on the input and re-tints the button on each focus change.
     */
    public final void setupContactsButton(EditText input, ImageButton contactsButton) {
        if (input == null || contactsButton == null) {
            return;
        }

        contactsButton.setImageResource(R.drawable.ic_contacts_phone);
        input.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChange(contactsButton, v, hasFocus));
    }

    public final void setupNameField() {
        otherNameLayout.setHelperText(getResources().getText(R.string.other_name_helper_text));
        otherNameLayout.setHint(R.string.other_name_hint);
    }

    /**
     * Installs a fresh mask formatter and puts the cursor after any existing text.
     */
    private void setupPhoneInput() {
        MaskFormatWatcher formatter = createPhoneFormatter();
        formatter.installOn(otherNumberInput);

        if (otherNumberInput.getText() != null) {
            otherNumberInput.setSelection(otherNumberInput.getText().length());
        }
    }

    public final void setupNameEditorAction() {
        otherNameInput.setOnEditorActionListener(this::onNameEditorAction);
    }

    public final void setupPhoneEditorAction() {
        otherNumberInput.setOnEditorActionListener(this::onPhoneEditorAction);
    }

    public final void setupClearNameButton() {
        clearNameButton.setOnClickListener(this::onClearNameClick);
    }

    public final void setupTouchListeners() {
        otherNumberInput.setOnTouchListener(this::onPhoneTouch);
        otherNameInput.setOnTouchListener(this::onNameTouch);
        otherNameInput.setOnFocusChangeListener(this::onNameFocusChange);
    }

    /**
     * Returns an empty string when there is no order, when the order has no number, or in
     * CREATED_ORDER mode when the number equals the stored login. For example, if the order's
     * number equals the stored login, the result is empty.
     */
    private String getCallBackPhone() {
        String phoneToDial = "";
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                phoneToDial = order.getPhoneToDial();
            }
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                String login = AuthManager.getInstance().getStoredLogin();
                if (updatedOrder.getPhoneToDial() != null && !updatedOrder.getPhoneToDial().equals(login)) {
                    phoneToDial = updatedOrder.getPhoneToDial();
                }
            }
        }
        return phoneToDial;
    }

    /**
     * With no account country code, the fixed Russian template is used; otherwise slots are parsed
     * from the country pattern. The mask is terminated, so input stops at its last slot.
     */
    public final MaskFormatWatcher createPhoneFormatter() {
        AuthManager authManager = AuthManager.getInstance();
        String country = authManager.getCountryCode();
        Slot[] slots = PredefinedSlots.RUS_PHONE_NUMBER;
        // Without a country code the Russian phone template is used. With one, every HASH is swapped for
        // UNDERSCORE before the slots are built.
        if (country != null) {
            slots = new PhoneNumberUnderscoreSlotsParser().parseSlots(country.replace(PhoneNumberHelper.HASH, PhoneNumberHelper.UNDERSCORE));
        }

        MaskFormatWatcher formatter = new MaskFormatWatcher(MaskImpl.createTerminated(slots));

        formatter.setCallback(new FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String rawValue, String formattedValue) {
                return false;
            }

            @Override
            public void onTextFormatted(FormatWatcher formatter, String formattedValue) {
                String normalizedPhone = authManager.normalizePhone(formattedValue.trim());
                String accountPhone = authManager.getNormalizedPhone();
                String accountCountry = authManager.getCountryCode();

                if (!TextUtils.isEmpty(formattedValue) && !TextUtils.isEmpty(accountCountry)) {
                    // Compares the formatted text itself, not the normalized one, with the
                    // account's normalized phone; a match is shown with the empty-number hint.
                    if (formattedValue.equals(accountPhone)) {
                        onEmptyPhone();
                    } else if (authManager.matchesStoredCredentials(normalizedPhone, authManager.getCountryCode())) {
                        showCorrectNumberHint();
                    } else {
                        onInvalidPhone(formattedValue);
                    }
                }

                phoneNumber = normalizedPhone;
                updateEmployeeChecks();
            }
        });
        return formatter;
    }

    /**
     * The Done action is consumed and reported to the listener, if any. Every other action returns
     * false, so the default editor handling still runs.
     */
    public final boolean onNameEditorAction(TextView textView, int actionId, android.view.KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onEditorDone();
            }
            return true;
        }
        return false;
    }

    /**
     * Same handling as the name field: Done is consumed and reported, and other actions are left
     * to the default handling.
     */
    public final boolean onPhoneEditorAction(TextView textView, int actionId, android.view.KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onEditorDone();
            }
            return true;
        }
        return false;
    }

    /**
     * With the permission, opens the picker filtered to phone entries; the host is cast to
     * BaseActivity. Without it, a new requester asks for the permission and calls back into this
     * method once it is granted.
     */
    public final void pickContact() {
        if (hasContactsPermission()) {
            Context context = getContext();
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            ((BaseActivity) context).startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        } else {
            new PermissionRequester().startPermissionRequest();
        }
    }

    /**
     * Returns null when there is no current client or the client's list is empty, so callers only
     * need a null check; a null list from the client also comes back as null.
     */
    private List<ClientInfo.Employee> getEmployeeList() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info == null) {
            return null;
        }

        List<ClientInfo.Employee> employees = info.getEmployees();
        if (employees != null && employees.isEmpty()) {
            return null;
        }
        return employees;
    }

    /**
     * The phone text goes through the installed mask, so the formatter callback updates
     * phoneNumber and the hints as well.
     */
    public final void fillEmployeeFields(ClientInfo.Employee employee) {
        if (employee != null) {
            otherNumberInput.setText(employee.getPhone());
            otherNameInput.setText(employee.getName());
        }
    }

    /**
     * Works like a radio group: the clicked row is checked, and every other row is unchecked by
     * reference comparison, so at most one stays checked before its data fills the fields.
     */
    public final void selectEmployee(CheckableEmployeeView employeeView, ClientInfo.Employee employee) {
        if (employee == null || employeeView == null) {
            return;
        }
        employeeView.setChecked(true);
        employeeView.showAlert();
        if (employeeViews != null && !employeeViews.isEmpty()) {
            for (int i = 0; i < employeeViews.size(); i++) {
                CheckableEmployeeView employeeView1 = (CheckableEmployeeView) employeeViews.get(i);
                if (employeeView1 != employeeView) {
                    employeeView1.setChecked(false);
                    employeeView1.showAlert();
                }
            }
        }
        fillEmployeeFields(employee);
    }

    /**
     * Skips all work while phoneNumber is null or empty, so clearing the number leaves the
     * previous checks as they are. A row is checked when its phone equals the normalized number,
     * ignoring case.
     */
    public final void updateEmployeeChecks() {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (employeeViews != null && !employeeViews.isEmpty()) {
                for (int i = 0; i < employeeViews.size(); i++) {
                    CheckableEmployeeView employeeView = (CheckableEmployeeView) employeeViews.get(i);
                    employeeView.setChecked(employeeView.getPhone().equalsIgnoreCase(phoneNumber));
                    employeeView.showAlert();
                }
            }
        }
    }

    /**
     * Appends to the container and to employeeViews without clearing either; updateFamilyMembers
     * clears both first. Each row's initial check compares its phone with the current phoneNumber.
     */
    public final void addEmployeeViews(List<ClientInfo.Employee> employees) {
        if (employees != null && !employees.isEmpty()) {
            for (ClientInfo.Employee employee : employees) {
                CheckableEmployeeView employeeView = new CheckableEmployeeView(getContext());
                employeeView.setEmployee(employee);
                employeeView.setChecked(employee.getPhone().equalsIgnoreCase(phoneNumber));
                employeeView.setOnClickListener((v) -> {
                    onEmployeeClick(employeeView, employee, v);
                });
                familyMembersContainer.addView(employeeView);
                employeeViews.add(employeeView);
            }
        }
    }

    /**
     * The group is hidden unless the client is a family account with a non-empty employee list.
     * Otherwise the rows are rebuilt from scratch each time, so repeated calls do not duplicate
     * them.
     */
    public final void updateFamilyMembers() {
        List<ClientInfo.Employee> employees = getEmployeeList();
        if (!isFamilyAccount() || employees == null) {
            familyMembersGroup.setVisibility(GONE);
            return;
        }

        familyMembersGroup.setVisibility(VISIBLE);
        familyMembersTitle.setText(R.string.select_family_member_title);
        familyMembersContainer.removeAllViews();
        employeeViews.clear();
        addEmployeeViews(employees);
    }

    /**
     * A number from the order is shown formatted; when there is none, the field falls back to the
     * account phone prefix.
     */
    public final void refreshPhoneFromCallback() {
        String phoneToDial = getCallBackPhone();
        AuthManager authManager = AuthManager.getInstance();
        String formattedPhone = authManager.formatPhone(phoneToDial);
        if (!TextUtils.isEmpty(formattedPhone)) {
            otherNumberInput.setText(formattedPhone);
        } else {
            setDefaultPhoneText();
        }
    }

    // Leaves only the part of the account phone up to the opening bracket
    public final void setDefaultPhoneText() {
        // The regex replaces the first "(" and everything after it with a single "(". For example,
        // "+1 (555) 010" becomes "+1 (", which leaves the country part ready for a new number.
        if (otherNumberInput == null) return;
        AuthManager authManager = AuthManager.getInstance();
        String ap = authManager.getNormalizedPhone();
        if (ap == null) return;
        String n = ap.replaceAll("\\(.*", "\\(");
        if (otherNumberInput != null) {
            otherNumberInput.setText(n);
            otherNumberInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    private String getPassengerName() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order != null) {
            return order.getPassengerName();
        }
        return null;
    }

    private String getPassengerNameForCreatedOrder() {
        if (updatedOrder != null) {
            return updatedOrder.getPassenger();
        }
        return null;
    }

    /**
     * In either mode, setText fires nameWatcher when the view is attached, which writes the same
     * name back into the order.
     */
    public final void refreshPassengerName() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            passengerName = getPassengerName();
            otherNameInput.setText(passengerName);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            passengerName = getPassengerNameForCreatedOrder();
            otherNameInput.setText(passengerName);
        }
    }

    /**
     * Entity clients never count, whatever their family flag says.
     */
    public final boolean isFamilyAccount() {
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();
        if (info == null) {
            return false;
        }

        if (info.isEntityClientType()) {
            return false;
        }

        return info.isFamilyAccountForSuperUser();
    }

    /**
     * The error is switched off before the helper text is set, so only one message shows under the
     * field. Focus returns to the phone field only if it was the last one touched.
     */
    public final void showCorrectNumberHint() {
        Context context = getContext();

        if (otherNumberLayout != null) {
            otherNumberLayout.setErrorEnabled(false);
            otherNumberLayout.setError(null);
            otherNumberLayout.setHelperTextEnabled(true);
            otherNumberLayout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            otherNumberLayout.setHelperTextColor(ContextCompat.getColorStateList(context, R.color.secondary_accent_color));

            if (phoneTouched) {
                postDelayed(this::requestPhoneFocusLater, focusDelayMs);
            }
        }
    }

    /**
     * Same layout switch as the correct-number hint, but with the empty-number text.
     */
    public final void onEmptyPhone() {
        Context context = getContext();

        if (otherNumberLayout != null) {
            otherNumberLayout.setHelperTextEnabled(true);
            otherNumberLayout.setErrorEnabled(false);
            otherNumberLayout.setError(null);
            otherNumberLayout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            otherNumberLayout.setHelperTextColor(ContextCompat.getColorStateList(context, R.color.secondary_accent_color));

            if (phoneTouched) {
                postDelayed(this::requestPhoneFocusOnEmpty, focusDelayMs);
            }
        }

    }

    /**
     * Helper text is turned off and the error turned on. The error string takes getPhoneIndex's
     * value for the typed number as its format argument.
     */
    public final void onInvalidPhone(String phoneNumber) {
        Context context = getContext();

        if (otherNumberLayout != null) {
            otherNumberLayout.setHelperTextEnabled(false);
            otherNumberLayout.setHelperText(null);
            otherNumberLayout.setErrorEnabled(true);

            AuthManager authManager = AuthManager.getInstance();
            int phoneCount = authManager.getPhoneIndex(phoneNumber);

            otherNumberLayout.setError(context.getString(R.string.phone_to_dial_error_hint, phoneCount));

            if (phoneTouched) {
                postDelayed(this::requestPhoneFocusOnError, focusDelayMs);
            }
        }
    }

    /**
     * This method and the three phone-focus variants below it do the same thing; each is posted as
     * a method reference from a different handler.
     */
    public final void requestPhoneFocus() {
        otherNumberInput.requestFocus();
    }

    public final void requestPhoneFocusLater() {
        otherNumberInput.requestFocus();
    }

    public final void requestPhoneFocusOnEmpty() {
        otherNumberInput.requestFocus();
    }

    public final void requestPhoneFocusOnError() {
        otherNumberInput.requestFocus();
    }

    /**
     * Marks the phone field as the active one and asks for focus after the delay. Returning false
     * lets the EditText still handle the touch, such as placing the cursor.
     */
    public final boolean onPhoneTouch(View v, MotionEvent event) {
        if (isAttachedToWindow()) {
            phoneTouched = true;
            nameTouched = false;
            postDelayed(this::requestPhoneFocus, focusDelayMs);
            showKeyboard(otherNumberInput);
        }
        return false;
    }

    public final void requestNameFocus() {
        otherNameInput.requestFocus();
    }

    /**
     * Mirror of onPhoneTouch for the name field.
     */
    public final boolean onNameTouch(android.view.View v, android.view.MotionEvent event) {
        if (isAttachedToWindow()) {
            phoneTouched = false;
            nameTouched = true;
            postDelayed(this::requestNameFocus, focusDelayMs);
            showKeyboard(otherNameInput);
        }
        return false;
    }

    public final void requestNameFocusAgain() {
        otherNameInput.requestFocus();
    }

    // Returns the focus to the name field after the user touched it
    public final void onNameFocusChange(View v, boolean hasFocus) {
        // Only acts when the name field loses focus while nameTouched is set. Focus is taken back
        // at once and again after the delay.
        if (!hasFocus && nameTouched) {
            otherNumberInput.clearFocus();
            otherNameInput.requestFocus();
            postDelayed(this::requestNameFocusAgain, focusDelayMs);
        }
    }

    public final void requestPhoneFocusAgain() {
        otherNumberInput.requestFocus();
    }

    /**
     * The contacts icon is tinted with the accent color while the phone field has focus and with
     * the disabled color otherwise. Losing focus while phoneTouched is set pulls focus back the
     * same way the name field does.
     */
    public final void onPhoneFocusChange(ImageButton choosePhoneButton, View v, boolean hasFocus) {
        int col = !hasFocus ?
                R.color.accent_button_disabled_text_color : R.color.accent;
        choosePhoneButton.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_contacts_phone, col));

        if (!hasFocus && isAttachedToWindow() && isAttachedToWindow() && phoneTouched) {
            otherNameInput.clearFocus();
            otherNumberInput.requestFocus();
            postDelayed(this::requestPhoneFocusAgain, focusDelayMs);
        }
    }

    /**
     * Writes passengerName into the order of the current mode; a missing order means nothing is
     * saved.
     */
    public final void savePassengerName() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setPassengerName(passengerName);
            }
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(passengerName);
            }
        }
    }

    /**
     * Unchecks and redraws every row, whatever the current number is.
     */
    public final void uncheckEmployees() {
        if (employeeViews != null && !employeeViews.isEmpty()) {
            int i = 0;

            for (int n = employeeViews.size(); i < n; ++i) {
                CheckableEmployeeView employeeView = (CheckableEmployeeView) employeeViews.get(i);
                employeeView.setChecked(false);
                employeeView.showAlert();
            }
        }
    }

    public final void onEmployeeClick(CheckableEmployeeView employeeView, ClientInfo.Employee employee, View v) {
        selectEmployee(employeeView, employee);
    }

    /**
     * Resets the number in OrderFacade, and in the updated order in CREATED_ORDER mode. The field
     * goes back to the account prefix, the name is cleared and saved as null, and every employee
     * row is unchecked.
     */
    public final void clearPhoneSelection() {
        OrderFacade.getInstance().setPhoneToDial(null);

        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            OrderFacade.getInstance().setPhoneToDial(null);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(null);
            }
        }

        if (otherNumberInput != null) {
            setDefaultPhoneText();
        }
        otherNameInput.setText(null);
        passengerName = null;
        savePassengerName();
        uncheckEmployees();
    }

    /**
     * Clears the name in the order of the current mode. The field is cleared before passengerName
     * is set to null, so the watcher's own save (if attached) runs first. Employee checks are left
     * as they are.
     */
    public final void clearPassengerSelection() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            OrderFacade.getInstance().setPassengerName(null);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(null);
            }
        }
        otherNameInput.setText(null);
        passengerName = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Neither field is focused when the view appears, so no keyboard opens until the user
        // touches one.
        otherNumberInput.clearFocus();
        otherNameInput.clearFocus();

        if (otherNumberInput.getText() != null) {
            otherNumberInput.setSelection(otherNumberInput.getText().length());
        }

        otherNameInput.addTextChangedListener(nameWatcher);
    }

    @Override
    public void onDetachedFromWindow() {
        // Disposal of the permission subscription is posted to run one second later on this
        // thread's Handler, not done at once.
        new Handler().postDelayed(this::disposeRequest, 1000);

        if (nameWatcher != null) {
            otherNameInput.removeTextChangedListener(nameWatcher);
        }

        // The touch flags are reset before focus is cleared, so the focus-change handlers see both
        // flags false and do not pull focus back during detach.
        phoneTouched = false;
        nameTouched = false;

        otherNumberInput.clearFocus();
        otherNameInput.clearFocus();

        restoreAdjustPanModeInternal();
        super.onDetachedFromWindow();
    }

    /**
     * On every edit the name is copied into passengerName and saved into the order. The clear
     * button is shown only while that name is non-empty.
     */
    private TextWatcher getNameChangeWatcher() {
        return new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passengerName = s.toString();
                savePassengerName();
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearNameButton.setVisibility(!TextUtils.isEmpty(passengerName) ? VISIBLE : GONE);
            }
        };
    }

    public final void onChoosePhoneClick(View v) {
        pickContact();
    }

    public final void onClearPhoneClick(View v) {
        clearPhoneSelection();
    }

    public final void onClearNameClick(View v) {
        clearPassengerSelection();
    }

    /**
     * Only disposes a subscription that exists and is still active, so repeated calls are
     * harmless.
     */
    public final void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Notified when the Done action is pressed in either field.
     */
    public interface Listener {
        void onEditorDone();
    }

    /**
     * Non-static, so it writes the outer view's disposable and calls back into pickContact.
     */
    public class PermissionRequester {

        public void startPermissionRequest() {
            requestPermissionAndSubscribe();
        }

        /**
         * Does nothing unless the host is a PermissionsActivity. The request runs on the IO
         * scheduler and the result is delivered on the main thread, where pickContact opens the
         * picker; errors are logged.
         */
        public final void requestPermissionAndSubscribe() {
            PermissionsActivity activity = getPermissionsActivity();
            if (activity == null) {
                return;
            }

            disposable = activity.requestContactsPermission()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(granted -> onPermissionResult((Boolean) granted), error -> logError((Throwable) error));
        }

        public final PermissionsActivity getPermissionsActivity() {
            Context context = getContext();
            if (context instanceof PermissionsActivity) {
                return (PermissionsActivity) context;
            }
            return null;
        }

        /**
         * A denied permission leaves the view as it is, with no picker and no message.
         */
        public final void onPermissionResult(Boolean granted) {
            if (granted) {
                pickContact();
            }
        }

        public void logError(Throwable throwable) {
            ErrorLogger.getInstance().log(throwable);
        }
    }
}
