/*
 * A horizontal ProgressBar made from XML. setProgressMax sets only max, so progress values must be
 * on that scale.
 */
package com.system.app.a.fox.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The splash's horizontal progress bar. */
class ProgressView(context: Context, attrs: AttributeSet) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {
    fun setProgressMax(max: Int) {
        this.max = max
    }
}
