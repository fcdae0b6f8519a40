// Stand-in for the core of the map SDK under ru/** (its native search engine is not in the tree and not served):
// the directory's value types and the search screen's model. With no engine, a search finds nothing.
package ru.alneria.sdk.directory

import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.alneria.sdk.NativeObject

open class Widget(ptr: Long) : NativeObject(ptr)

class PublicTransportIntervalSchedule

class PublicTransportPreciseSchedule

class Borders

class OrderedValues

class DirectoryObject

class SuggestQuery

class SuggestResult

class SearchQuery

class SearchResult

enum class SearchType {
    DEFAULT;

    companion object {
        val defaultSearchType = DEFAULT
    }
}

enum class SortingType { BY_RELEVANCE }

enum class SuggestorType { OBJECT }

/** Told of what happens on the search screen. */
interface SearchViewCallback

/** What [SearchLayout.configureSearchEngine] may set on the search engine. */
interface SearchViewConfigurator

/** Turns speech into text for the search field. */
interface SpeechRecognizer {
    fun recognize(onResult: (String) -> Unit, onError: (Exception?) -> Unit)
}

sealed class SearchUiState {
    object Initial : SearchUiState()
    object SearchClosed : SearchUiState()
    object Loading : SearchUiState()
    object NoResults : SearchUiState()
    data class Success(val value: List<Any>) : SearchUiState()
    data class UpdatedQueryFromSuggest(val text: String, val shouldUpdateQuery: Boolean) : SearchUiState()
}

/** State of the search screen: the query, the results shown and the callbacks to tell. */
internal class SearchViewModel(val options: SearchOptions) : ViewModel(), SearchViewConfigurator {
    class Factory(private val options: SearchOptions) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(options) as T
    }

    private val state = MutableStateFlow<SearchUiState>(SearchUiState.Initial)
    val uiState: StateFlow<SearchUiState> get() = state

    var query: String = ""
        private set

    private var callbacks: List<SearchViewCallback> = emptyList()

    /** A tapped result fills the search field with its text. */
    val adapterItemCallback: (Any) -> Unit = { item ->
        state.value = SearchUiState.UpdatedQueryFromSuggest(item.toString(), true)
    }

    fun setQuery(text: String) {
        query = text
    }

    /** There is no search engine, so every search ends with no results. */
    fun performSearch() {
        state.value = SearchUiState.Loading
        state.value = SearchUiState.NoResults
    }

    fun showSearchResults() {
        if (state.value == SearchUiState.SearchClosed) state.value = SearchUiState.Initial
    }

    fun hideSearchResults() {
        state.value = SearchUiState.NoResults
    }

    fun closeSearch() {
        state.value = SearchUiState.SearchClosed
    }

    fun setSearchViewCallbacks(callbacks: List<SearchViewCallback>) {
        this.callbacks = callbacks.toList()
    }
}

/** The rows of search results and suggestions, each shown by its text; a tap goes to every added callback. */
internal class SearchAndSuggestsAdapter : ListAdapter<Any, SearchAndSuggestsAdapter.ItemViewHolder>(
    object : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem === newItem

        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
    }
) {
    class ItemViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    private val itemCallbacks = mutableListOf<(Any) -> Unit>()

    fun addAdapterItemCallback(callback: (Any) -> Unit) {
        itemCallbacks.add(callback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(TextView(parent.context))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.textView.text = item.toString()
        holder.textView.setOnClickListener { itemCallbacks.forEach { it(item) } }
    }
}
