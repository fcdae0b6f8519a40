package app.achievement

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo2
import com.zenrenix.obsavan.ui.achievement.adapters.AchievementListAdapter
import java.util.Calendar
import java.util.Objects

class UiAchievement(id: Int, userId: String?, rating: Int, formattedDate: String?, rowNumber: Int, status: Int, agent: Boolean, locale: String?,
                    serverZone: String?, agentId: Int, enabled: Boolean, private val calendar: Calendar?, val viewType: AchievementListAdapter.ViewType) :
    ClientInfo2(id, userId, rating, formattedDate, rowNumber, status, agent, locale, serverZone, enabled, agentId) {

    /**
     * Read-only access to the calendar passed to the constructor; null when none was given.
     */
    val datetime: Calendar? get() = calendar

    /**
     * Equality uses only view type, id and formatted date; the calendar and other inherited fields
     * are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        other as UiAchievement
        return viewType == other.viewType && id() == other.id() && formattedDate() == other.formattedDate()
    }

    override fun hashCode(): Int {
        return Objects.hash(id(), rating(), viewType)
    }

    override fun toString(): String {
        return "UIAchievement(datetime=${formattedDate()}, viewType=$viewType ${super.toString()})"
    }
}
