/*
 * Builds the comment text sent when an order is finished and works out which photo paths have not
 * been sent yet. The comment builder joins a free-text comment with the titles of the finish
 * answers selected in OrderFacade. The photo methods compare MediaContentProvider's photo paths
 * against a list of sent paths that the caller supplies.
 */
package app.orderhistory.util

import android.content.Context
import android.text.TextUtils
import app.order.OrderFacade
import media.MediaContentProvider

class FinishOrderHelper {

    /**
     * The result is the comment, then two line separators, then the selected answer titles one per
     * line. For example, comment "Late" with selected titles "Dirty car" and "Rude" gives
     * "Late\n\nDirty car\nRude" where the separator is "\n". A null or empty comment drops both
     * the comment and the blank line.
     */
    fun buildCommentWithAnswers(comment: String?, context: Context): String {
        val lineSeparator = System.getProperty("line.separator")
        var full = ""
        if (comment != null && comment.isNotEmpty()) {
            full += comment
            if (!lineSeparator.isNullOrEmpty()) full = full + lineSeparator + lineSeparator
        }
        val answers = OrderFacade.getInstance().getFinishAnswers(true)
        val selectedAnswers = ArrayList<String>()
        if (answers != null && answers.isNotEmpty()) {
            for (answer in answers) {
                if (answer != null && answer.isSelected) {
                    // Newlines inside a title become spaces, so each answer stays on exactly one
                    // line of the joined text.
                    selectedAnswers.add(context.getString(answer.title).replace(Regex("\\n"), " "))
                }
            }
        }
        if (selectedAnswers.isNotEmpty()) full += TextUtils.join(lineSeparator ?: "\n", selectedAnswers)
        return full
    }

    /**
     * Keeps the provider's order and skips empty paths. A null provider list gives an empty
     * result.
     */
    fun getUnsentPhotos(sentPhotos: ArrayList<String>): List<String> {
        val allPhotos: ArrayList<String>? = MediaContentProvider.getInstance().photoPaths
        val unsent = ArrayList<String>()
        allPhotos?.let {
            for (photo in it) {
                if (photo.isNotEmpty() && !sentPhotos.contains(photo)) {
                    unsent.add(photo)
                }
            }
        }
        return unsent
    }

    fun hasUnsentPhotos(sentPhotos: ArrayList<String>): Boolean {
        val allPhotos: ArrayList<String>? = MediaContentProvider.getInstance().photoPaths
        allPhotos?.let {
            for (photo in it) {
                // True as soon as any non-empty path is missing from sentPhotos. An empty or null photo list
                // gives false.
                if (photo.isNotEmpty() && !sentPhotos.contains(photo)) return true
            }
        }
        return false
    }
}
