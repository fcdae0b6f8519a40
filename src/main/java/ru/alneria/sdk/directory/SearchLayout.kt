/*
 * Hosts the search input and a results list, themed through contextWrapper, and binds both to a
 * SearchViewModel taken from the view tree's ViewModelStoreOwner on attach. Public calls that need
 * the model may come before attachment, so they launch on supportScope and await
 * deferredViewModel, which initViewModel completes. While the lifecycle owner is RESUMED, uiState
 * is collected to switch between the list and the loading indicator, submit results, push suggest
 * text into the input, or remove the content when search closes. Detaching stops the collection,
 * clears the model's callbacks and cancels supportScope; a later attach creates a new scope.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlin.collections.emptyList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.R
import ru.alneria.sdk.databinding.DgisSearchAndSuggestLayoutBinding
import ru.alneria.sdk.ui.dp

/**
 * Uses the theme named by dgis_searchTheme when the current theme defines it, and falls back to
 * the built-in search style otherwise.
 */
internal fun contextWrapper(context: Context): Context {
    val typedValue = TypedValue()

    return if (context.theme.resolveAttribute(R.attr.dgis_searchTheme, typedValue, true)) {
        ContextThemeWrapper(context, typedValue.data)
    } else {
        ContextThemeWrapper(context, R.style.DGisTheme_Search_Auto)
    }
}

/**
 * Search view and result list
 */
public class SearchLayout : LinearLayout {

    internal val binding = DgisSearchAndSuggestLayoutBinding.inflate(
        LayoutInflater.from(contextWrapper(context)),
        this,
        true,
    )
    internal val searchInputView: SearchInputView = binding.dgisSearchInputView
    internal val recyclerView: RecyclerView = binding.dgisSearchResultsView
    internal val searchAndSuggestRVAdapter: SearchAndSuggestsAdapter = SearchAndSuggestsAdapter()
    private val loadingIndicator: CircularProgressIndicator = binding.dgisSearchLoadingIndicator
    /**
     * A SupervisorJob keeps one failing launch from cancelling the rest. No dispatcher is given,
     * so these coroutines run on Dispatchers.Default. The scope is null between detach and the
     * next attach, and calls made in that window launch nothing.
     */
    private var supportScope: CoroutineScope? = CoroutineScope(SupervisorJob())
    /**
     * Completed on the first attach only; on later attaches complete has no effect, so awaiting
     * code keeps receiving the model from the first attach.
     */
    private val deferredViewModel = CompletableDeferred<SearchViewModel>()
    internal lateinit var viewModel: SearchViewModel
    private lateinit var lifecycleOwner: LifecycleOwner
    private lateinit var lifecycleScope: LifecycleCoroutineScope
    private val searchViewCallbacks = mutableListOf<SearchViewCallback>()
    private var uiStateJob: Job? = null

    private val initOptions: SearchOptions

    /**
     * Constructs the [SearchLayout] from XML.
     *
     * @param context Context to be used to inflate the view.
     * @param attrs Attribute set of the xml.
     */
    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initOptions = SearchOptions.fromAttributes(context, attrs)
    }

    /**
     * Constructs the [SearchLayout] programmatically with custom options.
     *
     * @param context Context to be used to inflate the view.
     * @param options [SearchOptions].
     */
    public constructor(context: Context, options: SearchOptions) : super(context) {
        initOptions = options
    }

    public constructor(context: Context) : super(context) {
        initOptions = SearchOptions()
    }

    private fun initViewModel() {
        val factory = SearchViewModel.Factory(initOptions)

        // Throws if the view is not in a tree with a ViewModelStoreOwner. The provider returns the
        // same instance for that store on every attach.
        viewModel = ViewTreeViewModelStoreOwner.get(this)!!
            .let { ViewModelProvider(it, factory) }
            .get(SearchViewModel::class.java)

        deferredViewModel.complete(viewModel)
        searchInputView.viewModel = viewModel
        searchAndSuggestRVAdapter.addAdapterItemCallback(viewModel.adapterItemCallback)
    }

    /**
     * Adds a callback to the layout.
     *
     * @param callback The callback to be added.
     */
    public fun addSearchViewCallback(callback: SearchViewCallback) {
        searchViewCallbacks.add(callback)
        setSearchViewCallbacksInVM()
    }

    /**
     * Clears all the callbacks for this layout.
     */
    public fun clearSearchViewCallbacks() {
        searchViewCallbacks.clear()
        clearSearchViewCallbacksInVM()
    }

    /**
     * Setups an SDK's [SearchEngine].
     */
    public fun configureSearchEngine(block: SearchViewConfigurator.() -> Unit) {
        // The block runs only after the model exists and needs SearchViewModel to implement
        // SearchViewConfigurator for the cast to succeed.
        supportScope?.launch {
            (deferredViewModel.await() as SearchViewConfigurator).block()
        }
    }

    /**
     * Closes the search results.
     */
    public fun hideResults() {
        hideKeyboard()
        supportScope?.launch {
            deferredViewModel.await().hideSearchResults()
        }
        // Dropping focus keeps the focus listener in the input from reopening the results right
        // away.
        binding.dgisSearchInputView.clearFocus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Recreated here because onDetachedFromWindow cancels the scope and sets it to null.
        if (supportScope == null) {
            supportScope = CoroutineScope(SupervisorJob())
        }
        lifecycleOwner = ViewTreeLifecycleOwner.get(this)!!
        lifecycleScope = lifecycleOwner.lifecycleScope

        initViewModel()

        binding.dgisSearchCloseButton.setOnClickListener {
            viewModel.closeSearch()
        }

        // The count check keeps a reattached view from stacking a second divider.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(
            MaterialDividerItemDecoration(
                recyclerView.context,
                MaterialDividerItemDecoration.VERTICAL,
            ).apply {
                val typedValue = TypedValue()
                recyclerView.context.theme.resolveAttribute(
                    R.attr.dgis_searchPrimaryBackgroundColor,
                    typedValue,
                    true,
                )
                setDividerColor(typedValue.data)

                // Dividers start 56 dp in from the start edge and are 1 dp thick, with none drawn
                // after the last row.
                setDividerInsetStart(
                    recyclerView.context.dp(
                        56,
                    ),
                )
                setLastItemDecorated(false)
                setDividerThickness(
                    recyclerView.context.dp(
                        1,
                    ),
                )
            },
        )
        recyclerView.adapter = searchAndSuggestRVAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideKeyboard()
                    }
                }
            },
        )

        uiStateJob = lifecycleScope.launch {
            // Collection starts each time the owner reaches RESUMED and is cancelled when it drops
            // below that state, so no UI updates happen while paused.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.uiState.collect {
                    when (it) {
                        SearchUiState.SearchClosed -> {
                            // Removes the inflated content from this layout instead of hiding it.
                            removeView(binding.root)
                        }

                        SearchUiState.Loading -> {
                            recyclerView.visibility = View.GONE
                            loadingIndicator.visibility = View.VISIBLE
                        }

                        is SearchUiState.Success -> {
                            searchAndSuggestRVAdapter.submitList(
                                it.value,
                            ) {
                                // Visibility switches only in the commit callback, so the list
                                // appears after the new items are applied.
                                recyclerView.visibility = View.VISIBLE
                                loadingIndicator.visibility = View.GONE
                            }
                        }

                        SearchUiState.NoResults -> {
                            loadingIndicator.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                        }

                        is SearchUiState.UpdatedQueryFromSuggest -> {
                            // Both the list and the spinner become visible, and the flag from the
                            // state decides whether the new text is sent back to the model as a
                            // query.
                            recyclerView.visibility = View.VISIBLE
                            loadingIndicator.visibility = View.VISIBLE
                            searchInputView.updateQueryTextFromSuggest(it.text, it.shouldUpdateQuery)
                        }

                        else -> {}
                    }
                }
            }
        }
        // Pushes callbacks added before attachment to the model as soon as it is available.
        setSearchViewCallbacksInVM()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        uiStateJob?.cancel()
        uiStateJob = null
        // Cleared directly, because a launch on the scope would be cancelled below before it
        // could run.
        viewModel.setSearchViewCallbacks(emptyList())
        supportScope?.cancel()
        supportScope = null
    }

    private fun hideKeyboard() {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses this view's window token, so the keyboard is hidden only while the view is
        // attached.
        inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
    }

    /**
     * Removes a callback from the layout.
     *
     * @param callback The callback to be removed.
     */
    public fun removeSearchViewCallback(callback: SearchViewCallback) {
        searchViewCallbacks.remove(callback)
        setSearchViewCallbacksInVM()
    }

    /**
     * Setups the layout for speech recognition.
     *
     * @param recognizer The instance of the [SpeechRecognizer].
     */
    public fun setupSpeechRecognition(recognizer: SpeechRecognizer?) {
        binding.dgisSearchInputView.setupSpeechRecognition(recognizer)
    }

    /**
     * Sends the whole current list, so adding and removing both share this path.
     */
    private fun setSearchViewCallbacksInVM() {
        supportScope?.launch {
            deferredViewModel.await().apply {
                setSearchViewCallbacks(searchViewCallbacks)
            }
        }
    }

    private fun clearSearchViewCallbacksInVM() {
        supportScope?.launch {
            deferredViewModel.await().apply {
                setSearchViewCallbacks(emptyList())
            }
        }
    }
}
