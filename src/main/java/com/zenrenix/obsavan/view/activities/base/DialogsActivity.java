/*
 * Abstract activity base that gathers the app's dialog, snackbar, poll, countdown and session-exit
 * helpers, so that subclasses can show alerts, payment and route prompts through shared methods.
 * Most dialogs are built with ObsavanBaseDialog.DialogBuilder or shown as DialogFragments on the
 * support fragment manager, and button taps are forwarded to caller callbacks through small static
 * null-checking helpers. The disposables bag holds the Rx subscriptions for poll loading, profile
 * reloading and the countdown, and is disposed in onDestroy. Logging out runs onMapReady, then
 * loadUserProfile, then clearAppDataAndRestart or handleStateError, guarded by logoutInProgress.
 * Boolean flags such as progressDialogShown and paymentDialogShown keep the same dialog from being
 * stacked twice.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.ui.polls.PollsActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.activities.ExitActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;

import app.analytics.AnalyticsManager;
import appexit.TaskCleaner;
import config.AuthManager;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import connection.NetworkErrorListener;
import app.drararex.DraraRexManager;
import dialog.DialogFragmentBase;
import dialog.ObsavanBaseDialog;
import app.dialogs4.BlackListDialog;
import app.dialogs4.AttrErrorDialog;
import app.dialogs4.OrderAbortedDialog2;
import app.dialogs4.OrderCostChangedDialog;
import app.dialogs4.OrderCostDialog;
import app.dialogs4.OrderCostDialog2;
import dialogs.ProgressDialog;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import app.error.AuthException;
import app.error.CancelException;
import app.error.ConfigException;
import app.error.ConnectionException;
import app.error.NetworkException;
import app.error.ParseException2;
import app.error.RequestException;
import app.error.ResponseException;
import app.error.ServerException;
import app.error.StateException;
import app.error.TimeoutException;
import app.error.ValidationException;
import logging.ErrorLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.order.OrderFacade;
import app.polls.PollStore;
import app.promotion.PromoCodeController;
import app.push2.PushMessageHandler;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import security.WrongAuthTokenException;
import app.vtm.selection.VtmCityManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply onForgotPasswordClicked, which many dialog buttons here call. Implementing
 * BlackListDialog.Listener lets showBlackListDialog pass this activity to the dialog as its
 * listener.
 */
public abstract class DialogsActivity extends ContentSwapActivity implements BlackListDialog.Listener {
    /**
     * Holds every subscription started here. It is disposed and set to null in onDestroy, and
     * cleared when the countdown in updateCountdown reaches -1.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Dialogs waiting to be shown in the next onResume, in insertion order. The list is final and
     * never null, and it is drained front first.
     */
    public final ArrayList<DialogFragment> pendingFragments = new ArrayList<>();

    /**
     * Set by onMapReady before the logout chain starts, and cleared by clearAppDataAndRestart or
     * handleStateError. While it is true, further onMapReady calls return at once, so only one
     * chain runs at a time.
     */
    public boolean logoutInProgress = false;

    /**
     * True from the moment showProgressDialog creates a progress dialog until it is asked to hide
     * one. It stops repeated show calls from stacking several progress dialogs.
     */
    public boolean progressDialogShown;

    /**
     * Set when showPaymentFailureDialog builds its dialog. It is cleared by dismissPaymentDialog,
     * or 750 ms after the dialog is dismissed, through scheduleResetPaymentFlag.
     */
    public boolean paymentDialogShown;

    /**
     * Set the first time showWrongAuthDialog builds its dialog. Nothing in this class clears it,
     * so that dialog appears at most once per activity instance.
     */
    public boolean authErrorDialogShown;

    /** Restarts the app from its launch activity; AppRestoringActivity implements it. */
    public abstract void onForgotPasswordClicked();

    /**
     * Queues the fragment instead of committing it now; onResume adds it without a tag, so
     * dismissFragmentByTag cannot later find it.
     */
    public void addPendingFragment(DialogFragment dialogFragment) {
        pendingFragments.add(dialogFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingFragments != null) {
            try {
                // Each fragment is removed from the queue before its commit. A fragment whose
                // commit throws is therefore dropped, the catch ends the loop, and the fragments
                // still behind it wait for the next onResume.
                while (!pendingFragments.isEmpty()) {
                    DialogFragment fragment = pendingFragments.remove(0);
                    getSupportFragmentManager().beginTransaction()
                            .add(fragment, null).commit();
                }
            } catch (IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Disposing cancels every running subscription, so no poll, profile or countdown callback
        // reaches this destroyed activity. Setting the field to null is why updateCountdown checks
        // it before clearing.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    /**
     * PollStore's pending-update flag works as a guard. It is set before subscribing, so repeated
     * calls do not start a second load while one is running or the polls screen is open. The flag
     * is reset by showPollsIfNeeded when there is nothing to show, by handleErrorAndLogout on an
     * error, or by resetPollsFlag once PollsActivity runs it.
     */
    public void checkPollsAvailability() {
        if (!PollStore.getInstance().hasPendingUpdate()) {
            PollStore.getInstance().setHasPendingUpdate(true);
            // The polls are loaded on the io scheduler and delivered on the main thread, because
            // showPollsIfNeeded may start an activity.
            disposables.add(PollStore.getInstance().observePolls().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(this::showPollsIfNeeded, this::handleErrorAndLogout
                    ));
        }
    }

    /**
     * Nothing happens unless a current client is set. Polls are looked up for the ids of all
     * clients together with the employee ids.
     */
    public void showPollsIfNeeded(List polls) {
        if (ClientInfoManager.getInstance().getCurrentClient() != null) {
            List clientIds = ClientInfoManager.getInstance().getClientIds();
            List employeeIds = ClientInfoManager.getInstance().getEmployeeIds();
            if (!employeeIds.isEmpty()) {
                clientIds.addAll(employeeIds);
            }
            // If any poll matches those ids, PollsActivity is launched with the source screen and
            // resetPollsFlag as its callback. Otherwise the flag is cleared at once, so a later
            // checkPollsAvailability can load again.
            if (!ArrayUtils.isNullOrEmpty(PollStore.getInstance().getPollsForClients(clientIds))) {
                PollsActivity.PollsSource pollsSource = getPollsSource();
                PollsActivity.launch(this, DialogsActivity::resetPollsFlag, pollsSource);
            } else {
                PollStore.getInstance().setHasPendingUpdate(false);
            }
        }
    }

    /**
     * An AccountBlockedException also starts the logout chain through onMapReady. Every error is
     * logged, and the poll flag is reset so that polls can be checked again.
     */
    public void handleErrorAndLogout(Throwable throwable) {
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }
        ErrorLogger.getInstance().logError(throwable);
        PollStore.getInstance().setHasPendingUpdate(false);
    }

    /**
     * Static, so it can be handed to PollsActivity.launch as a method reference that clears the
     * pending-update flag.
     */
    public static void resetPollsFlag() {
        PollStore.getInstance().setHasPendingUpdate(false);
    }

    /**
     * Maps the concrete subclass to a poll source, and the first matching instanceof wins.
     * SelectCrewActivity reports STATE_ACTIVITY, and any other subclass reports UNKNOWN.
     */
    public final PollsActivity.PollsSource getPollsSource() {
        PollsActivity.PollsSource source = PollsActivity.PollsSource.UNKNOWN;

        if (this instanceof MainActivity) {
            source = PollsActivity.PollsSource.MAIN_ACTIVITY;
        } else if (this instanceof SelectCrewActivity) {
            source = PollsActivity.PollsSource.STATE_ACTIVITY;
        } else if (this instanceof BundlesStatusActivity) {
            source = PollsActivity.PollsSource.BUNDLE_STATE_ACTIVITY;
        }

        return source;
    }

    /**
     * A null or empty message leaves the dialog's own default text in place. showPos sets the
     * positive button's visibility, and showNeg is passed to setCompanyMode. The dialog cannot be
     * cancelled, so the user has to answer through the listener.
     */
    public void showMessageDialog(String message, boolean showPos, boolean showNeg, AttrErrorDialog.AttrErrorListener callback) {
        AttrErrorDialog dialogFragment = new AttrErrorDialog();
        if (message != null && !message.isEmpty()) {
            dialogFragment.setMessage(message);
        }

        dialogFragment.setPositiveVisible(showPos);
        dialogFragment.setCompanyMode(showNeg);
        dialogFragment.setListener(callback);
        dialogFragment.setCancelable(false);

        dialogFragment.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    /**
     * Saves the first orderable client as the selected one, but only when isOrderingAllowed
     * returns true. With no orderable client, nothing is saved here.
     */
    public void setSelectedClientIfNeed() {
        ClientInfo client = findSelectableClient();

        if (client != null) {
            if (isOrderingAllowed()) {
                ClientInfoManager.getInstance().saveSelectedClient(client);
            }
        }
    }

    /**
     * Returns the first non-null client that may place simple orders, JaldaTo orders or route
     * transport orders. For example, with the list [null, A with no rights, B with route
     * transport] it returns B. A null or empty list returns null. When no client qualifies, the
     * current client is saved again as the selected one before null is returned.
     */
    public final ClientInfo findSelectableClient() {
        List<ClientInfo> clientList = ClientInfoManager.getInstance().getClientList();

        if (ArrayUtils.isNullOrEmpty(clientList)) {
            return null;
        }

        ClientInfo oldClient = ClientInfoManager.getInstance().getCurrentClient();

        for (ClientInfo client : clientList) {
            if (client != null) {
                boolean canOrder = client.canUseSimpleOrders() || client.canUseJaldaTo() || client.canUseRouteTransport();

                if (canOrder) {
                    return client;
                }
            }
        }

        ClientInfoManager.getInstance().saveSelectedClient(oldClient);
        return null;
    }

    /**
     * The listener is passed through the constructor. The dialog is not cancellable and is shown
     * under a fixed tag.
     */
    public void showOrderCostChangedDialog(OrderCostDialog.OrderCostListener listener) {
        OrderCostDialog dialogFragment = new OrderCostDialog(listener);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * Showing only creates a dialog when none is marked as shown, so the message of a later show
     * call is ignored while one is up. Hiding dismisses by the same tag and always clears the
     * flag, even if no dialog was found.
     */
    public void showProgressDialog(boolean show, String message) {
        if (show) {
            if (!progressDialogShown) {
                progressDialogShown = true;
                ProgressDialog dialogFragment = new ProgressDialog();
                dialogFragment.setCancelable(false);
                dialogFragment.setMessage(message);
                dialogFragment.commitFragment(getSupportFragmentManager(), "OBSAVAN_PROGRESS_DIALOG_TAG");
            }
        } else {
            DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "OBSAVAN_PROGRESS_DIALOG_TAG");
            progressDialogShown = false;
        }
    }

    /**
     * Checks only scheduled orders, meaning those not set to depart now, and only when both a
     * current crew type and an uncreated order exist. The latest allowed time comes from
     * PickerDates.getLimitDate(true, crewType). If that limit is strictly before the departure,
     * the wrong-departure dialog is shown; otherwise neither callback is called. For example, a
     * limit of 18:00 and a departure of 19:00 on the same day shows the dialog, while equal times
     * do not.
     */
    public void showPreOrderDepartureDialog(ObsavanBaseDialog.ButtonCallback positiveCallback,
                                            ObsavanBaseDialog.ButtonCallback negativeCallback) {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if ((crewType != null) && (uncreatedOrder != null)) {
            if (!uncreatedOrder.isDepartureTimeNow()) {
                Date departureDate = uncreatedOrder.getDepartureTimeInDateFormat();
                Calendar limitDate = MenuSelectPreOrderView.PickerDates.getLimitDate(true, crewType);

                if (limitDate.getTime().before(departureDate)) {
                    String message = formatDepartureTimeMessage();
                    showWrongDepartureDialog(message, positiveCallback, negativeCallback);
                }
            }
        }
    }

    /**
     * The dialog is not cancellable, so it closes only through its buttons, which report back
     * through this activity's listener methods.
     */
    public void showBlackListDialog() {
        BlackListDialog dialog = new BlackListDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Builds the message from the limit time, not from the order's own departure, and places it
     * into the resource string with String.format. It returns null when there is no uncreated
     * order. For example, a limit at five past six in the evening is rendered as 18:05 followed by
     * the day, the month and a four-digit year.
     */
    public final String formatDepartureTimeMessage() {
        String departureTimeFormat = getResources().getString(R.string.wrong_departure_time_dialog_msg);
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        String formattedDepartureTime = null;

        if (uncreatedOrder != null) {
            Calendar limitDate = MenuSelectPreOrderView.PickerDates.getLimitDate(true, DraraRexManager.getInstance().getCurrentCrewType());
            UncreatedOrder limitOrder = new UncreatedOrder();
            limitOrder.setDepartureTimeNow(uncreatedOrder.isDepartureTimeNow());
            limitOrder.setDepartureTimezone(uncreatedOrder.getDepartureTimezone());
            limitOrder.setDepartureTime(limitDate.getTime());

            String formatString = "HH:mm, dd.MM.yyyy";
            // Locale.US keeps the digits in Western form whatever the device language is. No time
            // zone is set on the formatter, so the time is shown in the device's default zone.
            SimpleDateFormat departureTimeSdf = new SimpleDateFormat(formatString, Locale.US);
            formattedDepartureTime = String.format(departureTimeFormat, departureTimeSdf.format(limitDate.getTime()));
        }

        return formattedDepartureTime;
    }

    /**
     * Button3 closes through negativeCallback and button0 confirms through positiveCallback. The
     * fixed tag is the same one showUncombinedOrderDialog builds with and showCombinedOrderDialog
     * dismisses.
     */
    public final void showWrongDepartureDialog(String message,
                                               ObsavanBaseDialog.ButtonCallback positiveCallback,
                                               ObsavanBaseDialog.ButtonCallback negativeCallback) {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessage(message)
                .setButton3Res(R.string.validate_close, negativeCallback)
                .setButton0Res(R.string.wrong_departure_time_positive_txt, positiveCallback)
                .setCancelable(false)
                .build("e68079ce-8072-4e2f-8aa9-b767a91d4595");
    }

    /**
     * First dismisses any dialog under the tag used by the wrong-departure and uncombined-order
     * dialogs, then shows the cancellable combined-order notice under its own tag. The two order
     * notices therefore replace each other rather than stacking.
     */
    public void showCombinedOrderDialog(long orderStatusId, boolean showBalance, boolean isBonusCard) {
        String tag = "e68079ce-8072-4e2f-8aa9-b767a91d4595";
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), tag);


        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.combined_order_header)
                .setMessageRes(R.string.combined_order_message)
                .setButton0Res(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .build("54359fd6-92a5-4dda-8ed9-e0d3d342b896");
    }

    /**
     * Mirrors showCombinedOrderDialog: it dismisses the combined-order notice by its tag, then
     * shows the uncombined one under the other fixed tag.
     */
    public void showUncombinedOrderDialog(long orderStatusId, boolean showBalance, boolean isBonusCard) {
        String tag = "54359fd6-92a5-4dda-8ed9-e0d3d342b896";
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), tag);


        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.uncombined_order_header)
                .setMessageRes(R.string.uncombined_order_message)
                .setButton0Res(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .build("e68079ce-8072-4e2f-8aa9-b767a91d4595");
    }

    /**
     * Passes editMode to setNegativeBalance, isBonusCard to setCanRefill, the current client's
     * name (null when there is no client) to setAmount, and showPayButton to setEditMode. The
     * dialog is committed under the insufficient-funds tag.
     */
    public void showMapOptions(boolean editMode, boolean isBonusCard, boolean showPayButton, OrderCostDialog2.OrderCostListener listener) {
        OrderCostDialog2 dialog = new OrderCostDialog2();
        dialog.setCancelable(false);
        dialog.setNegativeBalance(editMode);
        dialog.setCanRefill(isBonusCard);

        String clientName = getClientName();
        dialog.setAmount(clientName);

        dialog.setEditMode(showPayButton);
        dialog.setListener(listener);
        dialog.commitFragment(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    public final String getClientName() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        return client != null ? client.getName() : null;
    }

    /**
     * The dialog cannot be cancelled. Its callback is exitProcess, so confirming ends the whole
     * process.
     */
    public void showExitDialog() {
        OrderAbortedDialog2 dialog = new OrderAbortedDialog2(DialogsActivity::exitProcess);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), OrderAbortedDialog2.TAG);
    }

    /**
     * Runtime.exit(0) ends the process with status 0, so activity callbacks such as onDestroy get
     * no chance to run afterwards.
     */
    public static void exitProcess() {
        Runtime.getRuntime().exit(0);
    }

    /**
     * Deletes profile.jpg from the app's internal files directory when it exists. The result of
     * delete is not checked.
     */
    private void deleteProfilePhoto() {
        File profilePhotoFile = new File(ObsavanApplication.getApplication().getFilesDir(),
                "profile.jpg");

        if (profilePhotoFile.exists()) {
            profilePhotoFile.delete();
        }
    }

    /**
     * True only when a phone is stored and the three ApplicationProvider checks,
     * simple-orders-only, online and route transport, all return false.
     */
    public boolean isOrderingAllowed() {
        return AuthManager.getInstance().hasStoredPhone() &&
                !ApplicationProvider.getInstance().isSimpleOrdersOnly() &&
                !ApplicationProvider.getInstance().isOnline() &&
                !ApplicationProvider.getInstance().canUseRouteTransport();
    }

    /**
     * Returns false when the error was handled here: a WrongAuthTokenException shows the auth
     * dialog, and an AccountBlockedException starts the logout chain. Any other throwable returns
     * true.
     */
    public boolean onError(Throwable throwable) {
        if (throwable instanceof WrongAuthTokenException) {
            showWrongAuthDialog();
            return false;
        }

        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
            return false;
        }

        return true;
    }

    /**
     * Built with a random tag, so it cannot be dismissed by a fixed tag. Its only button runs
     * onForgotPasswordClicked.
     */
    public void showWrongAuthDialog() {
        if (!authErrorDialogShown) {
            authErrorDialogShown = true;
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.wrong_auth_dialog_msg)
                    .setButton0Res(R.string.error_dialog_service_temporarily_unavailable_msg, this::onForgotPasswordClicked)
                    .setCancelable(false)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    /**
     * With a stored phone, it loads the push token, then the saved addresses, then wipes data
     * through clearAppDataAndRestart with the Boolean the address load emits. Any failure goes to
     * handleStateError. With no phone, the activity just finishes.
     */
    public final void loadUserProfile() {
        String phone = AuthManager.getInstance().getStoredPhone();

        if (phone != null && !phone.isEmpty()) {
            // observeOn comes before flatMap, so the saved-address Single is subscribed on the
            // main thread unless its source picks its own scheduler.
            disposables.add(PushMessageHandler.getInstance().loadToken(phone, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(p -> DialogsActivity.loadSavedAddresses(p))
                    .subscribe(p -> clearAppDataAndRestart(p), this::handleStateError));
        } else {
            finish();
        }
    }

    /**
     * Uses the same fixed tag as showPaymentFailureDialog and clears the flag at once, without the
     * 750 ms delay.
     */
    public void dismissPaymentDialog() {
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        paymentDialogShown = false;
    }

    /**
     * The Boolean from the token step is ignored. The method exists only to fit the flatMap in
     * loadUserProfile.
     */
    public static Single<Boolean> loadSavedAddresses(Boolean b) {
        return SavedAddressesProvider.getInstance().createLoadSource();
    }

    /**
     * A null throwable does nothing, and the callback is not invoked.
     */
    public void handlePaymentError(Throwable throwable, BaseActivity.OnCompleteListener2 callback) {
        if (throwable == null) {
            return;
        }
        showPaymentErrorDialog(throwable, callback);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if ExitActivity is already in the task, the activities
     * above it are finished and it is brought to the front instead of being stacked again.
     */
    public void startExitActivity() {
        Intent startIntent = new Intent(this, ExitActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
    }

    /**
     * Shows nothing unless data and its route info are non-null; the text comes from data.message.
     * Button3 (positive) and button0 (dismiss) are always present, and button1 (negative) appears
     * only when data.canCreateOrder is true. The dialog is not cancellable, so one of the
     * callbacks is reached through a button.
     */
    public void showRouteOrderDialog(OrderForCreatingResponse.Data data,
                                     BaseActivity.OnCompleteListener2 positiveCallback,
                                     BaseActivity.OnCompleteListener2 negativeCallback,
                                     BaseActivity.OnCompleteListener2 dismissCallback2) {
        if (data != null && data.getRouteInfo() != null) {
            ObsavanBaseDialog.DialogBuilder builder = new ObsavanBaseDialog.DialogBuilder(this);
            builder.setTitleRes(R.string.dialog_alert_title);
            builder.setMessage(data.message);
            builder.setButton3Res(R.string.validate_dialog_positive_btn,
                    () -> notifyRoutePositive(positiveCallback));
            if (data.canCreateOrder) {
                builder.setButton1Res(R.string.validate_dialog_negative_btn,
                        () -> notifyRouteNegative(negativeCallback));
            }
            builder.setButton0Res(R.string.app_error_dialog_btn,
                    () -> notifyRouteDismiss(dismissCallback2));
            builder.setCancelable(false);
            builder.build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
    }

    /**
     * This and the six helpers below are identical null-safe calls of onComplete, one per dialog
     * role, so a dialog can be given a null callback.
     */
    public static void notifyErrorDialogButton(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public static void notifyErrorDialogDismiss(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public static void notifyPaymentSuccessButton(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public static void notifyPaymentSuccessDismiss(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public static void notifyRoutePositive(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public static void notifyRouteNegative(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    public static void notifyRouteDismiss(BaseActivity.OnCompleteListener2 completeCallback) {
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    /**
     * Picks the message by exception class through an instanceof chain, and the first match wins.
     * A subclass of an earlier-tested type therefore gets that earlier message. Any class not
     * listed falls back to the payment-error title string.
     */
    public final void showPaymentErrorDialog(Throwable throwable, BaseActivity.OnCompleteListener2 callback) {
        if (throwable instanceof ServerException) {
            showErrorDialog(R.string.insufficient_funds_payment_error, callback);
        } else if (throwable instanceof RequestException) {
            showErrorDialog(R.string.card_blocked_payment_error, callback);
        } else if (throwable instanceof ResponseException) {
            showErrorDialog(R.string.card_expired_payment_error, callback);
        } else if (throwable instanceof TimeoutException) {
            showErrorDialog(R.string.card_transaction_limit_exceeded_payment_error, callback);
        } else if (throwable instanceof ConnectionException) {
            showErrorDialog(R.string.card_spending_limit_exceeded_payment_error, callback);
        } else if (throwable instanceof ValidationException) {
            showErrorDialog(R.string.insufficient_funds_for_withdrawal_payment_error, callback);
        } else if (throwable instanceof ConfigException) {
            showErrorDialog(R.string.payment_cancelled_payment_error, callback);
        } else if (throwable instanceof ParseException2) {
            showErrorDialog(R.string.fraud_suspected_payment_error, callback);
        } else if (throwable instanceof StateException) {
            showErrorDialog(R.string.invalid_token_payment_error, callback);
        } else if (throwable instanceof CancelException) {
            showErrorDialog(R.string.request_failed_payment_error, callback);
        } else if (throwable instanceof AuthException) {
            showErrorDialog(R.string.hold_disabled_payment_error, callback);
        } else if (throwable instanceof NetworkException) {
            showErrorDialog(R.string.internal_error_payment_error, callback);
        } else {
            showErrorDialog(R.string.family_payment_error_title, callback);
        }
    }

    /**
     * Opens ExitActivity, sets RESULT_FIRST_USER for whoever started this activity for a result,
     * then finishes. returnToExitScreenAlt and returnToExitScreenSecond run the same three steps.
     */
    public final void returnToExitScreen() {
        startExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Not cancellable and built with a null tag. The single button runs the caller's callback.
     */
    public void showCompanySelectDialog(ObsavanBaseDialog.ButtonCallback callback) {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setCancelable(false)
                .setMessageRes(R.string.wrong_auth_error_msg)
                .setButton0(getString(R.string.activity_taxi_company_select_button), callback)
                .build(null);
    }

    /**
     * Dismisses any earlier snackbar first, so at most one is tracked. The LENGTH_LONG given to
     * make is then overridden with 8000 ms, and the action closes the bar through
     * dismissSnackbar2.
     */
    public void showCrewTypeSnackbar(View v) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        snackbar = Snackbar.make(v, R.string.crew_type_change_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.user_photo_select_dialog_negative, view -> dismissSnackbar2(view))
                .setDuration(8000)
                .setActionTextColor(getResources().getColor(R.color.accent))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (transientBottomBar != null) {
                            transientBottomBar.dismiss();
                        }
                    }
                });
        snackbar.show();
    }

    /**
     * Null-safe and idempotent: it dismisses the tracked snackbar and forgets it. The view
     * argument is not read.
     */
    public final void dismissSnackbar2(View view) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Not cancellable. Its single button opens the store page through openStoreForUpdate.
     */
    public void showDeprecatedVersionDialog() {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_confirmation_title)
                .setMessageRes(R.string.deprecated_version_dialog_message)
                .setButton0Res(R.string.deprecated_version_dialog_negative_btn, this::openStoreForUpdate)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Finishes this task and removes it from recents, clears the other tasks through TaskCleaner,
     * then kills the process. These steps must come before exitProcess, since nothing runs after
     * it.
     */
    public void exitAppAfterCall() {
        finishAndRemoveTask();
        TaskCleaner.clearAll(this);
        exitProcess();
    }

    /**
     * Tries the store app's market scheme first, then a web page for the same package id.
     * resolveActivity returns null when no installed app handles an intent. If neither is handled,
     * a message is shown in contentLayout instead.
     */
    public void openStoreForUpdate() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();

        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri mobileUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent intentForMarket = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent intentForMobile = new Intent(Intent.ACTION_VIEW, mobileUri);

        if (intentForMarket.resolveActivity(pm) != null) {
            startActivity(intentForMarket);
        } else if (intentForMobile.resolveActivity(pm) != null) {
            startActivity(intentForMobile);
        } else {
            showViewMessageRes(contentLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    /**
     * Not cancellable. The only way out is the button that leads to returnToExitScreen.
     */
    public void showClientNotRegisteredDialog() {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.activity_start_client_not_registered_error)
                .setButton0Res(R.string.app_error_dialog_btn, this::returnToExitScreen)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Starts the logout chain only once. The flag is set before loadUserProfile, and it is cleared
     * only at the end of clearAppDataAndRestart or in handleStateError.
     */
    public void onMapReady() {
        if (logoutInProgress) {
            return;
        }

        logoutInProgress = true;
        loadUserProfile();
    }

    // Wipes stored user data after the session was rejected
    public final void clearAppDataAndRestart(boolean isSelectCrewStatusPeriodic) {
        AuthManager.getInstance().clearUserId();
        PushMessageHandler.getInstance().resetFlags();
        AuthManager.getInstance().clearUserData();
        AuthManager.getInstance().clearAuthState();
        AuthManager.getInstance().clearAuthData();
        AnalyticsManager.getInstance().sendPendingEvents();
        ClientInfoManager.getInstance().clearClients();
        PromoCodeController.getInstance().resetFlagC0();
        deleteProfilePhoto();

        onForgotPasswordClicked();

        logoutInProgress = false;
    }

    /**
     * Logs the failure and clears logoutInProgress, so a later onMapReady can try again. The
     * activity then finishes without wiping any data.
     */
    public final void handleStateError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        logoutInProgress = false;
        finish();
    }

    public final void returnToExitScreenAlt() {
        startExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * False without a stored phone. Otherwise the answer is whatever
     * TaxiCompanyRepository.hasFeature returns.
     */
    public boolean isSupportAvailable() {
        if (AuthManager.getInstance().hasStoredPhone()) {
            TaxiCompanyRepository companyRepository = TaxiCompanyRepository.getInstance();
            return companyRepository.hasFeature();
        }

        return false;
    }

    /**
     * Not cancellable, so the dialog is closed only through its listener. It is committed under a
     * fixed tag.
     */
    public void showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type type,
                                            PhoneCallBackWaitDialog.Listener listener) {
        PhoneCallBackWaitDialog dialogFragment = new PhoneCallBackWaitDialog(type, listener);
        dialogFragment.setCancelable(false);
        dialogFragment.commitFragment(getSupportFragmentManager(),
                "PHONE_CALL_BACK_WAIT_DIALOG_TAG");
    }

    /**
     * Needs a selected VTM. It looks up that VTM's company email and returns whatever isAvailable
     * says about it, and false when no VTM is selected.
     */
    public final boolean isEmailSupportAvailable() {
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        if (vtm != null) {
            String email = TaxiCompanyRepository.getInstance().getCompanyEmail(vtm);
            return TaxiCompanyRepository.getInstance().isAvailable(email);
        }
        return false;
    }

    /**
     * The same callback is wired to the button and to the dismiss listener, both through null-safe
     * helpers.
     */
    public void showOrderPaymentSuccessDialog(BaseActivity.OnCompleteListener2 completeCallback) {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.activity_finish_order_payment_success)
                .setButton0Res(R.string.app_error_dialog_btn, () -> notifyPaymentSuccessButton(completeCallback))
                .setCancelable(false)
                .setDismissListener(() -> notifyPaymentSuccessDismiss(completeCallback))
                .build(null);
    }

    /**
     * Shows the not-allowed notice, whose only button leaves for ExitActivity through
     * returnToExitScreenAlt.
     */
    public void onRetry() {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.activity_start_mobile_app_not_allowed)
                .setButton0Res(R.string.app_error_dialog_btn,
                        this::returnToExitScreenAlt)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Button3 restarts the app through onRetryClicked, which calls onForgotPasswordClicked.
     * Button0 leaves for ExitActivity.
     */
    public void showNoPermissionsDialog() {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.no_user_permissions_title)
                .setMessageRes(R.string.no_user_permissions_msg)
                .setButton3Res(R.string.error_dialog_service_temporarily_unavailable_msg, this::onRetryClicked)
                .setButton0Res(R.string.app_error_dialog_btn, this::returnToExitScreenSecond)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    public final void onRetryClicked() {
        onForgotPasswordClicked();
    }

    public final void returnToExitScreenSecond() {
        startExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Restarts the app through the subclass's onForgotPasswordClicked.
     */
    @Override
    public void onMediumConfirmed() {
        onForgotPasswordClicked();
    }

    @Override
    public void onPositiveConfirmed() {
        finish();
    }

    /**
     * Prefers email: that branch runs only with a selected VTM, because isEmailSupportAvailable
     * returns false otherwise, and it opens a mailto URI with the company address. Otherwise the
     * company phone for the VTM, which may be null, is dialled when it is non-null. The activity
     * finishes in every case, even when no contact was opened.
     */
    @Override
    public void onNegativeConfirmed() {
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();

        if (isEmailSupportAvailable()) {
            String formatStr = "mailto:" + "%s";
            String uriString = String.format(formatStr, TaxiCompanyRepository.getInstance().getCompanyEmail(vtm));
            UrlOpener.openMailto(this, uriString);
        } else {
            String companyPhone = TaxiCompanyRepository.getInstance().getCompanyPhone(vtm);
            if (companyPhone != null) {
                PhoneUtils.dialPhone(DialogsActivity.this, companyPhone);
            }
        }

        finish();
    }

    /**
     * Not cancellable. Button0 resends through repeatCallback, and button3 cancels through
     * cancelCallback.
     */
    public void showRepeatSendErrorDialog(ObsavanBaseDialog.ButtonCallback repeatCallback,
                                          ObsavanBaseDialog.ButtonCallback cancelCallback) {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.chat_msg_send_error_dialog_msg)
                .setButton0Res(R.string.chat_msg_send_error_repeat, repeatCallback)
                .setButton3Res(R.string.app_cancel, cancelCallback)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * The office phone wins when it is non-empty; otherwise the company phone for the selected VTM
     * is used. The number is dialled only if it is non-empty. The app then exits with the same
     * three steps as exitAppAfterCall, even when nothing was dialled.
     */
    public void callCompanyAndExit() {
        String phone = null;
        TaxiCompanyRepository companyRepository = TaxiCompanyRepository.getInstance();

        String officePhone = companyRepository.getOfficePhone();
        if ((officePhone != null) && !officePhone.isEmpty()) {
            phone = officePhone;
        } else {
            VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
            String companyPhone = companyRepository.getCompanyPhone(vtm);
            phone = companyPhone;
        }

        if ((phone != null) && !phone.isEmpty()) {
            PhoneUtils.dialPhone(this, phone);
        }

        finishAndRemoveTask();
        TaskCleaner.clearAll(this);
        exitProcess();
    }

    /**
     * Clears the VTM and city selection and logs out through ApplicationProvider, then opens
     * InitialActivity and finishes this activity.
     */
    public void logoutAndOpenInitial() {
        VtmCityManager.getInstance().resetSelection();
        ApplicationProvider.getInstance().logout();
        InitialActivity.launch(this);
        finish();
    }

    // Ticks once a second; the dialog is closed when the five-second countdown passes zero
    public void startCountdownDialog(DialogFragment dialogFragment, Runnable callback2) {
        // interval emits 0, 1, 2 and so on, the first value after 1000 ms, and computeCountdown
        // turns each into 5 - p. The dialog therefore sees 5 at 1 s and 0 at 6 s, and gets -1 at 7
        // s, when it is closed. All the work happens inside map, and subscribe is given no
        // consumer.
        disposables.add(Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(p -> computeCountdown(dialogFragment, callback2, p)).subscribe());
    }

    /**
     * Acts only on an OrderCostChangedDialog; any other fragment leaves the interval running until
     * the bag is cleared or disposed. At -1 it dismisses the dialog, runs the timeout callback,
     * and clears the bag. It returns the value it was given.
     */
    public final long updateCountdown(DialogFragment dialogFragment, long countdownSeconds, Runnable onTimeoutCallback) {
        if (dialogFragment instanceof OrderCostChangedDialog) {
            OrderCostChangedDialog dialog = (OrderCostChangedDialog) dialogFragment;
            if (countdownSeconds == -1) {
                if (dialogFragment.getDialog() != null) {
                    dialogFragment.getDialog().dismiss();
                }

                if (onTimeoutCallback != null) {
                    onTimeoutCallback.run();
                }

                // Clearing the whole bag stops this interval together with every other
                // subscription of the activity. disposables stays usable afterwards.
                if (disposables != null) {
                    disposables.clear();
                }
            }
            // Runs on every tick, including the final -1 after the dismissal.
            dialog.updateTimeout((int) countdownSeconds);
        }
        return countdownSeconds;
    }

    /**
     * Turns the tick index into the seconds left: p = 0 gives 5, and p = 6 gives -1.
     */
    public final Long computeCountdown(DialogFragment dialogFragment, Runnable callback2, Long p) {
        return updateCountdown(dialogFragment, 5 - p, callback2);
    }

    /**
     * Seconds left in a 60-second window: an elapsed time of 45 returns 15. A null elapsed time,
     * or one of 60 or more, returns null.
     */
    public Long getCountdownSeconds() {
        Long vtmElapsedSeconds = VtmCityManager.getInstance().getVtmElapsedSeconds();

        if (vtmElapsedSeconds != null && vtmElapsedSeconds < 60) {
            return Math.abs(60 - vtmElapsedSeconds);
        }

        return null;
    }

    /**
     * The VTM timer is checked first and the city timer is the fallback. For example, a VTM value
     * of 70 and a city value of 20 return 40. If both are null or 60 or more, the method returns
     * null.
     */
    public Long getCountdownSecondsWithFallback() {
        Long vtmElapsedSeconds = VtmCityManager.getInstance().getVtmElapsedSeconds();
        Long cityElapsedSeconds = VtmCityManager.getInstance().getCityElapsedSeconds();

        if (vtmElapsedSeconds != null && vtmElapsedSeconds < 60) {
            return Math.abs(60 - vtmElapsedSeconds);
        }

        if (cityElapsedSeconds != null && cityElapsedSeconds < 60) {
            return Math.abs(60 - cityElapsedSeconds);
        }

        return null;
    }

    /**
     * Cancellable, with an OK button that has no callback and a random tag.
     */
    public void showCrewUnavailableDialog() {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.available_crews_status_unavailable_status)
                .setButton0Res(R.string.app_ok, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Shown only when no payment dialog is flagged and isMapVisible returns true. The flag is set
     * before building. The close button exits the app through exitAppAfterCall, and the dismiss
     * listener clears the flag 750 ms later, so calls during that window are ignored.
     */
    public void showPaymentFailureDialog() {
        if (!paymentDialogShown) {
            if (isMapVisible()) {
                paymentDialogShown = true;
                ObsavanBaseDialog.DialogBuilder builder = new ObsavanBaseDialog.DialogBuilder(this);
                builder.setTitleRes(R.string.finish_order_activity_payment_failure_title);
                builder.setMessageRes(R.string.no_internet_connection);

                // The call button is added only when support is available.
                if (isSupportAvailable()) {
                    builder.setButton0Res(R.string.call_and_exit_dialog_call_btn, this::callCompanyAndExit);
                }
                builder.setButton3Res(R.string.app_error_dialog_btn, this::exitAppAfterCall);
                builder.setCancelable(false);
                builder.setDismissListener(DialogsActivity.this::scheduleResetPaymentFlag);
                builder.build("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
            }
        }
    }

    /**
     * The close and reload buttons are always present. The call button appears only when the
     * office phone is non-empty, and button2 only when the city has several VTMs or several cities
     * can be chosen. The dialog is not cancellable, so one of the listener methods is always
     * reached.
     */
    public void showNetworkErrorDialog(NetworkErrorListener listener) {
        ObsavanBaseDialog.DialogBuilder builder = new ObsavanBaseDialog.DialogBuilder(this);
        builder.setTitleRes(R.string.dialog_alert_title);
        builder.setMessageRes(R.string.dialog_network_error_msg);
        builder.setButton0Res(R.string.dialog_network_error_neutral_btn, listener::onCloseRequested);
        if (!TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getOfficePhone())) {
            builder.setButton1Res(R.string.call_and_exit_dialog_call_btn, listener::onCallOfficeClick);
        }
        if (VtmCityManager.getInstance().hasMultipleVtmsForCity() || VtmCityManager.getInstance().isMultipleCitiesSelectable()) {
            builder.setButton2Res(R.string.dialog_city_offer_btn, listener::onSupportRequested);
        }
        builder.setButton3Res(R.string.dialog_network_error_positive_btn, listener::onReloadClick);
        builder.setCancelable(false);
        builder.build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none, so
     * this must run on a thread with a Looper, such as the main thread.
     */
    public final void scheduleResetPaymentFlag() {
        new Handler().postDelayed(this::resetPaymentFlag, 750);
    }

    public final void resetPaymentFlag() {
        paymentDialogShown = false;
    }

    /**
     * Shows a resource message under a fixed alert title. The same callback is wired to the button
     * and to the dismiss listener.
     */
    public final void showErrorDialog(int error, BaseActivity.OnCompleteListener2 completeCallback) {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(error)
                .setButton0Res(R.string.app_error_dialog_btn, () -> notifyErrorDialogButton(completeCallback))
                .setCancelable(false)
                .setDismissListener(() -> notifyErrorDialogDismiss(completeCallback))
                .build(null);
    }

    /**
     * Returns one unread count per non-null client, in order, with 0 when the client has no
     * message entry. Null clients are skipped, so positions can shift: for clients [A, null, B]
     * with 3 unread only for B, the result is [0, 3]. A null message list counts as empty, and a
     * null or empty client list gives an empty result.
     */
    public List getUnreadMessageCounts(List<ClientInfo> availableClients) {
        List<OrderForStateResponse.ClientMessage> clientMessages = OrderFacade.getInstance().getClientsMessageList();
        List<Integer> unreadMessageCounts = new ArrayList<>();
        if (clientMessages == null) {
            clientMessages = new ArrayList<>();
        }
        if (!ArrayUtils.isNullOrEmpty(availableClients)) {
            for (ClientInfo client : availableClients) {
                if (client != null) {
                    OrderForStateResponse.ClientMessage clientMessageData = OrderForStateResponse.ClientMessage.get(clientMessages, client);
                    if (clientMessageData != null) {
                        unreadMessageCounts.add(clientMessageData.getUnreadMessagesCount());
                    } else {
                        unreadMessageCounts.add(0);
                    }
                }
            }
        }

        return unreadMessageCounts;
    }
}
