/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope,
 * registered in robolectric.properties): VideoView playing a video as the host does. Robolectric's
 * ShadowVideoView only records the URI and start/pause calls and never prepares anything, so an
 * OnPreparedListener (where an app typically sets looping and starts) is never called. Here
 * setVideoURI opens a MediaPlayer (Robolectric's ShadowMediaPlayer) on a media document of the
 * stand-in picker, with the duration read from its MP4 file; once the main looper runs, the player
 * is prepared and the view's OnPreparedListener gets it. start() then starts playback and
 * isPlaying() tells whether the player plays (a looping player keeps playing). Everything else
 * stays with Robolectric's shadow.
 */
package stub.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(VideoView.class)
public class ShadowPlayingVideoView extends ShadowVideoView {
    @RealObject
    private VideoView videoView;

    private MediaPlayer player;

    @Override
    @Implementation
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        MediaStoreProvider.Item item = MediaDocumentsProvider.itemOf(uri);
        Mp4.Info info = item == null ? null : Mp4.read(item.file);
        if (info != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoView.getContext(), uri),
                    new ShadowMediaPlayer.MediaInfo((int) info.durationMs, 0));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(p -> {
            MediaPlayer.OnPreparedListener listener = getOnPreparedListener();
            if (listener != null) listener.onPrepared(p);
        });
        try {
            player.setDataSource(videoView.getContext(), uri);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.prepareAsync();
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        if (player != null && !player.isPlaying()) player.start();
    }

    @Override
    @Implementation
    protected boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
