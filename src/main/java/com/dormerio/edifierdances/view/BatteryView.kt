/*
 * Draws a battery gauge from four bitmaps: a background stretched over the whole view, one cell
 * per level unit stacked upward, and an overlay strip on the right edge. setLevel stores the count
 * and asks for a redraw. onMeasure sets itemHeight to one twelfth of the height, and onDraw places
 * every cell with it, so cells only land correctly after a measure pass.
 */
package com.dormerio.edifierdances.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.dormerio.edifierdances.R

/**
 * @描述 电池电量条
 */
class BatteryView @JvmOverloads constructor(
    private val ct: Context,
    var attrs: AttributeSet? = null,
    var defStyleAttr: Int = -1
) : View(ct, attrs, defStyleAttr) {

    //画笔
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    //位图
    private val batteryBg = BitmapFactory.decodeResource(resources, R.mipmap.battery_bt)
    /**
     * Cells use this bitmap while the level is below 3 and batteryItem1 from 3 upward; batteryL is
     * drawn last, over the cells.
     */
    private val batteryItem0 = BitmapFactory.decodeResource(resources, R.mipmap.battery_item0)
    private val batteryItem1 = BitmapFactory.decodeResource(resources, R.mipmap.battery_item1)
    private val batteryL = BitmapFactory.decodeResource(resources, R.mipmap.battery_l)

    //格子高度
    private var itemHeight: Float = 0F

    //设置电池
    fun setLevel(i: Int) {
        // The value is not clamped; a level of 0 or less makes the cell loops empty, so only the
        // background and the overlay are drawn.
        level = i
        invalidate()
    }

    private var level = 0

    //重写测量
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
            // Example: a 100x200 background with a height of 600 gives a width of 300, keeping the
            // bitmap's aspect ratio.
            w = (h.toFloat() * batteryBg.width / batteryBg.height).toInt() //根据高度得到宽度
        } else if (heightMode == MeasureSpec.AT_MOST) {//高度包裹内容
            h = (batteryBg.height.toFloat() * w / batteryBg.width).toInt()//根据宽度得到高度
        }
        //格子高度
        itemHeight = h / 12F
        //解决各种测量
        setMeasuredDimension(w, h)
    }

    //重写绘制内容
    override fun onDraw(canvas: Canvas?) {
        canvas?.drawBitmap(
            batteryBg,
            Rect(0, 0, batteryBg.width, batteryBg.height),
            Rect(0, 0, width, height),
            paint
        )

        // The save and the restore at the end wrap the upward shift, so it moves the cells and the
        // overlay but not the background drawn before it.
        canvas?.save()
        //把画布向上移动一个表格的高度
        canvas?.translate(0F, -1 * itemHeight)
        if (level < 3) {//电量底于30%
            // Cell i spans rows 12-i to 13-i, then the shift lifts it one row; with height 600
            // (itemHeight 50), cell 1 lands at y 500..550 and cell 2 at 450..500.
            for (i in 1..level) {
                canvas?.drawBitmap(
                    batteryItem0,
                    Rect(0, 0, batteryItem0.width, batteryItem0.height),
                    Rect(
                        0,
                        ((12 - i) * itemHeight).toInt(),
                        width,
                        ((12 - i) * itemHeight + itemHeight).toInt()
                    ),
                    paint
                )
            }
        } else {//电量大于30%
            for (i in 1..level) {
                canvas?.drawBitmap(
                    batteryItem1,
                    Rect(0, 0, batteryItem1.width, batteryItem1.height),
                    Rect(
                        0,
                        ((12 - i) * itemHeight).toInt(),
                        width,
                        ((12 - i) * itemHeight + itemHeight).toInt()
                    ),
                    paint
                )
            }
        }
        // The overlay keeps its own pixel width; the shift also lifts its top and bottom, so with
        // itemHeight 50 and height 600 it covers y 50..550.
        canvas?.drawBitmap(
            batteryL,
            Rect(0, 0, batteryL.width, batteryL.height),
            Rect(width - batteryL.width, (2 * itemHeight).toInt(), width, height),
            paint
        )
        canvas?.restore()
    }

}
