/*
 * Shows the feedback left on a past order: a star rating, a text comment, the answered requirement
 * questions and a horizontal strip of photos. Construction inflates the layout, binds the child
 * views and sets up the photo list. The caller sets historyItem and then calls showAlert, which
 * runs updateRating, updateComment and updatePhotos in that order. Each update hides its parts
 * when historyItem is null or its details are not loaded. A comment containing "(" is split into
 * answers and comment text; otherwise the answers come from feedback attributes matched against
 * RequirementsRepository.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import ui.adapters2.PhotoListAdapter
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
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.BitmapUtils
import requirements.RequirementsRepository

class BundlesSimpleHistoryRatingView constructor(
    context: Context, attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    private lateinit var orderRatingBar: RatingBar
    private lateinit var ratingCommentTextView: TextView
    private lateinit var answersTextView: TextView
    private lateinit var commentImageView: ImageView
    private lateinit var photosRecyclerView: RecyclerView
    private lateinit var photosIconImageView: ImageView

    private lateinit var photosAdapter: PhotoListAdapter

    /**
     * Source of everything shown; the update methods treat null, or details not yet loaded, as
     * nothing to display.
     */
    var historyItem: OrdersHistoryItem? = null

    /**
     * Runs at construction so every lateinit view field is assigned before any public method can
     * touch it.
     */
    init {
        initViews()
    }

    private fun initViews() {
        // Attaching to this view makes the layout's children its own, which is what lets bindViews
        // find them with findViewById; this must come first.
        LayoutInflater.from(context).inflate(R.layout.orders_history_rating_view, this, true)

        bindViews()
        // Must follow bindViews, since it uses photosRecyclerView and commentImageView.
        setupPhotosList()

        disableOverScroll(photosRecyclerView)
    }

    private fun setupPhotosList() {
        photosAdapter = PhotoListAdapter()
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // With stackFromEnd the horizontal list lays its items out from the end edge when they
        // don't fill its width.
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
    }

    /**
     * Writing the params back and requesting layout makes the new margin take effect on the next
     * pass.
     */
    private fun setAnswersTopMargin(topMargin: Int) {
        val marginLayoutParams = answersTextView.layoutParams as ViewGroup.MarginLayoutParams
        marginLayoutParams.topMargin = topMargin
        answersTextView.layoutParams = marginLayoutParams
        answersTextView.requestLayout()
    }

    /**
     * Estimates how wide the photos take up and offsets the icon by that. Example with a 300px
     * list and 80px items: 3 photos give 240 < 300, so the margin is 240 plus normal_margin; 5
     * photos give 400, capped at 300 plus smallest_margin. Zero photos leaves the icon unchanged.
     */
    private fun setImagesIconMargin(photosSize: Int) {
        if (photosSize == 0) return
        val photosWidth = context.resources.getDimension(R.dimen.images_list_item_width).toInt() * photosSize
        val listWidth = photosRecyclerView.width
        val nextMargin = (if (photosWidth < listWidth) context.resources.getDimension(R.dimen.normal_margin) else context.resources.getDimension(R.dimen.smallest_margin)).toInt()

        setPhotosIconMargin(minOf(photosWidth, listWidth) + nextMargin)
    }

    /**
     * Adds small_margin to the given offset; maxOf keeps the end margin from going negative.
     */
    private fun setPhotosIconMargin(nextMargin: Int) {
        val smallMargin = context.resources.getDimension(R.dimen.small_margin).toInt()
        val marginLayoutParams = photosIconImageView.layoutParams as ViewGroup.MarginLayoutParams
        marginLayoutParams.setMarginEnd(maxOf(0, nextMargin + smallMargin))
        photosIconImageView.layoutParams = marginLayoutParams
        photosIconImageView.requestLayout()
    }

    /**
     * Refreshes all sections from historyItem. updateRating and updateComment both set this view's
     * visibility from whether feedback is null, so they agree.
     */
    override fun showAlert() {
        updateRating()
        updateComment()
        updatePhotos()
    }

    /**
     * Linear scan of the crew type's requirements, comparing ids as Long; returns the first match,
     * or null when crewType is null, the list is null or empty, or nothing matches.
     */
    fun findRequirement(crewType: CrewType?, requirementId: Int): Requirement? {
        if (crewType != null) {
            val requirements = RequirementsRepository.getInstance().getRequirements(crewType)
            if (requirements != null && !requirements.isEmpty()) {
                for (requirement in requirements.filterIsInstance<Requirement>()) {
                    if (requirement != null && requirement.requirementId == requirementId.toLong()) {
                        return requirement
                    }
                }
            }
        }
        return null
    }

    /**
     * Builds one line per attribute whose id matches a requirement, using the requirement's name,
     * each followed by a newline. If any line was built, answers and the comment icon are shown
     * and it returns early; otherwise answers are hidden and cleared, but the icon is left as it
     * was.
     */
    fun showAttributes(feedback: Feedback?) {
        if (feedback != null) {
            val attributes = feedback.attributes
            if (attributes != null && !attributes.isEmpty()) {
                val answersString = StringBuilder()
                val crewType = historyItem!!.crewGroup
                if (crewType != null) {
                    for (attr in attributes) {
                        if (attr != null) {
                            val question = findRequirement(crewType, attr.id)
                            if (question != null) {
                                answersString.append(question.name)
                                answersString.append("\n")
                            }
                        }
                    }
                    if (!answersString.isNullOrEmpty()) {
                        answersTextView.text = answersString
                        answersTextView.visibility = View.VISIBLE
                        commentImageView.visibility = View.VISIBLE
                        return
                    }
                }
            }
        }
        answersTextView.visibility = View.GONE
        answersTextView.text = null
    }

    fun setImageSelectionListener(imageClickHandler: (Int) -> Unit) {
        photosAdapter.setOnItemClickListener(imageClickHandler)
    }

    fun updateComment() {
        if (historyItem === null || !historyItem!!.isDetailsLoaded) {
            ratingCommentTextView.text = null
            answersTextView.text = null
            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE
            return
        }
        val feedback = historyItem!!.feedback
        if (feedback !== null) {
            if (!TextUtils.isEmpty(feedback.comment)) {
                // Example: "Clean;On time (Great job)" gives a comment of "Great job" after the
                // brackets are stripped and the text trimmed, and answers "Clean" and "On time "
                // on separate lines, split on ";".
                val startIndex = feedback.comment.indexOf("(")
                if (startIndex != -1) {
                    val orderComment = feedback.comment.substring(startIndex).replace("[()]".toRegex(), "").trim { it <= ' ' }
                    if (!TextUtils.isEmpty(orderComment)) {
                        ratingCommentTextView.text = orderComment
                        ratingCommentTextView.visibility = View.VISIBLE
                    } else {
                        ratingCommentTextView.visibility = View.GONE
                    }
                    // Everything before the first "(" is the answers part; an empty part leaves
                    // the answers view as it was.
                    val answersText = feedback.comment.substring(0, startIndex)
                    if (!TextUtils.isEmpty(answersText)) {
                        val formattedAnswersText = TextUtils.join("\n", answersText.split(";"))
                        answersTextView.text = formattedAnswersText
                        answersTextView.visibility = View.VISIBLE
                    }
                    commentImageView.visibility = View.VISIBLE
                } else {
                    // With no "(" the whole text is the comment, and the answers come from the
                    // feedback attributes instead.
                    ratingCommentTextView.text = feedback.comment
                    ratingCommentTextView.visibility = View.VISIBLE
                    commentImageView.visibility = View.VISIBLE
                    showAttributes(feedback)
                }
                // Spaces the answers below the comment text; the no-comment branch sets zero so
                // the answers sit at the top.
                setAnswersTopMargin(context.resources.getDimension(R.dimen.small_margin).toInt())
            } else {
                ratingCommentTextView.visibility = View.GONE
                setAnswersTopMargin(0)
                showAttributes(feedback)
                // The icon follows whatever showAttributes decided for the answers, since nothing
                // else is shown in this branch.
                if (answersTextView.visibility == View.VISIBLE) {
                    commentImageView.visibility = View.VISIBLE
                } else {
                    commentImageView.visibility = View.GONE
                }
            }
            // The view stays visible whenever feedback exists, even if every part inside it ended
            // up hidden.
            visibility = View.VISIBLE
        } else {
            ratingCommentTextView.text = null
            answersTextView.text = null
            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE
            visibility = View.GONE
        }
    }

    /**
     * Shows the photo strip and its icon only when feedback has a non-empty photo list; every
     * other case hides both.
     */
    fun updatePhotos() {
        if (historyItem === null || !historyItem!!.isDetailsLoaded) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }
        val feedback = historyItem!!.feedback
        if (feedback !== null) {
            val photos = feedback.photos
            if (photos != null && !photos.isEmpty()) {
                photosRecyclerView.visibility = View.VISIBLE
                photosIconImageView.visibility = View.VISIBLE
                photosAdapter.setPhotos(photos)
                photosAdapter.notifyDataSetChanged()
                // Resets the scroll so the first photo is in view after the list is replaced.
                photosRecyclerView.scrollToPosition(0)
                // Wait for the list to be laid out before measuring its width
                Handler(Looper.myLooper()!!).postDelayed({ setImagesIconMargin(photos.size) }, 250)
                return
            }
        }
        photosRecyclerView.visibility = View.GONE
        photosIconImageView.visibility = View.GONE
    }

    companion object

    /**
     * A rating above zero is shown on the bar; zero or below resets the bar to 0 and hides it. The
     * whole view is hidden only when feedback is null.
     */
    fun updateRating() {
        if (historyItem === null || !historyItem!!.isDetailsLoaded) {
            orderRatingBar.visibility = View.GONE
            return
        }
        val feedback = historyItem!!.feedback
        if (feedback !== null) {
            val rating = feedback.rating
            if (rating > 0) {
                orderRatingBar.rating = rating.toFloat()
                orderRatingBar.visibility = View.VISIBLE
            } else {
                orderRatingBar.rating = 0f
                orderRatingBar.visibility = View.GONE
            }
            visibility = View.VISIBLE
        } else {
            orderRatingBar.rating = 0f
            orderRatingBar.visibility = View.GONE
            visibility = View.GONE
        }
    }
}
