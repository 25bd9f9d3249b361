/*
 * Implements a square rotary-knob view: vertical drags and flings step through a 13-frame image
 * sequence and, at set frames, move an arc by one step of xx degrees, reporting the rounded step
 * count to an OnValueListener. onTouchEvent turns finger travel into a number of frames, and
 * setInertiaValue carries the same stepping on through a ValueAnimator after a fast release.
 * sweepAngle is the shared state: onDraw paints it, progress reads and writes it, and the gesture
 * code changes it. press and the animator's running state decide whether an outside progress write
 * applies at once or waits in pressedProcess until invalidateView runs at the gesture's end.
 */
package com.dormerio.edifierdances.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.utils.VibratorUtil
import kotlin.math.abs

/**
 * attrs is read once in init, for the type attribute only, and then passed on to the superclass
 * with ct and defStyleAttr.
 */
class RollButton @JvmOverloads constructor(
    private val ct: Context,
    var attrs: AttributeSet? = null,
    var defStyleAttr: Int = -1
) : AppCompatImageView(ct, attrs, defStyleAttr) {

    /**
     * Holds thirteen mipmap ids indexed by preIndex from 0 to 12; the gesture code shows
     * rollImgResource[preIndex] before it moves preIndex.
     */
    private val rollImgResource
            : MutableList<Int> = arrayListOf()

    /**
     * The finger's last y in pixels; it is only moved on after a MOVE that travelled, so drags of
     * under 2 px still count as at least one frame.
     */
    private var preY = 0f
    private var press = false
    private var velocityTracker: VelocityTracker? = null
    private var preIndex = 0
    private var valueAnimator: ValueAnimator? = null
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Degrees per step; progress is sweepAngle / xx rounded, so with max 100 a sweep of 180
     * degrees reads as 50.
     */
    private var xx = 3.6f
    /**
     * -1 means no outside progress is waiting to be applied.
     */
    private var pressedProcess = -1
    /**
     * The last progress given to the listener; onAdd, onLessen and onFinish fire only when the
     * rounded value differs from it.
     */
    private var currentValue = 0
    private var onValueListener: OnValueListener? = null
    private var type: Int = 6
    /**
     * The arc's length in degrees, kept between 0 and 360 by the half-step checks in the stepping
     * code.
     */
    private var sweepAngle = 0f

    companion object{
        val TAG = "RollButton"
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RollButton)
        // The value 6, also the default, selects the plain image names; any other value selects
        // the names ending in t.
        type = array.getInt(R.styleable.RollButton_type, 6)
        array.recycle()

        // For example, type 6 resolves roll1 to roll13, and any other type resolves roll1t to
        // roll13t.
        for(i in 1 .. 13){
            rollImgResource.add(
                getResource(
                    if(type == 6){
                        "roll$i"
                    }else{
                        "roll${i}t"
                    }
                )
            )
        }
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeCap = Paint.Cap.ROUND
        arcPaint.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.INNER)

        shadowPaint.style = Paint.Style.STROKE
        shadowPaint.strokeCap = Paint.Cap.ROUND
        shadowPaint.color = Color.BLACK
        // Alpha 20 out of 255 keeps the black shadow stroke faint.
        shadowPaint.alpha = 20
        shadowPaint.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
    }

    fun setOnValueListener(onValueListener: OnValueListener){
        this.onValueListener = onValueListener
    }

    var progress: Int get() = Math.round(sweepAngle / xx)
        set(progress){
        // While a finger is down or a fling runs, outside progress is held in pressedProcess
        // rather than redrawn, so it cannot fight the gesture; the gesture's end draws it.
        if(!press && (valueAnimator == null || !valueAnimator!!.isStarted)){
            sweepAngle = progress * xx
            invalidate()
        }else{
            pressedProcess = progress
        }
    }

    /**
     * Applies a progress that was held during a gesture, then clears the hold so a later call does
     * nothing.
     */
    private fun invalidateView(){
        if(pressedProcess == -1)
            return
        sweepAngle = pressedProcess * xx
        invalidate()
        pressedProcess = -1
    }

    /**
     * The callbacks have empty bodies, so a listener overrides only the ones it needs; isScroll is
     * true for fling steps and false for drag steps.
     */
    open class OnValueListener{
        open fun onAdd(progress: Int, isScroll: Boolean){}
        open fun onLessen(progress: Int, isScroll: Boolean){}
        open fun onFinish(progress: Int, isScroll: Boolean){}
    }

    var max = 0
        set(m){
        field = m
        // Degrees per step. Max 100 gives 3.6, the same as the starting xx, and progress is
        // sweepAngle / xx, rounded: float steps of xx can land just below a whole step, so the
        // ends are also checked half a step in.
        xx = 360f / max
        invalidate()
    }

    private fun getResource(imageName: String): Int{
        val context = context
        // getIdentifier returns 0 when no mipmap has that name.
        return resources.getIdentifier(imageName, "mipmap", context.packageName)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)


        // When both sides are AT_MOST the view asks for 400 by 400; when only one is, that side
        // copies the other. The smaller side then makes the view square.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            width = 400
            height = width
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = height
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = width
        }

        val size = width.coerceAtMost(height)
        setMeasuredDimension(size, size)
        // For a 400 px view this sets 57 px of padding on each side, shrinking the knob image
        // inside the background.
        setPadding(size / 7, size / 7, size / 7, size / 7)

        // At 400 px the arc stroke is about 33 px wide and the shadow stroke about 15 px.
        arcPaint.strokeWidth = size.toFloat() / 12
        shadowPaint.strokeWidth = size.toFloat() / 26

        setBackgroundResource(R.mipmap.roll_bt_bg)

        // Both gradient stops have the same color, so the arc is painted in one flat color.
        val colors = intArrayOf(Color.parseColor("#E79b00"), Color.parseColor("#E79b00"))
        val gradient = SweepGradient(size.toFloat() / 2, size.toFloat() / 2, colors, null)
        arcPaint.shader = gradient
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Android measures angles clockwise from three o'clock, so the arc starts at the bottom of
        // the knob and grows clockwise.
        canvas?.drawArc(
            RectF(width / 13f, height / 13f, width - width / 13f, height - height / 13f),
            90f,
            sweepAngle,
            false,
            arcPaint
        )
        // The shadow starts 10 degrees later and is 10 degrees shorter, so both arcs end at the
        // same angle: with a sweep of 90, the arc ends at 180 and the shadow at 100 + 80 = 180.
        canvas?.drawArc(
            RectF(width / 17f, height / 17f, width - width / 17f, height - height / 17f),
            100f,
            if(sweepAngle > 10f){
                sweepAngle - 10
            }else{
                sweepAngle
            },
            false,
            shadowPaint
        )
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // A disabled view still returns true, consuming the gesture without moving the value.
        if(!isEnabled)
            return true
        if(velocityTracker == null){
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(e)

        val y = e!!.y
        when(e.action){
            MotionEvent.ACTION_DOWN->{
                press = true
                preY = y
                // Cancelling still runs the animator's end listener, so an interrupted fling
                // reports onFinish with isScroll true.
                if(valueAnimator != null){
                    valueAnimator!!.cancel()
                }
            }
            MotionEvent.ACTION_UP -> {
                press = false
                // Velocity is measured in pixels per 500 ms.
                velocityTracker!!.computeCurrentVelocity(500)
                val yVelocity = velocityTracker!!.yVelocity
                // Each gesture takes its own tracker from the pool and gives it back here.
                velocityTracker!!.recycle()
                velocityTracker = null

                // Above 1500 px per 500 ms the release becomes a fling that starts from frame 0; a
                // downward fling lowers the value.
                if(abs(yVelocity) > 1500){
                    preIndex = 0
                    setInertiaValue(yVelocity.toInt())
                }else{
                    // A slow release reports onFinish 40 ms later, and only if the value changed
                    // since the last report.
                    if (onValueListener != null && currentValue != Math.round(sweepAngle / xx)) {
                        Handler().postDelayed({
                            onValueListener?.onFinish(Math.round(sweepAngle / xx), false)
                            currentValue = Math.round(sweepAngle / xx)
                        }, 40L)
                    }
                    invalidateView()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                press = true
                // A downward drag lowers the value. The frame count is half the travel clamped to
                // 1..8, so 10 px of movement plays 5 frames.
                if(y > preY){
                    var loop =
                        if ((y - preY) / 2 < 1)
                            1
                        else if ((y - preY) / 2 > 8)
                            8
                    else
                        ((y - preY) / 2).toInt()

                    for (i in 1..loop) {
                        setImageResource(rollImgResource[preIndex])
                        preIndex++

                        if(preIndex % 12 == 0){
                            if (sweepAngle > xx / 2)
                                sweepAngle -= xx
                            if (onValueListener != null && Math.round(sweepAngle / xx) != currentValue){
                                onValueListener?.onLessen(Math.round(sweepAngle / xx), false)
                                currentValue = Math.round(sweepAngle / xx)
                            }
                            VibratorUtil.vibrator(context, 35)
                        }

                        if(preIndex == 13)
                            preIndex = 0
                    }
                    preY = y
                }else if(y < preY){
                    val loop = if ((preY - y) / 2 < 1)
                        1
                    else if ((preY - y) / 2 > 8)
                        8
                    else
                        ((preY - y) / 2).toInt()

                    for(i in 1..loop){
                        setImageResource(rollImgResource[preIndex])
                        preIndex--
                        if(preIndex % 12 == 0){
                            if (sweepAngle < 360 - xx / 2)
                                sweepAngle += xx
                            val progress = Math.round(sweepAngle / xx)
                            if(onValueListener != null && progress != currentValue){
                                // Reaching max reports onAdd after 50 ms; other values are
                                // reported at once.
                                if (progress == max) {
                                    Handler().postDelayed({
                                        onValueListener?.onAdd(progress, false)
                                        currentValue = progress
                                    }, 50L)
                                }else{
                                    onValueListener?.onAdd(progress, false)
                                    currentValue = progress
                                }
                            }

                            VibratorUtil.vibrator(context, 35)
                        }

                        if(preIndex == -1)
                            preIndex = 12
                    }
                    preY = y
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                press = false
                invalidateView()
            }
        }
        return true
    }

    private fun setInertiaValue(velocity: Int){
        // The animated integer itself is never read; each update callback moves one step, so the
        // duration sets how far the fling goes. A velocity of 3000 lasts 600 + 300 = 900 ms.
        valueAnimator = ValueAnimator.ofInt(0, abs(velocity))
        valueAnimator!!.duration = (600 + (abs(velocity) / 10f)).toInt().toLong()
        valueAnimator!!.interpolator = DecelerateInterpolator()
        valueAnimator!!.addUpdateListener {
            if(velocity > 0){
                setImageResource(rollImgResource[preIndex])
                preIndex+=6
                // preIndex starts at 0 and moves in sixes through 0, 6, 12 and then back to 0, so
                // this test holds on every update.
                if(preIndex % 6 == 0){
                    if (sweepAngle > xx / 2)
                        sweepAngle -= xx
                    if (onValueListener != null && Math.round(sweepAngle / xx) != currentValue){
                        onValueListener?.onLessen(Math.round(sweepAngle / xx), true)
                        currentValue = Math.round(sweepAngle / xx)
                    }
                    VibratorUtil.vibrator(context, 35)
                }

                if(preIndex > 12)
                    preIndex = 0
            }else{
                setImageResource(rollImgResource[preIndex])
                preIndex-=6
                // Counting down goes 12, 6, 0, -6, and -6 % 6 is 0 in Kotlin, so this branch also
                // steps on every update before -6 wraps to 12.
                if(preIndex % 6 == 0){
                    if (sweepAngle < 360 - xx / 2)
                        sweepAngle += xx
                    if (onValueListener != null && Math.round(sweepAngle / xx) != currentValue){
                        onValueListener?.onAdd(Math.round(sweepAngle / xx), true)
                        currentValue = Math.round(sweepAngle / xx)
                    }
                    VibratorUtil.vibrator(context, 35)
                }
                if(preIndex < 0)
                    preIndex = 12
            }

        }

        valueAnimator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            // Reports the final value, then applies any progress that was set while the fling ran.
            override fun onAnimationEnd(animation: Animator) {
                if (onValueListener != null) {
                    onValueListener?.onFinish(Math.round(sweepAngle / xx), true)
                    currentValue = Math.round(sweepAngle / xx)
                }
                invalidateView()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
        valueAnimator!!.start()
    }

    var isSelfEnabled: Boolean get() = isEnabled
        set(enabled){
        isEnabled = enabled
        // A paint with no filter is used when enabled. Disabled, the saturation-zero matrix turns
        // the view gray on its hardware layer and alpha drops to 0.8.
        val paint = Paint()
        if (!isEnabled) {
            //将图片转灰
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            paint.colorFilter = ColorMatrixColorFilter(matrix)
            alpha = 0.8f
        } else {
            alpha = 1.0f
        }
        // 设置View的层类型
        this.setLayerType(LAYER_TYPE_HARDWARE, paint)
    }


}
