// Stand-in for com.varunest:sparkbutton, which is not served: a star button whose image tells its
// checked state (or the image the layout gives), with a short pulse for playAnimation.
package com.varunest.sparkbutton

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SparkButton(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    /** An image the layout gives (android:src) is kept; without one the button is a star. */
    private val givenImage = drawable != null

    var isChecked = false
        set(value) {
            field = value
            if (!givenImage) setImageResource(if (value) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
        }

    init {
        isChecked = false
    }

    fun playAnimation() {
        animate().scaleX(1.3f).scaleY(1.3f).setDuration(150).withEndAction { animate().scaleX(1f).scaleY(1f).setDuration(150) }
    }
}
