/*
 * Wraps an Achievement with a view type and an optional calendar so a list adapter can tell rows
 * apart. Identity comes down to view type, achievement type id and datetime, so two rows that
 * share these count as equal even if their points or completion differ.
 */
package app.achievement

import com.zenrenix.obsavan.provider.client_info_provider.models.Achievement
import com.zenrenix.obsavan.ui.achievement.adapters.AchievementListAdapter
import java.util.Calendar
import java.util.Objects

class UiAchievement(achievementTypeId: Int, description: String?, parentAchievementTypeId: Int, parentAchievementDescription: String?, maxPoints: Int, points: Int, completed: Boolean, prizeDescription: String?,
                    datetime: String?, id: Int, blocked: Boolean, val calendar: Calendar?, val viewType: AchievementListAdapter.ViewType) :
    Achievement(achievementTypeId, description, parentAchievementTypeId, parentAchievementDescription, maxPoints, points, completed, prizeDescription, datetime, blocked, id) {

    /**
     * Equality uses only view type, type id and datetime; the calendar and other inherited fields
     * are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UiAchievement) return false
        return viewType == other.viewType && achievementTypeId == other.achievementTypeId && datetime == other.datetime
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals compares, so equal instances always produce
        // equal hash codes.
        return Objects.hash(achievementTypeId, datetime, viewType)
    }

    override fun toString(): String {
        return "UIAchievement(datetime=${datetime}, viewType=$viewType ${super.toString()})"
    }
}
