/*
 * A TextureView that keeps the aspect ratio given to setAspectRatio: onMeasure shrinks one side
 * so the view fits inside the space offered with that ratio. Before setAspectRatio is called, or
 * with a zero ratio, it takes the whole space.
 */
package jp.co.telvezo.aicfm.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class AutoFitTextureView : TextureView {

    private var ratioWidth = 0
    private var ratioHeight = 0

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {}

    /**
     * Only the ratio of the two values matters, so 4x3 and 640x480 give the same size. Negative
     * values throw IllegalArgumentException.
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        if (ratioWidth == width && ratioHeight == height) {
            return
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else if (width < height * ratioWidth / ratioHeight) {
            // Width-bound: e.g. 1080x1920 offered with 3:4 gives 1080x1440.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth)
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height)
        }
    }
}
