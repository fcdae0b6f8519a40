/*
 * Lists countries to choose from, each row showing the country name and its phone prefix. The list
 * comes in from outside through setItems and is read on every count and bind, and a tap on a row
 * is handed to the base adapter together with its position.
 */
package ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapters.BaseAdapter
import com.zenrenix.obsavan.R
import app.country.CountrySelectViewModel

class CountryListAdapter : BaseAdapter<CountryListAdapter.CountryViewHolder>() {
   private var items: List<CountrySelectViewModel>? = null

   override fun getItemCount(): Int {
      val items1: List<CountrySelectViewModel> = this.items ?: return 0
      return items1.size
   }

   override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
      // Non-null is assumed: while items is null getItemCount returns 0, so no row is bound.
      val items1: List<CountrySelectViewModel> = this.items!!
      holder.bind(items1[position], position)
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
      val v: View = LayoutInflater.from(parent.context)
         .inflate(R.layout.list_item_country_select, parent, false)
      return CountryViewHolder(v)
   }

   fun setItems(items: List<CountrySelectViewModel>?) {
      // Only the reference is replaced; nothing here tells the view to redraw.
      this.items = items
   }

   inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val root: View = itemView.findViewById(R.id.auth_country_select_root)
      private val title: TextView = itemView.findViewById(R.id.auth_country_select_title)
      private val code: TextView = itemView.findViewById(R.id.auth_country_select_code)

      fun bind(model: CountrySelectViewModel, position: Int) {
         this.title.setText(model.countryName)
         this.code.setText(model.phonePrefix)
         // The whole row root, with the bound position, goes to the base adapter's onItemClick.
         onItemClick(this.root, position)
      }
   }
}
