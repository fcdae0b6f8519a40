/*
 * Search entry points implemented in native code behind an object handle. Every lookup returns a
 * Future rather than a value, so callers must wait for or subscribe to the result. Lookups by id
 * come in plain and locale-taking forms, and the locale may be null. Instances are created from an
 * SDK Context through createOnlineManager.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.platform.Locale

/**
 * Search manager backed by a native implementation.
 */
class SearchManager(handle: Long): NativeObject(handle) {

    external fun suggest(query: SuggestQuery): Future<SuggestResult>

    external fun searchById(id: String): Future<DirectoryObject>

    external fun searchByIdWithLocale(id: String, locale: Locale?): Future<DirectoryObject>

    external fun searchByDirectoryObjectId(id: DgisObjectId): Future<DirectoryObject>

    external fun searchByDirectoryObjectIdWithLocale(id: DgisObjectId, locale: Locale?): Future<DirectoryObject>

    external fun search(query: SearchQuery): Future<SearchResult>

    companion object {
        @JvmStatic
        external fun createOnlineManager(context: Context): SearchManager
    }
}
