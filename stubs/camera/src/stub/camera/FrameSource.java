/*
 * Stand-in for the camera hardware under Robolectric (test scope): what the cameras of Cameras
 * "see". Not part of the app.
 *
 * Frames are pictures of the scene as a person in front of the device sees it, upright on the
 * screen (not mirrored). Cameras renders each one as the sensor delivers it: turned by the sensor
 * orientation against the display, scaled to cover the ImageReader's size (centre-cropped when the
 * aspect ratios differ) and JPEG-encoded.
 *
 * Every tick of a streaming camera takes the next frame:
 *  - bitmaps set by a test (setFrames) are delivered in order, then the last one again and again;
 *  - otherwise, when the system property camera.frames (or the environment variable CAMERA_FRAMES)
 *    names a folder, its image files (.jpg, .jpeg, .png) in name order, looping;
 *  - otherwise a plain dark frame (no face), so the preview runs.
 * The frames belong to one test: a new test starts again from the defaults.
 */
package stub.camera;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FrameSource {
    private static final String FOLDER_PROPERTY = "camera.frames";
    private static final String FOLDER_ENV = "CAMERA_FRAMES";
    /** The colour of the frame delivered when no frames are set. */
    static final int DARK = Color.rgb(24, 24, 28);

    private static final int JPEG_QUALITY = 90;

    private FrameSource() {
    }

    // ---------------------------------------------------------------- test-facing API

    /** Frames (JPEG-encoded when delivered), in order from the next tick on. */
    public static synchronized void setFrames(Bitmap... bitmaps) {
        State s = state();
        s.explicit = Arrays.asList(bitmaps);
        s.nextIndex = 0;
        s.decoded.clear();
    }

    // ---------------------------------------------------------------- Cameras' side

    /** One frame: a Bitmap or an image File (null = the dark frame). */
    static final class Frame {
        final Object source;
        private Bitmap bitmap;
        /** The last JPEG made of this frame and the size/turn it was made for. */
        String jpegKey;
        byte[] jpeg;

        Frame(Object source) {
            this.source = source;
        }

        synchronized Bitmap bitmap() {
            if (bitmap == null && source != null) bitmap = decode(source);
            return bitmap;
        }
    }

    /** The next frame: set frames repeat the last one, the folder's loop. */
    static synchronized Frame next() {
        State s = state();
        List<?> frames = s.frames();
        if (frames.isEmpty()) return s.dark;
        int index = s.nextIndex;
        if (index >= frames.size()) index = s.explicit != null ? frames.size() - 1 : 0;
        s.nextIndex = index + 1;
        Frame frame = s.decoded.get(index);
        if (frame == null) {
            frame = new Frame(frames.get(index));
            s.decoded.put(index, frame);
        }
        return frame;
    }

    /** The frame as the sensor delivers it into a width x height JPEG reader. */
    static byte[] jpeg(Frame frame, int width, int height, int angle) {
        String key = width + "x" + height + "@" + angle;
        synchronized (frame) {
            if (frame.jpegKey != null && frame.jpegKey.equals(key)) return frame.jpeg;
        }
        byte[] jpeg = encode(raw(frame, width, height, angle));
        synchronized (frame) {
            frame.jpegKey = key;
            frame.jpeg = jpeg;
        }
        return jpeg;
    }

    /**
     * The frame as the sensor sees it: the upright picture turned counter-clockwise by angle (the
     * turn the viewer must undo clockwise), scaled to cover width x height, centred.
     */
    static Bitmap raw(Frame frame, int width, int height, int angle) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap scene = frame.bitmap();
        if (scene == null) {
            out.eraseColor(DARK);
            return out;
        }
        boolean quarter = angle % 180 != 0;
        float turnedWidth = quarter ? scene.getHeight() : scene.getWidth();
        float turnedHeight = quarter ? scene.getWidth() : scene.getHeight();
        float scale = Math.max(width / turnedWidth, height / turnedHeight);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-scene.getWidth() / 2f, -scene.getHeight() / 2f);
        matrix.postRotate(-angle);
        matrix.postScale(scale, scale);
        matrix.postTranslate(width / 2f, height / 2f);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(scene, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * What a preview surface shows of a raw frame in the device's natural orientation: turned
     * clockwise by the sensor orientation, and mirrored for a front camera (as the camera service
     * sets the preview's buffer transform).
     */
    static Bitmap preview(Bitmap raw, int sensorOrientation, boolean front) {
        boolean quarter = sensorOrientation % 180 != 0;
        int width = quarter ? raw.getHeight() : raw.getWidth();
        int height = quarter ? raw.getWidth() : raw.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-raw.getWidth() / 2f, -raw.getHeight() / 2f);
        matrix.postRotate(sensorOrientation);
        if (front) matrix.postScale(-1f, 1f);
        matrix.postTranslate(width / 2f, height / 2f);
        new Canvas(out).drawBitmap(raw, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static Bitmap decode(Object source) {
        if (source instanceof Bitmap) return (Bitmap) source;
        // Read with java.nio: BitmapFactory.decodeFile closes its stream through a Robolectric
        // interceptor that needs java.io opened to it on JDK 17.
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(((File) source).toPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read frame " + source, e);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IllegalArgumentException("not a decodable image: " + source);
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    private static List<File> folderFiles(File folder) {
        File[] files = folder.listFiles((dir, name) -> {
            String n = name.toLowerCase(Locale.ROOT);
            return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
        });
        if (files == null) throw new IllegalArgumentException("not a folder: " + folder);
        if (files.length == 0) throw new IllegalArgumentException("no .jpg/.jpeg/.png files in " + folder);
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return Arrays.asList(files);
    }

    private static State current;

    private static State state() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) current = new State(app);
        return current;
    }

    private static final class State {
        final Application app;
        final Frame dark = new Frame(null);
        /** Frames set by the test, or null (then the folder property, else the dark frame). */
        List<Bitmap> explicit;
        List<File> fromFolder;
        int nextIndex;
        /** Decoded frames by index; a small cache, as a folder may hold many. */
        final Map<Integer, Frame> decoded = new LinkedHashMap<Integer, Frame>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Frame> eldest) {
                return size() > 8;
            }
        };

        State(Application app) {
            this.app = app;
        }

        List<?> frames() {
            if (explicit != null) return explicit;
            if (fromFolder == null) {
                String folder = System.getProperty(FOLDER_PROPERTY);
                if (folder == null || folder.isEmpty()) folder = System.getenv(FOLDER_ENV);
                fromFolder = folder == null || folder.isEmpty()
                        ? Collections.emptyList() : folderFiles(new File(folder));
            }
            return fromFolder;
        }
    }
}
