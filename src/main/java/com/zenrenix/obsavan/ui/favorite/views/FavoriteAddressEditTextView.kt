/*
 * Provides an editable favorite-address row that inflates its layout into itself, binds the child
 * views and wires listeners onto the edit text. Typed text is pushed to a relay that callers get
 * from getContentChangeObservable, and an AddressRemoveListener hears touch, clear and IME-done
 * events. The textChangeEnabled flag gates both the relay and the clear callback: setAddressText
 * turns it off, then turns it back on 100 ms later, so text set that way is not reported as user
 * input. Focus changes swap the background and icon tint, and setLoading swaps the icon for a
 * progress bar.
 */
package com.zenrenix.obsavan.ui.favorite.views

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.ui.base.BaseCustomView
import app.ui.base.BasicTextFilter

import relay.ContentChangeRelay
import html.HtmlFormatter

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils

import java.util.ArrayList

class FavoriteAddressEditTextView : BaseCustomView {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var iconImageView: ImageView
    private lateinit var supTitleTextView: TextView
    lateinit var searchEditText: EditText
    private lateinit var subTitleTextView: TextView
    private lateinit var searchProgressBar: ProgressBar
    private lateinit var deleteImageView: ImageView
    lateinit var searchOnMapImageView: ImageView

    /**
     * Receives the full current text on every change while this view is visible and
     * textChangeEnabled is true, including the empty string after a clear.
     */
    private val contentChangeSubject = ContentChangeRelay.create()
    private var addressRemoveListener: AddressRemoveListener? = null

    /**
     * Starts false, so nothing is emitted and the watcher fires no clear callback until
     * setAddressText has run and its 100 ms delay has passed; the delete button also reads it to
     * decide whether it must fire onAddressCleared itself.
     */
    private var textChangeEnabled = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        fun bindViews(rootView: View) {
            rootLayout = rootView.findViewById(R.id.root_view)
            iconImageView = rootView.findViewById(R.id.address_icon)
            supTitleTextView = rootView.findViewById(R.id.address_name_sup)
            searchEditText = rootView.findViewById(R.id.address_name)
            subTitleTextView = rootView.findViewById(R.id.address_name_sub)
            searchProgressBar = rootView.findViewById(R.id.progress_icon)
            deleteImageView = rootView.findViewById(R.id.icon_delete_address)
            searchOnMapImageView = rootView.findViewById(R.id.search_on_map_btn)

            iconImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_favorite_inactive))
            supTitleTextView.text = context.getText(R.string.favorite_address_label)
        }

        fun setupSearchOnMapIcon() {
            val searchOnMapIcon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_search_on_map, R.color.ic_search_on_map_icon_color)
            searchOnMapImageView.setImageDrawable(searchOnMapIcon)
        }

        val layoutInflater = LayoutInflater.from(context)
        // With attachToRoot true the inflated views become children of this view and the returned
        // rootView is this view itself.
        val rootView = layoutInflater.inflate(R.layout.favorite_address_edit_view, this, true)
        // bindViews must run before the listener and filter setup, which read the lateinit fields
        // and would throw if they were still unset.
        bindViews(rootView)
        setupListeners()
        setupFilters()
        setupSearchOnMapIcon()
    }

    override fun showAlert() {}


    fun setLoading(isVisible: Boolean) {
        if (isVisible) {
            // INVISIBLE rather than GONE keeps the icon's slot in the layout while the progress
            // bar shows.
            iconImageView.visibility = View.INVISIBLE
            searchProgressBar.visibility = View.VISIBLE
        } else {
            searchProgressBar.visibility = View.GONE
            iconImageView.visibility = View.VISIBLE
        }
    }

    /**
     * Trims surrounding whitespace, so the text "Main st, " left by setTitleText comes back as
     * "Main st,".
     */
    fun getAddressText(): String = searchEditText.text.toString().trim()

    fun getContentChangeObservable(): ContentChangeRelay = contentChangeSubject

    fun getFocus() {
        toggleKeyboard()
        searchEditText.requestFocus()
        rootLayout.setBackgroundResource(R.drawable.edited_address_background_default_favorite)
        // Places the cursor after the last character so typing continues at the end.
        searchEditText.text?.let { text ->  searchEditText.setSelection(text.length)  }
    }

    fun setAddressRemoveListener(addressRemoveListener: AddressRemoveListener) {
        this.addressRemoveListener = addressRemoveListener
    }

    fun setAddressText(txt: String?) {
        // Disables the watcher before setText so this programmatic change does not reach the relay
        // or the clear callback.
        textChangeEnabled = false
        searchEditText.setText(txt)
        searchEditText.text?.let { searchEditText.setSelection(it.length) }
        // Re-enables reporting 100 ms later on the edit text's message queue; a second call inside
        // that window still has the first pending runnable turn the flag on at its own time.
        searchEditText.postDelayed( { textChangeEnabled = true }, 100L )
    }

    fun setSubtitle(subtitle: String?) {
        // Sets the string as is, unlike setSubtitleText, which passes non-empty text through
        // HtmlFormatter.
        subTitleTextView.text = subtitle
    }

    fun setSubtitleText(subtitle: String?) {
        // Null and "" both clear the subtitle instead of reaching HtmlFormatter.
        if (subtitle.isNullOrEmpty())
            subTitleTextView.text = null
        else
            subTitleTextView.text = HtmlFormatter.format(subtitle)
    }

    fun setTitleText(title: String?) {
        if (title.isNullOrEmpty())
            searchEditText.setText(null)
        else {
            // Appends ", " and moves the cursor to the end, e.g. "Lenina 5" becomes "Lenina 5, "
            // with the cursor at 10; the flag is left as it is, so this text reaches the relay
            // when reporting is enabled.
            searchEditText.setText(title + ", ")
            searchEditText.text?.let { searchEditText.setSelection(it.length) }
        }
    }

    fun setupFilters() {
        val filters = ArrayList<InputFilter>()

        // Keeps any filters already set on the edit text, for example from the layout, and adds
        // BasicTextFilter after them.
        filters.addAll(searchEditText.filters)
        filters.add(BasicTextFilter())

        searchEditText.filters =  filters.toTypedArray()
    }

    fun setupListeners() {

        deleteImageView.setOnClickListener {
            // Checks this custom view's visibility, not the delete icon's.
            if (visibility == View.VISIBLE) {
                // With edits enabled, setText(null) already fires onAddressCleared through the
                // watcher, so it is only called here when edits are disabled.
                searchEditText.setText(null)
                subTitleTextView.text = null
                if (!textChangeEnabled) addressRemoveListener?.onAddressCleared()
            }
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Both conditions must hold, so text changes while this view is hidden or during
                // setAddressText's 100 ms window are ignored.
                if (visibility == View.VISIBLE && textChangeEnabled == true) {
                    contentChangeSubject.accept(s.toString())
                    if (s?.toString()?.isEmpty() == true)
                    {
                        addressRemoveListener?.onAddressCleared()
                        subTitleTextView.text = null
                    }
                }
            }

        })
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            // выставляем фон основываясь на фокусе
            if (hasFocus) {
                rootLayout.setBackgroundResource(R.drawable.edited_address_background_default_favorite)
                iconImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_favorite_inactive))
            } else {
                rootLayout.setBackgroundResource(R.drawable.edited_address_background_no_focus)
                iconImageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.icon_favorite_inactive, R.color.driver_msg_background_color))

            }
        }
        searchEditText.setOnTouchListener { view: View, event: MotionEvent ->
            if (MotionEvent.ACTION_UP == event.action) {
                this@FavoriteAddressEditTextView.addressRemoveListener?.onAddressTouched()
            }
            // Returning false lets the EditText still handle the touch, so focus and cursor
            // placement work; the listener is told only on ACTION_UP.
            false
        }

        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addressRemoveListener?.onAddressSubmitted()
            }
            // Returning false leaves the editor's default handling of the action in place.
            false
        }
    }

    interface AddressRemoveListener {
        fun onAddressTouched()
        fun onAddressCleared()
        fun onAddressSubmitted()
    }
}
