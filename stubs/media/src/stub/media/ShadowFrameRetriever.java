/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope,
 * registered in robolectric.properties): MediaMetadataRetriever as the host's media framework
 * answers it for a video file, which is what ThumbnailUtils.createVideoThumbnail(path, kind) asks.
 * Robolectric's shadow knows only what a test registered (ShadowMediaMetadataRetriever.addMetadata
 * / addFrame, which still take precedence here); without that, createVideoThumbnail returns null
 * and the app shows no thumbnail for a video. Here, for a path to an MP4 written by Mp4 (as
 * Picker.sampleVideo does), the width, height and duration come from the file itself and a frame is
 * the file's decoded JPEG frame at that time. Scaled frames keep the aspect ratio, and the
 * five-argument getScaledFrameAtTime (that ThumbnailUtils uses for videos larger than the
 * thumbnail) is answered too.
 */
package stub.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowFrameRetriever extends ShadowMediaMetadataRetriever {
    private File file;
    private Mp4.Info info;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        file = new File(path);
        info = Mp4.read(file);
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        String registered = super.extractMetadata(keyCode);
        if (registered != null || info == null) return registered;
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return Integer.toString(info.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return Integer.toString(info.height);
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return Long.toString(info.durationMs);
            default: return null;
        }
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return getFrameAtTime(timeUs, option);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap registered = super.getFrameAtTime(timeUs, option);
        if (registered != null || info == null) return registered;
        return Mp4.frameAt(file, info, timeUs);
    }

    @Override
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap registered = super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        if (registered != null || info == null) return registered;
        Bitmap frame = Mp4.frameAt(file, info, timeUs);
        if (frame == null) return null;
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        int width = Math.max(1, Math.round(frame.getWidth() * scale));
        int height = Math.max(1, Math.round(frame.getHeight() * scale));
        return Bitmap.createScaledBitmap(frame, width, height, true);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }
}
