/*
 * A composite search field that turns typing into query updates on a SearchViewModel, and runs a
 * search on the keyboard's search action or after speech input fills the text. Focusing the field
 * asks the model to show results. After every text change the buttons are recalculated: cancel
 * shows only when there is text, and voice shows only when the field is empty and a recognizer was
 * supplied. viewModel must be assigned before the user submits a search; until then, query updates
 * and focus handling are skipped.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import ru.alneria.sdk.databinding.DgisSearchInputControlBinding

internal class SearchInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding = DgisSearchInputControlBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * When false, the TextWatcher leaves the model's query alone; it is false only while
     * updateQueryTextFromSuggest runs.
     */
    private var shouldUpdateQuery = false
    private var speechRecognizer: SpeechRecognizer? = null
    internal lateinit var viewModel: SearchViewModel
    internal var isVoiceInputEnabled: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                setupButtonsVisibility()
            }
        }

    init {
        shouldUpdateQuery = true
        setupButtonsVisibility()
        binding.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (shouldUpdateQuery) {
                    // setText fires this callback synchronously, so programmatic text also goes to
                    // the model unless the flag has been turned off.
                    updateQueryText(s.toString())
                }
                setupButtonsVisibility()
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        binding.searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.performSearch()
                true
            } else {
                false
            }
        }

        binding.searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && this::viewModel.isInitialized) {
                viewModel.showSearchResults()
            }
        }
        binding.voiceButtonImageButton.setOnClickListener {
            runSpeechRecognition()
        }

        binding.cancelButtonImageView.setOnClickListener {
            // Clearing goes through the TextWatcher, so the model receives an empty query and the
            // voice button can reappear.
            binding.searchEditText.setText("")
        }
    }

    private fun runSpeechRecognition() {
        speechRecognizer?.recognize({ text ->
            binding.searchEditText.setText(text)
            viewModel.performSearch()
        }, { })
    }

    private fun setupButtonsVisibility() {
        val isSearchTextEmpty = binding.searchEditText.text.isNullOrEmpty()
        binding.cancelButtonImageView.visibility = if (isSearchTextEmpty) GONE else VISIBLE
        // Voice input is offered only while the query is empty
        val isVoiceButtonActive = isSearchTextEmpty && isVoiceInputEnabled
        binding.voiceButtonImageButton.visibility = if (isVoiceButtonActive) VISIBLE else GONE
    }

    private fun updateQueryText(s: String) {
        if (this::viewModel.isInitialized) {
            viewModel.setQuery(s)
        }
    }

    internal fun setupSpeechRecognition(speechRecognizer: SpeechRecognizer?) {
        this.speechRecognizer = speechRecognizer
        // A null recognizer hides the voice button and makes its click a no-op.
        isVoiceInputEnabled = speechRecognizer != null
    }

    @Suppress("unused")
    fun updateQueryTextFromSuggest(newQuery: String, shouldUpdateQuery: Boolean) {
        // The flag is off only around setText, which triggers the watcher synchronously, and is
        // always restored to true afterwards whatever the argument was.
        this.shouldUpdateQuery = shouldUpdateQuery
        binding.searchEditText.setText(newQuery)
        // Moves the cursor to the end of the inserted query.
        binding.searchEditText.setSelection(newQuery.length)
        this.shouldUpdateQuery = true
    }
}
