/*
 * Vertical slider for an integer range, drawn as a background, a fill bar below the knob and a
 * knob bitmap scaled to the view width, with the number at mid-height. It keeps value, the step
 * count from the top, so max - value is the number shown and reported, and fingerPrint, the knob
 * centre y in pixels. interval is one step in pixels: the height minus the knob height, divided by
 * |min|+|max|. setValue, touch handling and drawing convert between value and fingerPrint through
 * interval plus half the knob height.
 */
package com.dormerio.edifierdances.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.utils.VibratorUtil
import com.dormerio.edifierdances.utils.ZLY
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * @描述 EQ滑动条
 */
class EQBar @JvmOverloads constructor(
    private val ct: Context,
    var attrs: AttributeSet? = null,
    var defStyleAttr: Int = -1
) : View(ct, attrs, defStyleAttr) {

    //位图
    private val bitmapBg = BitmapFactory.decodeResource(resources, R.drawable.bar_bg)
    private val bitmapBar = BitmapFactory.decodeResource(resources, R.drawable.bar_bar)
    /**
     * Scaled to the view width, this bitmap's height becomes the knob height used for every offset
     * below.
     */
    private val bitmapBt = BitmapFactory.decodeResource(resources, R.drawable.bar_bt)

    //画笔
    private val textPaint = TextPaint(Paint.LINEAR_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    //最小值
    private var min = -12

    //最大值
    private var max = 12

    //每一格的间隔
    private var interval = 12F

    //初始值
    private var value = 12

    //手指位置
    private var fingerPrint = Float.MIN_VALUE

    //监听器
    private var listener: OnValueListener? = null

    init {
        textPaint.color = Color.parseColor("#686868")
    }

    //设置最小最大值
    fun setRange(mi: Int, ma: Int) {
        min = mi
        max = ma
        // Before the first layout width and height are 0, so this interval is 0 until onMeasure
        // computes it from the real size.
        val t = bitmapBt.height.toFloat() * width / bitmapBt.width
        val h = height
        interval = (h - t) / (abs(mi) + abs(ma))
        invalidate()
    }

    //设置值
    fun setValue(v: Int) {
        // Example with max 12: setValue(12) gives value 0 (knob at top) and setValue(-12) gives 24
        // (knob at bottom).
        value = max - v
        val h = bitmapBt.height.toFloat() * width / bitmapBt.width / 2
        // Example: height 500 and knob height 20 give interval 20, so value 24 puts the knob
        // centre at 24*20 + 10 = 490.
        fingerPrint = interval * value + h
        invalidate()
    }

    //设置监听器
    fun setOnValueListener(onValueListener: OnValueListener) {
        listener = onValueListener
    }

    //重写绘制
    override fun onDraw(canvas: Canvas?) {
        //赋默认值
        if (fingerPrint == Float.MIN_VALUE) {
            // Float.MIN_VALUE marks a knob that setValue, a touch or a measure pass has not yet
            // placed; it is then centred.
            fingerPrint = height / 2F
        }
        //背景
        canvas?.drawBitmap(
            bitmapBg,
            Rect(0, 0, bitmapBg.width, bitmapBg.height),
            Rect(0, 0, width, height),
            bitmapPaint
        )
        //条
        canvas?.drawBitmap(
            bitmapBar,
            Rect(
                0,
                (bitmapBar.height * (fingerPrint / height)).toInt(),
                bitmapBar.width,
                bitmapBar.height
            ),
            Rect(
                0,
                (height * (fingerPrint / height)).toInt(),
                width,
                height
            ),
            bitmapPaint
        )
        //bt
        canvas?.drawBitmap(
            bitmapBt,
            Rect(0, 0, bitmapBt.width, bitmapBt.height),
            Rect(
                0,
                fingerPrint.toInt() - (bitmapBt.height.toFloat() * width / bitmapBt.width).toInt() / 2,
                width,
                (bitmapBt.height.toFloat() * width / bitmapBt.width).toInt() / 2 + fingerPrint.toInt()
            ),
            bitmapPaint
        )
        // The text size and baseline scale with the height, and the label stays at x 0 near
        // mid-height wherever the knob is.
        textPaint.textSize = height / 25F
        //文字
        canvas?.drawText(
            "${max - value}",
            0F,
            height / 2F + (height / 50F),
            textPaint
        )
    }

    //解析触摸方法
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val dy = event!!.y
        when (event.action) {
            // DOWN only moves the knob to the finger; MOVE recomputes the step index, and UP snaps
            // to whatever index MOVE last stored.
            MotionEvent.ACTION_DOWN -> {
                //运到指定位置
                this.fingerPrint = dy
                //绘制
                invalidate()
            }
            // The knob centre is held between half the knob height and the height minus half of
            // it, the band that steps 0..|min|+|max| span.
            MotionEvent.ACTION_MOVE -> {
                //移动bar位置
                if (dy < (bitmapBt.height.toFloat() * width / bitmapBt.width).toInt() / 2) {
                    this.fingerPrint = bitmapBt.height.toFloat() * width / bitmapBt.width / 2
                } else if (dy > height - (bitmapBt.height.toFloat() * width / bitmapBt.width).toInt() / 2) {
                    this.fingerPrint =
                        height - bitmapBt.height.toFloat() * width / bitmapBt.width / 2
                } else {
                    this.fingerPrint = dy
                }
                //换算成最近的刻度
                val i =
                    ((fingerPrint - bitmapBt.height.toFloat() * width / bitmapBt.width / 2) / interval).roundToInt()
                // Example with interval 20 and half knob 10: y 255 gives (255-10)/20 = 12.25,
                // rounded to 12 and shown as max - 12 = 0; vibration fires only when the index
                // changes.
                if (i != value) {
                    value = i
                    VibratorUtil.vibrator(context, 30)
                }
                //绘制
                invalidate()
            }
            // The listener gets one call per gesture, on release, already converted back to the
            // min..max range.
            MotionEvent.ACTION_UP -> {
                //吸附到刻度位置
                fingerPrint =
                    interval * value + bitmapBt.height.toFloat() * width / bitmapBt.width / 2
                //回调值
                listener?.value(max - value, this)
                //绘制
                invalidate()
            }
        }
        // Returning true for every event keeps the MOVE and UP events of a gesture that starts
        // here coming to this view.
        return true
    }

    //测量
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //测量
        var w = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            w = 400
            h = 200
        } else if (widthMode == MeasureSpec.AT_MOST) {//宽度包裹内容
            w = (h.toFloat() * bitmapBg.width / bitmapBg.height).toInt() //根据高度得到宽度
        } else if (heightMode == MeasureSpec.AT_MOST) {//高度包裹内容
            h = (bitmapBg.height.toFloat() * w / bitmapBg.width).toInt()//根据宽度得到高度
        }
        ZLY.Log(TAG,"w: $w h: $h")
        //限制最大高度
        if (h > 1080) {
            // This cap also overrides an EXACTLY height, so the measured size can differ from the
            // size the parent asked for.
            h = 761
            w = (h.toFloat() * bitmapBg.width / bitmapBg.height).toInt()
        }
        //每一格的间隔
        val t = bitmapBt.height.toFloat() * w / bitmapBt.width
        // This recomputes interval from the final w and h, which replaces any value set by
        // setRange, and places a knob set before measuring at its value.
        interval = (h - t) / (abs(min) + abs(max))
        if (fingerPrint != Float.MIN_VALUE) fingerPrint = interval * value + t / 2
        //解决各种测量
        setMeasuredDimension(w, h)
    }

    //定义接口
    interface OnValueListener {
        //回调值
        fun value(v: Int, dragView: EQBar)
    }

    companion object {
        val TAG = "EQBar"
    }

}
