/*
 * Collects feedback on a finished order: a star rating, a row of choice chips that depends on the
 * rating, attached photos, a comment link and one button that marks the assigned crew as favourite
 * or black-listed. showAlert prepares the view from historyItem, and onAttachedToWindow picks one
 * of two rating-bar listeners. Both listeners end in applyRating, which records the rating, clears
 * stored answers when the rating band changes, reloads the choices, animates the choices, button
 * and photo row, and writes the rating back to OrderFacade. Selected answers live in the
 * OrderFacade singleton and photos in the MediaContentProvider singleton, so the view mostly
 * mirrors and edits that shared state. Once feedbackWasSent is true, touches on the rating bar,
 * choice clicks and universal-button clicks are ignored.
 */
package app.orderhistory

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.drararex.DraraRexManager
import app.order.OrderFacade
import requirements.RequirementsRepository
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.order_provider.models.order_models.FinishOrderAnswer
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.ui.bundle_simple_history.adapters.BundlesSimpleHistoryFinishOrderChoiceAdapter
import com.zenrenix.obsavan.ui.bundle_simple_history.adapters.BundlesSimpleHistoryFinishOrderChoiceAdapter.ChoiceItem
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.view.view.main_menu.LinkToOtherOptionView
import crews.CrewListManager
import dialog.ObsavanBaseDialog
import logging.ErrorLogger
import media.MediaContentProvider
import ui.adapters2.PhotoSelectionAdapter
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Implements PhotoSelectionListener so the photo adapter reports item clicks back through
 * onRemoveClick and onFavoriteClick; setupPhotos registers this view on each new adapter.
 */
class OrderFeedbackView(context: Context) : BaseCustomView(context), PhotoSelectionAdapter.PhotoSelectionListener {

    lateinit var orderRating : RatingBar
    lateinit var orderRatingComment : TextView
    lateinit var universalButtonTextView : TextView
    lateinit var choiceRecyclerView : RecyclerView
    lateinit var selectedPhotosRecycler : RecyclerView
    lateinit var addPhotoTextView : TextView
    lateinit var commentLink : LinkToOtherOptionView
    lateinit var sendCommentView : Button

    /**
     * Every rating branch of applyRating sets this to true, and resetState sets it back to false.
     * While it is false, the touch listener added in refreshChoices intercepts drags, so the
     * choice row cannot be scrolled before a rating has been applied.
     */
    private var choiceShown = false
    /**
     * Set by updateRatingComment and onRatingChangedDetailed. updateRatingState shows the prompt
     * text only while it is still false.
     */
    private var ratingChosen = false
    /**
     * onRemoveClick calls this with the path of the tapped selected image.
     */
    var showImageClickHandler : ((String) -> Unit)? = null
    private lateinit var selectedPhotosAdapter : PhotoSelectionAdapter
    /**
     * One adapter instance is kept for the life of the view. refreshChoices, applyRating and
     * onChoiceItemClick replace its items and notify it.
     */
    private var choiceAdapter : BundlesSimpleHistoryFinishOrderChoiceAdapter = BundlesSimpleHistoryFinishOrderChoiceAdapter()
    /**
     * Whole-star value taken from the bar after rounding up. It drives hasRating, the button and
     * photo state in updateRatingState, and the button tag set in refreshChoices.
     */
    private var rating : Int = 0
    /**
     * Rating passed to the previous applyRating call; -1 means there was none. With -1, a first
     * rating of 0, 3, 4 or 5 clears the stored answers, while 1 or 2 keeps them because -1 is not
     * greater than 2.
     */
    private var previousRating = -1
    /**
     * Last value passed to applyRating, which is the truncated float rather than the rounded-up
     * one. For r = 3.5, rating becomes 4 but ratingValue becomes 3. onChoiceItemClick rebuilds the
     * manual choice list from this value.
     */
    var ratingValue = -1
        private set
    /**
     * Holds one of the three companion kind strings. It is read from historyItem's assigned crew
     * and written back to that crew by the toggle methods.
     */
    var favoriteKind = FAVORITE_USUAL

    var historyItem : OrdersHistoryItem? = null
    /**
     * Set from outside the view. While true, the rating bar consumes touches, and choice and
     * universal-button clicks return early.
     */
    var feedbackWasSent = false

    /**
     * resetState sets this to null, so callers must set it again after a reset.
     */
    var listener : CommentListener? = null

    /**
     * showSendButton is true while no rating is set, because notifyCommentState passes
     * !hasRating().
     */
    fun interface CommentListener {
        fun onChanged(showSendButton: Boolean)
    }

    /**
     * Inflation and binding must run before anything else, because every lateinit view field is
     * used by the other members.
     */
    init {
        initView()
    }

    private fun initView() {
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls in bindViews resolve them.
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        bindViews()
        setupTexts()
    }

    private fun bindViews() {
        val context = context
        // This first adapter is used only until setupPhotos, which builds and installs a fresh one
        // each time it runs.
        selectedPhotosAdapter = PhotoSelectionAdapter(context)
        orderRating = findViewById(R.id.finish_order_rating)
        orderRatingComment = findViewById(R.id.finish_order_rating_comment)
        universalButtonTextView = findViewById(R.id.universal_button)
        choiceRecyclerView = findViewById(R.id.choice_recycler)
        addPhotoTextView = findViewById(R.id.order_statistics_add_photo)
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos)
        sendCommentView = findViewById(R.id.finish_order_comment_send)
        commentLink = findViewById(R.id.finish_order_comment_link)
    }

    /**
     * Both favourite readers run before the button state is drawn. setupUniversalButton collapses
     * the button to scale 0 and GONE so animateButtonVisibility can later grow it. refreshChoices
     * builds the choices for the current rating. updateCommentLink runs last and ends by notifying
     * the listener.
     */
    override fun showAlert() {
        readFavoriteKind()
        setupUniversalButton()
        refreshChoices()
        loadFavoriteKind()
        setupRatingTouch()
        setupPhotos()
        updateCommentLink()
    }

    /**
     * An empty list does nothing, since its last index would be -1. setSelectedPhotos calls this
     * 500 ms after refreshing the adapter.
     */
    fun scrollPhotosToEnd(files : MutableList<androidx.core.util.Pair<String, String>>) {
        if (!files.isEmpty()) {
            selectedPhotosRecycler.scrollToPosition(files.size - 1)
        }
    }

    fun setSendFiles(photoFiles : List<String>?) {
        selectedPhotosAdapter.setSelectedItems(photoFiles)
    }

    /**
     * Maps the rating to a band of answers: 0 to 2 give the bad set, 3 gives all answers, and 4 or
     * 5 give the good set. Any other value, such as -1 before a first rating, returns an empty
     * list. For example, a rating of 2 returns the bad set.
     */
    fun loadChoices(rating : Int) : List<FinishOrderAnswer> {
        val answers : MutableList<FinishOrderAnswer> = ArrayList()
        when (rating) {
            0, 1, 2 -> answers += OrderFacade.getInstance().initBadChoiceItems()
            3 -> answers += OrderFacade.getInstance().initAllChoiceItems()
            4, 5 -> answers += OrderFacade.getInstance().initGoodChoiceItems()
        }
        return answers
    }

    /**
     * The answer title is a string resource id, and it selects the matching drawable. Any id not
     * listed returns 0.
     */
    fun iconForChoice(resourceId : Int) : Int {
        return when(resourceId) {
            R.string.finish_order_choice_0_bad_msg -> R.drawable.ic_bad_driving
            R.string.finish_order_choice_1_bad_msg -> R.drawable.ic_bad_driver
            R.string.finish_order_choice_2_bad_msg -> R.drawable.ic_bad_salon
            R.string.finish_order_choice_3_bad_msg -> R.drawable.ic_bad_music
            R.string.finish_order_choice_0_good_msg -> R.drawable.ic_good_driving
            R.string.finish_order_choice_1_good_msg -> R.drawable.ic_good_driver
            R.string.finish_order_choice_2_good_msg -> R.drawable.ic_good_salon
            R.string.finish_order_choice_3_good_msg -> R.drawable.ic_good_music
            else -> 0
        }
    }

    /**
     * Marks an item selected when OrderFacade's stored finish answers contain an answer equal to
     * it. A null input returns null, and an empty input returns an empty list.
     */
    fun toChoiceItems(answers : List<FinishOrderAnswer>?) : List<ChoiceItem>? {
        if (answers != null) {
            val selectedAnswers = OrderFacade.getInstance().getFinishAnswers(true)
            val choiceItems : MutableList<ChoiceItem> = ArrayList()
            for (answer in answers) {
                val choiceItem = ChoiceItem(iconForChoice(answer.title), answer.title)
                choiceItem.selected = selectedAnswers != null && selectedAnswers.contains(answer)
                choiceItems.add(choiceItem)
            }
            return choiceItems
        }
        return null
    }

    /**
     * The click handler reads view.tag, which refreshChoices and applyRating set to the current
     * rating.
     */
    fun setupUniversalButton() {
        universalButtonTextView.scaleX = 0f
        universalButtonTextView.scaleY = 0f
        universalButtonTextView.visibility = View.GONE
        universalButtonTextView.setOnClickListener(::onUniversalButtonClick)
    }

    fun setupRatingTouch() {
        orderRating.setOnTouchListener(::onRatingTouch)
    }

    /**
     * Falls back to FAVORITE_USUAL when there is no history item or it has no assigned crew.
     */
    fun readFavoriteKind() {
        if (historyItem != null && historyItem!!.assignedCrew != null) {
            favoriteKind = historyItem!!.assignedCrew!!.favoriteKind
        } else {
            favoriteKind = FAVORITE_USUAL
        }
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Posting restoreRating puts the bar back to the stored rating on a later pass of the UI loop.
     * The text follows the rating: 0 shows the prompt, 5 shows the positive text plus the
     * favourites hint when crew routing is on and the crew is FAVORITE, 4 shows the positive text
     * alone, and 1 to 3 show the negative text.
     */
    fun updateRatingComment() {
        ratingChosen = true
        orderRating.post(::restoreRating)
        if (rating == 0) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        } else if (rating == 5) {
            var comment : CharSequence = resources.getText(R.string.drivers_rating_positive_text)
            if (CrewListManager.getInstance().isCrewRouteEnabled && favoriteKind == FAVORITE) {
                val favoritePart = resources.getString(R.string.add_driver_to_favorites_text)
                comment = "$comment $favoritePart"
            }
            orderRatingComment.text = comment
        } else if (rating == 4) {
            orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        } else if (rating < 4) {
            orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
        }
    }

    /**
     * Uses two visual states. FAVORITE shows the done text in the accent colour with a tinted
     * heart; any other kind shows the outline icon in the toolbar title colour. The icon goes in
     * the top drawable slot, above the text.
     */
    fun updateFavoriteButton() {
        val context = context
        if (favoriteKind == FAVORITE) {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            }
            val favorite = BitmapUtils.loadTintedDrawable(context, R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)
            if (favorite != null) {
                val favoriteDrawable = scaleDrawable(favorite)
                universalButtonTextView.setCompoundDrawables(null, favoriteDrawable, null, null)
            }
        } else {
            val favorite = BitmapUtils.loadDrawable(context, R.drawable.ic_favorite_list)
            if (favorite != null) {
                val favoriteDrawable = scaleDrawable(favorite)
                universalButtonTextView.setCompoundDrawables(null, favoriteDrawable, null, null)
            }
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color))
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * Mirrors updateFavoriteButton for the black-list state, with FAVORITE_BLACK as the done
     * state.
     */
    fun updateBlackButton() {
        val context = context
        if (favoriteKind == FAVORITE_BLACK) {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            }
            val drawable = BitmapUtils.loadDrawable(context, R.drawable.ic_black_list_done)
            if (drawable != null) {
                val drawableScaled = scaleDrawable(drawable)
                universalButtonTextView.setCompoundDrawables(null, drawableScaled, null, null)
            }
        } else {
            val drawable = BitmapUtils.loadDrawable(context, R.drawable.ic_black_list)
            if (drawable != null) {
                val drawableScaled = scaleDrawable(drawable)
                universalButtonTextView.setCompoundDrawables(null, drawableScaled, null, null)
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color))
            }
        }
    }

    /**
     * setCompoundDrawables draws with whatever bounds the drawable already has, so this sets them
     * on the passed drawable and returns that same instance. With extra_medium_margin at 24 px and
     * small_margin at 8 px, the bounds are (0, 8, 24, 31). That gives a drawable 24 px wide and 23
     * px tall.
     */
    fun scaleDrawable(drawable: Drawable?): Drawable? {
        if (drawable != null) {
            val margin = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            val top = resources.getDimension(R.dimen.small_margin).toInt()
            drawable.setBounds(0, top, margin, (margin.toDouble() * 1.3f).toInt())
            return drawable
        }
        return null
    }

    /**
     * Also runs from resetState, which brings the comment link back to its default title and icon.
     */
    private fun setupTexts() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(BitmapUtils.loadDrawable(context, R.drawable.ic_user_comment))
        commentLink.visibility = VISIBLE

        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    /**
     * An empty comment falls back to the default title resource.
     */
    fun setCommentTitle(comment: String) {
        if (comment.isNotEmpty()) {
            commentLink.setTitle(comment)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    /**
     * The link is visible only once a nonzero rating exists. notifyCommentState is passed as the
     * callback of the animated visibility change.
     */
    fun updateCommentLink() {
        ScreenSwitchAnimations.setVisibilityAnimated(commentLink, hasRating()) { notifyCommentState() }
    }

    /**
     * Returns the rating fields and the rating bar to the unrated state, then rebuilds the button,
     * choices and photo row for rating 0. favoriteKind is left as it is; showAlert recomputes it
     * from historyItem.
     */
    fun resetState() {
        previousRating = -1
        ratingValue = -1
        rating = 0
        feedbackWasSent = false
        choiceShown = false
        orderRating.rating = 0f
        orderRatingComment.text = null
        selectedPhotosAdapter.setItems(null)
        listener = null
        setupTexts()
        setupUniversalButton()
        refreshChoices()
        setupPhotos()

        MediaContentProvider.getInstance().clearAll()
    }

    // Scrolls the choices by the part of the first item that does not fit on screen, at most half an item
    fun scrollChoiceIntoView() {
        val iconWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val iconView = resources.getDimension(R.dimen.small_margin).toInt()
        val screenWidth = ScreenUtils.getScreenWidth()
        // The loop below tries 1 to 8 icons across the screen.
        val maxChoices = 9
        var leftOver = 0
        // leftOver is recomputed on every pass, and the loop stops once the overflow exceeds half
        // an icon. For a 1080 px screen, 200 px icons and a 16 px margin, 5 icons leave 48 px. Six
        // icons give -152, which is beyond 100, so the loop stops and the offset becomes 100.
        for (i in 1..<maxChoices) {
            leftOver = screenWidth - (iconWidth * i + 2 * iconView)
            if (leftOver < 0) {
                if (abs(leftOver) > 0.5 * iconWidth) {
                    break
                }
            }
        }
        if (leftOver < 0) {
            val offset = if (abs(leftOver) > 0.5 * iconWidth) (0.5 * iconWidth).toInt() else abs(leftOver)
            // Posts on the calling thread's looper, which must exist or the !! throws. The scroll
            // runs 100 ms later.
            val looper = Looper.myLooper()!!
            Handler(looper).postDelayed({ scrollChoiceTo(offset) }, 100)
        }
    }

    fun scrollChoiceTo(offset : Int) {
        choiceRecyclerView.smoothScrollBy(offset, 0)
    }

    /**
     * Used as the end action of the fade-out in applyRating. INVISIBLE keeps the row's layout
     * space.
     */
    private fun hideChoiceRecycler() {
        choiceRecyclerView.visibility = INVISIBLE
    }

    /**
     * Used when both crew flags are off. The bar is set to the rounded-up value. Unlike the
     * detailed listener, it always shows the positive text and does not touch ratingChosen.
     */
    fun onRatingChangedSimple(ratingBar: RatingBar, r: Float, b: Boolean) {
        ratingBar.rating = ceil(r)
        rating = ratingBar.rating.toInt()
        orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        applyRating(r.toInt())
        updateCommentLink()
    }

    /**
     * Uses the same text rules as updateRatingComment, but they are applied to the truncated
     * value, and 0 falls into the negative branch. For r = 4.5, rating becomes 5 while the text is
     * the plain positive one.
     */
    fun onRatingChangedDetailed(ratingBar: RatingBar, r: Float, b: Boolean) {
        ratingChosen = true
        ratingBar.rating = ceil(r)
        rating = ratingBar.rating.toInt()
        val ratingInt = r.toInt()
        if (ratingInt == 5) {
            var comment = resources.getText(R.string.drivers_rating_positive_text)
            if (CrewListManager.getInstance().isCrewRouteEnabled && favoriteKind == FAVORITE) {
                val favoritePart = resources.getString(R.string.add_driver_to_favorites_text)
                comment = "$comment $favoritePart"
            }
            orderRatingComment.text = comment
        } else if (ratingInt == 4) {
            orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        } else if (ratingInt < 4) {
            orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
        }
        applyRating(ratingInt)
        updateCommentLink()
    }

    /**
     * Runs on every attach. Photos are shown when images are already selected or the rating is
     * above 0. The button shows the black-list state for 1 or 2 when crews are shown, and the
     * favourite state for 4 or 5 when crew routing is on. It is hidden for 0 and 3; otherwise its
     * visibility is left unchanged.
     */
    fun updateRatingState() {
        if (!ratingChosen) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }

        if (!CrewListManager.getInstance().isShowCrewsEnabled && !CrewListManager.getInstance().isCrewRouteEnabled) {
            orderRating.setOnRatingBarChangeListener(::onRatingChangedSimple)
        } else {
            orderRating.setOnRatingBarChangeListener(::onRatingChangedDetailed)
        }

        val selectedImages = MediaContentProvider.getInstance().selectedImages
        if (!selectedImages.isNullOrEmpty()) {
            showPhotos()
        } else if (rating <= 0) {
            hidePhotoViews()
        } else {
            showPhotos()
        }

        if (rating == 0) {
            universalButtonTextView.visibility = GONE
        } else if (rating == 1 || rating == 2) {
            if (CrewListManager.getInstance().isShowCrewsEnabled) {
                updateBlackButton()
                animateButtonVisibility(universalButtonTextView, true)
            }
        } else if (rating == 3) {
            universalButtonTextView.visibility = GONE
        } else if (rating == 4 || rating == 5) {
            if (CrewListManager.getInstance().isCrewRouteEnabled) {
                updateFavoriteButton()
                animateButtonVisibility(universalButtonTextView, true)
            }
        }
    }

    /**
     * Items marked as favourites are the selected images missing from the given list. The scroll
     * to the end is posted on the main looper after 500 ms.
     */
    fun setSelectedPhotos(arrayList: List<String>?) {
        val items = filesAdapterData
        selectedPhotosAdapter.setItems(items)
        selectedPhotosAdapter.setFavorites(findMissingPhotos(arrayList))
        selectedPhotosAdapter.notifyDataSetChanged()

        Handler(Looper.getMainLooper()).postDelayed({ this.scrollPhotosToEnd(items) }, 500)
    }

    fun hasRating() : Boolean {
        return rating != 0
    }

    fun loadFavoriteKind() {
        val crew = historyItem?.assignedCrew
        // When a crew is assigned, its favoriteKind must be non-null or the !! throws.
        // readFavoriteKind, which runs earlier in showAlert, takes the same value without that
        // check.
        favoriteKind = if (crew != null) crew.favoriteKind!! else FAVORITE_USUAL
    }

    /**
     * Does nothing when no listener is set.
     */
    fun notifyCommentState() {
        if (listener != null) {
            listener!!.onChanged(!hasRating())
        }
    }

    /**
     * Returns, in provider order, the non-empty selected images that are absent from other. For
     * images [a, b, c] and other [b], the result is [a, c]. A null or empty other returns an empty
     * list, not all images.
     */
    fun findMissingPhotos(other : List<String>?) : List<String> {
        val main = ArrayList<String>()
        val images = MediaContentProvider.getInstance().selectedImages
        if (other != null && other.isNotEmpty() && images != null && images.isNotEmpty()) {
            for (image in images) {
                if (image.isNotEmpty() && !other.contains(image)) {
                    main.add(image)
                }
            }
        }
        return main
    }

    /**
     * Pairs stubs and images by index, but only when both lists are non-empty and the same size;
     * otherwise the result is empty. A pair with an empty string is dropped, so adapter positions
     * can shift: stubs [s1, "", s3] with images [t1, t2, t3] give [(s1, t1), (s3, t3)].
     */
    private val filesAdapterData : MutableList<androidx.core.util.Pair<String, String>>
        get() {
            val stubs = MediaContentProvider.getInstance().selectedImagesStubs
            val thumbnails = MediaContentProvider.getInstance().selectedImages
            val items : MutableList<androidx.core.util.Pair<String, String>> = ArrayList()
            if (!stubs.isNullOrEmpty() && !thumbnails.isNullOrEmpty() && stubs.size == thumbnails.size) {
                val imagesCount = thumbnails.size
                for (i in 0 until imagesCount) {
                    val stub = stubs[i]
                    val thumb = thumbnails[i]
                    if (stub.isNotEmpty() && thumb.isNotEmpty()) {
                        items += androidx.core.util.Pair(stub, thumb)
                    }
                }
            }
            return items
        }

    /**
     * Showing sets VISIBLE first so the scale-up is visible. Hiding sets GONE only in the end
     * action, so the view stays in the layout while it shrinks. ViewPropertyAnimator starts by
     * itself, without a start() call.
     */
    private fun animateButtonVisibility(button: View, show: Boolean) {
        val animator = button.animate()
        if (show) {
            button.visibility = VISIBLE
            animator.scaleX(1f).scaleY(1f).setDuration(UNIVERSAL_BUTTON_ANIMATION_DURATION)
        } else {
            animator.scaleX(0f).scaleY(0f).setDuration(UNIVERSAL_BUTTON_ANIMATION_DURATION).withEndAction {
                hideView(button)
            }
        }
    }

    /**
     * Flips between FAVORITE and FAVORITE_USUAL. Any kind other than FAVORITE, including
     * FAVORITE_BLACK, becomes FAVORITE.
     */
    fun toggleFavourite() {
        favoriteKind = if (favoriteKind == FAVORITE) FAVORITE_USUAL else FAVORITE
        // The new kind is also written to the history item's crew, which readFavoriteKind and
        // loadFavoriteKind read on the next showAlert.
        if (historyItem != null && historyItem!!.assignedCrew != null) {
            historyItem!!.assignedCrew!!.favoriteKind = favoriteKind
        }
        updateFavoriteButton()
    }

    /**
     * Flips between FAVORITE_BLACK and FAVORITE_USUAL, and writes the new kind back to the crew
     * just as toggleFavourite does.
     */
    fun toggleBlack() {
        favoriteKind = if (favoriteKind == FAVORITE_BLACK) FAVORITE_USUAL else FAVORITE_BLACK
        if (historyItem != null && historyItem!!.assignedCrew != null) {
            historyItem!!.assignedCrew!!.favoriteKind = favoriteKind
        }
        updateBlackButton()
    }

    fun setRatingActiveDrawable() {
        val context = context
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.selected_rating_bar))
        }
    }

    fun setRatingInactiveDrawable() {
        val context = context
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar))
        }
    }

    /**
     * Builds a new adapter and a horizontal layout manager with reverseLayout on every call. It
     * then scrolls to the last item when there are photos.
     */
    fun setupPhotos() {
        val items = filesAdapterData
        val context = context

        selectedPhotosAdapter = PhotoSelectionAdapter(context)
        selectedPhotosAdapter.setItems(items)
        selectedPhotosRecycler.adapter = selectedPhotosAdapter
        val llm = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        llm.reverseLayout = true
        selectedPhotosRecycler.layoutManager = llm
        selectedPhotosAdapter.setListener(this)
        selectedPhotosAdapter.notifyDataSetChanged()

        if (items.isNotEmpty()) {
            selectedPhotosRecycler.smoothScrollToPosition(items.size - 1)
        }
    }

    /**
     * Acts only while OrderFacade's isNotificationEnabled is true; otherwise it leaves the current
     * visibility unchanged.
     */
    fun showPhotos() {
        if (OrderFacade.getInstance().isNotificationEnabled) {
            addPhotoTextView.visibility = VISIBLE
            selectedPhotosRecycler.visibility = VISIBLE
        }
    }

    /**
     * Each call replaces the earlier click listener. A null handler makes the click do nothing.
     */
    fun setSendClickHandler(handler : (() -> Unit)?) {
        sendCommentView.setOnClickListener { view -> onSendClick(handler, view) }
    }

    private fun onSendClick(handler: (() -> Unit)?, view: View) {
        if (handler != null) {
            handler.invoke()
        }
    }

    fun setCommentClickHandler(handler : (() -> Unit)?) {
        commentLink.clickable.setOnClickListener { view -> onCommentLinkClick(handler, view) }
    }

    private fun onCommentLinkClick(handler: (() -> Unit)?, view: View) {
        if (handler != null) {
            handler.invoke()
        }
    }

    fun setAddPhotoLinkHandler(handler : (() -> Unit)?) {
        addPhotoTextView.setOnClickListener { view -> onAddPhotoClick(handler, view) }
    }

    private fun onAddPhotoClick(handler: (() -> Unit)?, view: View) {
        handler?.invoke()
    }

    /**
     * Runs on every attach. updateRatingState runs first, so its prompt text is then overwritten
     * by updateRatingComment's text for the stored rating.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateRatingState()
        updateRatingComment()
    }

    /**
     * The crew type comes from the history details' crewGroupId when present, and from
     * DraraRexManager's current type otherwise. A null repository result returns an empty list.
     * Null entries, and requirements not used for this rating type, are skipped.
     */
    fun loadRequirements(rating : Int) : MutableList<Requirement> {
        val crewType : CrewType? = if (historyItem != null) {
            if (historyItem!!.historyItemDetails != null) {
                DraraRexManager.getInstance().getCrewTypeById(historyItem!!.historyItemDetails!!.crewGroupId)
            } else {
                DraraRexManager.getInstance().currentCrewType
            }
        } else {
            DraraRexManager.getInstance().currentCrewType
        }
        val global = RequirementsRepository.getInstance().getRequirements(crewType) ?: return ArrayList()
        val filteredRequirements : MutableList<Requirement> = ArrayList()
        val ratingType = Requirement.Rating.fromInteger(rating)
        for (requirement in global as List<Requirement?>) {
            if (requirement != null && requirement.isUseAttrForRating(ratingType)) {
                filteredRequirements += requirement
            }
        }
        return filteredRequirements
    }

    /**
     * Each item's selection comes from the requirement's own isSelectedFeedback flag.
     */
    fun toRequirementItems(requirements : List<Requirement>?) : MutableList<ChoiceItem>? {
        if (requirements != null) {
            val items : MutableList<ChoiceItem> = ArrayList()
            for (requirement in requirements) {
                val item = ChoiceItem(Requirement.getImageForFeedback(requirement), requirement.name)
                item.selected = requirement.isSelectedFeedback
                items += item
            }
            return items
        }
        return null
    }

    /**
     * In auto-select mode, this flips the requirement's flag, pushes it to OrderFacade and
     * rebuilds the row from the same list. Otherwise it adds or removes an answer built from the
     * item title in OrderFacade. It then rebuilds the row from ratingValue, so the selection marks
     * are read back from OrderFacade.
     */
    private fun onChoiceItemClick(orderFacade : OrderFacade, position : Int) {
        if (feedbackWasSent) {
            return
        }
        if (orderFacade.isOrderAutoSelectEnabled) {
            val attrs = orderFacade.getAnswersAttributes(true)
            if (attrs != null && attrs.size > position) {
                val requirement = attrs[position] ?: return
                requirement.isSelectedFeedback = !requirement.isSelectedFeedback
                orderFacade.updateFeedbackRequirement(requirement, true)
                choiceAdapter.items = toRequirementItems(attrs)
                choiceAdapter.notifyDataSetChanged()
            }
        } else {
            val choiceItems = choiceAdapter.items
            if (choiceItems != null && choiceItems.size >= position) {
                val item = choiceItems[position]
                val choice = FinishOrderAnswer(item.title)
                if (orderFacade.containsFinishAnswer(choice, true)) {
                    choice.setSelected(false)
                    orderFacade.removeFinishAnswer(choice, true)
                } else {
                    choice.setSelected(true)
                    orderFacade.addFinishAnswer(choice, true)
                }
                choiceAdapter.items = toChoiceItems(loadChoices(ratingValue))
                choiceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The tag holds the rating. For 1 or 2, a crew that is not black-listed gets a confirm dialog,
     * whose yes button calls toggleBlack, while a black-listed crew is toggled straight back.
     * Ratings 4 and 5 follow the same pattern with the favourite state, and 0 or 3 do nothing. A
     * tag that does not parse as an integer is logged.
     */
    private fun onUniversalButtonClick(view: View) {
        if (feedbackWasSent) {
            return
        }
        val buttonTag = view.tag ?: return
        try {
            when (buttonTag.toString().toInt()) {
                1, 2 -> {
                    if (favoriteKind != FAVORITE_BLACK) {
                        showBlackDialog()
                    } else {
                        toggleBlack()
                    }
                }

                4, 5 -> {
                    if (favoriteKind != FAVORITE) {
                        showWhiteDialog()
                    } else {
                        toggleFavourite()
                    }
                }
            }
        } catch (e: NumberFormatException) {
            ErrorLogger.getInstance().logError(e)
        }
    }

    private fun restoreRating() {
        orderRating.rating = rating.toFloat()
    }

    /**
     * Positions at or beyond the selected-image count are ignored. An empty path, or no handler
     * set, does nothing.
     */
    override fun onRemoveClick(position: Int) {
        val stubs = MediaContentProvider.getInstance().selectedImages
        if (position < stubs.size) {
            val selectedPath = stubs[position]
            if (selectedPath.isNotEmpty() && showImageClickHandler != null) {
                showImageClickHandler!!.invoke(selectedPath)
            }
        }
    }

    fun onBlackConfirmed() {
        toggleBlack()
    }

    fun onWhiteConfirmed() {
        toggleFavourite()
    }

    /**
     * Removes the image from MediaContentProvider and then rebuilds the adapter items. It notifies
     * a removal at the position and a change from there, using the stub count.
     */
    override fun onFavoriteClick(position: Int) {
        val selectedImages = MediaContentProvider.getInstance().selectedImages
        if (position < selectedImages.size) {
            MediaContentProvider.getInstance().removeSelectedImage(position)
            val thumbnails = MediaContentProvider.getInstance().selectedImagesStubs
            selectedPhotosAdapter.setItems(filesAdapterData)
            selectedPhotosAdapter.notifyItemRemoved(position)
            selectedPhotosAdapter.notifyItemRangeChanged(position, thumbnails.size)
        }
    }

    /**
     * Returning false lets the RatingBar still handle the touch. After sending it returns true,
     * which consumes every event so the rating cannot change. On release, the inactive drawable is
     * used only when the rating is still 0.
     */
    fun onRatingTouch(view: View, event: MotionEvent): Boolean {
        if (!feedbackWasSent) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                setRatingActiveDrawable()
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (orderRating.rating == 0f) {
                    setRatingInactiveDrawable()
                } else {
                    setRatingActiveDrawable()
                }
            }
            return false
        }
        return true
    }

    /**
     * In auto-select mode, the attributes stored in OrderFacade are reused only when its
     * currentRating equals this rating; otherwise they are reloaded and stored back. In manual
     * mode, rating 0 counts as empty, so the row is INVISIBLE. A new layout manager and a new
     * item-touch listener are installed on each call.
     */
    fun refreshChoices() {
        var emptyChoices = false
        val orderFacade = OrderFacade.getInstance()
        if (orderFacade.isOrderAutoSelectEnabled) {
            var requirements = orderFacade.getAnswersAttributes(true)
            val currentRating = orderFacade.currentRating
            if (currentRating != rating || requirements == null) {
                requirements = loadRequirements(rating)
            }
            emptyChoices = requirements!!.isEmpty()
            orderFacade.setFinishAnswers(requirements, true)
            choiceAdapter.items = toRequirementItems(requirements)
            universalButtonTextView.tag = rating
        } else {
            val choices = loadChoices(rating)
            emptyChoices = choices.isEmpty() || rating == 0
            choiceAdapter.items = toChoiceItems(choices)
            universalButtonTextView.tag = rating
        }

        choiceRecyclerView.adapter = choiceAdapter
        val llm = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        choiceRecyclerView.layoutManager = llm
        choiceRecyclerView.visibility = if (emptyChoices) INVISIBLE else VISIBLE
        // Rating 3 uses the compact layout, which matches the all-answers set that loadChoices
        // returns for 3.
        choiceAdapter.setCompactLayout(rating == 3)

        choiceAdapter.notifyDataSetChanged()
        choiceAdapter.setOnItemClickListener {
            onChoiceItemClick(orderFacade, it)
        }

        // While the row is being dragged and no rating has been applied, touches are intercepted.
        // Since onTouchEvent does nothing, they are swallowed.
        choiceRecyclerView.addOnItemTouchListener(object: RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING && !choiceShown
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    /**
     * Shows the dialog only when the context is an AppCompatActivity; otherwise nothing appears.
     * Yes calls onWhiteConfirmed, and no has no action.
     */
    fun showWhiteDialog() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            ObsavanBaseDialog.DialogBuilder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.add_driver_to_white_dialog_message)
                .setButton0Res(R.string.app_yes, ::onWhiteConfirmed)
                .setButton3Res(R.string.app_no, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    /**
     * Works like showWhiteDialog, but its yes button calls onBlackConfirmed.
     */
    fun showBlackDialog() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            ObsavanBaseDialog.DialogBuilder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.add_driver_to_black_dialog_message)
                .setButton0Res(R.string.app_yes, ::onBlackConfirmed)
                .setButton3Res(R.string.app_no, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    fun hidePhotoViews() {
        addPhotoTextView.visibility = GONE
        selectedPhotosRecycler.visibility = GONE
    }

    /**
     * The tag is updated only when a crew flag is on. Stored answers are cleared only when the
     * band changes: 5 to 4 or 2 to 1 keeps them, while 3 to 4, 5 to 2, or any change into 0 or 3
     * clears them. After the branch, the choice items are rebuilt for ratingInt, and OrderFacade's
     * currentRating is set to the rounded-up rating that refreshChoices compares against.
     */
    fun applyRating(ratingInt: Int) {
        ratingValue = ratingInt
        val orderFacade = OrderFacade.getInstance()
        if (CrewListManager.getInstance().isCrewRouteEnabled || CrewListManager.getInstance().isShowCrewsEnabled) {
            universalButtonTextView.tag = ratingInt
        }
        when (ratingInt) {
            4, 5 -> {
                setRatingActiveDrawable()
                if (previousRating < 4) {
                    orderFacade.clearFinishAnswers(true)
                }
                choiceShown = true
                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }
                if (CrewListManager.getInstance().isCrewRouteEnabled) {
                    updateFavoriteButton()
                    animateButtonVisibility(universalButtonTextView, true)
                }
                showPhotos()
            }

            // Choices fade out when rating 0 has no requirements or auto-select is off, and fade
            // in otherwise. When there are no requirements for rating 0, the selected images are
            // cleared, so the photo row then stays hidden.
            0 -> {
                setRatingInactiveDrawable()
                if (previousRating != 0) {
                    orderFacade.clearFinishAnswers(true)
                }
                choiceShown = true
                choiceRecyclerView.scrollToPosition(0)
                if (loadRequirements(0).isEmpty() || !orderFacade.isOrderAutoSelectEnabled) {
                    if (choiceRecyclerView.visibility != INVISIBLE) {
                        choiceRecyclerView.visibility = VISIBLE
                        choiceRecyclerView.animate().alpha(0f).setDuration(200).withEndAction(::hideChoiceRecycler).start()
                    }
                } else {
                    if (choiceRecyclerView.visibility != VISIBLE) {
                        choiceRecyclerView.alpha = 0f
                        choiceRecyclerView.visibility = VISIBLE
                        choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                    }
                }
                if (CrewListManager.getInstance().isCrewRouteEnabled || CrewListManager.getInstance().isShowCrewsEnabled) {
                    animateButtonVisibility(universalButtonTextView, false)
                }
                if (loadRequirements(0).isEmpty()) {
                    hidePhotoViews()
                    MediaContentProvider.getInstance().clearSelectedImages()
                }
                val images = MediaContentProvider.getInstance().selectedImages
                if (images != null) {
                    if (images.isNotEmpty()) {
                        showPhotos()
                    } else {
                        hidePhotoViews()
                    }
                } else {
                    hidePhotoViews()
                }
            }

            // Besides showing the choices, this branch shifts the row so that an item left partly
            // off screen comes into view.
            3 -> {
                setRatingActiveDrawable()
                if (previousRating != 3) {
                    orderFacade.clearFinishAnswers(true)
                }
                choiceShown = true
                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }
                if (CrewListManager.getInstance().isCrewRouteEnabled || CrewListManager.getInstance().isShowCrewsEnabled) {
                    animateButtonVisibility(universalButtonTextView, false)
                }
                showPhotos()
                scrollChoiceIntoView()
            }

            // The black-list button appears only when crews are shown; otherwise the button
            // shrinks away.
            1, 2 -> {
                setRatingActiveDrawable()
                if (previousRating > 2) {
                    orderFacade.clearFinishAnswers(true)
                }
                choiceShown = true
                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }
                if (CrewListManager.getInstance().isShowCrewsEnabled) {
                    updateBlackButton()
                    animateButtonVisibility(universalButtonTextView, true)
                } else {
                    animateButtonVisibility(universalButtonTextView, false)
                }
                showPhotos()
            }
        }

        // In auto-select mode, the loaded requirements are also stored in OrderFacade, where
        // refreshChoices can reuse them.
        if (OrderFacade.getInstance().isOrderAutoSelectEnabled) {
            val requirements = loadRequirements(ratingInt)
            choiceAdapter.items = toRequirementItems(requirements)
            orderFacade.setFinishAnswers(requirements, true)
        } else {
            choiceAdapter.items = toChoiceItems(loadChoices(ratingInt))
        }

        previousRating = ratingValue
        choiceAdapter.setCompactLayout(ratingInt == 3)
        choiceAdapter.notifyDataSetChanged()

        OrderFacade.getInstance().currentRating = rating
    }

    /**
     * The kind strings are compared with, and written to, the assigned crew's favoriteKind. The
     * duration is in milliseconds.
     */
    companion object {
        private const val UNIVERSAL_BUTTON_ANIMATION_DURATION: Long = 250

        private const val FAVORITE_USUAL = "usual"
        private const val FAVORITE = "favourite"
        private const val FAVORITE_BLACK = "black"
    }
}
