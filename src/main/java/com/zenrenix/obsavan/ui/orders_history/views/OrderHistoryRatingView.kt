/*
 * Displays the feedback left on a past order: either a star rating bar or a smile-style rating
 * bar, the comment text, a list of answers, and a horizontal strip of feedback photos. The caller
 * sets historyItem and smileMode and then calls showAlert, which runs updateRatingMode,
 * updateComment and updatePhotos in that order. These methods take no arguments and read the same
 * two fields, switching child views and the view itself between VISIBLE and GONE. Answers come
 * either from the part of the comment before "(" or from feedback attributes matched to
 * requirement names through RequirementsRepository. The photo icon's end margin is computed 250 ms
 * after the photos are bound, from the list's measured width.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.order.OrderFacade
import app.order.adapters.FeedbackPhotosAdapter
import requirements.RequirementsRepository
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView
import kotlin.text.Regex

class OrderHistoryRatingView : BaseCustomView {

    private lateinit var orderRatingBar: RatingBar
    private lateinit var ratingCommentTextView: TextView
    private lateinit var answersTextView: TextView
    private lateinit var photosRecyclerView: RecyclerView
    private lateinit var photosIconImageView: ImageView
    private lateinit var photosAdapter: FeedbackPhotosAdapter
    private lateinit var commentImageView: ImageView
    /**
     * Nullable, and every use goes through a safe call, so a layout without obsavan_rating_bar
     * simply skips the smile rating.
     */
    private var ratingBarView: ObsavanRatingBarView? = null
    /**
     * Must be non-null whenever showAnswers runs because it is dereferenced there with !!;
     * showAnswers is reached only from updateComment after its null check.
     */
    var historyItem: OrdersHistoryItem? = null
    /**
     * When true, the smile bar replaces the stars, attribute answers are not shown and photos are
     * hidden.
     */
    var smileMode = false

    /**
     * Inflating and binding here means every lateinit view is assigned before any public method
     * can be called.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    /**
     * Linear scan of the crew group's requirement list, comparing as Long because requirementId is
     * Long. Returns null for a null group, a null or empty list, or no matching id.
     */
    private fun findRequirement(crewGroup: CrewType?, requirementId: Int): Requirement? {
        if (crewGroup != null) {
            val requirementRepository = RequirementsRepository.getInstance()
            val requirements = requirementRepository.getRequirements(crewGroup)
            if (requirements != null && !requirements.isEmpty()) {
                for (requirement in requirements as List<Requirement?>) {
                    if (requirement != null && requirement.requirementId == requirementId.toLong()) {
                        return requirement
                    }
                }
            }
        }
        return null
    }

    /**
     * Order matters: the layout must be inflated before bindViews looks up children, and
     * setupPhotosList uses photosRecyclerView and commentImageView, which bindViews assigns.
     */
    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_rating_view, this, true)
        bindViews()
        setupPhotosList()
        disableOverScroll(photosRecyclerView)
    }

    private fun setupPhotosList() {
        photosAdapter = FeedbackPhotosAdapter()
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        linearLayoutManager.setStackFromEnd(true)
        photosRecyclerView.layoutManager = linearLayoutManager
        photosRecyclerView.adapter = photosAdapter
        commentImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_history_comment))
    }

    private fun bindViews() {
        orderRatingBar = findViewById(R.id.finish_order_rating)
        ratingCommentTextView = findViewById(R.id.order_history_comment)
        answersTextView = findViewById(R.id.order_history_answers)
        commentImageView = findViewById(R.id.order_history_comment_icon)
        photosRecyclerView = findViewById(R.id.order_history_photos)
        photosIconImageView = findViewById(R.id.order_history_photos_icon)
        ratingBarView = findViewById(R.id.obsavan_rating_bar)
    }

    /**
     * Appends the name of each requirement whose id matches an attribute id, one per line; null
     * attributes and unmatched ids are skipped. Example: attribute ids 3 and 7 where only 3
     * matches "Clean car" gives "Clean car\n", and the answers view is shown.
     */
    private fun showAnswers(feedback: Feedback?) {
        if (feedback != null) {
            val answers = feedback.attributes
            if (answers != null && !answers.isEmpty() && !smileMode) {
                val builder = StringBuilder()
                val crewGroup = historyItem!!.crewGroup
                if (crewGroup != null) {
                    for (answer in answers) {
                        if (answer != null) {
                            val requirement =
                                findRequirement(crewGroup, answer.id)
                            if (requirement != null) {
                                builder.append(requirement.name).append("\n")
                            }
                        }
                    }
                    val answersString = builder.toString()
                    if (answersString.isNotEmpty()) {
                        answersTextView.text = builder
                        answersTextView.visibility = View.VISIBLE
                        // The comment icon is only turned on here; hiding it is left to the
                        // caller.
                        commentImageView.visibility = View.VISIBLE
                    } else {
                        answersTextView.visibility = View.GONE
                        answersTextView.text = null
                    }
                    // Returning skips the hiding below. The code falls through when feedback is
                    // null, there are no attributes, smileMode is on, or the crew group is null.
                    return
                }
            }
        }
        answersTextView.visibility = View.GONE
        answersTextView.text = null
    }

    private fun setAnswersTopMargin(newMargin: Int) {
        val layoutParams = answersTextView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = newMargin
        // Reassigning layoutParams makes the view pick up the changed topMargin.
        answersTextView.layoutParams = layoutParams
        answersTextView.requestLayout()
    }

    /**
     * Example: an item width of 80 px and 3 images give 240; with a list width of 600, 240 < 600,
     * so the margin is normal_margin + 240. With 10 images (800 ≥ 600) it becomes smallest_margin
     * + 600. A count of 0 leaves the margin unchanged.
     */
    private fun setImagesIconMargin(imagesCount: Int) {
        if (imagesCount == 0) {
            return
        }
        val imagesWidth =
            context.resources.getDimension(R.dimen.images_list_item_width).toInt() * imagesCount
        val currentWidth = photosRecyclerView.width
        val margin = if (imagesWidth < currentWidth)
            context.resources.getDimension(R.dimen.normal_margin).toInt()
        else
            context.resources.getDimension(R.dimen.smallest_margin).toInt()
        setPhotosIconMargin(margin + Math.min(imagesWidth, currentWidth))
    }

    private fun setPhotosIconMargin(newMargin: Int) {
        val smallMargin = context.resources.getDimension(R.dimen.small_margin).toInt()
        val layoutParams = photosIconImageView.layoutParams as ViewGroup.MarginLayoutParams
        // small_margin is always added on top of the requested value, and the total is clamped so
        // a negative margin becomes 0.
        layoutParams.marginEnd = (smallMargin + newMargin).coerceAtLeast(0)
        photosIconImageView.layoutParams = layoutParams
        photosIconImageView.requestLayout()
    }

    /**
     * Three outcomes: details loaded with feedback shows the content and the view; details loaded
     * without feedback clears and hides everything, including the view; details not loaded clears
     * the texts but leaves the view's own visibility and the comment icon unchanged.
     */
    private fun updateComment() {
        if (historyItem !== null && historyItem!!.isDetailsLoaded) {
            historyItem?.feedback?.let {
                if (!TextUtils.isEmpty(it.comment)) {
                    val comment = it.comment
                    // The part before "(" holds ';'-separated answers, the part in parentheses the comment text
                    val commentPartIndex = comment.indexOf("(")
                    if (commentPartIndex != -1) {
                        // The substring keeps the "(", then every parenthesis is removed and
                        // leading and trailing characters up to space are trimmed. Example:
                        // "Polite;On time(Great ride)" gives the comment "Great ride".
                        val commentPart = it.comment.substring(commentPartIndex)
                        val filteredCommentPart = commentPart.replace(Regex("[()]"), "")
                        val trimmedCommentPart = filteredCommentPart.trim { char -> char <= ' ' }
                        if (!TextUtils.isEmpty(trimmedCommentPart)) {
                            ratingCommentTextView.text = trimmedCommentPart
                            ratingCommentTextView.visibility = View.VISIBLE
                        } else {
                            ratingCommentTextView.visibility = View.GONE
                        }
                        // Everything before "(" is split on ';' and rejoined with newlines, so
                        // "Polite;On time" is shown as two lines.
                        val commentWithoutComment = it.comment.substring(0, commentPartIndex)
                        if (!TextUtils.isEmpty(commentWithoutComment)) {
                            answersTextView.text =
                                TextUtils.join("\n", commentWithoutComment.split(";").toTypedArray())
                            answersTextView.visibility = View.VISIBLE
                        } else {
                            answersTextView.visibility = View.GONE
                            answersTextView.text = null
                        }
                        commentImageView.visibility = View.VISIBLE
                    } else {
                        // Without "(", the whole string is the comment, and the answers come from
                        // the attributes instead.
                        ratingCommentTextView.text = it.comment
                        ratingCommentTextView.visibility = View.VISIBLE
                        commentImageView.visibility = View.VISIBLE
                        showAnswers(it)
                    }
                    // A small top margin separates the answers from the comment text shown above
                    // them.
                    setAnswersTopMargin(context.resources.getDimension(R.dimen.small_margin).toInt())
                } else {
                    ratingCommentTextView.visibility = View.GONE
                    // With no comment text, the answers move up to the top.
                    setAnswersTopMargin(0)
                    showAnswers(it)
                    if (it.attributes != null && !it.attributes.isEmpty() && !smileMode) {
                        commentImageView.visibility = View.VISIBLE
                    } else {
                        commentImageView.visibility = View.GONE
                    }
                }
                // The view is shown whenever feedback exists, even if every child ended up hidden.
                visibility = View.VISIBLE
                return
            }
            ratingCommentTextView.text = null
            answersTextView.text = null
            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE
            visibility = View.GONE
            return
        }
        // In this branch the view's own visibility and the comment icon are left as they were.
        ratingCommentTextView.text = null
        answersTextView.text = null
        ratingCommentTextView.visibility = View.GONE
        answersTextView.visibility = View.GONE
    }

    private fun updatePhotos() {
        // Photos are hidden in smile mode regardless of what the feedback contains.
        if (historyItem === null || !historyItem!!.isDetailsLoaded || smileMode) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }
        val feedback = historyItem?.feedback
        if (feedback == null) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }
        val photos = feedback.photos
        if (photos == null || photos.isEmpty()) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }

        photosRecyclerView.visibility = View.VISIBLE
        photosIconImageView.visibility = View.VISIBLE

        photosAdapter.setItems(photos)
        // The whole list is refreshed because setItems replaces all of its contents.
        photosAdapter.notifyDataSetChanged()
        photosRecyclerView.scrollToPosition(0)

        // Runs later on the calling thread's looper, which must exist, so that setImagesIconMargin
        // reads photosRecyclerView.width after pending layout has run.
        Handler(Looper.myLooper()!!).postDelayed(
            { setImagesIconMargin(photos.size) },
            250L
        )
    }

    private fun updateRatingMode() {
        if (smileMode) {
            bindSmileRating()
        } else {
            bindRatingBar()
        }
    }

    /**
     * Changes the items in place and returns the same list. Elements must be non-null because of
     * the !!. Example: values 1 to 5 with ratingValue 3 mark only the item with value 3 as
     * selected.
     */
    fun markSelectedConfig(
        configs: List<ObsavanRatingBarView.RatingItem?>,
        ratingValue: Int
    ): List<ObsavanRatingBarView.RatingItem?> {
        for (config in configs) {
            config!!.selected = (config.value == ratingValue)
        }
        return configs
    }

    /**
     * Order matters: updateComment runs after the rating binder, so its own visibility decision
     * overrides the one set by the rating binder.
     */
    override fun showAlert() {
        updateRatingMode()
        updateComment()
        updatePhotos()
    }

    /**
     * Call only after construction, because photosAdapter is created in setupPhotosList; the
     * clicked position is forwarded unchanged.
     */
    fun setImageSelectionListener(imageClickHandler: (position: Int) -> Unit) {
        photosAdapter.setItemClickListener { imageClickHandler(it) }
    }

    /**
     * Hides the smile bar first so that only one rating style is visible. Example: a rating of 4
     * shows 4.0 stars, while a rating of 0 or less resets the bar to 0 and hides it.
     */
    fun bindRatingBar() {
        ratingBarView?.visibility = View.GONE
        if (historyItem !== null && historyItem!!.isDetailsLoaded) {
            historyItem?.feedback?.let {
                if (it.rating > 0) {
                    orderRatingBar.rating = it.rating.toFloat()
                    orderRatingBar.visibility = View.VISIBLE
                } else {
                    orderRatingBar.rating = 0f
                    orderRatingBar.visibility = View.GONE
                }
                visibility = View.VISIBLE
                return
            }
            orderRatingBar.rating = 0f
            orderRatingBar.visibility = View.GONE
            visibility = View.GONE
            return
        } else {
            orderRatingBar.visibility = View.GONE
        }
    }

    /**
     * The feedback rating is passed through getCrewTypeName to get an Int value, and the config
     * with that value is marked selected. The bar is non-interactive and is shown only when that
     * value is positive; otherwise its configs are cleared and it is hidden.
     */
    fun bindSmileRating() {
        orderRatingBar.visibility = View.GONE
        ratingBarView?.setInteractable(false)
        val orderFacade = OrderFacade.getInstance()

        if (historyItem !== null && historyItem!!.isDetailsLoaded) {
            historyItem?.feedback?.let {
                val crewTypeName = orderFacade.getCrewTypeName(it.rating)
                val ratingBarsConfig = orderFacade.ratingBarsConfig
                val configs = markSelectedConfig(ratingBarsConfig, crewTypeName)
                if (crewTypeName > 0) {
                    ratingBarView?.setConfigs(configs)
                    ratingBarView?.showAlert()
                    ratingBarView?.visibility = View.VISIBLE
                } else {
                    ratingBarView?.setConfigs(null)
                    ratingBarView?.showAlert()
                    ratingBarView?.visibility = View.GONE
                }
                visibility = View.VISIBLE
                return
            }
            ratingBarView?.setConfigs(null)
            ratingBarView?.showAlert()
            ratingBarView?.visibility = View.GONE
            visibility = View.GONE
            return
        } else {
            ratingBarView?.visibility = View.GONE
        }
    }

    companion object
}
