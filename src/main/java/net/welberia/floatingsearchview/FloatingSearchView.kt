package net.welberia.floatingsearchview

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

/**
 * A query box over source and destination language pickers that list LanguageEntry items by
 * title; onSearch gets the query when the user searches.
 */
class FloatingSearchView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val queryBox = EditText(context)
    val sourcePicker = Spinner(context)
    val destinationPicker = Spinner(context)
    private var languages: List<LanguageEntry> = emptyList()
    var onSearch: (String) -> Unit = {}

    val sourceLanguageCode get() = languages[sourcePicker.selectedItemPosition].getLanguageCode()
    val destinationLanguageCode get() = languages[destinationPicker.selectedItemPosition].getLanguageCode()
    val sourceLanguageName get() = languages[sourcePicker.selectedItemPosition].title
    val destinationLanguageName get() = languages[destinationPicker.selectedItemPosition].title

    init {
        orientation = VERTICAL
        queryBox.setSingleLine()
        queryBox.hint = "Search"
        queryBox.imeOptions = EditorInfo.IME_ACTION_SEARCH
        queryBox.setOnEditorActionListener { _, actionId, event ->
            val search = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
            if (search) onSearch(queryBox.text.toString().trim())
            search
        }
        addView(queryBox)
        val pickers = LinearLayout(context)
        pickers.addView(sourcePicker, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        pickers.addView(destinationPicker, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(pickers)
    }

    fun setLanguages(entries: List<LanguageEntry>) {
        languages = entries
        for ((picker, selected) in listOf(sourcePicker to 0, destinationPicker to 1)) {
            picker.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, entries.map { it.title })
            picker.setSelection(selected)
        }
    }
}
