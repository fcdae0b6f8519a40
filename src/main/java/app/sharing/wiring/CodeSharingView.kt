/*
 * A custom view that inflates a sharing layout and fills it with a title, a tappable code, four
 * optional labelled value rows, a share button and an optional link. Construction inflates the
 * layout, binds the child views and sets fixed texts, in that order, so the lateinit fields are
 * set before any SharingView method runs. Callers then push values and click handlers through the
 * SharingView overrides. Each handler is set as a listener on a child view, replacing whatever
 * listener that view had before.
 */
package app.sharing.wiring

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils

class CodeSharingView(context: Context) : BaseCustomView(context), SharingView {
	
	lateinit var shareButton: Button
	lateinit var titleTextView: TextView
	lateinit var codeTextView: TextView
	lateinit var codeHintTextView: TextView
	lateinit var lineFirstValueTextView: TextView
	lateinit var lineFirstLabelTextView: TextView
	lateinit var lineSecondValueTextView: TextView
	lateinit var lineSecondLabelTextView: TextView
	lateinit var lineThirdValueTextView: TextView
	lateinit var lineThirdLabelTextView: TextView
	lateinit var lineFourValueTextView: TextView
	lateinit var lineFourLabelTextView: TextView
	lateinit var sharingMoreTextView: TextView
	
	/**
	 * Runs during construction so that every lateinit field is bound before a caller can reach an
	 * override; touching one earlier throws UninitializedPropertyAccessException.
	 */
	init {
		setupLayout()
	}
	
	private fun setupLayout() {
		// With attachToRoot set to true, the inflated views become children of this view, which is
		// why the plain findViewById calls in bindViews find them.
		LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, true)
		bindViews()
		// Must follow bindViews because it writes to the bound fields.
		setTexts()
	}
	
	private fun bindViews() {
		shareButton = findViewById(R.id.code_sharing_share)
		titleTextView = findViewById(R.id.code_sharing_title)
		codeTextView = findViewById(R.id.code_sharing_code)
		codeHintTextView = findViewById(R.id.code_sharing_hint)
		lineFirstValueTextView = findViewById(R.id.line_1_value)
		lineFirstLabelTextView = findViewById(R.id.line_1_label)
		lineSecondValueTextView = findViewById(R.id.line_2_value)
		lineSecondLabelTextView = findViewById(R.id.line_2_label)
		lineThirdValueTextView = findViewById(R.id.line_3_value)
		lineThirdLabelTextView = findViewById(R.id.line_3_label)
		lineFourValueTextView = findViewById(R.id.line_4_value)
		lineFourLabelTextView = findViewById(R.id.line_4_label)
		sharingMoreTextView = findViewById(R.id.code_sharing_link)
	}
	
	fun setTexts() {
		titleTextView.setText(R.string.sharing_screen_title)
		codeHintTextView.setText(R.string.code_sharing_hint)
		lineFirstLabelTextView.setText(R.string.code_sharing_line_1_label)
		lineSecondLabelTextView.setText(R.string.code_sharing_line_2_label)
		lineThirdLabelTextView.setText(R.string.code_sharing_line_3_label)
		lineFourLabelTextView.setText(R.string.code_sharing_line_4_label)
		sharingMoreTextView.setText(R.string.code_sharing_link_text)
		shareButton.setText(R.string.sharing_screen_btn_text)
		
		// The tinted icon goes in the end (right) slot of the button, sized to its intrinsic
		// bounds.
		val drawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_sharing_button_img, R.color.accent_button_text_color)
		shareButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
	}
	
	override fun showAlert() {}
	
	/**
	 * Shows the code and makes the code text tappable; a later call replaces both the text and the
	 * handler.
	 */
	override fun showInfoMessage(code: String, onClickListener: () -> Unit) {
		codeTextView.text = code
		codeTextView.setOnClickListener { onClickListener() }
	}
	
	override fun setShareClickHandler(onClickListener: () -> Unit) {
		shareButton.setOnClickListener { onClickListener() }
	}
	
	override fun setFirstLineValue(value: String) {
		// An empty value collapses the whole row: the value and its label both become GONE and
		// take no space. For example, "" hides row one, while "12" shows "12" next to its label.
		// The other three row setters follow the same rule.
		if (value.isNotEmpty()) {
			lineFirstValueTextView.text = value
			lineFirstValueTextView.visibility = View.VISIBLE
			lineFirstLabelTextView.visibility = View.VISIBLE
		} else {
			// Clearing the text keeps a stale value from reappearing if only the visibility is
			// changed later.
			lineFirstValueTextView.text = null
			lineFirstValueTextView.visibility = View.GONE
			lineFirstLabelTextView.visibility = View.GONE
		}
	}
	
	override fun setSecondLineValue(value: String) {
		if (value.isNotEmpty()) {
			lineSecondValueTextView.text = value
			lineSecondValueTextView.visibility = View.VISIBLE
			lineSecondLabelTextView.visibility = View.VISIBLE
		} else {
			lineSecondValueTextView.text = null
			lineSecondValueTextView.visibility = View.GONE
			lineSecondLabelTextView.visibility = View.GONE
		}
	}
	
	override fun setThirdLineValue(value: String) {
		if (value.isNotEmpty()) {
			lineThirdValueTextView.text = value
			lineThirdValueTextView.visibility = View.VISIBLE
			lineThirdLabelTextView.visibility = View.VISIBLE
		} else {
			lineThirdValueTextView.text = null
			lineThirdValueTextView.visibility = View.GONE
			lineThirdLabelTextView.visibility = View.GONE
		}
	}
	
	override fun setFourLineValue(value: String) {
		if (value.isNotEmpty()) {
			lineFourValueTextView.text = value
			lineFourValueTextView.visibility = View.VISIBLE
			lineFourLabelTextView.visibility = View.VISIBLE
		} else {
			lineFourValueTextView.text = null
			lineFourValueTextView.visibility = View.GONE
			lineFourLabelTextView.visibility = View.GONE
		}
	}
	
	override fun setShareEnabled(enabled: Boolean, onClickListener: () -> Unit) {
		// When disabled, the link is only hidden; a touch listener set by an earlier enabled call
		// stays attached.
		if (enabled) {
			// Underline the link while pressed; fire the click on release
			sharingMoreTextView.setOnTouchListener { _, event ->
				when {
					event?.action == MotionEvent.ACTION_DOWN -> {
						sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
					}
					event?.action == MotionEvent.ACTION_UP -> {
						// Masking with the inverted flag removes only the underline bit and leaves
						// the other paint flags as they were. The handler then runs on release.
						sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
						onClickListener()
					}
				}
				// Returning true consumes every touch event, so the view's own click handling
				// never runs; the handler above is the only action.
				true
			}
			sharingMoreTextView.visibility = View.VISIBLE
		} else {
			sharingMoreTextView.visibility = View.GONE
		}
	}
	
	/**
	 * Sets the close icon on the given image; a tap calls the callback only when one was passed.
	 */
	override fun loadImage(closeImage: ImageView, callback: Callback?) {
		closeImage.setImageResource(R.drawable.ic_sharing_close)
		closeImage.setOnClickListener { callback?.call() }
	}
}
