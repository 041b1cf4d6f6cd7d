/*
 * Stand-in for the system document picker and media store under Robolectric, which has neither
 * (test scope). The entry point for tests:
 *  - install(files or folders): puts image and video files into the stand-in media store
 *    (MediaStoreProvider, authority "media") and serves them as media documents
 *    (MediaDocumentsProvider, authority "com.android.providers.media.documents"); returns their
 *    document URIs, content://com.android.providers.media.documents/document/image%3A<ID> or
 *    .../video%3A<ID>, the URIs the host's picker returns for gallery items.
 *  - result(file): the Intent the host's picker returns for ACTION_OPEN_DOCUMENT when the user
 *    picks that file: data = its document URI, flags READ + PERSISTABLE grant.
 *  - isRequest / answer / cancel: the picker's side of an app's ACTION_OPEN_DOCUMENT (or
 *    ACTION_GET_CONTENT / ACTION_PICK) started for a result: the answer goes back to the activity
 *    that asked, under the request code it asked with (as with ShadowActivity.receiveResult).
 *  - sampleImage / sampleVideo: small test files made at test time: a JPEG with an EXIF orientation
 *    and a real MP4 whose video track holds Motion-JPEG frames.
 * Registrations last for one test, as Robolectric resets its content providers between tests.
 */
package stub.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

public final class Picker {
    /** Authority of the documents the picker returns (the host's media documents provider). */
    public static final String AUTHORITY = MediaDocumentsProvider.AUTHORITY;

    private Picker() {
    }

    // ------------------------------------------------------------------ serving files

    /**
     * Serves the given files, and every image or video file directly inside the given folders
     * (by name), through the stand-in media store and media documents providers. A file keeps its
     * ID when installed again. Returns the document URIs in order.
     */
    public static List<Uri> install(File... filesOrFolders) {
        List<File> files = new ArrayList<>();
        for (File given : filesOrFolders) {
            if (given.isDirectory()) {
                File[] children = given.listFiles();
                if (children == null) continue;
                Arrays.sort(children);
                for (File child : children) {
                    if (child.isFile() && mimeType(child) != null) files.add(child);
                }
            } else {
                files.add(given);
            }
        }
        MediaStoreProvider store = MediaStoreProvider.installed();
        MediaDocumentsProvider.installed();
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            String mimeType = mimeType(file);
            if (!file.isFile()) throw new IllegalArgumentException("No such file: " + file);
            if (mimeType == null) throw new IllegalArgumentException("Neither image nor video: " + file);
            uris.add(MediaDocumentsProvider.documentUri(store.add(file, mimeType)));
        }
        return uris;
    }

    /** The document URI of a file (installing it when it isn't served yet). */
    public static Uri documentUri(File file) {
        return install(file).get(0);
    }

    /** The media store URI of a file, content://media/external/{images|video}/media/ID (installing it). */
    public static Uri mediaUri(File file) {
        install(file);
        return MediaStoreProvider.current().find(file).uri();
    }

    /** The MIME type the media store gives a file, from its name; null for neither image nor video. */
    public static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "heic": return "image/heic";
            case "mp4": case "m4v": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "mov": return "video/quicktime";
            default: return null;
        }
    }

    // ------------------------------------------------------------------ the picker's answer

    /** The result Intent of the host's picker when the user picks this file (installing it). */
    public static Intent result(File picked) {
        Intent result = new Intent();
        result.setData(documentUri(picked));
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return result;
    }

    /** Whether an intent the app started is a request for the document picker. */
    public static boolean isRequest(Intent intent) {
        if (intent == null || intent.getComponent() != null) return false;
        String action = intent.getAction();
        return Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_PICK.equals(action);
    }

    /** Whether the picker, opened by this request, offers this file (by the request's MIME types). */
    public static boolean offers(Intent request, File file) {
        String mimeType = mimeType(file);
        if (mimeType == null) return false;
        for (String pattern : wantedTypes(request)) {
            if (matches(pattern, mimeType)) return true;
        }
        return false;
    }

    /** The MIME types a request lets the picker offer: EXTRA_MIME_TYPES, else the request's type. */
    private static List<String> wantedTypes(Intent request) {
        String[] wanted = request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        if (wanted != null && wanted.length > 0) return Arrays.asList(wanted);
        return Arrays.asList(request.getType() == null ? "*/*" : request.getType());
    }

    private static boolean matches(String pattern, String mimeType) {
        if (pattern.equals("*/*") || pattern.equalsIgnoreCase(mimeType)) return true;
        return pattern.endsWith("/*")
                && mimeType.startsWith(pattern.substring(0, pattern.length() - 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The user picks a file: delivers RESULT_OK with result(picked) to the activity that started
     * the request (a fragment's request reaches the fragment, as on the host). The file must be one
     * the request lets the picker offer. Only the result is delivered: moving the requester through
     * onPause/onStop while the picker shows and back to onResume is the driver's part.
     */
    public static void answer(Activity requester, Intent request, File picked) {
        if (!isRequest(request)) throw new IllegalArgumentException("Not a document picker request: " + request);
        if (!offers(request, picked)) {
            throw new IllegalArgumentException("The picker doesn't offer " + picked.getName() + " (" + mimeType(picked)
                    + ") for a request of " + wantedTypes(request));
        }
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, result(picked));
    }

    /** The user backs out of the picker: RESULT_CANCELED with no data. */
    public static void cancel(Activity requester, Intent request) {
        if (!isRequest(request)) throw new IllegalArgumentException("Not a document picker request: " + request);
        shadowOf(requester).receiveResult(request, Activity.RESULT_CANCELED, null);
    }

    // ------------------------------------------------------------------ test files

    /**
     * A JPEG of 80 x 60 pixels (red upper half, blue lower half, as stored) named
     * "image-exif<orientation>.jpg", with the given EXIF orientation (ExifInterface.ORIENTATION_*).
     */
    public static File sampleImage(File dir, int exifOrientation) {
        return sampleImage(dir, "image-exif" + exifOrientation + ".jpg", 80, 60, 0xFFCC3333, 0xFF3366CC, exifOrientation);
    }

    /** A JPEG of the given size, upper half one colour and lower half the other, with an EXIF orientation. */
    public static File sampleImage(File dir, String name, int width, int height, int upperColor, int lowerColor,
            int exifOrientation) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(upperColor);
        canvas.drawRect(0, 0, width, height / 2f, paint);
        paint.setColor(lowerColor);
        canvas.drawRect(0, height / 2f, width, height, paint);
        File file = new File(dir, name);
        write(file, withExifOrientation(jpeg(picture), exifOrientation));
        return file;
    }

    /** A one-second MP4 named "video.mp4": 160 x 120, ten Motion-JPEG frames, green with a moving white bar. */
    public static File sampleVideo(File dir) {
        return sampleVideo(dir, "video.mp4", 160, 120, 0xFF2E7D32);
    }

    /** A one-second MP4 of the given size: ten Motion-JPEG frames of the colour with a moving white bar. */
    public static File sampleVideo(File dir, String name, int width, int height, int color) {
        int frames = 10;
        List<byte[]> jpegs = new ArrayList<>();
        Paint white = new Paint();
        white.setColor(0xFFFFFFFF);
        for (int i = 0; i < frames; i++) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            float x = (width - width / 10f) * i / (frames - 1);
            new Canvas(frame).drawRect(x, 0, x + width / 10f, height, white);
            jpegs.add(jpeg(frame));
        }
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            Mp4.writeMotionJpeg(file, jpegs, width, height, frames);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The JPEG with an EXIF APP1 segment holding only the orientation tag, right after the start of
     * image (a JFIF APP0 segment, if any, is dropped, as cameras write EXIF instead of JFIF).
     */
    static byte[] withExifOrientation(byte[] jpeg, int orientation) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IllegalArgumentException("Not a JPEG");
        }
        int rest = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            rest = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        }
        ByteBuffer tiff = ByteBuffer.allocate(26); // big-endian: "MM", 42, IFD0 at 8 with one entry
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        tiff.putShort((short) 1);
        tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        tiff.putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        out.write(0xFF);
        out.write(0xE1);
        int length = 2 + 6 + tiff.capacity();
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff.array(), 0, tiff.capacity());
        out.write(jpeg, rest, jpeg.length - rest);
        return out.toByteArray();
    }

    /** The EXIF orientation the host's ExifInterface reads from a file (for checks in tests). */
    public static int exifOrientation(File file) {
        try {
            return new ExifInterface(file.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
