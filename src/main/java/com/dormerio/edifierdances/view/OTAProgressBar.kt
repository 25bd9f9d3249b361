/*
 * A horizontal pill-shaped progress bar: a dark rounded background fills the view, with an inset
 * orange gradient over progress percent of the width. Setting progress redraws, and onDraw builds
 * a new gradient on each pass so its colour stops stretch with the fill.
 */
package com.dormerio.edifierdances.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class OTAProgressBar @JvmOverloads constructor(
    private val ct: Context,
    var attrs: AttributeSet? = null,
    var defStyleAttr: Int = -1
) : View(ct, attrs, defStyleAttr) {

    //画笔
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    //进度

    //进度条
    val colors = intArrayOf(
        Color.parseColor("#bd6f24"),
        Color.parseColor("#e2852b"),
        Color.parseColor("#e2852b"),
        Color.parseColor("#ffac5a")
    )
    /**
     * The stops pair one to one with colors, so both arrays must keep the same length; they sit at
     * 0, 8%, 92% and 100% of the filled length.
     */
    val p = floatArrayOf(
        0f, 0.08f, 0.92f, 1.0f
    )

    init {
        bgPaint.color = Color.parseColor("#252325")
    }

    var progress = 0
        set(p) {
        field = p
        invalidate()
    }

    //重写绘制内容
    override fun onDraw(canvas: Canvas?) {
        // Example: width 500 and progress 40 run the gradient from x 0 to 200 and the fill from x
        // 4 to 196, leaving a 4px dark margin.
        val shader = LinearGradient(
            0f, 0f, measuredWidth * progress / 100F, 0f,
            colors,  //这里的色值是从colors数组中取值使用的
            p,  //各颜色在渐变中的相对位置从p数组中取值
            Shader.TileMode.CLAMP
        )
        progressPaint.shader = shader
        //绘制外框
        canvas!!.drawRoundRect(
            RectF(
                0F,
                0F,
                measuredWidth.toFloat(),
                measuredHeight.toFloat()
            ),
            height / 2F,
            height / 2F,
            bgPaint
        )
        //绘制进度
        canvas.drawRoundRect(
            RectF(
                4F,
                4F,
                measuredWidth * progress / 100F - 4,
                measuredHeight - 4F
            ),
            height / 2F,
            height / 2F,
            progressPaint
        )
    }

}
