/*
 * Caps a ScrollView's height: while maxHeightPx is positive, onMeasure swaps the parent's height
 * spec for an AT_MOST spec, so shorter content still wraps. Setting a new value requests a fresh
 * layout.
 */
package pl.peltanor.navi

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * ScrollView ograniczony do maxHeightPx — z ograniczeniem
 * pokazuje się przewijalna lista o określonej wysokości.
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ScrollView(context, attrs, defStyle) {

    var maxHeightPx: Int = 0
        set(v) {
            if (field == v) return
            field = v
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val hSpec = if (maxHeightPx > 0) {
            val parentH = MeasureSpec.getSize(heightMeasureSpec)
            // A parent size of 800 with a cap of 500 gives 500. A parent size of 0, as in an
            // unbounded spec, falls back to the cap alone.
            val cap = if (parentH > 0) Math.min(parentH, maxHeightPx) else maxHeightPx
            MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, hSpec)
    }
}
