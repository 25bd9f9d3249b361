/*
 * A text view sized by its background image rather than its text. At construction the background
 * is rendered once into a bitmap, and onMeasure uses that bitmap's aspect ratio to set whichever
 * dimension is not given exactly.
 */
package com.dormerio.edifierdances.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class MyTextView @JvmOverloads constructor(
    private val ct: Context,
    var attrs: AttributeSet? = null,
    var defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(ct, attrs, defStyleAttr) {

    //bg
    private val bitmapBg = drawableToBitmap(this.background)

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
        } else if (widthMode != MeasureSpec.EXACTLY) {//宽度包裹内容
            // Example: a 300x100 background with a height of 60 gives a width of 180; the text
            // plays no part, since super.onMeasure is never called.
            w = (h.toFloat() * bitmapBg.width / bitmapBg.height).toInt() //根据高度得到宽度
        } else if (heightMode != MeasureSpec.EXACTLY) {//高度包裹内容
            h = (bitmapBg.height.toFloat() * w / bitmapBg.width).toInt()//根据宽度得到高度
        }
        //解决各种测量
        setMeasuredDimension(w, h)
    }

    //drawable转位图
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // The background must be non-null with positive intrinsic width and height, because
        // createBitmap rejects sizes of zero or below.
        val bitmap =
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            )
        val canvas = Canvas(bitmap)
        // The bounds match the bitmap so the drawable fills it exactly; an opaque drawable gets
        // RGB_565, which has no alpha channel.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return bitmap
    }

}
