/*
 * Shows an amount entry form backed by the Requirement held in tips, next to a list of payment
 * option rows, and can swap the form for a confirmation image. Construction inflates the layout,
 * finds the child views and installs the text watcher, and only then loads tips. The plus and
 * minus buttons therefore get click handlers only when tips and its value already exist at that
 * moment. The watcher normalises typed text, clamps it to the requirement's min and max, and
 * writes the parsed amount back into tips. The step buttons work the other way: they change tips
 * first and then rewrite the text. selectedPayment is shared state: rebuildPaymentOptions redraws
 * the card and Google Pay rows from it, and the click handlers replace it before rebuilding or
 * notifying the AwardListener.
 */
package com.zenrenix.obsavan.view.view.order_finish;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.widget.NestedScrollView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.FractionFormatter;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.view.PaymentMethodView;
import com.zenrenix.obsavan.view.view.PaymentOptionView;
import com.zenrenix.obsavan.view.view.special_transport_attrs.AccelerationAttrNumber;

import app.payment.PaymentManager;

import app.drararex.DraraRexManager;

import requirements.RequirementsRepository;

import app.ui.RequirementsAdapter2;

import clientinfo.ClientInfoManager;

import logging.ErrorLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwardView extends PaymentMethodView
{
	/**
	 * Kept in a field so the watcher can detach and reattach this same instance around its own
	 * setText calls, which stops those writes from re-entering it.
	 */
	@Nullable
	public TextWatcher amountWatcher;

	@Nullable
	public LinearLayout cardsContainer;

	@Nullable
	public AccelerationAttrNumber amountField;

	@Nullable
	public PaymentOptionView sberPayOption;

	@Nullable
	public PaymentOptionView sbpOption;

	@Nullable
	public PaymentOptionView googlePayOption;

	@Nullable
	public PaymentOptionView addCardOption;

	/**
	 * Created once and reused, so showUpdatingCards can use indexOfChild to tell whether it is
	 * already attached and avoid adding it twice.
	 */
	public final PaymentOptionView updatingCardOption;

	@Nullable
	public View minusButton;

	@Nullable
	public View plusButton;

	@Nullable
	public ImageView confirmedImage;

	@Nullable
	public TextView confirmedMessage;

	@Nullable
	public NestedScrollView scroller;

	@Nullable
	public View whiteFlap;

	@Nullable
	public ProgressBar progressBar;

	@Nullable
	public AwardListener listener;

	/**
	 * Matches text made only of two or more zeros, such as "000", which onTextChanged collapses to
	 * "0".
	 */
	public final Pattern leadingZerosPattern;
	/**
	 * Group 1 keeps the digits after the leading zeros, so "007" becomes "7". "0105" does not
	 * match, because every digit after the zeros must be 1 to 9.
	 */
	public final Pattern leadingZeroPattern;
	/**
	 * Group 1 holds the precision of a printf-style pattern, so "%.2f" yields "2". Text after the
	 * "f" is allowed.
	 */
	public final Pattern decimalsFormatPattern;
	/**
	 * Used with matches(), so it fires only when the text ends in a second dot. For example
	 * "12.5." gives group "12.5", which drops the trailing dot.
	 */
	public final Pattern extraDotPattern;
	/**
	 * Separator shown in the field. The watcher swaps it for "." before parsing and swaps it back
	 * before writing.
	 */
	public final String decimalSeparator;
	/**
	 * Used by formatStepValue for whole step results.
	 */
	public final DecimalFormat integerFormat;
	/**
	 * Used by formatStepValue for fractional step results. That method sets its minimum fraction
	 * digits to 0 on this shared instance.
	 */
	public final DecimalFormat decimalFormat;

	/**
	 * Null until loadTips finds a requirement. Most readers guard against null before using it.
	 */
	public Requirement tips;

	/**
	 * Gates onStepClick, onStoredCardClick, onGooglePayClick and the add-card paths. While it is
	 * false, those clicks change no selection.
	 */
	public boolean listElementsClickable;

	/**
	 * One-shot flag for right-to-left mode. It makes the watcher skip the single nested change
	 * caused by its own digit conversion.
	 */
	public boolean suppressTextChange;

	/**
	 * Ids in use are "" (nothing chosen), "update", "google_pay", "add_card" or a stored card id.
	 * An id of "" or "update" lets the next Google Pay or stored card row that is bound claim the
	 * selection.
	 */
	public SelectedPayment selectedPayment;

	/**
	 * Holds only the stored card rows of the latest rebuild, because addStoredCards clears it
	 * first.
	 */
	public final ArrayList<PaymentOptionView> cardOptions = new ArrayList<>();

	public AwardView(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.leadingZerosPattern = Pattern.compile("^0{2,}$");
		this.leadingZeroPattern = Pattern.compile("^0+([1-9]+)$");
		this.decimalsFormatPattern = Pattern.compile("^%.(\\d+)f.*");
		this.extraDotPattern = Pattern.compile("^(.+?\\..+)\\.");
		this.decimalSeparator = NumberUtils2.getDecimalSeparator2();
		this.integerFormat = NumberUtils.getIntegerFormat();
		this.decimalFormat = NumberUtils.getGroupedFormat();
		this.updatingCardOption = new PaymentOptionView(getContext());
		listElementsClickable = true;
		// Starting from "" makes the first rebuild auto-select the Google Pay row if it is shown,
		// and otherwise the first usable stored card.
		selectedPayment = new SelectedPayment("");
		// Runs last, because the watcher and step handlers it installs read the patterns, formats,
		// decimalSeparator and updatingCardOption set above.
		initView();
	}

	@Override
	public void resetIconCache()
	{
		super.resetIconCache();
	}

	@Override
	public void showAlert()
	{
		// Order matters here: the rows are rebuilt before the button state is computed, and the
		// default amount is written last.
		amountField.showAlert();

		rebuildPaymentOptions();

		if (listener != null && isShown())
		{
			listener.setActionButtonEnabled(isConfirmEnabled());
		}

		// Writing the text runs amountWatcher, which parses the value back into tips and refreshes
		// the action button a second time.
		fillAmountField();
	}

	/**
	 * Change 'add card' option availability.
	 */
	public void updateAddCardOption(boolean enable)
	{
		// No-op until addAddCardOption has created the row.
		if (addCardOption == null)
		{
			return;
		}

		if (enable)
		{
			addCardOption.setTitle(R.string.select_payment_options_add_card);
			addCardOption.setImage(addCardIcon(true), false, false);

			addCardOption.setActiveTitle(true);
			addCardOption.setCheckIcon(addBankCardIcon(true));
			addCardOption.setClickable(true);
		}
		else
		{
			// The disabled branch keeps whatever title the row already has and only dims its image
			// and check icon.
			addCardOption.setImage(addCardIcon(false), false, false);

			addCardOption.setActiveTitle(false);
			addCardOption.setCheckIcon(addBankCardIcon(false));
			addCardOption.setClickable(false);
		}
	}

	/**
	 * Fill award field with default tips value
	 */
	private void fillAmountField()
	{
		// A missing requirement, a missing value or an amount of zero or below shows "0".
		if (tips != null && tips.getValue() != null && tips.getValue().getDecimalValue() > 0)
		{
			double value = tips.getValue().getDecimalValue();

			// This checks for a whole number. For 150.0 the difference is 0, so the field gets
			// "150" in US digits; for 150.5 the difference is 0.5, so the else branch runs.
			if (value - (int) value == 0)
			{
				//noinspection ConstantConditions
				amountField.getEditText().setText(String.format(Locale.US, "%d", (int) value));
			}
			else
			{
				// The string returned by getCrewName is used as the format pattern, with value as
				// its only argument.
				String crewName = PaymentManager.getInstance().getCrewName();
				//noinspection ConstantConditions
				amountField.getEditText().setText(String.format(crewName, value));
			}
		}
		else
		{
			//noinspection ConstantConditions
			amountField.getEditText().setText("0");
		}
	}

	public void showSuccess()
	{
		amountField.setVisibility(GONE);
		scroller.setVisibility(GONE);
		cardsContainer.setVisibility(GONE);

		confirmedImage.setVisibility(VISIBLE);
		confirmedMessage.setVisibility(VISIBLE);

		Drawable drawable = confirmedImage.getDrawable();

		// Only drawables that implement Animatable are started; a static image is simply shown.
		if (drawable instanceof Animatable)
		{
			((Animatable) drawable).start();
		}
	}

	/**
	 * Reverses showSuccess. It does not stop an animation that showSuccess started.
	 */
	public void showForm()
	{
		amountField.setVisibility(VISIBLE);
		scroller.setVisibility(VISIBLE);
		cardsContainer.setVisibility(VISIBLE);

		confirmedImage.setVisibility(GONE);
		confirmedMessage.setVisibility(GONE);
	}

	public void setProgressVisible(boolean visible)
	{
		// The bar and whiteFlap are always shown or hidden together.
		progressBar.setVisibility(visible ? VISIBLE : GONE);
		whiteFlap.setVisibility(visible ? VISIBLE : GONE);
	}

	@Nullable
	public SelectedPayment getSelectedPaymentItem()
	{
		return selectedPayment;
	}

	@Override
	@Nullable
	public ClientInfo getSelectedClientInfo()
	{
		// Prefers the client whose id matches the created order's id. It falls back to the current
		// client when there is no order, the id is 0 or below, or no client matches.
		ClientInfo clientInfo = null;
		OrderFacade orderFacade = OrderFacade.getInstance();
		CreatedOrder createdOrder = orderFacade.getCreatedOrder();

		if (createdOrder != null)
		{
			int clientId = createdOrder.getClientId();

			if (clientId > 0)
			{
				List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();

				if (clients != null && !clients.isEmpty())
				{
					// The loop iterates over a copy, so later changes to the manager's list cannot
					// disturb it.
					ArrayList<ClientInfo> cis = new ArrayList<>(clients);

					for (ClientInfo ci : cis)
					{
						if (ci != null && ci.getId() == clientId)
						{
							clientInfo = ci;
							break;
						}
					}
				}
			}
		}

		if (clientInfo == null)
		{
			clientInfo = ClientInfoManager.getInstance().getCurrentClient();
		}

		return clientInfo;
	}

	/**
	 * Clear entered award amount
	 */
	public void reset()
	{
		// reset requirement value
		if (tips != null && tips.getValue() != null)
		{
			// The requirement is zeroed before the text is written. The watcher then parses "0"
			// and stores 0 again.
			tips.getValue().setCurrentValue(0.0);
		}

		// clear award amount field
		if (amountField != null)
		{
			//noinspection ConstantConditions
			amountField.getEditText().setText("0");
		}
	}

	private void rebuildPaymentOptions()
	{
		// Removing all children also detaches updatingCardOption, so the updating row stays hidden
		// after a rebuild until showUpdatingCards adds it again.
		cardsContainer.removeAllViews();

		// Row order is fixed: Google Pay, then, when card payment is enabled, the sberPayOption
		// row, the sbpOption row, the stored cards and finally the add-card row.
		if (isGooglePayAvailable())
		{
			addGooglePayOption();
		}

		if (isCardPaymentEnabled())
		{
			addSberPayOption();

			addSbpOption();

			addStoredCards();

			if (PaymentManager.getInstance().isCardsEnabled())
			{
				addAddCardOption();
			}
		}

		cardsContainer.setVisibility(VISIBLE);
	}

	/**
	 * Add SberPay option.
	 */
	private void addSberPayOption()
	{
		// Clearing the field makes later updateSberPayOption calls no-ops for this user.
		if (isFamilySimpleUser(false))
		{
			sberPayOption = null;
			return;
		}

		PaymentManager paymentManager = PaymentManager.getInstance();

		// The row is shown only when all four checks pass: card payment is supported, no such card
		// is stored yet, and both availability checks succeed.
		if (paymentManager.isCardPaymentSupported() && !paymentManager.hasSberPayCard() && isSuperUserAvailable() && isSberPayAvailable())
		{
			sberPayOption = new PaymentOptionView(getContext());
			updateSberPayOption(true);
			updateSbpOption(true);
			// The click lambda captures this PaymentManager instance, and onSberPayClick uses it
			// for every flag and limit read.
			sberPayOption.setClickListener(view -> onSberPayClick(paymentManager, view));
			sberPayOption.setRemoveCardImageVisibility(false);
			sberPayOption.setRippleBackground();

			cardsContainer.addView(sberPayOption);
		}
	}

	/**
	 * Add SBP option.
	 */
	private void addSbpOption()
	{
		if (isFamilySimpleUser(false))
		{
			sbpOption = null;
			return;
		}

		PaymentManager paymentManager = PaymentManager.getInstance();

		// Unlike the sberPayOption row, this row requires isPaymentSystemAvailable and no stored
		// SBP card.
		if (paymentManager.isPaymentSystemAvailable() && !paymentManager.hasSbpCard() && isSuperUserAvailable())
		{
			sbpOption = new PaymentOptionView(getContext());
			updateSbpOption(true);
			sbpOption.setClickListener(view -> onSbpClick(paymentManager, view));
			sbpOption.setRemoveCardImageVisibility(false);
			sbpOption.setRippleBackground();

			cardsContainer.addView(sbpOption);
		}
	}

	/**
	 * Change Sberpay option availability.
	 */
	private void updateSberPayOption(boolean available)
	{
		// Both updateSberPayOption and updateSbpOption work on the current row only and do nothing
		// while it is null.
		if (sberPayOption == null)
		{
			return;
		}

		sberPayOption.setTitle(R.string.add_sber_pay);

		Drawable drawable = getCheckedSberPay();

		if (available) {
			if (drawable != null) {
				// mutate() gives this row its own drawable state, so the alpha change does not
				// leak to other users of the same drawable. 255 is fully opaque.
				drawable = drawable.mutate();
				drawable.setAlpha(255);
				sberPayOption.setImage(drawable, true, true);
			}

			sberPayOption.setActiveTitle(true);
			sberPayOption.setCheckIcon(addBankCardIcon(true));
			sberPayOption.setClickable(true);
		} else {
			if (drawable != null) {
				drawable = drawable.mutate();
				// An alpha of 75 out of 255 dims the logo while the row is disabled, and the
				// unchecked icon replaces the add icon.
				drawable.setAlpha(75);
				sberPayOption.setImage(drawable, true, true);
			}
			sberPayOption.setActiveTitle(false);
			sberPayOption.setCheckIcon(getUncheckedSberPay());
			sberPayOption.setClickable(false);
		}
	}

	/**
	 * Change SBP option availability.
	 */
	private void updateSbpOption(boolean available)
	{
		if (sbpOption == null)
		{
			return;
		}

		// Same enabled and disabled handling as updateSberPayOption, applied to sbpOption with its
		// own icons.
		sbpOption.setTitle(R.string.add_sbp_pay);

		Drawable drawable = getCheckedSBP();

		if (available) {
			if (drawable != null) {
				drawable = drawable.mutate();
				drawable.setAlpha(255);
				sbpOption.setImage(drawable, true, true);
			}
			sbpOption.setActiveTitle(true);
			sbpOption.setCheckIcon(addBankCardIcon(true));
			sbpOption.setClickable(true);
		} else {
			if (drawable != null) {
				drawable = drawable.mutate();
				drawable.setAlpha(75);
				sbpOption.setImage(drawable, true, true);
			}
			sbpOption.setActiveTitle(false);
			sbpOption.setCheckIcon(getUncheckedSBP());
			sbpOption.setClickable(false);
		}
	}

	/**
	 * Add stored cards options.
	 */
	private void addStoredCards()
	{
		// Rows are created fresh on every rebuild, so the list is emptied before they are
		// re-added.
		cardOptions.clear();
		List<CardForStorage> storedCards = PaymentManager.getInstance().getCards();

		if (storedCards != null && !storedCards.isEmpty())
		{
			for (CardForStorage card : storedCards)
			{
				// Whether a card is shown depends on isCardUsable, which shows only SBP or SberPay
				// cards unless isCardsEnabled is true.
				if(isCardUsable(card))
				{
					addStoredCard(card, card.isSberPayCard());
				}
			}
		}
	}

	/**
	 * Add stored card option.
	 */
	private void addStoredCard(CardForStorage card, boolean isSberPayCard)
	{
		// Each row's click lambda captures its card and that card's sberPay flag.
		PaymentOptionView cardOption = new PaymentOptionView(getContext());
		cardOption.setClickListener(view -> onStoredCardClick(card, isSberPayCard, view));
		cardOption.setTitle(card.getNumber());
		cardOption.setRemoveCardImageVisibility(false);

		// The row is added to cardOptions before bindCardOption runs, so the emptiness check there
		// passes.
		cardOptions.add(cardOption);
		cardsContainer.addView(cardOption);
		bindCardOption(cardOption, card);
	}

	/**
	 * Bind stored card data and selection state to its option.
	 */
	private void bindCardOption(PaymentOptionView cardOption, CardForStorage card)
	{
		if (cardOptions.isEmpty())
		{
			return;
		}

		// When nothing is chosen, or after showUpdatingCards, the first card bound takes the
		// selection. When a Google Pay row was bound earlier it already took "google_pay", so no
		// card is auto-selected.
		if (selectedPayment.getPaymentId().equals("")
				|| selectedPayment.getPaymentId().equals("update"))
		{
			selectedPayment = new SelectedPayment(card.getCardId());
			selectedPayment.setSberPay(card.isSberPayCard());
		}

		boolean selected = selectedPayment.getPaymentId().equals(card.getCardId());

		// Branches are tried in order (Visa, Mastercard, sberPay, SBP, then a generic card icon),
		// and the first brand that matches wins.
		if (card.isBrandVisa())
		{
			Drawable img = selected ? getCheckedVisa() : getUncheckedVisa();
			cardOption.setImage(img, false, false);
		}
		else if (card.isBrandMasterCard())
		{
			Drawable img = selected ? getCheckedMastercard() : getUncheckedMastercard();
			cardOption.setImage(img, false, false);
		}
		else if (card.isSberPayCard())
		{
			Drawable img = selected ? getCheckedSberPay() : getUncheckedSberPay();
			cardOption.setImage(img, false, false);
		}
		else if (card.isSbp())
		{
			Drawable img = selected ? getCheckedSBP() : getUncheckedSBP();
			cardOption.setImage(img, false, false);
		}
		else
		{
			Drawable img = selected ? getCheckedBankCard() : getUncheckedBankCard();
			cardOption.setImage(img, false, false);
		}

		if (card.isSbp()) {
			// For SBP cards the title is the string resource formatted with the card number, then
			// trimmed. This replaces the title set in addStoredCard.
			cardOption.setTitle(String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim());
		} else {
			cardOption.setTitle(card.getNumber());
		}

		Drawable checkIcon = selected ? getCheckedIcon() : getUncheckedIcon();
		cardOption.setCheckIcon(checkIcon);

		// Unselected rows are drawn at 35% opacity and the selected row at full opacity.
		cardOption.setAlpha(selected ? 1.0f : 0.35f);
	}

	/**
	 * Add 'add card' button to the card list
	 */
	private void addAddCardOption()
	{
		// A new row is made on every rebuild, replacing the field's previous row, which has
		// already been removed from the container.
		addCardOption = new PaymentOptionView(getContext());

		addCardOption.setClickListener(this::onAddCardClick);

		addCardOption.setRemoveCardImageVisibility(false);

		addCardOption.setRippleBackground();

		cardsContainer.addView(addCardOption);

		// The row always starts enabled, and the sberPayOption and SBP click paths can disable it
		// later.
		updateAddCardOption(true);
	}

	/**
	 * Add 'Google Pay' button to the card list
	 */
	private void addGooglePayOption()
	{
		googlePayOption = new PaymentOptionView(getContext());
		googlePayOption.setTitle("Google Pay");
		googlePayOption.setRemoveCardImageVisibility(false);
		googlePayOption.setClickListener(this::onGooglePayClick);

		// Binding happens before the row is added, and it may claim the selection for
		// "google_pay".
		updateGooglePayOption();

		cardsContainer.addView(googlePayOption);
	}

	/**
	 * Check if card payment option can be offered to the user
	 */
	public final boolean isCardPaymentEnabled()
	{
		// Both conditions must hold: cashless payment enabled and cash not allowed.
		return PaymentManager.getInstance().isCashlessEnabled()
				&& !PaymentManager.getInstance().isCashAllowed();
	}

	/**
	 * Check if card is usable with current settings.
	 */
	public final boolean isCardUsable(@Nullable CardForStorage card)
	{
		// When isCardsEnabled, every card passes, including null. Otherwise only SBP or
		// SberPay cards are listed.
		if(PaymentManager.getInstance().isCardsEnabled())
		{
			return true;
		}

		if (card == null || !(card.isSbp() || card.isSberPayCard()))
		{
			return false;
		}

		return true;
	}

	/**
	 * Check if one more card can be added without exceeding the card limit
	 */
	public final boolean canAddCard()
	{
		boolean enabled = isCardPaymentEnabled();

		PaymentManager paymentManager = PaymentManager.getInstance();

		// A limit of 0 means no cap. With a limit of 3, getCrewTypeId 2 passes and 3 fails.
		return enabled && (paymentManager.getLimit() == 0 || paymentManager.getCrewTypeId() < paymentManager.getLimit());
	}

	/**
	 * Check if payment with Google Pay is allowed
	 */
	private boolean isGooglePayAvailable()
	{
		return PaymentManager.getInstance().isEligibleForPayment();
	}

	/**
	 * Update Google Pay option state according to the selected payment.
	 */
	private void updateGooglePayOption()
	{
		if (googlePayOption == null)
		{
			return;
		}

		// Same auto-select rule as bindCardOption. Because this row is built first, it wins when
		// the selection is "" or "update".
		if (selectedPayment.getPaymentId().equals("")
				|| selectedPayment.getPaymentId().equals("update"))
		{
			selectedPayment = new SelectedPayment("google_pay");
		}

		boolean active = selectedPayment.getPaymentId().equals("google_pay");
		googlePayOption.setActiveTitle(active);

		Drawable checkIcon = active ? getCheckedIcon() : getUncheckedIcon();
		googlePayOption.setCheckIcon(checkIcon);

		Drawable icon = googlePayIcon(active);
		// The Google Pay icon variant depends on whether this row is the active one.
		googlePayOption.setImage(icon, true, false);

		googlePayOption.setAlpha(active ? 1.0f : 0.35f);
	}

	public void setListElementsClickable(boolean listElementsClickable)
	{
		this.listElementsClickable = listElementsClickable;
	}

	private void findViews()
	{
		amountField = findViewById(R.id.award_view_award);
		cardsContainer = findViewById(R.id.award_view_cards_container);
		// The minus and plus buttons are searched inside amountField, so amountField must be found
		// first.
		minusButton = amountField.findViewById(R.id.value_minus);
		plusButton = amountField.findViewById(R.id.value_plus);
		confirmedImage = findViewById(R.id.transfer_confirmed_img);
		confirmedMessage = findViewById(R.id.transfer_confirmed_img_msg);
		scroller = findViewById(R.id.payment_options_list_scroller);
		whiteFlap = findViewById(R.id.white_flap);
		progressBar = findViewById(R.id.load_progress);
	}

	public void scheduleScroll()
	{
		// The scroll runs 500 ms later on the scroller's message queue. Scrolling to the bottom is
		// done by scrollDown.
		scroller.postDelayed(this::scrollDown, 500);
	}

	public final void scrollDown()
	{
		scroller.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Check if "Confirm" button can be enabled
	 */
	private boolean isConfirmEnabled()
	{
		//noinspection ConstantConditions
		String text = amountField.getEditText().getText().toString().trim();

		// Blank text disables the button before any payment state is read.
		if (TextUtils.isEmpty(text))
		{
			return false;
		}

		PaymentManager paymentManager = PaymentManager.getInstance();

		boolean isPaymentActive = paymentManager.isPaymentActive();
		List<CardForStorage> cards = paymentManager.getCards();
		// Having a stored card or an active payment counts as having a payment method.
		boolean hasCard = (cards != null && !cards.isEmpty()) || isPaymentActive;

		// Requires a positive amount in tips, which the watcher has already updated from the text.
		return hasCard && tips != null && tips.getValue().getDecimalValue() > 0;
	}

	public void setListener(AwardListener listener)
	{
		this.listener = listener;
	}

	@Nullable
	public Requirement getTips()
	{
		return tips;
	}

	public void showUpdatingCards()
	{
		// The "update" id lets the next rebuild hand the selection to the Google Pay row or the
		// first stored card again.
		selectedPayment = new SelectedPayment("update");

		Drawable icon = getUncheckedBankCard();

		updatingCardOption.setImage(icon, false, false);
		updatingCardOption.setTitle(R.string.select_payment_options_updating_cards);

		updatingCardOption.setActiveTitle(false);

		updatingCardOption.setCardProgress(true);
		updatingCardOption.setRemoveCardImageVisibility(false);

		updatingCardOption.setVisibility(VISIBLE);

		// The row is added only when it is missing, so repeated calls keep a single updating row.
		if (cardsContainer.indexOfChild(updatingCardOption) == -1)
		{
			cardsContainer.addView(updatingCardOption);
		}
	}

	public final void initAmountField()
	{
		//noinspection ConstantConditions
		amountField.setAttrName(getResources().getString(R.string.award_amount_hint));

		amountWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String text = s.toString();

				// In right-to-left mode the Latin digits are converted and written back. That
				// write causes one nested change, which the flag tells the watcher to skip.
				if (SystemUtils.isRightToLeft())
				{
					// skip the change caused by our own digit conversion
					if (suppressTextChange)
					{
						suppressTextChange = false;
						return;
					}

					suppressTextChange = true;

					String arabicText = NumberUtils2.latinToArabicDigits(text);

					//noinspection ConstantConditions
					amountField.getEditText().setText(arabicText);
				}

				// Both matchers test the text as it was received, before any digit conversion.
				Matcher zerosMatcher = leadingZerosPattern.matcher(text);
				Matcher leadingZeroMatcher = leadingZeroPattern.matcher(text);

				// For example "000" becomes "0". The listener is detached so this write does not
				// re-enter, and the cursor moves to the end.
				if (zerosMatcher.matches())
				{
					//noinspection ConstantConditions
					amountField.getEditText().removeTextChangedListener(amountWatcher);
					//noinspection ConstantConditions
					amountField.getEditText().setText("0");
					//noinspection ConstantConditions
					amountField.getEditText().addTextChangedListener(amountWatcher);
					//noinspection ConstantConditions
					amountField.getEditText().setSelection(amountField.getEditText().length());
				}
				else if (leadingZeroMatcher.matches() && leadingZeroMatcher.groupCount() == 1)
				{
					//noinspection ConstantConditions
					amountField.getEditText().removeTextChangedListener(amountWatcher);
					text = leadingZeroMatcher.group(1);
					//noinspection ConstantConditions
					amountField.getEditText().setText(text);
					//noinspection ConstantConditions
					amountField.getEditText().addTextChangedListener(amountWatcher);
					//noinspection ConstantConditions
					amountField.getEditText().setSelection(amountField.getEditText().length());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String text = s.toString();

				if (!text.isEmpty())
				{
					// The default range is 0 to Integer.MAX_VALUE. A limit from tips replaces a
					// default only when that limit is positive.
					double minSum = 0.0;
					double maxSum = (double) Integer.MAX_VALUE;

					if (tips != null
							&& tips.getValue() != null
							&& tips.getValue().getTypeNumMinValue() > 0)
					{
						minSum = tips.getValue().getTypeNumMinValue();
					}

					if (tips != null
							&& tips.getValue() != null
							&& tips.getValue().getTypeNumMaxValue() > 0)
					{
						maxSum = tips.getValue().getTypeNumMaxValue();
					}

					// Decimal places allowed by the format pattern, for example 2 for "%.2f".
					double decimals = getMaxDecimals();

					//noinspection ConstantConditions
					amountField.getEditText().removeTextChangedListener(amountWatcher);

					if (SystemUtils.isLeftToRight())
					{
						// In left-to-right mode a locale separator is mapped to ".", so "12,5"
						// becomes "12.5".
						if (!decimalSeparator.equals("."))
						{
							text = text.replace(decimalSeparator, ".");
						}
					}
					else
					{
						if (!decimalSeparator.equals("."))
						{
							text = text.replaceAll("[\\D]", ".");
						}
					}

					if (SystemUtils.isRightToLeft())
					{
						if (text.startsWith("\u0660"))
						{
							// Drops leading Arabic-Indic zeros (U+0660) when another such digit
							// follows, so "٠٠٥" becomes "٥".
							text = text.replaceFirst("^\u0660+(?=[\u0660-\u0669])", "");
						}
					}

					if (text.contains("."))
					{
						try
						{
							if (text.contains(".."))
							{
								text = text.replace("..", ".");
							}

							// With no decimals allowed, a trailing dot is cut, so "12." becomes
							// "12".
							if (decimals == 0 && text.endsWith("."))
							{
								text = text.substring(0, text.length() - 1);
							}

							// Cuts one character when the fraction is too long. With 2 decimals,
							// "12.345" has a 3-digit fraction, so it becomes "12.34"; only one
							// character is removed per pass.
							if (decimals > 0 && text.substring(text.indexOf(".") + 1).length() >= decimals + 1)
							{
								text = text.substring(0, text.length() - 1);
							}

							Matcher extraDotMatcher = extraDotPattern.matcher(text);

							// Removes a second trailing dot, so "12.5." becomes "12.5".
							if (extraDotMatcher.matches() && extraDotMatcher.groupCount() == 1)
							{
								text = extraDotMatcher.group(1);
							}

							double doubled;

							if (SystemUtils.isLeftToRight())
							{
								if (text != null)
								{
									// The value is rounded to 2 places, whatever decimals allows,
									// before the range checks.
									doubled = NumberUtils2.round(Double.parseDouble(text), 2);
								}
								else
								{
									doubled = NumberUtils2.round(Double.parseDouble(""), 2);
								}
							}
							else
							{
								doubled = NumberUtils2.round(Double.parseDouble(NumberUtils2.arabicToLatinDigits(text)), 2);
							}

							if (SystemUtils.isRightToLeft())
							{
								text = NumberUtils2.latinToArabicDigits(text);
							}

							// Values outside the range are replaced by the limit, formatted with
							// the getCrewName pattern. For example, with a minimum of 50, "10.5"
							// becomes the minimum.
							if (doubled < minSum)
							{
								//noinspection ConstantConditions
								amountField.getEditText().setText(String.format(PaymentManager.getInstance().getCrewName(), minSum));
							}
							else if (doubled > maxSum)
							{
								//noinspection ConstantConditions
								amountField.getEditText().setText(String.format(PaymentManager.getInstance().getCrewName(), maxSum));
							}
							else
							{
								// For values in range, the dot is mapped back to the locale
								// separator before display.
								if (!decimalSeparator.equals(".") && text != null)
								{
									//noinspection ConstantConditions
									amountField.getEditText().setText(text.replaceAll("\\.", decimalSeparator));
								}
								else
								{
									//noinspection ConstantConditions
									amountField.getEditText().setText(text);
								}
							}
						}
						catch (NumberFormatException | NullPointerException ignored)
						{
							//noinspection ConstantConditions
							amountField.getEditText().setText("");
						}
					}
					else
					{
						String integerPart = text.isEmpty()
								? (SystemUtils.isRightToLeft() ? NumberUtils2.latinToArabicDigits("0") : "0")
										: text;

						try
						{
							// Whitespace is stripped before parsing, so "1 500" gives 1500. Digits
							// beyond int range throw, and the field is then cleared and the
							// exception logged.
							int i = Integer.parseInt(integerPart.replaceAll("\\s", ""));

							// The int is compared with the double limits and clamped the same way
							// as the decimal branch.
							if (i < minSum)
							{
								//noinspection ConstantConditions
								amountField.getEditText().setText(String.format(PaymentManager.getInstance().getCrewName(), minSum));
							}
							else if (i > maxSum)
							{
								//noinspection ConstantConditions
								amountField.getEditText().setText(String.format(PaymentManager.getInstance().getCrewName(), maxSum));
							}
							else
							{
								// In left-to-right mode the normalised int is written, which drops
								// the spaces that were stripped for parsing.
								if (SystemUtils.isLeftToRight())
								{
									//noinspection ConstantConditions
									amountField.getEditText().setText(String.valueOf(i));
								}
								else
								{
									//noinspection ConstantConditions
									amountField.getEditText().setText(NumberUtils2.latinToArabicDigits(integerPart));
								}
							}
						}
						catch (NumberFormatException | NullPointerException e)
						{
							//noinspection ConstantConditions
							amountField.getEditText().setText("");
							ErrorLogger.getInstance().logException(e);
						}
					}

					//noinspection ConstantConditions
					amountField.getEditText().addTextChangedListener(amountWatcher);
				}
				else
				{
					//noinspection ConstantConditions
					amountField.getEditText().setText("0");
				}

				// Keeps the cursor at the end after every rewrite.
				if (amountField.getEditText().getText() != null && !amountField.getEditText().getText().toString().isEmpty())
				{
					//noinspection ConstantConditions
					amountField.getEditText().setSelection(amountField.getEditText().getText().length());
				}

				// The amount is reparsed from what the field now shows and stored in tips, so tips
				// follows the clamped text rather than the raw input.
				double amount = 0.0;

				try
				{
					//noinspection ConstantConditions
					String value = amountField.getEditText().getText().toString();

					if (value != null && !value.isEmpty())
					{
						if (SystemUtils.isLeftToRight())
						{
							amount = Double.parseDouble(value.replace( "," , "." ));
						}
						else
						{
							// In right-to-left mode the Arabic decimal separator (U+066B) becomes
							// "." and the digits are converted to Latin before parsing.
							amount = Double.parseDouble(NumberUtils2.arabicToLatinDigits(value.replace( "\u066b" , "." )));
						}
					}

					if (tips != null && tips.getValue() != null)
					{
						tips.getValue().setCurrentValue(amount);
					}
				}
				catch (NumberFormatException e)
				{
					// A failed parse is logged and tips keeps its previous value.
					ErrorLogger.getInstance().logException(e);
				}

				// The action button is refreshed only while this view is shown.
				if (listener != null && isShown())
				{
					listener.setActionButtonEnabled(isConfirmEnabled());
				}
			}
		};

		//noinspection ConstantConditions
		amountField.getEditText().addTextChangedListener(amountWatcher);

		confirmedMessage.setText(R.string.award_success_msg);
	}

	/**
	 * Read the number of fraction digits from the amount format pattern
	 */
	private double getMaxDecimals()
	{
		// Expects a non-null pattern, because isEmpty is called on it directly.
		String format = PaymentManager.getInstance().getFormatPattern();
		double decimals = 0;

		if (!format.isEmpty())
		{
			Matcher m = decimalsFormatPattern.matcher(format);

			if (m.matches() && m.groupCount() == 1)
			{
				String digits = m.group(1);

				if (digits != null && !digits.isEmpty())
				{
					try
					{
						decimals = Double.parseDouble(digits);
					}
					catch (NumberFormatException e)
					{
						ErrorLogger.getInstance().logException(e);
					}
				}
			}
		}

		// Returns 0 for an empty or non-matching pattern, for example one without "%.Nf".
		return decimals;
	}

	/**
	 * Load tips requirement for the crew type of the created order
	 */
	public final void loadTips()
	{
		OrderFacade orderFacade = OrderFacade.getInstance();
		CreatedOrder createdOrder = orderFacade.getCreatedOrder();

		if (createdOrder != null)
		{
			// The crew group id of the created order selects the crew type, which selects the
			// requirement. With no order, tips keeps its previous value.
			int typeId = createdOrder.getCrewGroupId();
			CrewType type = DraraRexManager.getInstance().getCrewTypeById(typeId);
			tips = RequirementsRepository.getInstance().findByCrewType(type);
		}
	}

	private void initView()
	{
		// Inflating with attachToRoot true makes the layout's views children of this view, which
		// findViews depends on.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_award_view, this, true);

		findViews();
		initAmountField();
		loadTips();
		// Each handler captures the tips instance loaded just above, so a later loadTips does not
		// rebind the buttons.
		setupStepButton(plusButton, amountField.getEditText(), RequirementsAdapter2.StepDirection.ADD, tips, decimalSeparator);
		setupStepButton(minusButton, amountField.getEditText(), RequirementsAdapter2.StepDirection.SUB, tips, decimalSeparator);
	}

	private void setupStepButton(View button, EditText input, RequirementsAdapter2.StepDirection direction, Requirement req, String decimalSeparator)
	{
		// If any piece is missing the button gets no handler, so the click does nothing.
		if (button == null
				|| input == null
				|| direction == null
				|| req == null
				|| req.getValue() == null)
		{
			return;
		}

		button.setOnClickListener(view ->
				onStepClick(req, direction, input, decimalSeparator, view));
	}

	public final void onStepClick(Requirement req, RequirementsAdapter2.StepDirection direction,
							 EditText input, String decimalSeparator,
							 @SuppressWarnings("unused.classes") View ignore)
	{
		if (!listElementsClickable)
		{
			return;
		}

		// Both branches add or subtract the increment, raise negatives to 0 and clamp to the
		// limits in the direction of travel.
		Requirement.Value value = req.getValue();

		// noinspection ConstantConditions
		if (value.isDecimalValue())
		{
			double currentValue = value.getDecimalValue();
			double fixedValue;

			double max = value.getTypeNumMaxValue();
			double min = value.getTypeNumMinValue();
			double increment = value.getTypeNumIncrement();

			double result;

			if (direction == RequirementsAdapter2.StepDirection.ADD)
			{
				result = currentValue + increment;
			}
			else
			{
				result = currentValue - increment;
			}

			// reset negative values to zero
			float positive = Math.max(0.0f, (float) result);

			// Example with min 3, max 10 and increment 2: subtracting from 5 gives 3. Subtracting
			// again gives 1, below min, so 3 is kept. Adding from 9 gives 11, above max, so 10.
			if (positive > max || positive < min)
			{
				if (direction == RequirementsAdapter2.StepDirection.ADD)
				{
					fixedValue = max;
				}
				else
				{
					fixedValue = min;
				}

				value.setCurrentValue(fixedValue);
			}
			else
			{
				value.setCurrentValue(positive);
			}

			// Writing the text fires amountWatcher, which clamps and stores the value into tips
			// again.
			formatStepValue(input, req);
		}
		else
		{
			// In this branch the limits and increment are cast to long, so a max of 10.9 acts as
			// 10.
			long currentValue = value.getNumberValue();
			long max = (long) value.getTypeNumMaxValue();
			long min = (long) value.getTypeNumMinValue();
			long increment = (long) value.getTypeNumIncrement();

			long result;

			if (direction == RequirementsAdapter2.StepDirection.ADD)
			{
				result = currentValue + increment;
			}
			else
			{
				result = currentValue - increment;
			}

			// reset negative values to zero
			result = Math.max(0, result);

			long fixedValue;

			if (result > max || result < min)
			{
				if (direction == RequirementsAdapter2.StepDirection.ADD)
				{
					fixedValue = max;
				}
				else
				{
					fixedValue = min;
				}

				long l = fixedValue;

				value.setCurrentValue(l);
			}
			else
			{
				value.setCurrentValue(result);
			}

			// The integer branch writes through fillAmountText, while the decimal branch uses
			// formatStepValue.
			fillAmountText(req, input, decimalSeparator);
		}
	}

	/**
	 * Fill EditText with formatted value based on constraints and current values
	 */
	private void formatStepValue(@NonNull EditText textField, @NonNull Requirement req)
	{
		// Needs tips as well as req, because the text may come from tips' own value.
		if (tips == null || tips.getValue() == null)
		{
			return;
		}

		Requirement.Value value = req.getValue();

		if (value == null)
		{
			return;
		}

		if (value.isDecimalValue())
		{
			// check if current value is decimal
			if (tips.getValue().isDecimalValue())
			{
				float current = (float) value.getDecimalValue();

				// count fraction digits of the value
				String input = String.valueOf(current);
				// The number of fraction digits of the float decides whether the grouped decimal
				// format or the integer format is used.
				int fractionDigits = NumberUtils2.countDecimalPlaces(current);

				if (fractionDigits > 0)
				{
					// This changes the shared decimalFormat for every later call as well.
					decimalFormat.setMinimumFractionDigits(0);
					FractionFormatter f = new FractionFormatter(decimalFormat, fractionDigits);

					// build formatted string
					String formatted = f.formatWithDigitsOf(input, current);

					// show result
					textField.setText(formatted);
				}
				else
				{
					// Whole results are truncated to int and formatted with integerFormat.
					int rounded = (int) current;

					textField.setText(integerFormat.format(rounded));
				}
			}
			else
			{
				// use integer value of tips
				long number = tips.getValue().getNumberValue();

				textField.setText(String.valueOf(number));
			}
		}
		else
		{
			long number = value.getNumberValue();

			textField.setText(String.valueOf(number));
		}
	}

	/**
	 * Fill EditText with value and apply formatting if needed
	 */
	private void fillAmountText(Requirement req,
								EditText input,
								String decimalSeparator)
	{
		Requirement.Value value = req.getValue();

		if (value == null)
		{
			return;
		}

		if (value.isDecimalValue())
		{
			double doubled = value.getDecimalValue();
			String formatted = String.valueOf((float) doubled);

			// The text is kept as is when the separator is "." or already appears in it.
			if (TextUtils.isEmpty(formatted)
					|| formatted.contains(decimalSeparator)
					|| decimalSeparator.equalsIgnoreCase("."))
			{
				input.setText(formatted);
			}
			else
			{
				// Example with separator ",", value 2.5 and fraction length 2: "2.5" becomes
				// "2,5", the fraction length is 1, so one zero is added, giving "2,50".
				formatted = formatted.replaceAll("[.]", decimalSeparator);

				int separator = formatted.indexOf(decimalSeparator);
				int len = formatted.substring(separator + 1).length();
				String suffix = "";
				int max = value.getTypeNumFracLen();

				// pad fraction part with zeros up to the required length
				if (len < value.getTypeNumFracLen())
				{
					suffix = TextHelper.repeat("0", max - len);
				}

				input.setText(formatted + suffix);
			}
		}
		else
		{
			input.setText(String.valueOf(value.getNumberValue()));
		}
	}

	public double getTipsValue()
	{
		double result = 0;

		if (tips != null)
		{
			Requirement.Value value = tips.getValue();

			if (value != null)
			{
				result = value.getDecimalValue();
			}
		}

		return result;
	}

	public double getAwardAmount()
	{
		double result = 0;

		if (tips != null)
		{
			Requirement.Value value = tips.getValue();

			if (value != null)
			{
				// Unlike getTipsValue, a negative amount is reported as 0.
				result = Math.max(value.getDecimalValue(), 0.0);
			}
		}

		return result;
	}

	public final void showCardLimitError()
	{
		if (listener != null)
		{
			listener.showErrorMessage(R.string.activity_add_card_limit);
		}
	}

	/**
	 * Used as the end callback of the payment dialogs; it re-enables the sberPayOption and
	 * add-card rows.
	 */
	public ViewPropertyTween.EndListener getEndListener()
	{
		return this::onPaymentFinished;
	}

	public final void onPaymentFinished()
	{
		updateSberPayOption(true);
		updateAddCardOption(true);
	}

	public ViewPropertyTween.EndListener getStartListener()
	{
		return this::onPaymentStarted;
	}

	/**
	 * Used as the start callback of those dialogs; it notifies the listener with a null token.
	 */
	public final void onPaymentStarted()
	{
		if (listener != null)
		{
			listener.onCardAction(null);
		}
	}

	public final void onStoredCardClick(CardForStorage card, boolean isSberPay, @SuppressWarnings("unused.classes") View view)
	{
		if (listElementsClickable)
		{
			// The card and its sberPay flag become the selection, and the rebuild redraws every
			// row against it.
			selectedPayment = new SelectedPayment(card.getCardId());
			selectedPayment.setSberPay(isSberPay);

			rebuildPaymentOptions();
		}
	}

	public final void onAddCardClick(@SuppressWarnings("unused.classes") View view)
	{
		// The bonus flag is cleared even when list clicks are disabled.
		PaymentManager.getInstance().setBonusFlag(false);

		if (listElementsClickable)
		{
			if (canAddCard())
			{
				// Choosing "add_card" only records the choice and notifies the listener; the rows
				// are not rebuilt.
				selectedPayment = new SelectedPayment("add_card");

				if (listener != null)
				{
					listener.onCardAction(null);
				}
			}
			else
			{
				showCardLimitError();
			}
		}
	}

	public final void onGooglePayClick(@SuppressWarnings("unused.classes") View view)
	{
		if (listElementsClickable)
		{
			selectedPayment = new SelectedPayment("google_pay");
			rebuildPaymentOptions();
		}
	}

	/**
	 * SberPay option click handler
	 */
	public final void onSberPayClick(PaymentManager paymentManager, @SuppressWarnings("unused.classes") View view)
	{
		// The flags are set before the limit check, so they change even when the limit blocks the
		// action.
		paymentManager.setSbpFlag(false);
		paymentManager.setBonusFlag(true);
		int limit = paymentManager.getLimit();

		// Uses the same limit rule as canAddCard: a nonzero limit that getCrewTypeId has reached
		// blocks the action.
		if (limit != 0 && paymentManager.getCrewTypeId() >= limit)
		{
			requestPermissionsFor(R.string.activity_add_card_limit);
		}
		else
		{
			updateSberPayOption(false);
			updateAddCardOption(false);
			updateSbpOption(false);

			// Without push payment this path acts like an add-card click. With push payment a
			// dialog opens, and its start and end callbacks notify the listener and restore the
			// rows.
			if (!paymentManager.isPushPayment())
			{
				paymentManager.setBonusFlag(true);
				updateSberPayOption(false);
				updateAddCardOption(false);

				if (listElementsClickable)
				{

					if (canAddCard())
					{
						selectedPayment = new SelectedPayment("add_card");

						if (listener != null)
						{
							listener.onCardAction(null);
						}
					}
					else
					{
						showCardLimitError();
					}


				}
			}
			else
			{
				updateSberPayOption(false);
				updateAddCardOption(false);

				if (paymentManager.isCardAgreementRequired()) {
					showCardAgreementDialog(getStartListener(), getEndListener());
				} else {
					showSberConfirmationDialog(getStartListener(), getEndListener());
				}
			}
		}
	}

	/**
	 * SBP option click handler
	 */
	public final void onSbpClick(PaymentManager paymentManager, @SuppressWarnings("unused.classes") View view)
	{
		// Mirrors onSberPayClick with the flags reversed, but it has no dialog path.
		paymentManager.setBonusFlag(false);
		paymentManager.setSbpFlag(true);
		int limit = paymentManager.getLimit();

		if (limit != 0 && paymentManager.getCrewTypeId() >= limit)
		{
			requestPermissionsFor(R.string.activity_add_card_limit);
		}
		else
		{
			updateSbpOption(false);
			updateAddCardOption(false);

			if (listElementsClickable)
			{
				if (canAddCard())
				{
					selectedPayment = new SelectedPayment("add_card");

					if (listener != null)
					{
						listener.onCardAction(null);
					}
				}
				else
				{
					showCardLimitError();
				}


			}
		}
	}

	/**
	 * The id is fixed once created, so changing the selection means replacing the instance. Only
	 * the sberPay flag can change afterwards.
	 */
	public static class SelectedPayment
	{
		public final String paymentId;
		public boolean sberPay;

		public SelectedPayment(String id)
		{
			paymentId = id;
		}

		public String getPaymentId()
		{
			return paymentId;
		}

		public boolean isSberPay()
		{
			return sberPay;
		}

		public void setSberPay(boolean sberPay)
		{
			this.sberPay = sberPay;
		}
	}

	/**
	 * Implemented by the host. It receives the action button state, card actions (called here only
	 * with a null token) and error messages given as string resource ids.
	 */
	public interface AwardListener
	{
		void setActionButtonEnabled(boolean enabled);

		void onCardAction(String token);

		void showErrorMessage(@StringRes int error);
	}
}
