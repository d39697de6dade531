package net.lanneza.ar.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A text view whose text can be selected and copied.
 */
class SelectableTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setNewText(text: CharSequence?) {
        setTextIsSelectable(true)
        setText(text)
    }
}

/** The floating panel's suggestion list. */
class ServiceRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)
