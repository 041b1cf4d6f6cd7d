/*
 * Stand-in for the camera hardware under Robolectric (test scope): what the cameras of Cameras
 * "see". Not part of the app.
 *
 * Frames are pictures of the scene as a person in front of the device sees it, upright on the
 * screen (not mirrored). Cameras renders each one as the sensor delivers it: turned by the sensor
 * orientation against the display, scaled to cover the ImageReader's size (centre-cropped when the
 * aspect ratios differ) and JPEG-encoded. setSensorOriented(true) takes the frames as already in
 * the sensor's orientation: then they are only scaled (and a JPEG of exactly the reader's size is
 * passed on byte for byte).
 *
 * Every tick of a streaming camera takes the next frame:
 *  - frames set by a test (setFrames) are delivered in order; after the last one the AfterLast
 *    setting applies: REPEAT_LAST (default) keeps delivering the last frame, LOOP starts again at
 *    the first, STOP delivers nothing more (the reader gets no more images);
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FrameSource {
    /** What follows the last frame set by a test. */
    public enum AfterLast { REPEAT_LAST, LOOP, STOP }

    public static final String FOLDER_PROPERTY = "camera.frames";
    public static final String FOLDER_ENV = "CAMERA_FRAMES";
    /** The colour of the frame delivered when no frames are set. */
    public static final int DARK = Color.rgb(24, 24, 28);

    private static final int JPEG_QUALITY = 90;

    private FrameSource() {
    }

    // ---------------------------------------------------------------- test-facing API

    /** Frames as encoded images (JPEG or PNG bytes), delivered in order from the next tick on. */
    public static synchronized void setFrames(byte[]... encoded) {
        set(new ArrayList<Object>(Arrays.asList(encoded)), AfterLast.REPEAT_LAST);
    }

    /** Frames as bitmaps (JPEG-encoded when delivered), in order from the next tick on. */
    public static synchronized void setFrames(Bitmap... bitmaps) {
        set(new ArrayList<Object>(Arrays.asList(bitmaps)), AfterLast.REPEAT_LAST);
    }

    /** Frames as a list of byte[] (encoded images) and/or Bitmaps. */
    public static synchronized void setFrames(List<?> frames) {
        set(new ArrayList<Object>(frames), AfterLast.REPEAT_LAST);
    }

    /** The image files of a folder (.jpg, .jpeg, .png) in name order, looping. */
    public static synchronized void setFolder(File folder) {
        set(new ArrayList<Object>(folderFiles(folder)), AfterLast.LOOP);
    }

    /** What follows the last frame (set after setFrames / setFolder, which reset it). */
    public static synchronized void setAfterLast(AfterLast afterLast) {
        state().afterLast = afterLast;
    }

    /** true: the frames are already in the sensor's orientation and are only scaled. */
    public static synchronized void setSensorOriented(boolean sensorOriented) {
        state().sensorOriented = sensorOriented;
    }

    /** Back to the default: the camera.frames folder when set, else the dark frame. */
    public static synchronized void clear() {
        current = new State(RuntimeEnvironment.getApplication());
    }

    /** How many frames have been taken (one per tick of a streaming camera). */
    public static synchronized int framesDelivered() {
        return state().delivered;
    }

    /** The index in the set frames of the frame delivered last, or -1 (none yet, or the dark frame). */
    public static synchronized int lastFrameIndex() {
        return state().lastIndex;
    }

    // ---------------------------------------------------------------- Cameras' side

    /** One frame: a picture (null = the dark frame) with its index among the set frames. */
    static final class Frame {
        final int index;
        final Object source;
        final boolean sensorOriented;
        private Bitmap bitmap;
        /** The last JPEG made of this frame and the size/turn it was made for. */
        String jpegKey;
        byte[] jpeg;

        Frame(int index, Object source, boolean sensorOriented) {
            this.index = index;
            this.source = source;
            this.sensorOriented = sensorOriented;
        }

        synchronized Bitmap bitmap() {
            if (bitmap == null && source != null) bitmap = decode(source);
            return bitmap;
        }
    }

    /** The next frame, or null when the set frames are over and AfterLast is STOP. */
    static synchronized Frame next() {
        State s = state();
        List<Object> frames = s.frames();
        if (frames.isEmpty()) {
            s.delivered++;
            s.lastIndex = -1;
            return s.dark;
        }
        int index = s.nextIndex;
        if (index >= frames.size()) {
            switch (s.afterLast) {
                case STOP:
                    return null;
                case LOOP:
                    index = 0;
                    break;
                default:
                    index = frames.size() - 1;
            }
        }
        s.nextIndex = index + 1;
        s.delivered++;
        s.lastIndex = index;
        Frame frame = s.decoded.get(index);
        if (frame == null) {
            frame = new Frame(index, frames.get(index), s.sensorOriented);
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
        byte[] jpeg = null;
        if (frame.sensorOriented && frame.source instanceof byte[] && isJpeg((byte[]) frame.source)) {
            Bitmap b = frame.bitmap();
            if (b != null && b.getWidth() == width && b.getHeight() == height) jpeg = (byte[]) frame.source;
        }
        if (jpeg == null) jpeg = encode(raw(frame, width, height, angle));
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
        int turn = frame.sensorOriented ? 0 : angle;
        boolean quarter = turn % 180 != 0;
        float turnedWidth = quarter ? scene.getHeight() : scene.getWidth();
        float turnedHeight = quarter ? scene.getWidth() : scene.getHeight();
        float scale = Math.max(width / turnedWidth, height / turnedHeight);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-scene.getWidth() / 2f, -scene.getHeight() / 2f);
        matrix.postRotate(-turn);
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

    private static void set(List<Object> frames, AfterLast afterLast) {
        for (Object frame : frames) {
            if (!(frame instanceof byte[] || frame instanceof Bitmap || frame instanceof File)) {
                throw new IllegalArgumentException("a frame is a byte[] (encoded image), a Bitmap or a File: " + frame);
            }
        }
        State s = state();
        s.explicit = frames;
        s.afterLast = afterLast;
        s.nextIndex = 0;
        s.decoded.clear();
    }

    private static Bitmap decode(Object source) {
        Bitmap bitmap;
        if (source instanceof Bitmap) {
            bitmap = (Bitmap) source;
        } else if (source instanceof byte[]) {
            byte[] bytes = (byte[]) source;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            // Read with java.nio: BitmapFactory.decodeFile closes its stream through a Robolectric
            // interceptor that needs java.io opened to it on JDK 17.
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(((File) source).toPath());
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read frame " + source, e);
            }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (bitmap == null) throw new IllegalArgumentException("not a decodable image: " + source);
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    private static boolean isJpeg(byte[] bytes) {
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    private static List<File> folderFiles(File folder) {
        File[] files = folder.listFiles((dir, name) -> {
            String n = name.toLowerCase(Locale.ROOT);
            return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
        });
        if (files == null) throw new IllegalArgumentException("not a folder: " + folder);
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
        if (list.isEmpty()) throw new IllegalArgumentException("no .jpg/.jpeg/.png files in " + folder);
        return list;
    }

    private static State current;

    private static State state() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) current = new State(app);
        return current;
    }

    private static final class State {
        final Application app;
        final Frame dark = new Frame(-1, null, false);
        /** Frames set by the test, or null (then the folder property, else the dark frame). */
        List<Object> explicit;
        List<Object> fromFolder;
        AfterLast afterLast = AfterLast.LOOP;
        boolean sensorOriented;
        int nextIndex;
        int delivered;
        int lastIndex = -1;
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

        List<Object> frames() {
            if (explicit != null) return explicit;
            if (fromFolder == null) {
                String folder = System.getProperty(FOLDER_PROPERTY);
                if (folder == null || folder.isEmpty()) folder = System.getenv(FOLDER_ENV);
                fromFolder = folder == null || folder.isEmpty()
                        ? Collections.emptyList() : new ArrayList<Object>(folderFiles(new File(folder)));
            }
            return fromFolder;
        }
    }
}
