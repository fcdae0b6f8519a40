/*
 * Shows a list of user agreements, each row holding a checkbox and a name that acts as a link.
 * Checking a box reports the change to the listener and writes the new state back into the
 * matching items of the agreements list. A touch on the link runs down then up through
 * handleLinkTouch: the down stores the raw position in the adapter's shared touchDownX/Y and
 * paints the pressed look, and the up restores the look and reports a click only if the finger
 * moved less than touchSlop. The context comes from the first parent in onCreateViewHolder and is
 * needed before any colour can be set.
 */
package ui.adapters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import adapters.BaseAdapter
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity
import kotlin.math.abs

class AgreementListAdapter : BaseAdapter<AgreementListAdapter.AgreementViewHolder>() {
   /**
    * Read on every count and bind, and a null list counts as empty; rows write isAccepted back
    * into these items.
    */
   var agreements: List<UserAgreement>? = null
   /**
    * Taken from the first parent view group; setLinkColor does nothing while it is null.
    */
   var context: Context? = null
      private set
   var listener: AgreementListener? = null
   /**
    * When false, checkboxes are drawn disabled at half opacity; it is read at bind time, so a
    * change shows only after a rebind.
    */
   var enabled = true
   /**
    * Raw screen position of the last ACTION_DOWN, shared by all rows and set back to zero after
    * each release.
    */
   private var touchDownX = 0.0f
   private var touchDownY = 0.0f

   // Largest finger movement, in pixels, for a touch on the link to count as a click
   private val touchSlop = 20.0f

   override fun getItemCount(): Int {
      val agreements1: List<UserAgreement> = this.agreements ?: return 0
      return agreements1.size
   }

   override fun onBindViewHolder(holder: AgreementViewHolder, position: Int) {
      // Non-null is assumed: with a null list getItemCount returns 0, so no row is bound.
      val list: List<UserAgreement> = this.agreements!!
      holder.bind(list[position])
      // Holders are kept out of reuse, so each keeps the listeners bound for its own agreement.
      holder.setIsRecyclable(false)
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgreementViewHolder {
      if (this.context == null) {
         this.context = parent.context
      }

      val v: View = LayoutInflater.from(parent.context)
         .inflate(R.layout.agreement_item, parent, false)
      return AgreementViewHolder(v)
   }

   interface AgreementListener {
      fun onAgreementChecked(agreement: UserAgreement, accepted: Boolean)

      fun onAgreementClick(agreement: UserAgreement)
   }

   inner class AgreementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private var checkBox: AppCompatCheckBox? = itemView.findViewById(R.id.agreement_accept)
      private var linkView: TextView? = itemView.findViewById(R.id.title_agreement_link)

      /**
       * Rows with an empty URL never get this handler, and the length check turns it into a no-op
       * for them anyway.
       */
      fun handleLinkTouch(event: MotionEvent, url: String, agreement: UserAgreement) {
         if (url.length > 0) {
            val action: Int = event.action
            // Moves and other actions are ignored.
            if (action != MotionEvent.ACTION_DOWN) {
               if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                  this.onLinkUp(event, url, agreement)
               }
            } else {
               this.onLinkDown(event, url)
            }
         }
      }

      fun onLinkDown(event: MotionEvent, url: String) {
         this@AgreementListAdapter.touchDownX = event.rawX
         this@AgreementListAdapter.touchDownY = event.rawY
         // Only URLs starting with http get an underline while pressed; other links only change
         // colour.
         if (url.startsWith("http")) {
            linkView?.paintFlags = orDefault(linkView?.paintFlags, Paint.UNDERLINE_TEXT_FLAG)
         }

         this.setLinkColor(R.color.auth_view_code_input_error_text_color)
      }

      fun onLinkUp(event: MotionEvent, url: String, agreement: UserAgreement) {
         if (url.startsWith("http")) {
            // Clears the underline flag and keeps the rest, e.g. 0x59 becomes 0x51.
            linkView?.paintFlags = andFlags(linkView?.paintFlags, Paint.UNDERLINE_TEXT_FLAG.inv())
         }

         // A click needs both axes under 20 px, e.g. down at (100, 200) and up at (112, 215) is a
         // click, but up at (125, 200) is not; a cancel also reaches this point and can report a
         // click.
         val dx: Float = abs(this@AgreementListAdapter.touchDownX - event.rawX)
         val dy: Float = abs(this@AgreementListAdapter.touchDownY - event.rawY)
         if (dx < this@AgreementListAdapter.touchSlop && dy < this@AgreementListAdapter.touchSlop) {
            this@AgreementListAdapter.listener?.onAgreementClick(agreement)
         }

         this.setLinkColor(R.color.hyperlink_color)
         this@AgreementListAdapter.touchDownX = 0.0f
         this@AgreementListAdapter.touchDownY = 0.0f
      }

      fun bindLink(url: String, agreement: UserAgreement) {
         this.setLinkColor(R.color.hyperlink_color)
         // Returning true consumes every event, so the view's own click handling never runs.
         this.linkView?.setOnTouchListener { _, event ->
            if (event != null) {
               handleLinkTouch(event, url, agreement)
            }

            true
         }
      }

      fun setLinkColor(colorResId: Int) {
         val adapterContext: Context? = this@AgreementListAdapter.context
         if (adapterContext != null) {
            this.linkView!!.setTextColor(ContextCompat.getColor(adapterContext, colorResId))
         }
      }

      fun bind(agreement: UserAgreement) {
         // The checked state is set before the listener is attached, so binding does not report a
         // change through this row's listener.
         this.checkBox?.isChecked = agreement.isAccepted
         this.checkBox?.isEnabled = this@AgreementListAdapter.enabled
         this.checkBox?.alpha = if (this@AgreementListAdapter.enabled) 1.0f else 0.5f
         this.checkBox?.setOnCheckedChangeListener { _, isChecked ->
            this@AgreementListAdapter.listener?.onAgreementChecked(agreement, isChecked)

            if (!this@AgreementListAdapter.agreements.isNullOrEmpty()) {
               // Every item with the same id is updated, not only the bound one, so duplicates
               // stay in step.
               for (item in this@AgreementListAdapter.agreements!!) {
                  if (item.id == agreement.id) {
                     item.isAccepted = this.checkBox?.isChecked ?: false
                  }
               }
            }

            if (this@AgreementListAdapter.context is PrivacyPolicyActivity) {
               this@AgreementListAdapter.agreements
                  ?.firstOrNull { it.id == agreement.id }
                  ?.isAccepted = isChecked
            }
         }
         val url: String = agreement.url ?: ""

         this.linkView?.text = agreement.name
         // Without a URL the name is drawn in the disabled colour and any touch listener is
         // removed.
         if (url.length == 0) {
            this.setLinkColor(R.color.disabled_marker_color)
            this.linkView?.setOnTouchListener(null)
         } else {
            this.bindLink(url, agreement)
         }
      }

      /**
       * A null flag value gives 0 rather than masking a default.
       */
      fun andFlags(integer: Int?, param: Int): Int {
         return if (integer != null) integer and param else 0
      }

      /**
       * A null flag value counts as 0, so the result is then just the flag itself.
       */
      fun orDefault(integer: Int?, param: Int): Int {
         return (integer ?: 0) or param
      }
   }
}
