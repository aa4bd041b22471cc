/*
 * Draws an orange, round-capped arc, sized to the connecting icon's width, that sweeps clockwise
 * from the top by endAngle degrees. preAnimation grows the arc to 205.2 degrees, and when it ends
 * it starts connectAnimation only if isInFront() holds; connectAnimation then slowly closes the
 * circle. disConnectAnimation shrinks a full circle back to nothing, and setProgress sets the
 * sweep directly.
 */
package com.system.app.a.fox.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd
import com.qulik.fox.app.R
import com.system.app.a.fox.utils.isInFront

class ConnectingView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    var endAngle = 0f
    val preAnimation = ObjectAnimator.ofFloat(0f, 205.2f)
        .apply {
            duration = 2300
            interpolator = LinearInterpolator()
            addUpdateListener {
                endAngle = it.animatedValue as Float
                invalidate()
            }
            doOnEnd {
                if (isInFront()) {
                    connectAnimation.start()
                }
            }
        }

    val connectAnimation = ObjectAnimator.ofFloat(205.2f, 360f)
        .apply {
            duration = 12700
            interpolator = LinearInterpolator()
            addUpdateListener {
                endAngle = it.animatedValue as Float
                invalidate()
            }
        }

    val disConnectAnimation = ObjectAnimator.ofFloat(360f, 0f)
        .apply {
            duration = 2300
            // No interpolator is set here, so the shrink uses the animator's default easing,
            // unlike the linear fill animations.
            addUpdateListener {
                endAngle = it.animatedValue as Float
                invalidate()
            }
        }

    private val paint = Paint()

    init {
        paint.apply {
            strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                Resources.getSystem().displayMetrics
            )
            style = Paint.Style.STROKE
            this.isAntiAlias = true
            color = Color.parseColor("#ffa529")
            strokeCap = Paint.Cap.ROUND
        }

    }

    lateinit var bitmap: Bitmap
    var startAngle = -90f
    /**
     * This is first read in onMeasure, after both init blocks have run, so bitmap is already
     * assigned.
     */
    private val size: Float by lazy {
        bitmap.width.toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(size.toInt(), size.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // endAngle is passed as the sweep, not an end point, so it counts from startAngle, which
        // is -90, the top of the circle.
        canvas.drawArc(10f, 10f, size - 10f, size - 10f, startAngle, endAngle, false, paint)
    }

    init {
        bitmap = (resources.getDrawable(R.mipmap.icon_connecting) as BitmapDrawable).bitmap
    }

    fun setProgress(i: Int) {
        // Values outside 0..100 are ignored, so the previous arc stays on screen.
        if (i !in 0..100) return
        // For example, 50 gives 180 degrees, a half circle.
        endAngle = (i * 3.6).toFloat()
        invalidate()
    }
}
