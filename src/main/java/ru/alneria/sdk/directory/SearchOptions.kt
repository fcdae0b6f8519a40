/*
 * Search settings for SearchLayout, each with a default, plus a reader that builds them from the
 * layout's DGisSearchLayout XML attributes. An attribute that is absent falls back to the same
 * default the constructor uses.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import ru.alneria.sdk.R

data class SearchOptions(
    val searchType: SearchType = SearchType.defaultSearchType,
    val pageSize: Int = defaultPageSize,
    val sortingType: SortingType = SortingType.BY_RELEVANCE,
    val suggestorType: SuggestorType = SuggestorType.OBJECT
    ) {

    companion object {
        /**
         * Used both as the constructor default and as the fallback when dgis_pageSize is absent
         * from XML.
         */
        private val defaultPageSize = 10
        /**
         * Used only by fromAttributes; the constructor uses its own literals, so the two must be
         * kept equal by hand.
         */
        private val defaultSortingType = SortingType.BY_RELEVANCE
        private val defaultSuggestorType = SuggestorType.OBJECT

        internal fun fromAttributes(context: Context, attrs: AttributeSet): SearchOptions {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DGisSearchLayout, 0, 0)
            val searchType = typedArray.getInt(R.styleable.DGisSearchLayout_dgis_searchType, -1).let {
                // Enum attributes are read as ordinals, with -1 meaning unset. A value of 1 picks
                // values()[1], so the XML enum order must match the declaration order, and an
                // index past the last constant throws.
                if (it >= 0) SearchType.values()[it] else SearchType.defaultSearchType
            }
            val pageSize = typedArray.getInt(R.styleable.DGisSearchLayout_dgis_pageSize, defaultPageSize)
            val sortingType= typedArray.getInt(R.styleable.DGisSearchLayout_dgis_sortingType, -1).let {
                if (it >= 0) SortingType.values()[it] else defaultSortingType
            }
            val suggestorType = typedArray.getInt(R.styleable.DGisSearchLayout_dgis_suggestorType, -1).let {
                if (it >= 0) SuggestorType.values()[it] else defaultSuggestorType
            }

            // Recycling is required once reading is done, so every attribute is read before this
            // call.
            typedArray.recycle()

            return SearchOptions(searchType, pageSize, sortingType, suggestorType)
        }
    }
}
