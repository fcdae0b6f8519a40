/*
 * Builds the post-order feedback panel: a star rating, a row of choice chips picked by that
 * rating, a strip of attached photos and one button that puts the assigned crew on the favourite
 * or black list. The host first calls showAlert, which runs the setup steps in a fixed order, and
 * onAttachedToWindow then wires the star listener and restores the rating comment. Each star
 * change goes through applyRating, which swaps the chips, shows or hides photos and the button,
 * and writes answers and the current rating into the shared OrderFacade. The view's own state is
 * starRating, ratingValue, lastChoice and favoriteKind; photos live in the MediaContentProvider
 * singleton. In auction mode the stars, chips, photos and button are hidden, and obsavanRatingBar
 * sets the rating through its listener instead.
 */
package app.orderhistory.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.order.OrderFacade
import app.order.adapters.RemovablePhotosAdapter
import app.payment.PaymentManager
import requirements.RequirementsRepository
import app.drararex.DraraRexManager
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.FinishOrderAnswer
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.ui.orders_history.adapters.FinishOrderChoiceAdapter
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.main_menu.LinkToOtherOptionView
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView
import crews.CrewListManager
import dialog.ObsavanBaseDialog
import logging.ErrorLogger
import media.MediaContentProvider

/**
 * Post-order feedback: stars, choice chips per rating, photos, and a favourite/black-list button.
 * In auction mode those are hidden and ObsavanRatingBarView is shown instead.
 */
class OrderFeedbackView(context: Context) : BaseCustomView(context), RemovablePhotosAdapter.Listener {

    companion object

    /**
     * Callback through which updateCommentLinkState reports the inverse of hasRating to the host.
     */
    interface OnCommentEnabledListener {
        fun onCommentEnabled(flag: Boolean)
    }

    /**
     * Source of the assigned crew (for favoriteKind) and of the crew group used to pick
     * requirements; null falls back to the current crew type and to "usual".
     */
    var historyItem: OrdersHistoryItem? = null
    var listener: OnCommentEnabledListener? = null
    var paymentProvider: PaymentManager? = null
    /**
     * Shown as the award link subtitle when positive; any non-zero value makes the link
     * unclickable in updateAwardLink.
     */
    var tipsAmount: Double = 0.0
    /**
     * Receives the file path of a tapped photo from onPhotoDelete.
     */
    var showImageClickHandler: ((String) -> Unit)? = null

    /**
     * Once true, star touches, chip clicks and button clicks are ignored; only reset sets it back
     * to false.
     */
    var feedbackWasSent: Boolean = false
    /**
     * Read by the chip list's touch interceptor: while false, a drag on the chips is intercepted.
     */
    private var choiceListVisible: Boolean = false
    /**
     * Set by the first rating change or by updateRatingComment; after that setupRatingBar no
     * longer overwrites the comment with the default prompt.
     */
    private var ratingChanged: Boolean = false
    private lateinit var selectedPhotosAdapter: RemovablePhotosAdapter

    private val choiceAdapter = FinishOrderChoiceAdapter()
    /**
     * The ratingValue of the previous applyRating call, used to decide whether stored finish
     * answers must be cleared. With the initial -1, a first rating of 0, 3, 4 or 5 clears them and
     * a first rating of 1 or 2 does not.
     */
    private var lastChoice = -1
    /**
     * The rating last passed to applyRating or chosen on the auction bar; -1 means none yet. Chip
     * clicks in manual mode rebuild their list from this value.
     */
    var ratingValue = -1
        private set
    /**
     * Whole number of stars shown on the bar (0 to 5). It drives the comment text, the button
     * state, hasRating and the value sent to OrderFacade.setCurrentRating.
     */
    private var starRating = 0

    /**
     * One of "usual", "favourite" or "black"; mirrored onto the assigned crew by the toggle
     * methods and used to pick the button's text, colour and icon.
     */
    var favoriteKind: String = "usual"

    init {
        initView()
    }

    private fun bindViews() {
        // Creates an adapter at once so the lateinit field is set before reset or setSendFiles can
        // touch it; setupPhotos replaces it later.
        selectedPhotosAdapter = RemovablePhotosAdapter(context)
        orderRating = findViewById(R.id.finish_order_rating)
        orderRatingComment = findViewById(R.id.finish_order_rating_comment)
        universalButtonTextView = findViewById(R.id.universal_button)
        choiceRecyclerView = findViewById(R.id.choice_recycler)
        addPhotoTextView = findViewById(R.id.order_statistics_add_photo)
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos)
        sendCommentView = findViewById(R.id.finish_order_comment_send)
        commentLink = findViewById(R.id.finish_order_comment_link)
        awardLink = findViewById(R.id.finish_order_award_link)
        obsavanRatingBar = findViewById(R.id.obsavan_rating_bar)
    }

    private fun initView() {
        // Inflated with attachToRoot true, so the findViewById calls in bindViews search this
        // view's own children.
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        bindViews()
        setupDefaultTexts()
    }

    private fun setupDefaultTexts() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(BitmapUtils.getDrawable(context, R.drawable.ic_user_comment))
        commentLink.visibility = View.VISIBLE
        // The award link is nullable because the layout may not contain it; every use goes through
        // a safe call.
        awardLink?.setTitle(R.string.award_screen_title)
        awardLink?.setSubtitle(null)
        awardLink?.setIcon(BitmapUtils.getDrawable(context, R.drawable.ic_user_comment))
        awardLink?.visibility = View.VISIBLE
        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    private fun setupPhotos() {
        // Pairs are read from MediaContentProvider now, so photos picked before the view is shown
        // appear at once.
        val adapterData = getFilesAdapterData()
        selectedPhotosAdapter = RemovablePhotosAdapter(context).also {
            it.setPhotos(adapterData)
            selectedPhotosRecycler.adapter = it
            // Stacking from the end and scrolling to the last index keeps the newest photo in view
            // at the right edge.
            selectedPhotosRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).also { llm ->
                llm.setStackFromEnd(true)
            }
            it.setListener(this)
            it.notifyDataSetChanged()
            selectedPhotosRecycler.scrollToPosition(adapterData.size - 1)
        }
    }

    /**
     * Despite the name, this only looks up the tapped file and hands its path to
     * showImageClickHandler; nothing is removed. Out-of-range positions and empty paths are
     * ignored.
     */
    override fun onPhotoDelete(position: Int) {
        val files = MediaContentProvider.getInstance().getSelectedImages()
        if (position < files.size) {
            val file = files[position]
            if (file.isNotEmpty()) {
                showImageClickHandler?.invoke(file)
            }
        }
    }

    /**
     * Removes the image from the provider first, then rebuilds the adapter data from the new lists
     * and tells the adapter which row went away and which rows shifted.
     */
    override fun onPhotoRemove(position: Int) {
        val files = MediaContentProvider.getInstance().getSelectedImages()
        if (position < files.size) {
            MediaContentProvider.getInstance().removeSelectedImage(position)
            val others = MediaContentProvider.getInstance().getSelectedImagesStubs()
            selectedPhotosAdapter.setPhotos(getFilesAdapterData())
            selectedPhotosAdapter.notifyItemRemoved(position)
            selectedPhotosAdapter.notifyItemRangeChanged(position, others.size)
        }
    }

    private fun showPhotoSection() {
        // The photo section only appears when notifications are enabled and auction mode is off;
        // otherwise the call leaves visibility unchanged.
        if (OrderFacade.getInstance().isNotificationEnabled() && !OrderFacade.getInstance().isOrderAuctionAllowed()) {
            addPhotoTextView.visibility = View.VISIBLE
            selectedPhotosRecycler.visibility = View.VISIBLE
        }
    }

    private fun hidePhotoSection() {
        addPhotoTextView.visibility = View.GONE
        selectedPhotosRecycler.visibility = View.GONE
    }

    /**
     * Called from onAttachedToWindow. It picks the listener by crew flags: when either crew
     * feature is on, onRatingBarChanged (with per-star texts) is used; otherwise onRatingChanged
     * (always the positive text).
     */
    private fun setupRatingBar() {
        val changeListener: RatingBar.OnRatingBarChangeListener
        if (!ratingChanged) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }
        if (CrewListManager.getInstance().isShowCrewsEnabled() || CrewListManager.getInstance().isCrewRouteEnabled()) {
            changeListener = RatingBar.OnRatingBarChangeListener { bar, rating, _ ->
                onRatingBarChanged(bar, rating)
            }
        } else {
            changeListener = RatingBar.OnRatingBarChangeListener { bar, rating, _ ->
                onRatingChanged(bar, rating)
            }
        }
        orderRating.onRatingBarChangeListener = changeListener
        // Photos already chosen keep the section visible even at zero stars; with no photos it is
        // shown only when starRating is above 0.
        val images = MediaContentProvider.getInstance().getSelectedImages()
        if (images != null && images.isNotEmpty()) {
            showPhotoSection()
        } else if (starRating <= 0) {
            hidePhotoSection()
        } else {
            showPhotoSection()
        }
        // Restores the button for the current stars: hidden at 0 or 3, black-list state at 1 or 2,
        // favourite state at 4 or 5, each only when the matching crew flag is on and auction mode
        // is off.
        when (starRating) {
            0, 3 -> {
                universalButtonTextView.visibility = View.GONE
            }
            1, 2 -> {
                if (CrewListManager.getInstance().isShowCrewsEnabled() && !OrderFacade.getInstance().isOrderAuctionAllowed()) {
                    setBlackButtonState()
                    animateUniversalButton(universalButtonTextView, true)
                }
            }
            4, 5 -> {
                if (CrewListManager.getInstance().isCrewRouteEnabled() && !OrderFacade.getInstance().isOrderAuctionAllowed()) {
                    setFavoriteButtonState()
                    animateUniversalButton(universalButtonTextView, true)
                }
            }
        }
    }

    /**
     * Also called from onAttachedToWindow. It marks the rating as changed and posts restoreRating,
     * so the bar shows starRating again after the re-attach.
     */
    private fun updateRatingComment() {
        ratingChanged = true
        orderRating.post { restoreRating() }
        when (starRating) {
            0 -> orderRatingComment.setText(R.string.finish_order_rating_comment)
            5 -> {
                var text: CharSequence = resources.getText(R.string.drivers_rating_positive_text)
                // With 5 stars and the crew already marked as favourite, the favourites text is
                // appended after a plus sign.
                if (CrewListManager.getInstance().isCrewRouteEnabled() && favoriteKind == "favourite") {
                    text = "$text + ${resources.getString(R.string.add_driver_to_favorites_text)}"
                }
                orderRatingComment.text = text
            }
            4 -> {
                orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
            }
            else -> {
                // Reached for 1 to 3 stars, which all get the negative feedback text.
                if (starRating < 4) {
                    orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
                }
            }
        }
    }

    /**
     * The bar's value is rounded up to a whole star, so 3.5 shows as 4 stars and starRating
     * becomes 4. The comment and applyRating use rating.toInt(), which is the truncated raw value.
     */
    private fun onRatingBarChanged(ratingBar: RatingBar, rating: Float) {
        ratingChanged = true
        ratingBar.rating = Math.ceil(rating.toDouble()).toFloat()
        starRating = ratingBar.rating.toInt()
        val value = rating.toInt()
        if (value == 5) {
            var text: CharSequence = resources.getText(R.string.drivers_rating_positive_text)
            // At 5 stars the favourites text is added whenever crew routes are enabled, whatever
            // favoriteKind is.
            if (CrewListManager.getInstance().isCrewRouteEnabled()) {
                text = "$text ${resources.getString(R.string.add_driver_to_favorites_text)}"
            }
            orderRatingComment.text = text
        } else if (value == 4) {
            orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        } else if (value < 4) {
            orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
        }
        applyRating(value)
        updateCommentLinkState()
    }

    /**
     * Handles rating changes when neither crew feature is enabled: the stars are rounded up the
     * same way, but the comment is always the positive text.
     */
    private fun onRatingChanged(ratingBar: RatingBar, rating: Float) {
        ratingBar.rating = Math.ceil(rating.toDouble()).toFloat()
        starRating = ratingBar.rating.toInt()
        orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        applyRating(rating.toInt())
        updateCommentLinkState()
    }

    /**
     * Nothing happens in auction mode; ratingValue is not even updated. The tag written on the
     * button is what onUniversalButtonClick later parses.
     */
    private fun applyRating(rating: Int) {
        val facade = OrderFacade.getInstance()
        if (facade.isOrderAuctionAllowed()) {
            return
        }
        ratingValue = rating
        if (CrewListManager.getInstance().isCrewRouteEnabled() || CrewListManager.getInstance().isShowCrewsEnabled()) {
            universalButtonTextView.tag = rating
        }
        // Each branch clears stored finish answers only when the rating moves into a different
        // group, judged by lastChoice. Going from 2 to 1 keeps the picked answers; going from 2 to
        // 4 clears them.
        when (rating) {
            0 -> {
                useUnselectedRatingBar()
                if (lastChoice != 0) {
                    facade.clearFinishAnswers(true)
                }
                choiceListVisible = true
                choiceRecyclerView.smoothScrollToPosition(0)
                // At zero stars the chip list fades in only when auto-select is on and there are
                // requirements for rating 0. Otherwise a visible list fades to transparent and
                // ends INVISIBLE, so it keeps its space in the layout.
                if (getRequirementsForRating(0).isNotEmpty() && facade.isOrderAutoSelectEnabled()) {
                    fadeInChoiceList()
                } else if (choiceRecyclerView.visibility != View.INVISIBLE) {
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(0f).setDuration(200L)
                        .withEndAction { choiceRecyclerView.visibility = View.INVISIBLE }
                        .start()
                }
                if (CrewListManager.getInstance().isCrewRouteEnabled() || CrewListManager.getInstance().isShowCrewsEnabled()) {
                    animateUniversalButton(universalButtonTextView, false)
                }
                // With no requirements for rating 0, the attached photos are discarded as well.
                // The check below then hides the section, because the list is now empty.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoSection()
                    MediaContentProvider.getInstance().clearSelectedImages()
                }
                val images = MediaContentProvider.getInstance().getSelectedImages()
                if (images != null && images.isNotEmpty()) {
                    showPhotoSection()
                } else {
                    hidePhotoSection()
                }
            }
            1, 2 -> {
                useSelectedRatingBar()
                if (lastChoice > 2) {
                    facade.clearFinishAnswers(true)
                }
                choiceListVisible = true
                choiceRecyclerView.smoothScrollToPosition(0)
                fadeInChoiceList()
                // Shows the black-list button when the crews feature is on; otherwise the button
                // shrinks away, unless auction mode is on.
                if (CrewListManager.getInstance().isShowCrewsEnabled() && !OrderFacade.getInstance().isOrderAuctionAllowed()) {
                    setBlackButtonState()
                    animateUniversalButton(universalButtonTextView, true)
                } else if (!OrderFacade.getInstance().isOrderAuctionAllowed()) {
                    animateUniversalButton(universalButtonTextView, false)
                }
                showPhotoSection()
            }
            3 -> {
                useSelectedRatingBar()
                if (lastChoice != 3) {
                    facade.clearFinishAnswers(true)
                }
                choiceListVisible = true
                choiceRecyclerView.smoothScrollToPosition(0)
                fadeInChoiceList()
                if (!OrderFacade.getInstance().isOrderAuctionAllowed() &&
                    (CrewListManager.getInstance().isCrewRouteEnabled() || CrewListManager.getInstance().isShowCrewsEnabled())
                ) {
                    animateUniversalButton(universalButtonTextView, false)
                }
                showPhotoSection()
                // Only rating 3 shows good and bad choices together, so only here is the chip row
                // nudged sideways to hint that it scrolls.
                scrollChoiceListToFit()
            }
            4, 5 -> {
                useSelectedRatingBar()
                if (lastChoice < 4) {
                    facade.clearFinishAnswers(true)
                }
                choiceListVisible = true
                choiceRecyclerView.smoothScrollToPosition(0)
                fadeInChoiceList()
                if (CrewListManager.getInstance().isCrewRouteEnabled() && !OrderFacade.getInstance().isOrderAuctionAllowed()) {
                    setFavoriteButtonState()
                    animateUniversalButton(universalButtonTextView, true)
                }
                showPhotoSection()
            }
        }
        // Auto-select mode shows requirements for the rating and stores them all as finish
        // answers. Manual mode shows the fixed choice set for the rating and marks the answers
        // already stored.
        if (OrderFacade.getInstance().isOrderAutoSelectEnabled()) {
            val requirements = getRequirementsForRating(rating)
            choiceAdapter.items = buildRequirementItems(requirements)
            facade.setFinishAnswers(requirements, true)
        } else {
            choiceAdapter.items = buildChoiceItems(getChoicesForRating(rating))
        }
        // Recorded after the branch above, so the next call compares against this rating.
        lastChoice = ratingValue
        // The extra right margin on chips is enabled only for rating 3.
        choiceAdapter.setRightMarginEnabled(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        OrderFacade.getInstance().setCurrentRating(starRating)
    }

    private fun fadeInChoiceList() {
        // Does nothing when the list is already visible, so repeated ratings do not restart the
        // fade.
        if (choiceRecyclerView.visibility != View.VISIBLE) {
            choiceRecyclerView.alpha = 0f
            choiceRecyclerView.visibility = View.VISIBLE
            choiceRecyclerView.animate().alpha(1f).setDuration(200L).start()
        }
    }

    private fun updateCommentLinkState() {
        // Shows the comment link once any star is set and hides it at zero. The callback passed
        // along gives the host the inverse flag.
        ScreenSwitchAnimations.setVisibilityAnimated(commentLink, hasRating()) {
            listener?.onCommentEnabled(!hasRating())
        }
    }

    private fun setupRatingTouch() {
        orderRating.setOnTouchListener { _, event ->
            onRatingTouch(event)
        }
    }

    // Swaps the star drawables while touching; once the feedback was sent the touch is consumed.
    private fun onRatingTouch(event: MotionEvent): Boolean {
        if (feedbackWasSent) {
            return true
        }
        if (event.action == MotionEvent.ACTION_DOWN) {
            useSelectedRatingBar()
        } else if (event.action == MotionEvent.ACTION_UP) {
            // On release the bar falls back to the unselected drawable only if no star ended up
            // set.
            if (orderRating.rating == 0f) {
                useUnselectedRatingBar()
            } else {
                useSelectedRatingBar()
            }
        }
        return false
    }

    private fun useSelectedRatingBar() {
        context?.let {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(it, R.drawable.selected_rating_bar))
        }
    }

    private fun useUnselectedRatingBar() {
        context?.let {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(it, R.drawable.unselected_rating_bar))
        }
    }

    /**
     * Needed because the bar can lose its shown value across a re-attach; starRating is the kept
     * state.
     */
    private fun restoreRating() {
        orderRating.rating = starRating.toFloat()
    }

    /**
     * Public, and also run from showAlert. In auction mode it wires the alternate bar, marks the
     * item equal to starRating as selected, and moves and resizes the rating comment; otherwise
     * that bar is hidden.
     */
    fun setupRatingBarsView() {
        val facade = OrderFacade.getInstance()
        if (facade.isOrderAuctionAllowed()) {
            obsavanRatingBar?.let { bar ->
                bar.setListener(getObsavanRatingBarViewListener())
                bar.setInteractable(true)
                val items = facade.getRatingBarsConfig()
                bar.setConfigs(markSelectedRatingBars(items))
                bar.showAlert()
                bar.visibility = View.VISIBLE
            }
            orderRatingComment.visibility = View.VISIBLE
            orderRatingComment.setText(R.string.finish_order_rating_comment)
            // getDimension returns pixels, hence COMPLEX_UNIT_PX in setTextSize below.
            val mr = context.resources.getDimension(R.dimen.octa_3_margin).toInt()
            ViewAnimations.setMargin(orderRatingComment, mr, ViewAnimations.MarginSide.TOP)
            orderRatingComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.medium_text_size))
        } else {
            obsavanRatingBar?.visibility = View.GONE
        }
    }

    /**
     * Sets the icon bounds by hand, as setCompoundDrawables needs them. For example, with
     * extra_medium_margin 24px and small_margin 4px the bounds are (0, 4, 24, 31), since 24 × 1.3
     * = 31.2 is truncated.
     */
    private fun scaleDrawable(drawable: Drawable?): Drawable? {
        return drawable?.also {
            val size = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            it.setBounds(0, resources.getDimension(R.dimen.small_margin).toInt(), size, (size.toDouble() * 1.3f).toInt())
        }
    }

    /**
     * Starts the button at zero scale and GONE, so that animateUniversalButton can grow it from
     * nothing; not done in auction mode.
     */
    private fun setupUniversalButton() {
        if (OrderFacade.getInstance().isOrderAuctionAllowed()) {
            return
        }
        universalButtonTextView.scaleX = 0f
        universalButtonTextView.scaleY = 0f
        universalButtonTextView.visibility = View.GONE
        universalButtonTextView.setOnClickListener { btn ->
            onUniversalButtonClick(btn)
        }
    }

    // The button's tag holds the rating it was shown for.
    private fun onUniversalButtonClick(v: View) {
        if (feedbackWasSent) {
            return
        }
        // A missing tag means no rating was recorded and the click is ignored; a tag that is not
        // an integer is logged.
        val tag = v.tag ?: return
        try {
            val rating = Integer.parseInt(tag.toString())
            // When the crew is not yet on the matching list, a yes/no dialog asks first; when it
            // already is, the click removes it at once. For example, at 5 stars with "usual" the
            // dialog appears, and its yes turns the crew into "favourite".
            if (rating == 1 || rating == 2) {
                if (favoriteKind != "black") {
                    showAddDriverToBlackDialog()
                } else {
                    toggleBlackCrew()
                }
            } else if (rating == 4 || rating == 5) {
                if (favoriteKind != "favourite") {
                    showAddDriverToWhiteDialog()
                } else {
                    toggleFavoriteCrew()
                }
            }
        } catch (e: NumberFormatException) {
            ErrorLogger.getInstance().logException(e)
        }
    }

    private fun animateUniversalButton(view: View, show: Boolean) {
        if (show) {
            view.visibility = View.VISIBLE
            // Visibility is set before the grow animation; when hiding, GONE is set only in the
            // end action, after the shrink finishes.
            view.animate().scaleX(1f).scaleY(1f).setDuration(250L)
        } else {
            view.animate().scaleX(0f).scaleY(0f).setDuration(250L).withEndAction { view.visibility = View.GONE }
        }
    }

    /**
     * Toggles between "favourite" and "usual", so choosing it from "black" also gives "favourite".
     * The new value is written to the history item's crew before the button is redrawn.
     */
    private fun toggleFavoriteCrew() {
        favoriteKind = if (favoriteKind == "favourite") "usual" else "favourite"
        historyItem?.let { item ->
            item.assignedCrew?.favoriteKind = favoriteKind
        }
        setFavoriteButtonState()
    }

    /**
     * Same toggle as toggleFavoriteCrew, but between "black" and "usual".
     */
    private fun toggleBlackCrew() {
        favoriteKind = if (favoriteKind == "black") "usual" else "black"
        historyItem?.let { item ->
            item.assignedCrew?.favoriteKind = favoriteKind
        }
        setBlackButtonState()
    }

    private fun hasRating(): Boolean {
        return if (starRating != 0) true else false
    }

    /**
     * The done state uses the accent colour and a tinted heart icon; the default state uses the
     * toolbar title colour.
     */
    private fun setFavoriteButtonState() {
        if (OrderFacade.getInstance().isOrderAuctionAllowed()) {
            return
        }
        val isFavourite = favoriteKind == "favourite"
        if (isFavourite) {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)
            context?.let {
                universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.accent))
            }
            val icon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)
            icon?.let {
                val scaled = scaleDrawable(it)
                universalButtonTextView.setCompoundDrawables(null, scaled, null, null)
            }
        } else {
            val icon = BitmapUtils.getDrawable(context, R.drawable.ic_favorite_list)
            icon?.let {
                val scaled = scaleDrawable(it)
                universalButtonTextView.setCompoundDrawables(null, scaled, null, null)
            }
            context?.let {
                universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.toolbar_title_text_color))
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    private fun setBlackButtonState() {
        if (OrderFacade.getInstance().isOrderAuctionAllowed()) {
            return
        }
        val isBlack = favoriteKind == "black"
        if (isBlack) {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            context?.let {
                universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.accent))
            }
            val icon = BitmapUtils.getDrawable(context, R.drawable.ic_black_list_done)
            icon?.let {
                val scaled = scaleDrawable(it)
                universalButtonTextView.setCompoundDrawables(null, scaled, null, null)
            }
        } else {
            val icon = BitmapUtils.getDrawable(context, R.drawable.ic_black_list)
            icon?.let {
                val scaled = scaleDrawable(it)
                universalButtonTextView.setCompoundDrawables(null, scaled, null, null)
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            context?.let {
                universalButtonTextView.setTextColor(ContextCompat.getColor(it, R.color.toolbar_title_text_color))
            }
        }
    }

    /**
     * Run from showAlert and reset. In auction mode it hides the whole star-based UI; otherwise it
     * fills the chip list for the current starRating and wires chip clicks.
     */
    private fun bindChoices() {
        val fa = OrderFacade.getInstance()
        if (OrderFacade.getInstance().isOrderAuctionAllowed()) {
            orderRating.visibility = View.GONE
            choiceRecyclerView.visibility = View.GONE
            selectedPhotosRecycler.visibility = View.GONE
            universalButtonTextView.visibility = View.GONE
            addPhotoTextView.visibility = View.GONE
        } else {
            val autosel = fa.isOrderAutoSelectEnabled()
            var empty: Boolean
            if (autosel) {
                var reqs = fa.getAnswersAttributes(true)
                // Stored answer attributes are reused only when the facade's current rating
                // matches starRating; otherwise requirements are recomputed for this rating and
                // stored again.
                if (fa.getCurrentRating() != starRating || reqs == null) {
                    reqs = getRequirementsForRating(starRating)
                }
                empty = reqs!!.isEmpty()
                fa.setFinishAnswers(reqs, true)
                choiceAdapter.items = buildRequirementItems(reqs)
                universalButtonTextView.tag = starRating
            } else {
                val choices = getChoicesForRating(starRating)
                // In manual mode the list also counts as empty at zero stars, so it is laid out
                // INVISIBLE until a rating is picked.
                empty = choices.isEmpty() || starRating == 0
                choiceAdapter.items = buildChoiceItems(choices)
                universalButtonTextView.tag = starRating
            }
            choiceRecyclerView.adapter = choiceAdapter
            choiceRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            choiceRecyclerView.visibility = if (empty) View.INVISIBLE else View.VISIBLE
            choiceAdapter.setRightMarginEnabled(if (starRating == 3) true else false)
            choiceAdapter.notifyDataSetChanged()
            choiceAdapter.setOnItemClickListener { pos: Int ->
                onChoiceClicked(fa, pos)
            }
            // Blocks dragging the choices until a rating was picked.
            choiceRecyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                // Intercepting here swallows the drag, so the chips cannot be scrolled while
                // choiceListVisible is false.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    return rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING && !choiceListVisible
                }
            })
        }
    }

    private fun onChoiceClicked(facade: OrderFacade, position: Int) {
        if (feedbackWasSent) {
            return
        }
        // In auto-select mode a tap flips the selection of the requirement at that index and
        // writes it back to the facade. In manual mode a tap adds or removes a FinishOrderAnswer
        // built from the chip title.
        if (facade.isOrderAutoSelectEnabled()) {
            val requirements = facade.getAnswersAttributes(true)
            if (requirements != null && requirements.size > position) {
                val requirement = requirements[position]
                if (requirement != null) {
                    requirement.setSelectedFeedback(!requirement.isSelectedFeedback())
                    facade.updateAnswerAttribute(requirement, true)
                    choiceAdapter.items = buildRequirementItems(requirements)
                    choiceAdapter.notifyDataSetChanged()
                }
            }
        } else {
            val items = choiceAdapter.items
            if (items != null && items.size >= position) {
                val item = items[position]
                val answer = FinishOrderAnswer(item.title)
                if (facade.containsFinishAnswer(answer, true)) {
                    answer.setSelected(false)
                    facade.removeFinishAnswer(answer, true)
                } else {
                    answer.setSelected(true)
                    facade.addFinishAnswer(answer, true)
                }
                // Rebuilt from ratingValue so the selection marks match the answers now stored in
                // the facade.
                choiceAdapter.items = buildChoiceItems(getChoicesForRating(ratingValue))
                choiceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Finds how far the chip row runs past the screen. For example, with width 1080, item 300 and
     * margin 10, the overflow at 4 items is 140 (below half an item), and at 5 items it is 440,
     * which stops the loop.
     */
    private fun scrollChoiceListToFit() {
        val itemWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val margin = resources.getDimension(R.dimen.small_margin).toInt()
        val displayWidth = ScreenUtils.getScreenWidth()
        var remaining = 0
        for (i in 1..8) {
            remaining = displayWidth - (i * itemWidth + 2 * margin)
            if (remaining < 0) {
                if (Math.abs(remaining) > 0.5 * itemWidth) {
                    break
                }
            }
        }
        if (remaining < 0) {
            // The scroll is capped at half an item, so in the example above dx is 150. It is
            // posted 100 ms later on the current thread's looper.
            val dx = if (Math.abs(remaining) > 0.5 * itemWidth) (0.5 * itemWidth).toInt() else Math.abs(remaining)
            Handler(Looper.myLooper()!!).postDelayed({ choiceRecyclerView.smoothScrollBy(dx, 0) }, 100)
        }
    }

    /**
     * Maps each requirement to a chip with its feedback image, name and current selection; a null
     * list gives null.
     */
    private fun buildRequirementItems(reqs: List<Requirement>?): MutableList<FinishOrderChoiceAdapter.ChoiceItem>? {
        return reqs?.let { list ->
            list.map { req ->
                FinishOrderChoiceAdapter.ChoiceItem(
                    Requirement.getImageForFeedback(req),
                    req.name
                ).apply {
                    setSelected(req.isSelectedFeedback())
                }
            }.toMutableList()
        }
    }

    private fun buildChoiceItems(choices: List<FinishOrderAnswer>?): MutableList<FinishOrderChoiceAdapter.ChoiceItem>? {
        return choices?.let { list ->
            val selected = OrderFacade.getInstance().getFinishAnswers(true)
            list.map { choice ->
                FinishOrderChoiceAdapter.ChoiceItem(getChoiceIcon(choice.title), choice.title).apply {
                    // A chip is marked selected when the facade's stored finish answers contain
                    // its answer.
                    setSelected(selected?.contains(choice) == true)
                }
            }.toMutableList()
        }
    }

    /**
     * Maps each known choice title to its icon; any other title gives 0.
     */
    private fun getChoiceIcon(titleres: Int): Int {
        return when (titleres) {
            R.string.finish_order_choice_0_good_msg -> R.drawable.ic_good_driving
            R.string.finish_order_choice_1_good_msg -> R.drawable.ic_good_driver
            R.string.finish_order_choice_2_good_msg -> R.drawable.ic_good_salon
            R.string.finish_order_choice_3_good_msg -> R.drawable.ic_good_music
            R.string.finish_order_choice_0_bad_msg -> R.drawable.ic_bad_driving
            R.string.finish_order_choice_1_bad_msg -> R.drawable.ic_bad_driver
            R.string.finish_order_choice_2_bad_msg -> R.drawable.ic_bad_salon
            R.string.finish_order_choice_3_bad_msg -> R.drawable.ic_bad_music
            else -> 0
        }
    }

    /**
     * Ratings 0 to 2 use the bad choices, 3 uses all of them and 4 or 5 the good ones; any other
     * value gives an empty list.
     */
    private fun getChoicesForRating(rating: Int): MutableList<FinishOrderAnswer> {
        return when (rating) {
            0, 1, 2 -> OrderFacade.getInstance().initBadChoiceItems()
            3 -> OrderFacade.getInstance().initAllChoiceItems()
            4, 5 -> OrderFacade.getInstance().initGoodChoiceItems()
            else -> mutableListOf()
        }
    }

    /**
     * Returns the provider's non-empty files that are missing from the given list. When that list
     * is null or empty the result is empty too, so no photo is marked.
     */
    private fun getUnselectedFiles(selected: List<String>?): MutableList<String> {
        val unselected = mutableListOf<String>()
        val files = MediaContentProvider.getInstance().getSelectedImages()
        if (!selected.isNullOrEmpty() && files != null && files.isNotEmpty()) {
            for (file in files) {
                if (file.isNotEmpty() && !selected.contains(file)) {
                    unselected.add(file)
                }
            }
        }
        return unselected
    }

    /**
     * The crew type comes from the history item's crew group when details exist, and otherwise
     * from the current crew type. A null requirements list gives an empty result.
     */
    private fun getRequirementsForRating(rating: Int): MutableList<Requirement> {
        val type = historyItem?.let { item ->
            item.historyItemDetails?.let { details ->
                DraraRexManager.getInstance().getCrewTypeById(details.crewGroupId)
            } ?: DraraRexManager.getInstance().getCurrentCrewType()
        } ?: DraraRexManager.getInstance().getCurrentCrewType()

        val reqs = RequirementsRepository.getInstance().getRequirements(type) ?: return mutableListOf()
        val filtered = mutableListOf<Requirement>()
        val ratingEnum = Requirement.Rating.fromInteger(rating)

        for (req in reqs as List<Requirement?>) {
            if (req != null) {
                if (req.isUseAttrForRating(ratingEnum)) {
                    filtered.add(req)
                }
            }
        }
        return filtered
    }

    /**
     * Falls back to "usual" when there is no history item or no assigned crew.
     */
    private fun setFavoriteKindFromCrew() {
        historyItem?.assignedCrew?.let {
            favoriteKind = it.favoriteKind
        } ?: run {
            favoriteKind = "usual"
        }
    }

    private fun loadFavoriteKind() {
        val crew = historyItem?.assignedCrew
        favoriteKind = if (crew != null) crew.favoriteKind!! else "usual"
    }

    /**
     * Call order matters: favoriteKind is read before the button is drawn, and bindChoices must
     * run before photos and link states, since it sets up the chips for starRating.
     */
    override fun showAlert() {
        setFavoriteKindFromCrew()
        setupUniversalButton()
        setupRatingBarsView()
        bindChoices()
        loadFavoriteKind()
        setupRatingTouch()
        setupPhotos()
        updateCommentLinkState()
        updateAwardLink()
    }

    /**
     * Runs on every attach, after showAlert when the view is added later, so it restores the
     * listener, photo section, button and comment text from the kept state.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupRatingBar()
        updateRatingComment()
    }

    fun setCommentClickHandler(handler: (() -> Unit)?) {
        // The handler is attached to the link's inner clickable view; a null handler leaves a
        // click that does nothing.
        commentLink.clickable.setOnClickListener {
            handler?.invoke()
        }
    }

    fun setSendClickHandler(handler: (() -> Unit)?) {
        sendCommentView.setOnClickListener {
            handler?.invoke()
        }
    }

    fun setAddPhotoLinkHandler(handler: (() -> Unit)?) {
        addPhotoTextView.setOnClickListener {
            handler?.invoke()
        }
    }

    fun setAwardClickHandler(handler: (() -> Unit)?) {
        // A null handler also hides the award link.
        awardLink?.visibility = if (handler == null) View.GONE else View.VISIBLE
        awardLink?.clickable?.setOnClickListener { handler?.invoke() }
    }

    fun markSelectedRatingBars(ratingList: List<ObsavanRatingBarView.RatingItem>): List<ObsavanRatingBarView.RatingItem> {
        for (item in ratingList) {
            // Mutates the given items in place and returns the same list; only the item whose
            // value equals starRating stays selected.
            item.selected = item.value == starRating
        }
        return ratingList
    }

    /**
     * Returns to the unrated state and drops the host listener, then rebuilds texts, button, chips
     * and photos. The provider is reset last.
     */
    fun reset() {
        lastChoice = -1
        ratingValue = -1
        starRating = 0
        feedbackWasSent = false
        choiceListVisible = false
        orderRating.rating = 0f
        orderRatingComment.text = null
        selectedPhotosAdapter.setPhotos(null)
        listener = null
        setupDefaultTexts()
        setupUniversalButton()
        bindChoices()
        setupPhotos()
        MediaContentProvider.getInstance().reset()
    }

    fun setSendFiles(files: List<String>?) {
        selectedPhotosAdapter.setSelected(files)
    }

    /**
     * The adapter's selected set becomes the files not in the given list. The scroll to the newest
     * photo waits 500 ms on the main looper.
     */
    fun updateSelectedPhotos(files: List<String>?) {
        val adapterData = getFilesAdapterData()
        selectedPhotosAdapter.setPhotos(adapterData)
        selectedPhotosAdapter.setSelected(getUnselectedFiles(files))
        selectedPhotosAdapter.notifyDataSetChanged()
        Handler(Looper.getMainLooper()).postDelayed({
            if (adapterData.isNotEmpty()) {
                selectedPhotosRecycler.smoothScrollToPosition(adapterData.size - 1)
            }
        }, 500)
    }

    fun setCommentText(comment: String) {
        if (comment.length > 0) {
            commentLink.setTitle(comment)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    /**
     * The subtitle is formatted with the payment manager's pattern only for positive tips; the
     * link is clickable only when tipsAmount is exactly zero.
     */
    fun updateAwardLink() {
        val link = awardLink ?: return
        link.setTitle(R.string.finish_order_user_award_hint)
        if (tipsAmount > 0) {
            val fmt = PaymentManager.getInstance().getFormatPattern()
            link.setSubtitle(String.format(fmt!!, tipsAmount))
        } else {
            link.setSubtitle(null)
        }
        link.setClickableState(if (tipsAmount != 0.0) false else true)
    }

    // Pairs each image stub with its file; skipped when the two lists are out of sync.
    private fun getFilesAdapterData(): MutableList<Pair<String, String>> {
        val names = MediaContentProvider.getInstance().getSelectedImagesStubs()
        val files = MediaContentProvider.getInstance().getSelectedImages()
        val items = mutableListOf<Pair<String, String>>()
        // Entries are paired by index. For example, stubs ["a", "", "c"] and files ["x", "y", "z"]
        // give (a, x) and (c, z); lists of different sizes give nothing.
        if (names != null && files != null && names.size == files.size) {
            for (i in files.indices) {
                if (names[i].isNotEmpty() && files[i].isNotEmpty()) {
                    items.add(Pair(names[i], files[i]))
                }
            }
        }
        return items
    }

    private fun showAddDriverToBlackDialog() {
        // The dialog needs an AppCompatActivity; with any other context no dialog is shown and the
        // list state stays unchanged.
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            ObsavanBaseDialog.DialogBuilder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.add_driver_to_black_dialog_message)
                .setButton0Res(R.string.app_yes) { toggleBlackCrew() }
                .setButton3Res(R.string.app_no, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    private fun showAddDriverToWhiteDialog() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            ObsavanBaseDialog.DialogBuilder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.add_driver_to_white_dialog_message)
                .setButton0Res(R.string.app_yes) { toggleFavoriteCrew() }
                .setButton3Res(R.string.app_no, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    /**
     * In auction mode this listener sets ratingValue and starRating directly and bypasses
     * applyRating, so no choices, photos or facade rating change here.
     */
    private fun getObsavanRatingBarViewListener(): ObsavanRatingBarView.RatingListener {
        return object : ObsavanRatingBarView.RatingListener {
            override fun onRatingSelected(rating: Int) {
                ratingValue = rating
                starRating = rating
                ScreenSwitchAnimations.setVisibilityAnimated(commentLink, hasRating(), null)
            }

            override fun showComment(comment: String?) {
                orderRatingComment.text = comment
            }
        }
    }

    private lateinit var orderRating: RatingBar
    private lateinit var orderRatingComment: TextView
    private lateinit var universalButtonTextView: TextView
    private lateinit var choiceRecyclerView: RecyclerView
    private lateinit var addPhotoTextView: TextView
    private lateinit var selectedPhotosRecycler: RecyclerView
    private lateinit var sendCommentView: Button
    private lateinit var commentLink: LinkToOtherOptionView
    /**
     * Nullable, unlike the other views, since the layout may not contain these two views.
     */
    private var awardLink: LinkToOtherOptionView? = null
    private var obsavanRatingBar: ObsavanRatingBarView? = null
}
