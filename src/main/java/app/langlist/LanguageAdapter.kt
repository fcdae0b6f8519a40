/*
 * Shows a list of Language entries in a RecyclerView and builds each row's label from its locale
 * code. The row's text colour, and whether the row is passed to onItemClick, depend on one flag
 * read from LanguageManager when the row holder is created. If that flag is set, the choice
 * follows the language type. If not, it follows LanguageManager.isLanguageSupported. Callers set
 * languages and then tell the adapter that its data changed.
 */
package app.langlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapters.BaseAdapter
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.locale_provider.models.Language
import language.LanguageManager
import androidx.core.content.ContextCompat
import java.util.Locale

class LanguageAdapter(private val context: Context) : BaseAdapter<LanguageAdapter.LanguageViewHolder>() {

    var languages: List<Language> = ArrayList()

    /**
     * The name comes from the locale in its own language, for example Locale("de") gives
     * "Deutsch"; some codes get a fixed name, and then the language type may wrap or replace it.
     */
    private val Language.buildDisplayName: String get() {
        val locale = Locale(localeCode)
        var displayName = locale.getDisplayName(locale)
        // These fixed names override whatever getDisplayName returned for these six codes.
        when (localeCode) {
            "tg" -> displayName = "тоҷикӣ"
            "tt" -> displayName = "Татарча"
            "ab" -> displayName = "Аҧсуа бызшәа"
            "me" -> displayName = "Crnogorski"
            "sr" -> displayName = "Srpski"
            "be" -> displayName = "Беларускі"
        }
        // DEFAULT puts the name into a formatted string resource, and SYSTEM drops the name and
        // uses a fixed resource string; other types keep the name as it is.
        when (type) {
            Language.LanguageType.DEFAULT -> {
                displayName = this@LanguageAdapter.context.getString(R.string.provider_locale_default_lang, displayName)
            }
            Language.LanguageType.SYSTEM -> {
                displayName = context.getString(R.string.provider_locale_system_lang)
            }
            else -> {

            }
        }
        // Only the first character is upper-cased, using the device's default locale, so "русский"
        // becomes "Русский" and the rest is left unchanged.
        displayName = (displayName.substring(0, 1).uppercase(Locale.getDefault())
                + displayName.substring(1))

        return displayName
    }

    override fun getItemCount(): Int {
        return languages.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val viewHolder = LanguageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_lang, parent, false))
        return viewHolder
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(languages[position], position)
    }

    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val itemLangView = itemView.findViewById<ViewGroup>(R.id.item_lang_view)
        private val titleView = itemView.findViewById<TextView>(R.id.item_lang_title)
        /**
         * This is read once for each holder, not on each bind, so a later change in
         * LanguageManager only reaches newly created holders.
         */
        private val useCustomColors = LanguageManager.getInstance().isLanguageSelected

        fun bind(language: Language, position: Int) {

            titleView.text = language.buildDisplayName

            //Явно указываем для арабского языка направление текста
            if (language.localeCode == "ar") {
                // Arabic rows get a right-to-left default direction; all other rows get
                // left-to-right.
                titleView.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_RTL
            } else {
                titleView.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
            }

            // The flag picks the colouring and click rule: by language type, or by whether
            // LanguageManager reports the language as supported.
            if (useCustomColors) {
                bindByType(language, position)
            } else {
                bindSelection(language, position)
            }
        }

        private fun bindByType(language: Language, position: Int) {
            when (language.type) {
                Language.LanguageType.DEFAULT -> {
                    titleView.setTextColor(
                        ContextCompat.getColor(context, R.color.accent)
                    )
                }
                Language.LanguageType.SYSTEM -> {
                    titleView.setTextColor(
                        ContextCompat.getColor(context, R.color.language_item_text_color)
                    )
                }
                else -> {

                    titleView.setTextColor(
                        ContextCompat.getColor(context, R.color.language_item_text_color)
                    )
                    // Only rows of other types reach onItemClick here, so DEFAULT and SYSTEM rows
                    // are not passed to it.
                    onItemClick(itemLangView, position)
                }
            }
        }

        private fun bindSelection(language: Language, position: Int) {
            // Supported languages are shown in the accent colour and are not passed to
            // onItemClick; all others get the normal colour and are passed to it.
            val isSelected = LanguageManager.getInstance().isLanguageSupported(language)

            if (isSelected) {
                titleView.setTextColor(
                    ContextCompat.getColor(context, R.color.accent)
                )
            } else {
                titleView.setTextColor(
                    ContextCompat.getColor(context, R.color.language_item_text_color)
                )
                onItemClick(itemLangView, position)
            }
        }
    }

    companion object
}
