/*
 * Feeds a RecyclerView with a flat list of achievements in which HEADER rows carry a date and
 * CONTENT rows carry an achievement card. The same list also drives StickyHeaderDecoration: header
 * positions are found by walking back from an item, and the header view is bound with the same
 * date logic. Dates come from resolveDate, which converts each achievement's calendar into the
 * departure timezone of the current uncreated order. Content binding fills the text, hides
 * optional parts, shows the unlock hint for blocked items and sizes a progress bar after layout.
 * Every branch sets visibility explicitly, so recycled holders never keep the state of an earlier
 * row.
 */
package com.zenrenix.obsavan.ui.achievement.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView
import app.achievement.UiAchievement
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.ArrayUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration
import language.LanguageManager
import logging.ErrorLogger
import adapters.BaseAdapter
import ui.drawable.CenteredBitmapDrawable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min

class AchievementListAdapter(private val context: Context) : BaseAdapter<RecyclerView.ViewHolder>(),
  StickyHeaderDecoration.StickyHeaderCallbacks {

  /**
   * A null list counts as zero rows. The list is read directly by binding, view type lookup and
   * the sticky header callbacks.
   */
  var items: List<UiAchievement>? = null

  @Inject
  lateinit var errorLogger: ErrorLogger

  /**
   * Uses dots between day, month and year in left-to-right layouts and slashes otherwise, in the
   * system locale.
   */
  private val dateFormat =
    SimpleDateFormat(
      if (SystemUtils.isLeftToRight()) "dd.MM.yyyy" else "dd/MM/yyyy",
      LanguageManager.getInstance().systemLocale
    )

  private val timeFormat =
    SimpleDateFormat("HH:mm", LanguageManager.getInstance().systemLocale)

  init {
    // Fills errorLogger through the application's injector as soon as the adapter is built.
    ObsavanApplication.getInstance().injector.component.injectAchievementListAdapter(this)
  }

  override fun isHeaderPosition(position: Int): Boolean {
    val items = items
    // A null list or an out-of-range position counts as no header, which lets
    // getHeaderPositionForItem step below 0 safely.
    if (items != null && position >= 0 && position < items.size) {
      val item = items[position]
      return item.viewType == ViewType.HEADER
    }
    return false
  }

  override fun getHeaderLayout(position: Int): Int {
    return R.layout.achievement_list_item_header_with_space
  }

  override fun bindHeader(header: View?, position: Int) {
    val items = items
    // Only emptiness is checked here; the position comes from the decoration, which uses
    // getHeaderPositionForItem.
    if (items == null || items.isEmpty()) return
    val achievement = items[position]
    val date = resolveDate(achievement)
    val title = header?.findViewById<TextView?>(R.id.header)
    if (title != null) {
      title.text = dateFormat?.format(date)
    }

    if (title != null && title.visibility != View.VISIBLE) {
      title.visibility = View.VISIBLE
    }
  }

  override fun getHeaderPositionForItem(itemPosition: Int): Int {
    var i = itemPosition
    // Walks backward to the nearest header. With rows [H, C, C, H, C], item 2 gives 0 and item 4
    // gives 3. If no header exists down to 0, it returns 0.
    while (true) {
      if (isHeaderPosition(i)) return i
      i--
      if (i < 0) break
    }
    return 0
  }

  override fun getItemCount(): Int {
    return if (items != null) items!!.size else 0
  }

  override fun getItemViewType(position: Int): Int {
    // Uses the enum ordinal as the view type id: HEADER is 0 and CONTENT is 1. A null list or a
    // null viewType falls back to CONTENT.
    return items?.get(position)?.viewType?.ordinal ?: ViewType.CONTENT.ordinal
  }

  private fun resolveDate(achievement: UiAchievement): Date {
    val orderTimezoneOffset = OrderFacade.getInstance().uncreatedOrder.departureTimezone
    // Without a calendar the current time is used, so such a header shows today's date.
    if (achievement.calendar != null) {
      val timestamp = achievement.calendar!!.time
      val orderFormatTime = OrderTimeManager.getInstance().calendarInZone(
        timestamp,
        orderTimezoneOffset
      )

      return orderFormatTime.getTime()
    }
    return Calendar.getInstance().getTime()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The cast holds because onCreateViewHolder builds only ItemViewHolder, for both view types.
    bindViewHolder(holder as ItemViewHolder, position)
  }

  fun bindViewHolder(holder: ItemViewHolder, position: Int) {
    holder.bind(position)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
    // Header rows inflate the same layout as the sticky header. The holder's lookups of content
    // ids then yield null, which is why its fields are nullable.
    val itemView = if (viewType == ViewType.HEADER.ordinal) {
      LayoutInflater.from(parent.context).inflate(
        R.layout.achievement_list_item_header_with_space,
        parent, false
      )
    } else {
      LayoutInflater.from(parent.context)
        .inflate(R.layout.list_item_achievement, parent, false)
    }
    return ItemViewHolder(itemView)
  }

  @Keep
  enum class ViewType {
    HEADER,
    CONTENT,
  }

  inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val root: View? = itemView.findViewById(R.id.list_item_achievement_root)
    private val title: TextView? = itemView.findViewById(R.id.list_item_achievement_title)
    private val steps: TextView? = itemView.findViewById(R.id.list_item_achievement_steps)
    private val bonuses: TextView? = itemView.findViewById(R.id.list_item_achievement_bonuses)
    private val awardTitle: TextView? =
      itemView.findViewById(R.id.list_item_achievement_award_title)
    private val diagram: View? = itemView.findViewById(R.id.list_item_achievement_diagram)
    private val diagramMask: View? =
      itemView.findViewById(R.id.list_item_achievement_diagram_mask)
    private val header: TextView? = itemView.findViewById(R.id.header)
    private val openedAfterTitle: TextView? =
      itemView.findViewById(R.id.list_item_achievement_opened_after_title)
    private val openedAfterText: TextView? =
      itemView.findViewById(R.id.list_item_achievement_opened_after_text)
    private val openedAfterBack: View? =
      itemView.findViewById(R.id.list_item_achievement_opened_after_back)
    private val awardTime: TextView? =
      itemView.findViewById(R.id.list_item_achievement_award_time)

    fun bind(position: Int) {
      val items = items
      if (ArrayUtils.isNullOrEmpty(items)) return
      // An empty or null list, or a stale position, binds nothing and leaves the holder as it was.
      if (position < 0 || items == null || position >= items.size) return
      val item = items[position]

      if (item.viewType == ViewType.HEADER) {
        bindHeaderDate(item)
      } else {
        bindContent(item)
        updateDiagram(item)
        bindOpenedAfter(item)
        bindAwardTime(item)
        setRootAlpha(item)
      }
    }

    private fun updateDiagram(item: UiAchievement) {
      // Posting defers the work until the mask has been laid out, so its width is known rather
      // than 0.
      diagramMask?.post { animateDiagram(item, this@ItemViewHolder) }
    }

    // Sizes the progress bar to the share of completed steps within the mask width
    private fun animateDiagram(item: UiAchievement, itemHolder: ItemViewHolder) {
      // Zero points clears the bar at once, without dividing by maxPoints.
      if (item.points == 0) {
        ViewAnimations.setWidth(itemHolder.diagram, 0)
        return
      }

      val width: Int = itemHolder.diagramMask?.width ?: 0

      // For example, 3 of 4 points on a 200px mask gives 150. With 5 of 4, progress is 250 and min
      // caps it at 200. A maxPoints of 0 gives Infinity, which toInt saturates and min caps to the
      // width.
      val progress = width * (item.points.toDouble() / item.maxPoints)
      val min = min(width, progress.toInt())

      if (item.isCompleted) {
        ViewAnimations.setWidth(itemHolder.diagram, min)
      } else {
        // Negative progress, from negative points, collapses the bar to 0 for items that are not
        // completed.
        if (progress > 0) {
          ViewAnimations.setWidth(itemHolder.diagram, min)
        } else {
          ViewAnimations.setWidth(itemHolder.diagram, 0)
        }
      }
    }

    private fun setRootAlpha(achievement: UiAchievement) {
      // Items blocked by a parent are dimmed to 0.45 opacity; all other items are fully opaque.
      root?.alpha = if (achievement.isBlockedByParent) ALPHA_INACTIVE else ALPHA_ACTIVE
    }

    private fun bindHeaderDate(achievement: UiAchievement) {
      if (dateFormat != null) {
        val date = resolveDate(achievement)
        header?.text = dateFormat?.format(date)
        title?.visibility = View.VISIBLE
      }
    }

    private fun bindOpenedAfter(achievement: UiAchievement) {
      // Blocked items show the parent's trimmed description with a centred icon, decoded from the
      // resource on every bind.
      if (achievement.isBlockedByParent) {
        openedAfterTitle?.setText(context.getText(R.string.list_item_achievement_opened_after_title))
        openedAfterText?.text = achievement.parentAchievementDescription?.trim()
        openedAfterTitle?.visibility = View.VISIBLE
        openedAfterText?.visibility = View.VISIBLE
        openedAfterBack?.visibility = View.VISIBLE

        val drawableId = R.drawable.ic_opened_after
        val bitmap = BitmapFactory.decodeResource(context.resources, drawableId)
        val drawable: Drawable = CenteredBitmapDrawable(context.resources, bitmap)

        openedAfterText?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
      } else {
        openedAfterTitle?.visibility = View.GONE
        openedAfterText?.visibility = View.GONE
        openedAfterBack?.visibility = View.GONE
      }
    }

    private fun bindContent(achievement: UiAchievement) {
      title?.text = achievement.description?.trim()
      title?.visibility =
        if (achievement.description?.isNotEmpty() == true) View.VISIBLE else View.GONE
      // Negative counts are clamped to 0, so -1 of 5 shows "0/5". Locale.US keeps the digits ASCII
      // whatever the system locale is.
      steps?.text = String.format(
        Locale.US,
        "%d/%d",
        max(0, achievement.points),
        max(0, achievement.maxPoints)
      )

      bonuses?.setText(context.getText(R.string.list_item_achievement_bonuses))
      awardTitle?.text = achievement.prizeDescription?.trim()
      // The bonuses label and the award title share one test, so they always appear or disappear
      // together.
      bonuses?.visibility =
        if (achievement.prizeDescription?.isNotEmpty() == true) View.VISIBLE else View.GONE
      awardTitle?.visibility =
        if (achievement.prizeDescription?.isNotEmpty() == true) View.VISIBLE else View.GONE
    }

    private fun bindAwardTime(achievement: UiAchievement) {
      // Only completed items show the time, in 24-hour form in the order's departure timezone.
      // Others hide it, which clears any time left by a recycled holder.
      if (timeFormat != null && achievement.isCompleted) {
        val date = resolveDate(achievement)
        awardTime?.text = timeFormat?.format(date)
        awardTime?.visibility = View.VISIBLE
      } else {
        awardTime?.visibility = View.GONE
      }
    }
  }

  companion object {
    private const val ALPHA_ACTIVE = 1.0f
    private const val ALPHA_INACTIVE = 0.45f
  }
}
