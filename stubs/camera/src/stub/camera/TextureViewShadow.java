/*
 * Stand-in for the camera hardware under Robolectric (test scope): a shadow of
 * android.view.TextureView, registered in src/test/resources/robolectric.properties (it extends
 * Robolectric's ShadowTextureView). Not part of the app.
 *
 * Robolectric has no hardware rendering, so a TextureView never gets its SurfaceTexture (made on a
 * device by the first hardware draw) and never becomes available. Here, once the view is attached
 * and laid out with a non-zero size, a SurfaceTexture is made on the next main-looper turn (where a
 * device's first draw would be): isAvailable() is then true, getSurfaceTexture() returns it and the
 * SurfaceTextureListener gets onSurfaceTextureAvailable(texture, width, height); later size changes
 * and the release on detach go through the framework's own code. When the camera stand-in streams
 * to a Surface made from that SurfaceTexture, the latest frame is drawn by draw(Canvas), through the
 * view's transform (setTransform), so a screenshot shows the preview.
 */
package stub.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {
    /** The TextureViews that were given a SurfaceTexture here, by that texture. */
    private static final Map<SurfaceTexture, WeakReference<TextureView>> views =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private TextureView realView;

    private boolean availabilityPosted;
    private volatile Bitmap preview;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realView).onAttachedToWindow();
        makeAvailableSoon();
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, realView).onSizeChanged(width, height, oldWidth, oldHeight);
        makeAvailableSoon();
    }

    @Implementation
    public void draw(Canvas canvas) {
        reflector(TextureViewReflector.class, realView).draw(canvas);
        Bitmap frame = preview;
        if (frame == null || !realView.isAvailable()) return;
        Matrix transform = realView.getTransform(null);
        canvas.save();
        canvas.concat(transform);
        canvas.drawBitmap(frame, null, new Rect(0, 0, realView.getWidth(), realView.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /** The camera wrote a frame (natural orientation) to this surface: show it if it is a TextureView's. */
    static void showPreview(Surface surface, Bitmap frame) {
        String name = ReflectionHelpers.getField(surface, "mName");
        if (name == null) return;
        List<Map.Entry<SurfaceTexture, WeakReference<TextureView>>> entries;
        synchronized (views) {
            entries = new ArrayList<>(views.entrySet());
        }
        for (Map.Entry<SurfaceTexture, WeakReference<TextureView>> entry : entries) {
            if (!name.equals(entry.getKey().toString())) continue;
            TextureView view = entry.getValue().get();
            if (view == null || view.getSurfaceTexture() != entry.getKey()) continue;
            TextureViewShadow shadow = Shadow.extract(view);
            shadow.preview = frame;
            view.postInvalidate();
        }
    }

    private void makeAvailableSoon() {
        if (availabilityPosted || !ready()) return;
        availabilityPosted = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            availabilityPosted = false;
            if (!ready()) return;
            TextureViewReflector view = reflector(TextureViewReflector.class, realView);
            SurfaceTexture texture = new SurfaceTexture(false);
            int width = realView.getWidth();
            int height = realView.getHeight();
            texture.setDefaultBufferSize(width, height);
            view.setSurface(texture);
            views.put(texture, new WeakReference<>(realView));
            TextureView.SurfaceTextureListener listener = view.getListener();
            if (listener != null) listener.onSurfaceTextureAvailable(texture, width, height);
        });
    }

    private boolean ready() {
        return realView.isAttachedToWindow() && realView.getWidth() > 0 && realView.getHeight() > 0
                && reflector(TextureViewReflector.class, realView).getSurface() == null;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Direct
        void draw(Canvas canvas);

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture texture);

        @Accessor("mListener")
        TextureView.SurfaceTextureListener getListener();
    }
}
