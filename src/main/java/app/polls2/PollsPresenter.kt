/*
 * Runs a poll screen: it loads polls from PollStore, picks the current poll, shows its variants
 * and requirements as one list, records the user's answers and submits them. Loads and submissions
 * run on the io scheduler and deliver to the main thread, where onPollsLoadSuccess or
 * onPollsLoadFailure either set up the list or close the screen. PollStore.currentPoll is the
 * shared state that almost every method reads or changes in place, and the adapter's items are
 * rebuilt from it after each answer. Clicks map a flat adapter position back to a variant or
 * requirement and open the matching dialog, whose callback writes the value back and re-checks the
 * action button. The rx subscriptions and a countdown for the poll's timeout are held in one
 * CompositeDisposable that dispose() clears.
 */
package app.polls2

import adapters.BaseAdapter
import app.analytics.AnalyticsManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.polls_provider.models.Poll
import com.zenrenix.obsavan.provider.polls_provider.models.Variant
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.ArrayUtils
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.view.activities.base.DialogsActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.comment.dialogs.NumberQuestionDialog
import app.comment.dialogs.PollCommentDialog
import app.comment.dialogs.RequirementCommentDialog
import dialog.DialogFragmentBase
import app.dialogs3.DialogLauncher
import obsavan.analytics.Screens
import logging.ErrorLogger
import app.ordertime.OrderTimeManager
import app.dialogs4.AttrListDialog
import app.dialogs4.DateTimePickerDialog
import polls.PollItem
import app.polls.PollStore
import app.push2.PushMessageHandler
import ui.requirements.RequirementsAdapter
import app.ui.base2.Callback
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.rxjava3.core.Completable

/**
 * Injected fields are filled by injectDependencies() from init, so they are set before any other
 * method can run; screen and pollView are optional and every call on them is null-safe.
 */
class PollsPresenter(private val context: Context) : PollsContract {
    @Inject
    lateinit var pollsProvider: PollStore

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var timeProvider: OrderTimeManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    /**
     * Set by attachView; configures the top bar, header, question list and action button.
     */
    private var pollView: PollView? = null
    /**
     * Target of loading, error, reset and finish calls, set from outside through setScreen.
     */
    private var screen: PollScreen? = null
    /**
     * Created anew by setupQuestions each time a poll is applied; answer callbacks replace its
     * items with buildItems output and notify one position.
     */
    private var questionsAdapter: RequirementsAdapter? = null
    /**
     * True while a load or submit is in flight; canSkip reads it, so the back button stays hidden
     * during requests.
     */
    private var loading = false
    /**
     * Declared before init, so it already exists when injection runs; after dispose() RxJava
     * disposes anything added later right away, so the presenter cannot be reused.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept separately so a new countdown can drop the previous one from the composite.
     */
    private var timerDisposable: Disposable? = null

    init {
        injectDependencies()
    }

    override fun attachView(view: PollView) {
        pollView = view
    }

    override fun hasPoll(): Boolean {
        return pollsProvider.currentPoll != null
    }

    /**
     * Skipping is allowed when there is no current poll; otherwise it needs the poll not to be
     * required and no request to be running.
     */
    override fun canSkip(): Boolean {
        val poll = pollsProvider.currentPoll
        if (poll != null) {
            return !(pollsProvider.currentPoll!!.isRequired || loading)
        }
        return true
    }

    /**
     * Subscribes to the store's poll stream; each emission goes to onPollsLoadSuccess, and an
     * error goes to onPollsLoadFailure, which clears the loading flag.
     */
    override fun loadPolls() {
        pushProvider.releaseDispatch()
        loading = true
        screen?.showLoading(true)
        disposables.add(pollsProvider.observePolls()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPollsLoadSuccess, ::onPollsLoadFailure))
    }

    /**
     * Only asks the store to reset its cache with its own lastSyncTime; no result is observed
     * here.
     */
    override fun retry() {
        pollsProvider.resetPollCache(pollsProvider.lastSyncTime)
    }

    /**
     * Dismissing by tag only works through a support fragment manager, so nothing happens when the
     * context is not an AppCompatActivity.
     */
    override fun dismissDialogs() {
        val activity = context
        if (activity is AppCompatActivity) {
            DialogFragmentBase.dismissFragmentByTag(
                activity.supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG"
            )
            DialogFragmentBase.dismissFragmentByTag(
                activity.supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG"
            )
            DialogFragmentBase.dismissFragmentByTag(
                activity.supportFragmentManager, "TEXT_ATTR_COMMENT_DIALOG_TAG"
            )
            DialogFragmentBase.dismissFragmentByTag(
                activity.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG"
            )
            DialogFragmentBase.dismissFragmentByTag(
                activity.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG"
            )
        }
    }

    /**
     * Watches later poll lists; no error consumer is passed, so a stream error goes to RxJava's
     * global error handler instead of onPollsLoadFailure.
     */
    override fun subscribe() {
        disposables.add(pollsProvider.observePollUpdates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPeriodicallyLoadPollsSuccess))
    }

    /**
     * Confirming this dialog submits the current poll with refreshLoaded = true, unlike the
     * timer's own dialog, which only reloads.
     */
    override fun showTimeoutDialog() {
        DialogLauncher.showPollTimeoutDialog(context) {
            fetchPolls(true)
        }
    }

    override fun setScreen(screen: PollScreen?) {
        this.screen = screen
    }

    override fun getScreen(): PollScreen? {
        return screen
    }

    override fun logScreenOpened() {
        analyticsProvider.setCurrentScreen(context, Screens.POLLS, PollsPresenter::class.java, Bundle())
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        pollView?.configureTopBar(topBarView, callback)
    }

    /**
     * Disposes the load, update and timer subscriptions together.
     */
    override fun dispose() {
        disposables.dispose()
    }

    /**
     * A remaining time above zero is turned into whole seconds for the countdown; zero or less
     * means the poll has already expired, so the screen is reset and closed and the current poll
     * is cleared.
     */
    private fun startTimer() {
        val timer =
            getTimeoutMillis(pollsProvider.currentPoll)
        if (timer > 0) {
            // Integer division drops the sub-second part, e.g. 90500 ms becomes a 90 s countdown;
            // a poll with no timeout yields Int.MAX_VALUE ms, i.e. 2147483 s.
            startCountdown(timer / 1000)
        } else {
            screen?.resetUi()
            pollsProvider.setCurrentPoll(null)
            screen?.finish()
        }
    }

    private fun startCountdown(seconds: Long) {
        // CompositeDisposable.remove also disposes the removed item, so an earlier countdown is
        // cancelled before the new one starts.
        timerDisposable?.let { disposables.remove(it) }
        timerDisposable = Completable.timer(seconds, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onTimerTick() }, ::onTimerFailure)
        disposables.add(timerDisposable!!)
    }

    /**
     * Fires once when the countdown completes; confirming the dialog reloads polls rather than
     * submitting.
     */
    private fun onTimerTick() {
        DialogLauncher.showPollTimeoutDialog(context) {
            loadPolls()
        }
    }

    private fun onTimerFailure(t: Throwable) {
        loggingProvider.logError(t)
    }

    /**
     * Converts the poll's compact timeout string through DateTimeHelper and OrderTimeManager, then
     * subtracts the device's current time, so the result is negative once the deadline has passed.
     */
    private fun getTimeoutMillis(poll: Poll?): Long {
        if (poll?.timeoutTime != null) {
            val serverTime = timeProvider.toServerTime(
                DateTimeHelper.parseCompactDateOrNow(poll.timeoutTime)
            )
            val timeoutTime = Calendar.getInstance()
            timeoutTime.time = serverTime
            val current = Calendar.getInstance()
            return timeoutTime.timeInMillis - current.timeInMillis
        }
        // Polls without a timeout count as active for Int.MAX_VALUE milliseconds, which keeps them
        // through filterActivePolls.
        return Int.MAX_VALUE.toLong()
    }

    /**
     * Every failure hides the spinner, shows the same error string, logs and clears the loading
     * flag; an AccountBlockedException from a DialogsActivity context also closes the screen and
     * clears the current poll first.
     */
    private fun onPollsLoadFailure(t: Throwable) {
        screen?.showLoading(false)
        if (t is AuthCooldownHelper.AccountBlockedException) {
            val activity = context
            if (activity is DialogsActivity) {
                activity.onMapReady()
                screen?.resetUi()
                pollsProvider.setCurrentPoll(null)
                screen?.finish()
            }
        }
        screen?.showError(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(t)
        loading = false
    }

    /**
     * An empty update closes the poll; a non-empty one only triggers a reload when the poll now
     * shown is no longer in the list, matched by pollId.
     */
    private fun onPeriodicallyLoadPollsSuccess(polls: List<Poll>) {
        if (ArrayUtils.isNullOrEmpty(polls)) {
            closePoll()
        } else {
            val currentPoll = pollsProvider.currentPoll
            if (currentPoll != null) {
                val currentPolls = polls.filter {
                    it.pollId == currentPoll.pollId
                }
                if (ArrayUtils.isNullOrEmpty(currentPolls)) {
                    loadPolls()
                }
            }
        }
    }

    /**
     * The emitted list only decides emptiness; the polls actually shown come from the store
     * filtered to the client's employee ids and then to those not yet timed out.
     */
    private fun onPollsLoadSuccess(polls: List<Poll>) {
        if (!ArrayUtils.isNullOrEmpty(polls)) {
            screen?.showLoading(false)
            val activePolls = filterActivePolls(getPollsForEmployees())
            // A null result from the store falls through to closePoll; an empty filtered list
            // still goes to applyPolls, which finishes the screen.
            if (activePolls != null) {
                applyPolls(activePolls)
                startTimer()
                pollView?.setActionButton {
                    refreshPolls()
                }

                // Buttons are checked only after applyPolls, since updateButtons reads the poll
                // that applyPolls just set as current.
                updateButtons()
                loading = false
                pollView?.setShowBackButton(
                    canSkip()
                )
                return
            }
        }
        closePoll()
    }

    /**
     * Null and empty inputs are returned as they are, so callers can tell "no data" (null) from
     * "none active" (empty).
     */
    private fun filterActivePolls(polls: List<Poll>?): List<Poll>? {
        if (polls != null && polls.isNotEmpty()) {
            return polls.filter { getTimeoutMillis(it) > 0L }
        }
        return polls
    }

    /**
     * The action button is enabled only when every shown part is answered: at least one variant
     * selected and every requirement either having a default or changed.
     */
    private fun updateButtons() {
        var enabled = true
        val variants = pollsProvider.currentPoll?.variants
        // With no variant list the variant count defaults to 1, so a poll with only requirements
        // is not blocked on variants.
        val countVariantDelta = if (variants != null) {
            variants.filter { it.isSelected }.size
        } else {
            1
        }
        val requirements = pollsProvider.currentPoll?.requirements
        val countAttributeDelta = if (requirements != null) {
            requirements.filter {
                it.value.hasDefaultValue() || it.value?.isValueChanged == true
            }.size
        } else {
            0
        }
        // Example: 2 variants with 1 selected and 3 requirements of which 2 count as answered
        // gives 1 and 2; 2 is not 3, so the button is disabled.
        if (!ArrayUtils.isNullOrEmpty(pollsProvider.currentPoll?.variants)
            && !ArrayUtils.isNullOrEmpty(pollsProvider.currentPoll?.requirements)
        ) {
            val all = pollsProvider.currentPoll?.requirements
            if (countVariantDelta <= 0 || all == null || countAttributeDelta != all.size) {
                enabled = false
            }
            setActionEnabled(enabled)
            return
        }
        if (!ArrayUtils.isNullOrEmpty(pollsProvider.currentPoll?.requirements)) {
            val all = pollsProvider.currentPoll?.requirements
            if (all == null || countAttributeDelta != all.size) {
                enabled = false
            }
            setActionEnabled(enabled)
        } else if (!ArrayUtils.isNullOrEmpty(pollsProvider.currentPoll?.variants)) {
            setActionEnabled(countVariantDelta > 0)
        }
    }

    /**
     * Clickability and focus follow the enabled flag, so a disabled button cannot be reached by
     * touch or focus either.
     */
    private fun setActionEnabled(enabled: Boolean) {
        val button = pollView?.getActionButton()
        if (button != null) {
            button.isEnabled = enabled
            button.isClickable = enabled
            button.isFocusable = enabled
        }
    }

    // Items are the variants, then a delimiter when both lists exist, then the requirements.
    private fun onItemClick(itemIndex: Int) {
        // Walks the same layout as buildItems and countItems to turn an adapter position into a
        // list index; positions outside 0 until countItems() are ignored.
        if (pollsProvider.currentPoll != null && itemIndex >= 0 && itemIndex < countItems()) {
            var actualIndex = 0
            val variantCount = pollsProvider.currentPoll?.variants?.size ?: 0
            val attributeCount = pollsProvider.currentPoll?.requirements?.size ?: 0
            if (variantCount > 0) {
                var i = 0
                while (i < variantCount) {
                    // The post-increment checks the current position and then moves to the next
                    // one, so variant i sits at position i.
                    val clickedIndex = actualIndex++
                    if (clickedIndex == itemIndex) {
                        val variant = pollsProvider.currentPoll?.variants?.get(i)
                        if (variant != null) {
                            // Variants that take a comment are selected only once the comment
                            // dialog saves, through createVariantCallback.
                            if (variant.isEnableComment) {
                                openVariantComment(variant, i)
                            } else {
                                selectVariant(variant, i)
                                updateButtons()
                            }
                            return
                        }
                    }
                    i++
                }
            }
            if (attributeCount > 0) {
                // Skips the delimiter row, which exists only when both lists are present; a click
                // on the delimiter matches no branch and does nothing.
                if (variantCount > 0) actualIndex++
                var i = 0
                while (i < attributeCount) {
                    // Example: 2 variants and 3 requirements give positions 0–1 for variants, 2
                    // for the delimiter and 3–5 for requirements, so position 4 selects
                    // requirement 1.
                    if (actualIndex == itemIndex) {
                        val requirement = pollsProvider.currentPoll?.requirements?.get(i)
                        if (requirement != null) {
                            val requirementValue = requirement.value
                            if (requirementValue != null) {
                                // A logical value toggles in place without a dialog, and the list
                                // and buttons are refreshed right away.
                                if (requirementValue.isLogicalValue) {
                                    requirement.value.setCurrentValue(!requirementValue.booleanValue)
                                    pollsProvider.currentPoll?.requirements?.set(i, requirement)
                                    questionsAdapter?.items =
                                        buildItems(pollsProvider.currentPoll!!)
                                    questionsAdapter?.notifyItemChanged(actualIndex)
                                    updateButtons()
                                } else if (requirementValue.isStringValue) {
                                    openTextAttribute(requirement, i, actualIndex)
                                } else if (requirementValue.isNumberValue) {
                                    openNumberAttribute(requirement, i, actualIndex)
                                } else if (requirementValue.isNumberListValue) {
                                    // Number lists and enums share one list dialog;
                                    // createListCallback chooses the value list by the
                                    // requirement's type.
                                    DialogLauncher.showAttributeListDialog(
                                        context, requirement,
                                        createListCallback(actualIndex)
                                    )
                                } else if (requirementValue.isEnumValue) {
                                    DialogLauncher.showAttributeListDialog(
                                        context, requirement,
                                        createListCallback(actualIndex)
                                    )
                                } else if (requirementValue.isDateValue) {
                                    // The date and date-time branches call the picker the same
                                    // way; getPickerType picks the mode from the value type.
                                    DialogLauncher.showDateTimePicker(
                                        context, getPickerType(requirement),
                                        pollView?.isShown() ?: false, getCalendarValue(requirement),
                                        createDateCallback(requirement, actualIndex)
                                    )
                                } else if (requirementValue.isDateTimeValue) {
                                    DialogLauncher.showDateTimePicker(
                                        context, getPickerType(requirement),
                                        pollView?.isShown() ?: false, getCalendarValue(requirement),
                                        createDateCallback(requirement, actualIndex)
                                    )
                                }
                                return
                            }
                        }
                    }
                    i++
                    actualIndex++
                }
            }
        }
    }

    private fun refreshPolls() {
        fetchPolls(false)
    }

    /**
     * Clears the loading flag and current poll, hides the action button and finishes the screen;
     * it is used both for empty results and for closing from update streams.
     */
    private fun closePoll() {
        pushProvider.releaseDispatch()
        loading = false
        pollView?.setShowBackButton(true)
        pollView?.getActionButton()?.visibility = View.GONE
        screen?.resetUi()
        pollsProvider.setCurrentPoll(null)
        screen?.finish()
    }

    /**
     * Filter keeps the same Variant objects, so clearing isSelected on the filtered list deselects
     * every other variant in the poll, matched by code.
     */
    private fun selectVariant(variant: Variant, index: Int) {
        val poll = pollsProvider.currentPoll
        if (poll != null) {
            val variants = poll.variants
            if (variants != null) {
                val newList = variants.filter { v: Variant -> v.code != variant.code }
                newList.forEach { v: Variant -> v.isSelected = false }
            }
        }
        variant.isSelected = true
        pollsProvider.currentPoll?.variants?.set(index, variant)
        // The rebuilt items come from the mutated poll, so the adapter shows the new selection
        // after refreshList.
        questionsAdapter?.items = buildItems(pollsProvider.currentPoll!!)
        pollView?.refreshList()
    }

    /**
     * Submits the current poll, then switches to the poll stream, so the screen shows whatever
     * list the store holds after the submit.
     */
    override fun fetchPolls(refreshLoaded: Boolean) {
        loading = true
        screen?.showLoading(true)
        disposables.add(pollsProvider.submitPoll(pollsProvider.currentPoll, refreshLoaded)
            .flatMap { _: Boolean ->
                pollsProvider.observePolls()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPollsLoadSuccess, ::onPollsLoadFailure))
    }

    /**
     * The dialog gets the variant's position, which comes back as the index passed to
     * selectVariant.
     */
    private fun openVariantComment(variant: Variant, position: Int) {
        DialogLauncher.showOrderHistoryOptionsDialog(
            context, PollItem(variant, null, PollItem.ItemType.VARIANT), position, createVariantCallback()
        )
    }

    /**
     * The requirement index goes to the dialog and comes back as its integer, while the adapter
     * position is kept in the callback for the refresh.
     */
    private fun openTextAttribute(requirement: Requirement, index: Int, position: Int) {
        DialogLauncher.showTextAttributeCommentDialog(
            context, PollItem(null, requirement, PollItem.ItemType.ATTRIBUTE_STR), index, createTextCallback(position)
        )
    }

    private fun openNumberAttribute(requirement: Requirement, index: Int, position: Int) {
        DialogLauncher.showNumberQuestionDialog(
            context, PollItem(null, requirement, PollItem.ItemType.ATTRIBUTE_NUM), index, createNumberCallback(position)
        )
    }

    /**
     * The first matching value kind wins, in the same order onItemClick checks them; a missing
     * requirement or value gives NONE.
     */
    private fun getAttributeType(requirement: Requirement?): PollItem.ItemType {
        if (requirement != null) {
            val v = requirement.value
            if (v != null) {
                if (v.isLogicalValue) return PollItem.ItemType.ATTRIBUTE_BOLL
                if (v.isStringValue) return PollItem.ItemType.ATTRIBUTE_STR
                if (v.isNumberValue) return PollItem.ItemType.ATTRIBUTE_NUM
                if (v.isNumberListValue) return PollItem.ItemType.ATTRIBUTE_NUM_LIST
                if (v.isEnumValue) return PollItem.ItemType.ATTRIBUTE_ENUM
                if (v.isDateValue) return PollItem.ItemType.ATTRIBUTE_DATE
                if (v.isDateTimeValue) return PollItem.ItemType.ATTRIBUTE_DATE_TIME
            }
        }
        return PollItem.ItemType.NONE
    }

    /**
     * Only an explicit DATE type gives a date-only picker; anything else, including a missing
     * value, opens a date-and-time picker.
     */
    private fun getPickerType(requirement: Requirement?): DateTimePickerDialog.PickerMode {
        if (requirement != null) {
            val v = requirement.value
            if (v != null) {
                val valueType = v.valueType
                if (valueType == Requirement.ValueType.DATE) return DateTimePickerDialog.PickerMode.DATE
                if (valueType == Requirement.ValueType.DATE_TIME) return DateTimePickerDialog.PickerMode.DATE_TIME
            }
        }
        return DateTimePickerDialog.PickerMode.DATE_TIME
    }

    /**
     * Finds the requirement by equality in a copy of the list, sets its value to the chosen entry,
     * writes it back at the same index and refreshes that position.
     */
    private fun createListCallback(position: Int): AttrListDialog.AttrListListener {
        return AttrListDialog.AttrListListener { requirement, index ->
            val list = pollsProvider.currentPoll?.requirements?.toList()
            if (list != null && list.isNotEmpty()) {
                for (i in list.indices) {
                    val item = list[i]
                    if (item == requirement) {
                        val value = item.value
                        if (value != null) {
                            val valueType = value.valueType
                            if (valueType == Requirement.ValueType.NUM_LIST) {
                                val values = value.typeNumListValues
                                if (values != null && values.isNotEmpty()) {
                                    // The dialog's index selects from the numeric list for
                                    // NUM_LIST and from the string list for ENUM; other types are
                                    // stored back unchanged.
                                    value.setCurrentValue(values[index])
                                }
                            } else if (valueType == Requirement.ValueType.ENUM) {
                                val values = value.typeStrListValues
                                if (values != null && values.isNotEmpty()) {
                                    value.setCurrentValue(values[index])
                                }
                            }
                            pollsProvider.currentPoll?.requirements?.set(i, item)
                            questionsAdapter?.items = buildItems(pollsProvider.currentPoll!!)
                            questionsAdapter?.notifyItemChanged(position, false)
                            break
                        }
                    }
                }
                // Runs once the list has been searched, even when no entry equals the returned
                // requirement.
                updateButtons()
            }
        }
    }

    /**
     * The dialog's integer is the requirement index set in openNumberAttribute; buttons are
     * re-checked only when both arguments are non-null.
     */
    private fun createNumberCallback(position: Int): NumberQuestionDialog.OnAnswerListener {
        return object : NumberQuestionDialog.OnAnswerListener {
            override fun onDismissed() {}
            override fun onAnswer(item: PollItem?, integer: Int?) {
                if (item != null && integer != null) {
                    if (item.isAttribute) {
                        val r = item.requirement
                        updateRequirementAt(r!!, integer, position)
                    }
                    updateButtons()
                }
            }
        }
    }

    /**
     * Works the same as the number callback: the integer is the requirement index and position is
     * the adapter row to refresh.
     */
    private fun createTextCallback(position: Int): RequirementCommentDialog.RequirementCommentListener {
        return object : RequirementCommentDialog.RequirementCommentListener {
            override fun onCommentSaved(item: PollItem?, integer: Int?) {
                if (item != null && integer != null) {
                    if (item.isAttribute) {
                        val r = item.requirement
                        updateRequirementAt(r!!, integer, position)
                    }
                    updateButtons()
                }
            }
        }
    }

    /**
     * Writes the requirement into the poll at its list index, rebuilds the items and notifies the
     * adapter position, which differs from the index by the variant rows and delimiter.
     */
    private fun updateRequirementAt(requirement: Requirement, index: Int, position: Int) {
        pollsProvider.currentPoll?.requirements?.set(index, requirement)
        questionsAdapter?.items = buildItems(pollsProvider.currentPoll!!)
        questionsAdapter?.notifyItemChanged(position)
    }

    /**
     * Starts from every client id, then adds each client's employeeId not already present; e.g.
     * ids [5, 7] and employees 7 and 9 give [5, 7, 9].
     */
    private fun getClientEmployeeIds(): List<Int> {
        val employeeIds: MutableList<Int> = ArrayList()
        employeeIds.addAll(clientProvider.clientIds)
        val clients = clientProvider.clients
        if (clients != null) {
            for (client in clients) {
                if (!employeeIds.contains(client.employeeId)) {
                    employeeIds.add(client.employeeId)
                }
            }
        }
        return employeeIds
    }

    private fun getPollsForEmployees(): List<Poll>? {
        return pollsProvider.getPollsForClients(getClientEmployeeIds())
    }

    /**
     * A saved comment marks the variant as selected at the returned index and then re-checks the
     * buttons.
     */
    private fun createVariantCallback(): PollCommentDialog.PollCommentListener {
        return object : PollCommentDialog.PollCommentListener {
            override fun onCommentSaved(item: PollItem?, index: Int?) {
                if (item != null && index != null) {
                    if (item.isVariant) {
                        val variant = item.variant
                        selectVariant(variant!!, index)
                    }
                    updateButtons()
                }
            }
        }
    }

    /**
     * Counts variants plus requirements, plus one delimiter row when both are present; e.g. 2 and
     * 3 give 6.
     */
    private fun countItems(): Int {
        var count = 0
        if (pollsProvider.currentPoll != null) {
            val variantCount: Int = if (pollsProvider.currentPoll?.variants != null) {
                pollsProvider.currentPoll?.variants?.size as Int
            } else {
                0
            }
            var attributeCount = 0
            if (pollsProvider.currentPoll?.requirements != null) {
                attributeCount = pollsProvider.currentPoll?.requirements?.size as Int
            }
            count = variantCount + attributeCount
            if (variantCount > 0 && attributeCount > 0) {
                count++
            }
        }
        return count
    }

    /**
     * Builds one row per variant, a delimiter when both lists are non-empty, then one row per
     * requirement typed by getAttributeType; onItemClick and countItems assume this order.
     */
    private fun buildItems(poll: Poll): List<PollItem> {
        val items: MutableList<PollItem> = ArrayList()
        if (poll.variants != null) {
            for (variant in poll.variants!!) {
                val pollItem = PollItem(variant, null, PollItem.ItemType.VARIANT)
                items.add(pollItem)
            }
        }
        if (poll.variants != null && poll.variants!!.isNotEmpty()
            && poll.requirements != null && poll.requirements!!.isNotEmpty()
        ) {
            val item = PollItem(null, null, PollItem.ItemType.DELIMITER)
            items.add(item)
        }
        if (poll.requirements != null) {
            for (requirement in poll.requirements!!) {
                val type = getAttributeType(requirement)
                items.add(PollItem(null, requirement, type))
            }
        }
        return items.toList()
    }

    /**
     * A new adapter is made for each applied poll and given the time manager before its items,
     * with the delayed click listener.
     */
    private fun setupQuestions(poll: Poll) {
        questionsAdapter = RequirementsAdapter(context)
        questionsAdapter!!.timeProvider = timeProvider
        questionsAdapter!!.items = buildItems(poll)
        questionsAdapter!!.setItemClickListener(itemClickListener)
    }

    /**
     * Chooses the current poll, makes sure one variant is selected, builds the adapter and fills
     * the header and list; an empty list or no matching poll closes the screen instead.
     */
    private fun applyPolls(polls: List<Poll>) {
        if (polls.isNotEmpty()) {
            pollsProvider.setCurrentPoll(findCurrentPoll(polls))
            if (pollsProvider.currentPoll != null) {
                if (!ArrayUtils.isNullOrEmpty(pollsProvider.currentPoll?.variants)) {
                    val selected = pollsProvider.currentPoll
                        ?.variants
                        ?.filter { v: Variant -> v.isSelected }
                    // With no variant selected the first one is selected, so polls with variants
                    // start with an answer.
                    if (selected == null || selected.isEmpty()) {
                        val variant = pollsProvider.currentPoll?.variants?.get(0)
                        if (variant != null) {
                            variant.isSelected = true
                            pollsProvider.currentPoll?.variants?.set(0, variant)
                        }
                    }
                }
                setupQuestions(pollsProvider.currentPoll!!)
                val ui = pollView
                if (ui != null) {
                    var message = pollsProvider.currentPoll!!.message
                    if (message != null) {
                        // Turns literal backslash escape text from the message into real line
                        // breaks; the two-character pair is replaced first so it becomes one break
                        // instead of two.
                        message = message.replace("\\r\\n", System.lineSeparator())
                        message = message.replace("\\n", System.lineSeparator())
                        message = message.replace("\\r", System.lineSeparator())
                    }
                    ui.setHeader(message)
                    val questions = questionsAdapter
                    if (questions != null) {
                        ui.setQuestions(questions)
                    }
                }
            } else {
                screen?.resetUi()
                pollsProvider.setCurrentPoll(null)
                screen?.finish()
            }
        } else {
            screen?.resetUi()
            pollsProvider.setCurrentPoll(null)
            screen?.finish()
        }
    }

    /**
     * A positive numberValue is used as epoch milliseconds; zero, negative, or a missing value
     * gives the current time.
     */
    private fun getCalendarValue(requirement: Requirement?): Calendar {
        val calendar = Calendar.getInstance()
        if (requirement != null) {
            val value = requirement.value
            if (value != null) {
                val numberValue = value.numberValue
                if (numberValue > 0L) {
                    val date = Date()
                    date.time = numberValue
                    calendar.time = date
                } else {
                    calendar.time = Date()
                }
            }
        }
        return calendar
    }

    /**
     * DATE values are cut to midnight. DATE_TIME values drop milliseconds, and they also drop
     * seconds unless the value uses seconds. In that case a zero second is replaced by
     * NumberUtils2.randomIntInRange(0, 59).
     */
    private fun convertToServerDate(date: Date, requirement: Requirement?): Date? {
        // The calendar is set from the date before it is converted to server time, and the DATE
        // and DATE_TIME results are read from the calendar, so only other value types return the
        // converted date.
        var date = date
        if (requirement != null) {
            val value = requirement.value
            if (value != null) {
                val valueType = value.valueType
                val calendar = Calendar.getInstance()
                calendar.time = date
                date = OrderTimeManager.getInstance().toServerTime(date)
                if (valueType == Requirement.ValueType.DATE) {
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    return calendar.time
                }
                if (valueType == Requirement.ValueType.DATE_TIME) {
                    // Example for a value that uses seconds: 14:30:00.500 gets a random second
                    // between 0 and 59 and loses its milliseconds, while 14:30:45.123 becomes
                    // 14:30:45.000.
                    if (value.isUseSecondsForDateTime) {
                        if (calendar[Calendar.SECOND] == 0) {
                            calendar[Calendar.SECOND] = NumberUtils2.randomIntInRange(0, 59)
                        }
                        calendar[Calendar.MILLISECOND] = 0
                        return calendar.time
                    }
                    // Without seconds, 14:30:45.123 becomes 14:30:00.000.
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    date = calendar.time
                }
            }
        }
        return date
    }

    /**
     * Finds the requirement equal to r in a copy of the list, stores the picked date as
     * milliseconds for date types, writes the requirement back and refreshes the row.
     */
    private fun createDateCallback(r: Requirement, position: Int): DateTimePickerDialog.Listener {
        return object : DateTimePickerDialog.Listener {
            override fun onDateSelected(value: Date?) {
                val requirements = pollsProvider.currentPoll?.requirements?.toList()
                if (requirements != null && requirements.isNotEmpty() && value != null) {
                    for (i in requirements.indices) {
                        val requirement = requirements[i]
                        if (requirement == null || requirement != r) {
                            continue
                        }
                        val requirementValue = requirement.value
                        if (requirementValue != null) {
                            val valueType = requirementValue.valueType
                            if (valueType == Requirement.ValueType.DATE
                                || valueType == Requirement.ValueType.DATE_TIME
                            ) {
                                requirementValue.setCurrentValue(convertToServerDate(value, r)?.time)
                            }
                        }
                        pollsProvider.currentPoll?.requirements?.set(i, requirement)
                        questionsAdapter?.items = buildItems(pollsProvider.currentPoll!!)
                        questionsAdapter?.notifyItemChanged(position, false)
                        break
                    }
                    updateButtons()
                }
            }

            /**
             * Clearing stores 0, which getCalendarValue later treats as "no value" and replaces
             * with the current time.
             */
            override fun onReset() {
                val requirements = pollsProvider.currentPoll?.requirements?.toList()
                if (requirements != null && requirements.isNotEmpty()) {
                    for (i in requirements.indices) {
                        val requirement = requirements[i]
                        if (requirement == null || requirement != r) {
                            continue
                        }
                        requirement.value?.setCurrentValue(0)
                        pollsProvider.currentPoll?.requirements?.set(i, requirement)
                        questionsAdapter?.items = buildItems(pollsProvider.currentPoll!!)
                        questionsAdapter?.notifyItemChanged(position, false)
                        break
                    }
                    updateButtons()
                }
            }

            override fun onDismissed() {}
        }
    }

    /**
     * An existing current poll is kept; otherwise a positive lastSyncTime picks the first poll
     * whose pollId equals it, and first throws NoSuchElementException when none matches.
     */
    private fun findCurrentPoll(polls: List<Poll>): Poll? {
        if (pollsProvider.currentPoll != null) {
            return pollsProvider.currentPoll
        } else if (polls.isNotEmpty()) {
            val lastPollTime: Long = pollsProvider.lastSyncTime
            return if (lastPollTime > 0) {
                polls.first {
                    it.pollId == lastPollTime
                }
            } else {
                // With no positive lastSyncTime the first poll in the list is used.
                polls[0]
            }
        }
        return null
    }

    /**
     * Fills the injected fields through the application's component; it is called from init and
     * must run before any injected field is read.
     */
    override fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectPollsPresenter(this)
    }

    /**
     * Each read builds a new listener that runs onItemClick on the main looper 150 ms after the
     * click.
     */
    private val itemClickListener: BaseAdapter.ItemClickListener
        get() = BaseAdapter.ItemClickListener { item ->
            Handler(
                Looper.getMainLooper()
            ).postDelayed({
                onItemClick(item)
            }, 150L)
        }

    companion object
}
