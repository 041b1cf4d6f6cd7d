/*
 * Draws detection overlays on top of another view: a box per person from the last result, rotated
 * by the person's angle, with age and sex labels when age is known. setInputSize must be called
 * first, because onDraw draws nothing while either input dimension is zero. setLayoutSize stores a
 * base view's bounds. setResult swaps in a new list and posts a task to the UI thread that copies
 * those bounds onto this view and then triggers a redraw.
 */
package jp.co.telvezo.aicfm.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.View
import jp.co.telvezo.aicfm.data.Person
import jp.co.telvezo.aicfm.util.logTag
import java.util.concurrent.ThreadLocalRandom

class FaceOverlayView : View {
    /**
     * Maps each tracking number to the colour it first got, so a tracked person keeps one box
     * colour across frames. Entries are never removed while the view exists.
     */
    private val knownPeople = HashMap<Long, Int>()

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {}

    private var people = ArrayList<Person>()
    private var processingMillis: Long = 0

    private var inputWidth: Int = 0 // 入力画像の幅
    private var inputHeight: Int = 0 // 入力画像の高さ

    private var mTop: Int = 0 // ベースのtop座標
    private var mBottom: Int = 0 // ベースのbottom座標
    private var mLeft: Int = 0 // ベースのleft座標
    private var mRight: Int = 0 // ベースのright座標

    private var ratio: Double = 0.toDouble() // 描画時座標補正用

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Guards the divisions below; nothing is drawn until setInputSize has supplied non-zero
        // sizes.
        if (inputWidth == 0 || inputHeight == 0) {
            return
        }

        // 幅と高さに合わせて比率を計算
        val scaleRatio: Float
        // Picks the axis that fits the input image inside the view with its aspect ratio kept. For
        // a 1080x1920 view and a 640x480 input, the integer product 1920*640/480 is 2560, and 1080
        // is less than that, so the scale is 1080/640 = 1.6875.
        if (this.width < this.height * inputWidth / inputHeight) {
            scaleRatio = width.toFloat() / inputWidth.toFloat()
        } else {
            scaleRatio = height.toFloat() / inputHeight.toFloat()
        }

        // オーバーレイの描画
        canvas.save()
        try {
            // After scaling, every coordinate below is in input-image pixels.
            canvas.scale(scaleRatio, scaleRatio)

            // 人物枠
            paint.strokeWidth = 3f
            // 年齢・性別
            paint.textSize = 48f
            paint.setARGB(255, 255, 0, 0)

            // Returning here still runs the finally block, so the save above is always balanced by
            // a restore.
            if (people.size == 0) {
                return
            }

            // 人物ごとの枠を描画
            val inactiveNo = 0L
            for (person in people) {
                val color: Int
                val trackingNo = person.trackingNo
                // Tracking number 0 is always drawn blue. An unseen number gets a random colour
                // with green fixed at 0 and red and blue each in 0..254.
                if (trackingNo == inactiveNo) {
                    color = Color.rgb(0, 0, 255)
                } else if (knownPeople.containsKey(trackingNo)) {
                    color = knownPeople[trackingNo]!!
                } else {
                    color = Color.rgb(
                        ThreadLocalRandom.current().nextInt(255),
                        0,
                        ThreadLocalRandom.current().nextInt(255)
                    )
                    knownPeople[trackingNo] = color
                }

                paint.style = Paint.Style.STROKE
                val left = person.x
                val top = person.y
                // Edges are inclusive, so x=10 and w=100 give right=109.
                val right = person.x + person.w - 1
                val bottom = person.y + person.h - 1
                // 矩形の中心を軸に回転
                val angle = person.angle
                val centerX = (left + right) / 2
                val centerY = (top + bottom) / 2

                Log.d(logTag, "***x1=" + left + ",x2=" + right + ",y1=" + top + ",y2=" + bottom + "***")

                canvas.save()
                try {
                    // Rotates about the box centre. The inner save/restore limits the rotation to
                    // this person, so the next box starts from the scaled-only canvas.
                    canvas.rotate(360 - angle, centerX.toFloat(), centerY.toFloat())

                    paint.color = color
                    canvas.drawLine(left.toFloat(), top.toFloat(), left.toFloat(), bottom.toFloat(), paint)
                    canvas.drawLine(left.toFloat(), bottom.toFloat(), right.toFloat(), bottom.toFloat(), paint)
                    canvas.drawLine(right.toFloat(), bottom.toFloat(), right.toFloat(), top.toFloat(), paint)
                    canvas.drawLine(right.toFloat(), top.toFloat(), left.toFloat(), top.toFloat(), paint)

                    // 人物情報表記

                    if (!java.lang.Float.isNaN(person.age)) {
                        // 文字表記色
                        paint.setARGB(255, 255, 0, 0)
                        // 文字塗りつぶし
                        paint.style = Paint.Style.FILL

                        // 年齢
                        val age = String.format("%.2f", person.age)
                        // Places the age inside the box at its top-left corner, with the sex label
                        // along the bottom edge.
                        drawTextLeftTop(canvas, age, left.toFloat(), top.toFloat(), paint)
                        // 性別
                        val sex = if (person.isMale()) "Male" else "Female"
                        drawTextLeftBottom(canvas, sex, left.toFloat(), bottom.toFloat(), paint)
                    }
                } finally {
                    canvas.restore()
                }
            }
        } finally {
            canvas.restore()
        }
    }

    /**
     * A single Rect is reused by every drawTextLeftTop call, so measuring allocates nothing during
     * onDraw.
     */
    private val textBounds = Rect()

    // 文字列の左上を指定座標に合わせて描く
    private fun drawTextLeftTop(canvas: Canvas, text: String, x: Float, y: Float, paint: Paint) {
        paint.getTextBounds(text, 0, text.length, textBounds)
        // drawText takes a baseline, so adding the measured text height puts the top of the glyphs
        // near y.
        canvas.drawText(text, x, y + textBounds.height(), paint)
    }

    // 文字列の左下を指定座標に合わせて描く
    private fun drawTextLeftBottom(canvas: Canvas, text: String, x: Float, y: Float, paint: Paint) {
        canvas.drawText(text, x, y, paint)
    }

    private val paint = Paint()

    /**
     * Can be called off the UI thread, since all view changes happen inside the posted task. The
     * list is kept by reference, not copied.
     */
    fun setResult(people: ArrayList<Person>, processingMillis: Long) {
        this.people = people
        this.processingMillis = processingMillis

        post(object : Runnable {
            override fun run() {
                // Realigns this view onto the bounds from setLayoutSize, so that method must run
                // before this task for the overlay to match the base view.
                if (top != mTop || left != mLeft || right != mRight || bottom != mBottom) {
                    top = mTop
                    bottom = mBottom
                    right = mRight
                    left = mLeft
                }
                invalidate()
            }
        })
    }

    fun setInputSize(width: Int, height: Int) {
        this.inputWidth = width
        this.inputHeight = height
    }

    fun setLayoutSize(baseView: View) {
        mTop = baseView.top
        mBottom = baseView.bottom
        mLeft = baseView.left
        mRight = baseView.right
    }

    // 描画時座標補正用の比率を設定
    fun setRatio(activityWidth: Int) {
        // Divides by the current inputWidth, so setInputSize must come first. With a width of 0
        // the double division yields Infinity or NaN instead of throwing.
        ratio = activityWidth.toDouble() / inputWidth.toDouble()
        Log.d(logTag, "***ratio=" + this.ratio)
    }
}
