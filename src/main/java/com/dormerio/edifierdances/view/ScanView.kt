/*
 * Draws a looping scan animation centred in the view. Three blurred circles grow by 2.5 px and
 * fade by 0.5 alpha each frame, and each restarts small once it has faded out. Two ring bitmaps
 * turn in opposite directions around a still centre bitmap. onMeasure must run before onDraw,
 * because onDraw dereferences the scaled bitmaps that onMeasure builds. Each draw schedules the
 * next frame 20 ms later.
 */
package com.dormerio.edifierdances.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.dormerio.edifierdances.R

class ScanView @JvmOverloads constructor(
        private val ct: Context,
        var attrs: AttributeSet? = null,
        var defStyleAttr: Int = -1
) : View(ct, attrs, defStyleAttr) {
    private var bt: Bitmap? = null
    private var bt0: Bitmap? = null
    private var bt1: Bitmap? = null
    /**
     * Circle radii, set in onMeasure to 1/16, 1/6 and 1/3 of the width and then grown in every
     * onDraw.
     */
    private var r1 = 0f
    private var r2 = 0f
    private var r3 = 0f
    private var rotate = 0f //中心图片旋转角度
    private val cPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Staggered start alphas keep the three circles out of phase; alpha1 reaches -0.5 after 181
     * frames and resets.
     */
    private var alpha1 = 90f
    private var alpha2 = 60f
    private var alpha3 = 30f
    /**
     * Decoded once at construction; onMeasure derives the scaled copies bt1, bt0 and bt from
     * these.
     */
    private var bitmap1 = BitmapFactory.decodeResource(resources, R.mipmap.scan_bt_bg1)
    private var bitmap0 = BitmapFactory.decodeResource(resources, R.mipmap.scan_bt_bg0)
    private var bitmap = BitmapFactory.decodeResource(resources, R.mipmap.scan_bt)
    private val matrix = Matrix()

    init {
        cPaint.color = Color.parseColor("#FF9630")
        cPaint.maskFilter = BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var wdSpec = MeasureSpec.getSize(widthMeasureSpec)
        var htSpec = MeasureSpec.getSize(heightMeasureSpec)
        val wdMode = MeasureSpec.getMode(widthMeasureSpec)
        val htMode = MeasureSpec.getMode(heightMeasureSpec)
        val rectSide: Int
        // When both sides are AT_MOST, the view is a fixed 400 px square. When only one is, it
        // copies the other side. Exact specs are kept as given.
        if (wdMode == MeasureSpec.AT_MOST && htMode == MeasureSpec.AT_MOST) {
            rectSide = 400
            wdSpec = rectSide
            htSpec = wdSpec
        } else if (wdMode == MeasureSpec.AT_MOST) {
            wdSpec = htSpec
        } else if (htMode == MeasureSpec.AT_MOST) {
            htSpec = wdSpec
        }
        setMeasuredDimension(wdSpec, htSpec)
        r1 = wdSpec / 16f
        r2 = wdSpec / 6f
        r3 = wdSpec / 3f

        // The larger ratio makes bitmap1 cover a third of the view on both axes. For a 400 px view
        // and a 200x100 bitmap: 133.3/200 = 0.67 and 133.3/100 = 1.33, so the scale is 1.33,
        // applied to all three bitmaps.
        val scaleW = wdSpec / 3f / bitmap1.width
        val scaleH = htSpec / 3f / bitmap1.height
        val scale = scaleW.coerceAtLeast(scaleH)
        matrix.setScale(scale, scale)

        bt1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.width, bitmap1.height, matrix, false)
        bt0 = Bitmap.createBitmap(bitmap0, 0, 0, bitmap0.width, bitmap0.height, matrix, false)
        bt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    override fun onDraw(canvas: Canvas?) {
        // A faded circle restarts at width/18 with alpha 100, so pulses seem to re-emit from the
        // centre.
        if (alpha1 < 0f) {
            alpha1 = 100f
            r1 = width / 18f
        }
        if (alpha2 < 0f) {
            alpha2 = 100f
            r2 = width / 18f
        }
        if (alpha3 < 0f) {
            alpha3 = 100f
            r3 = width / 18f
        }
        cPaint.alpha = alpha1.toInt()
        canvas?.drawCircle(width / 2f, height / 2f, r1, cPaint)
        cPaint.alpha = alpha2.toInt()
        canvas?.drawCircle(width / 2f, height / 2f, r2, cPaint)
        cPaint.alpha = alpha3.toInt()
        canvas?.drawCircle(width / 2f, height / 2f, r3, cPaint)
        alpha1 -= 0.5f
        alpha2 -= 0.5f
        alpha3 -= 0.5f
        r1 += 2.5f
        r2 += 2.5f
        r3 += 2.5f

        //绘制中心外边图片（正向旋转）
        canvas?.save()
        canvas?.translate(width / 2f, height / 2f)
        canvas?.rotate(rotate, 0f, 0f)
        canvas?.drawBitmap(bt0!!, -bt0!!.width / 2f, -bt0!!.height / 2f, bitmapPaint)
        // Rotate climbs from 0 by 2, so it equals exactly 360 after 180 frames and wraps.
        if (rotate == 360f) {
            rotate = 0f
        }
        canvas?.restore()

        //绘制中心外边图片（反向旋转）
        canvas?.save()
        canvas?.translate(width / 2f, height / 2f)
        // The same angle negated makes bt1 spin opposite to bt0.
        canvas?.rotate(-rotate, 0f, 0f)
        canvas?.drawBitmap(bt1!!, -bt1!!.width / 2f, -bt1!!.height / 2f, bitmapPaint)
        if (rotate == -360f) {
            rotate = 0f
        }
        rotate += 2
        canvas?.restore()

        //绘制中心图片
        canvas?.save()
        canvas?.translate(width / 2f, height / 2f)
        canvas?.drawBitmap(bt!!, -bt!!.width / 2f, -bt!!.height / 2f, bitmapPaint)
        canvas?.restore()

        // Requests the next frame after 20 ms, so the animation runs for as long as the view keeps
        // drawing.
        postInvalidateDelayed(20)
    }

}
