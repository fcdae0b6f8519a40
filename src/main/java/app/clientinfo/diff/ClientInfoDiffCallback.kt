/*
 * Supplies DiffUtil with item identity and content checks for two lists of UiAchievement, so a
 * RecyclerView adapter can animate only the rows that changed; DiffUtil asks about contents only
 * for pairs it has already judged to be the same item.
 */
package app.clientinfo.diff

import androidx.recyclerview.widget.DiffUtil
import app.achievement.UiAchievement

/**
 * A <see cref="DiffUtil.Callback"/> that compares two client info lists.
 */
class ClientInfoDiffCallback(
    oldList: List<UiAchievement>,
    newList: List<UiAchievement>
) : DiffUtil.Callback() {

    private val oldList: List<UiAchievement> = oldList
    private val newList: List<UiAchievement> = newList

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * Identity is plain equality (==) on the whole UiAchievement object.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Contents match only when all nine listed fields are equal; a change in any one of them
        // makes DiffUtil treat the row as changed.
        return oldItem.id == newItem.id && oldItem.achievementTypeId == newItem.achievementTypeId && oldItem.maxPoints == newItem.maxPoints
                && oldItem.points == newItem.points && oldItem.isCompleted == newItem.isCompleted
                && oldItem.description == newItem.description && oldItem.prizeDescription == newItem.prizeDescription
                && oldItem.parentAchievementDescription == newItem.parentAchievementDescription && oldItem.isBlocked == newItem.isBlocked
    }
}
