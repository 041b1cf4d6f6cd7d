/*
 * Stand-in for the camera hardware under Robolectric (test scope): a shadow of
 * android.media.ImageReader, registered in src/test/resources/robolectric.properties. Not part of
 * the app.
 *
 * Robolectric's own ImageReader shadows never get frames from a camera. This one replaces them:
 * getSurface() is a ReaderSurface that the camera stand-in (Cameras) recognises among a capture
 * request's targets; each frame the camera writes is queued (at most maxImages waiting, the oldest
 * dropped) and the reader's OnImageAvailableListener is told through the framework's own
 * ImageReader.postEventFromNative, i.e. on the listener's handler or executor.
 * acquireNextImage / acquireLatestImage hand out the queued frames as JpegImage (at most maxImages
 * at once, IllegalStateException beyond, as on a device); Image.close() gives one back; close()
 * closes the reader and every image it handed out.
 */
package stub.camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@Implements(value = ImageReader.class, isInAndroidSdk = false)
public class ImageReaderShadow {
    @RealObject
    private ImageReader realReader;

    private final Object lock = new Object();
    private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();
    private final List<JpegImage> acquired = new ArrayList<>();
    private ReaderSurface surface;
    private boolean closed;

    /** The reader's surface: what a capture request targets to have frames written here. */
    static final class ReaderSurface extends Surface {
        final ImageReaderShadow reader;

        ReaderSurface(ImageReaderShadow reader) {
            this.reader = reader;
        }
    }

    @Implementation
    protected Surface nativeGetSurface() {
        synchronized (lock) {
            if (surface == null) surface = new ReaderSurface(this);
            return surface;
        }
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (lock) {
            checkOpen();
            if (waiting.isEmpty()) return null;
            checkRoom();
            return hand(waiting.poll());
        }
    }

    @Implementation
    protected Image acquireNextImageNoThrowISE() {
        synchronized (lock) {
            if (closed || waiting.isEmpty() || acquired.size() >= realReader.getMaxImages()) return null;
            return hand(waiting.poll());
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (lock) {
            checkOpen();
            if (waiting.isEmpty()) return null;
            checkRoom();
            byte[] latest = null;
            while (!waiting.isEmpty()) latest = waiting.poll();
            return hand(latest);
        }
    }

    @Implementation
    protected void close() {
        List<JpegImage> images;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            waiting.clear();
            images = new ArrayList<>(acquired);
            acquired.clear();
        }
        for (JpegImage image : images) image.invalidate();
        realReader.setOnImageAvailableListener(null, null);
        ReflectionHelpers.setField(realReader, "mIsReaderValid", false);
    }

    @Implementation
    protected void discardFreeBuffers() {
    }

    // ---------------------------------------------------------------- the camera's side

    int width() {
        return realReader.getWidth();
    }

    int height() {
        return realReader.getHeight();
    }

    /** The camera wrote a frame: queue it and tell the listener on its handler. */
    void deliver(byte[] jpeg) {
        synchronized (lock) {
            if (closed) return;
            while (waiting.size() >= Math.max(1, realReader.getMaxImages())) waiting.poll();
            waiting.add(jpeg);
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(realReader)));
    }

    void released(JpegImage image) {
        synchronized (lock) {
            acquired.remove(image);
        }
    }

    private JpegImage hand(byte[] jpeg) {
        JpegImage image = new JpegImage(this, jpeg, realReader.getImageFormat(), realReader.getWidth(),
                realReader.getHeight(), SystemClock.elapsedRealtimeNanos());
        acquired.add(image);
        return image;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("ImageReader is closed");
    }

    private void checkRoom() {
        int max = realReader.getMaxImages();
        if (acquired.size() >= max) {
            throw new IllegalStateException("maxImages (" + max + ") has already been acquired, call #close before acquiring more.");
        }
    }
}
