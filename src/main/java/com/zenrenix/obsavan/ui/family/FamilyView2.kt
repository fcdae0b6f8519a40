/*
 * Declares what the family account presenter can ask of its content view. It can show the main
 * content or the invite and edit form, fill the payment block, the member list and two push
 * switches, and read back the member's name and phone, the switch states and the selected payment
 * items. Every reaction from the user goes back to the caller through the Kotlin lambdas it passes
 * in, so an implementation keeps no logic of its own.
 */
package com.zenrenix.obsavan.ui.family

import app.family.FamilyMember
import app.family.ItemId
import app.ui.base2.Callback
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/**
 * Contract of the family account content view (FamilyView3): payment options, family members,
 * push switches and the invite/edit form. displayMode tells which of these the screen shows.
 */
interface FamilyView2 {

    enum class DisplayMode { MAIN, REQUEST, EDIT, INVITE }

    /**
     * Both readable and writable; which parts of the view appear for each value is left to the
     * implementation.
     */
    var displayMode: DisplayMode
    var familyMember: FamilyMember
    val isPushCreateChecked: Boolean
    val isPushFinishChecked: Boolean
    val familyMemberName: String
    val familyMemberPhone: String
    /**
     * Read back as a mutable ArrayList, while setSelectedItems accepts any List.
     */
    val selectedItems: ArrayList<ItemId>

    fun setSelectedItems(items: List<ItemId>)
    fun setAddCardState(enabled: Boolean)
    /**
     * Each switch gets its starting value together with the lambda to call when its state changes.
     */
    fun setOrderCreatePushListener(onChangeState: (Boolean) -> Unit, value: Boolean)
    fun setOrderFinishPushListener(onChangeState: (Boolean) -> Unit, value: Boolean)
    fun hideKeyboard()
    fun setInviteButton(title: String?, enable: Boolean, clickHandler: () -> Unit)
    fun showAlert()
    fun showInviteForm(needFetchCredentials: Boolean)
    /**
     * The member list may be null; the edit and remove lambdas receive an Int that the
     * implementation chooses.
     */
    fun setFamilyMembers(members: List<ClientInfo.Employee>?, editListener: (Int) -> Unit, removeListener: (Int) -> Unit)
    fun setTopBarTitle(title: String?)
    fun setupTopBar(topBarView: TopBarView, callback: Callback?)
    fun showInviteResult(isSuccess: Boolean)
    fun showCardsUpdatingState()
    fun dismissSnackbar()
    fun showMessage(message: String)
    fun setLocalizedTexts()
    fun setCommonLoadProgress(inProgress: Boolean)
    fun setInviteMemberButtonState(isEnabled: Boolean)
    fun setInviteMemberSendHandler(clickHandler: () -> Unit)
    fun setInviteMemberSendState(isEnabled: Boolean)
    fun setPaymentSubtitle(text: String?)
    fun setSendInviteButtonText(text: String)
    fun resetFamilyMember()
    fun setBlocked(block: Boolean)
    /**
     * The validator receives a FamilyMember; maskTemplate is a plain string given to the inputs.
     */
    fun setupInputs(validator: (FamilyMember) -> Unit, maskTemplate: String)
    fun showMainContent()
    /**
     * The whole payment block comes in one call, with every amount as a ready-made string;
     * balance, limit, remainingMaxSum, cards and commission may be null.
     */
    fun setPayments(
        listener: (ItemId) -> Unit,
        addFundListener: () -> Unit,
        isPersonal: Boolean,
        balance: String?,
        limit: String?,
        remainingMaxSum: String?,
        isHaveCards: Boolean,
        hasSberPay: Boolean,
        isCanAddCards: Boolean,
        cards: List<CardForStorage>?,
        isHaveBonus: Boolean,
        bonusAmount: String,
        commission: String?
    )
}
