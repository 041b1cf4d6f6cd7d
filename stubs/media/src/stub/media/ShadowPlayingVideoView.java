/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope,
 * registered in robolectric.properties): VideoView playing a video as the host does. Robolectric's
 * ShadowVideoView only records the URI and start/pause calls and never prepares anything, so an
 * OnPreparedListener (where an app typically sets looping and starts) is never called. Here
 * setVideoURI / setVideoPath open a MediaPlayer (Robolectric's ShadowMediaPlayer) on the video,
 * with the duration read from the MP4 file of the stand-in media store, documents or a path;
 * once the main looper runs, the player is prepared and the view's OnPreparedListener gets it;
 * start() before that starts playback once prepared, as on the host. A looping player keeps
 * playing; otherwise the view's OnCompletionListener is called at the end. A video that can't be
 * opened or read reaches the view's OnErrorListener (the host's "can't play" dialog isn't shown).
 * Everything Robolectric's shadow records (getVideoURIString, getCurrentVideoState ...) still is;
 * getPlayer() gives the MediaPlayer for checks such as isLooping().
 */
package stub.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@Implements(VideoView.class)
public class ShadowPlayingVideoView extends ShadowVideoView {
    @RealObject
    private VideoView videoView;

    private MediaPlayer player;
    private Uri videoUri;
    private DataSource videoSource;
    private boolean prepared;
    private boolean startWhenPrepared;

    /** The player of the current video, or null before a video is set or after stopPlayback. */
    public MediaPlayer getPlayer() {
        return player;
    }

    /** Whether the current video's player has been prepared. */
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    @Implementation
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        open(uri, DataSource.toDataSource(videoView.getContext(), uri));
    }

    @Override
    @Implementation
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        open(Uri.parse(path), DataSource.toDataSource(path));
    }

    private void open(Uri uri, DataSource source) {
        release();
        videoUri = uri;
        videoSource = source;
        Context context = videoView.getContext();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        File file = MediaStoreProvider.fileFor(uri);
        Mp4.Info info = file == null ? null : Mp4.read(file);
        if (ShadowMediaPlayer.getMediaInfo(source) == null && info != null) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) info.durationMs, 0));
        }
        mp.setOnPreparedListener(p -> {
            if (p != player) return;
            prepared = true;
            MediaPlayer.OnPreparedListener listener = getOnPreparedListener();
            if (listener != null) listener.onPrepared(p);
            if (startWhenPrepared && !p.isPlaying()) p.start();
        });
        mp.setOnCompletionListener(p -> {
            MediaPlayer.OnCompletionListener listener = getOnCompletionListener();
            if (p == player && listener != null) listener.onCompletion(p);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            MediaPlayer.OnErrorListener listener = getOnErrorListener();
            return p == player && listener != null && listener.onError(p, what, extra);
        });
        try {
            if (ShadowMediaPlayer.getMediaInfo(source) == null) {
                throw new IllegalArgumentException("unreadable video " + uri);
            }
            if (uri.getScheme() == null) mp.setDataSource(uri.getPath());
            else mp.setDataSource(context, uri);
            mp.prepareAsync();
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> {
                MediaPlayer.OnErrorListener listener = getOnErrorListener();
                if (mp == player && listener != null) {
                    listener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        }
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        prepared = false;
        startWhenPrepared = false;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        if (player == null) return;
        if (prepared) {
            if (!player.isPlaying()) player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    @Implementation
    protected void pause() {
        super.pause();
        startWhenPrepared = false;
        if (player != null && prepared && player.isPlaying()) player.pause();
    }

    @Override
    @Implementation
    protected void resume() {
        super.resume();
        if (player == null && videoUri != null) open(videoUri, videoSource);
    }

    @Override
    @Implementation
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    @Override
    @Implementation
    protected void suspend() {
        super.suspend();
        release();
    }

    @Override
    @Implementation
    protected boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    @Implementation
    protected int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    @Override
    @Implementation
    protected int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    @Implementation
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (player != null && prepared) player.seekTo(msec);
    }
}
