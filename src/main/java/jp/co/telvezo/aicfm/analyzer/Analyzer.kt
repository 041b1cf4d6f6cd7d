/*
 * Runs image analysis on its own thread: analyze hands over a bitmap, and run passes it to the
 * current Pepiline and sends the result list, with the time taken in milliseconds, to the
 * callback. A SynchronousQueue holds no items, so it accepts a bitmap only while the thread is
 * waiting in take, and no frames build up. Locking on mRequested stops setPepiline from swapping
 * or closing the Pepiline while a run is in progress.
 */
package jp.co.telvezo.aicfm.analyzer

import android.graphics.Bitmap
import android.os.SystemClock
import java.util.concurrent.SynchronousQueue
import jp.co.telvezo.aicfm.pepi.Pepiline
import jp.co.telvezo.aicfm.pepi.data.PepiDataList

class Analyzer(private val mCallback: Analyzer.Callback) : Thread() {
    class Result(var result: PepiDataList, var processingMillis: Long)

    private val mRequested = SynchronousQueue<Bitmap>()
    private var mPepiline: Pepiline? = null

    fun setPepiline(pepiline: Pepiline) {
        synchronized(mRequested) {
            if (mPepiline != null)
                mPepiline!!.close()
            this.mPepiline = pepiline
        }
    }

    fun analyze(input: Bitmap) {
        // offer returns false at once when the worker is busy, so the frame is dropped and stays
        // with the caller.
        mRequested.offer(input)
    }

    override fun run() {
        try {
            while (true) {
                if (Thread.interrupted())
                    break
                val image = mRequested.take()
                // With no Pepiline set, the frame is recycled here and never reaches the callback.
                if (mPepiline == null) {
                    image.recycle()
                    continue
                }

                var r: PepiDataList
                var duration: Long
                synchronized(mRequested) {
                    val t0 = SystemClock.uptimeMillis()
                    r = mPepiline!!.run(image)
                    duration = SystemClock.uptimeMillis() - t0
                }

                // Runs on the analyzer thread, outside the lock, with the same bitmap that was
                // analysed.
                mCallback.analyzeCallback(image, Result(r, duration))
            }
        } catch (e: InterruptedException) {
            // Interrupted while waiting: stop the loop
        }

        // Reached after an interrupt, either from the flag check or from take throwing; the
        // Pepiline, if one was set, is then closed on this thread.
        mPepiline?.close()
        mPepiline = null
    }

    interface Callback {
        fun analyzeCallback(bitmap: Bitmap, result: Result)
    }
}
