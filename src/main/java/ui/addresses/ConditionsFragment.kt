/*
 * Shows a conditions text inside a scroll container and sizes that container to fit. newInstance
 * stores the text directly on the fragment, and onViewCreated finds the views, registers a
 * one-shot layout listener and then binds the text. When the first layout pass finishes, the
 * container shrinks to the text height plus padding if the text is shorter, or keeps its measured
 * height so that longer text scrolls.
 */
package ui.addresses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.fragments.base.BaseFragment

class ConditionsFragment : BaseFragment() {
   private var conditions: String? = null
   private var contentView: TextView? = null
   private var container: NestedScrollView? = null

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.layout_new_addr_conditions_fragment, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      this.contentView = view.findViewById(R.id.conditions_content)
      this.container = view.findViewById(R.id.conditions_container)
      // The listener runs only on the next layout pass, so registering it before the text is bound
      // still measures the bound text.
      this.adjustContainerHeight()
      this.bindConditions()
   }

   fun adjustContainerHeight() {
      contentView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
         override fun onGlobalLayout() {
            // A missing view counts as height 0.
            val containerHeight = container?.measuredHeight ?: 0

            // Removed on its first call, so the sizing runs only once per view.
            contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

            val textHeight = contentView?.height ?: 0

            // Text shorter than the container: shrink to the text plus padding on both sides, e.g.
            // 300 + 2 × 16 = 332. Otherwise the container keeps its measured height and scrolls.
            if (textHeight < containerHeight) {
               val padding = context?.resources?.getDimension(R.dimen.octa_2_margin)?.toInt() ?: 0
               ViewAnimations.setHeight(container, textHeight + padding * 2)
            } else {
               ViewAnimations.setHeight(container, containerHeight)
            }
         }
      })
   }

   private fun bindConditions() {
      // A null text leaves the view empty.
      contentView?.text = conditions
   }

   companion object {
      fun newInstance(conditions: String?): ConditionsFragment {
         val fragment = ConditionsFragment()
         fragment.conditions = conditions
         return fragment
      }
   }
}
