/*
 * Wraps one ExoPlayer for a single stream and turns its listener callbacks into Events calls. The
 * constructor sets buffer limits, audio attributes and text-off defaults, then installs the
 * listener. open then picks an HLS or progressive source from the URL path and prepares it paused,
 * so start must follow before playback begins. The listener keeps shared state (ready, reconnect
 * counts, video size, text tracks) that the getters and showText read. Once release has run, the
 * released flag turns every call and callback into a no-op.
 */
package tv.dramerel.player;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class StreamPlayer {

    private static final String TAG = "C9";

    /**
     * Every callback comes from the ExoPlayer listener and none fire after release; prepared fires
     * on the first READY only, and buffering is reported only after that.
     */
    interface Events {
        void buffering(StreamPlayer player, boolean on);

        void completed(StreamPlayer player);

        void cues(StreamPlayer player, List<Cue> cues);

        /**
         * code is the ExoPlayer error code; httpStatus is the HTTP response code when the cause is
         * an invalid-response exception, and 0 otherwise.
         */
        void error(StreamPlayer player, int code, int httpStatus);

        void firstPicture(StreamPlayer player);

        void prepared(StreamPlayer player);

        void textTracks(StreamPlayer player);

        void videoSize(StreamPlayer player, int width, int height);
    }

    /**
     * One subtitle language the user can pick: group and index name the track that showText puts
     * into a TrackSelectionOverride, and language is the code normalized by language().
     */
    static final class TextTrack {
        final String language;
        final String label;
        final TrackGroup group;
        final int index;

        TextTrack(String language, String label, TrackGroup group, int index) {
            this.language = language;
            this.label = label;
            this.group = group;
            this.index = index;
        }
    }

    final Events events;
    final ExoPlayer exo;
    /**
     * live allows reconnecting on errors; recoveredAt and recoveries count attempts in a 60-second
     * window that restarts from the most recent attempt.
     */
    boolean live;
    long recoveredAt;
    int recoveries;
    boolean released;
    /**
     * Set on the first STATE_READY and never cleared, so later READY and BUFFERING changes are
     * reported as buffering instead of a second prepared.
     */
    boolean ready;
    List<TextTrack> textTracks = Collections.emptyList();
    private String textShown;
    int width;
    int height;

    StreamPlayer(Context context, Events events) {
        this.events = events;
        // Buffers at least 15 s and at most 30 s, starts after 2.5 s (5 s after a rebuffer), and
        // caps memory at 40 MiB; because time is not prioritized over size, the byte cap can stop
        // loading before the 15 s minimum.
        this.exo = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context)
                // Fall back to another decoder when the preferred one fails.
                .setEnableDecoderFallback(true))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 30_000, 2_500, 5_000)
                        .setTargetBufferBytes(40 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build())
                .build();
        exo.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Text tracks stay off until one is chosen in showText.
        exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        exo.addListener(new Player.Listener() {
            @Override public void onCues(CueGroup group) {
                if (!released) events.cues(StreamPlayer.this, group.cues);
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (released) return;
                if (state == Player.STATE_READY) {
                    // A READY after the first one means a rebuffer has ended.
                    if (ready) events.buffering(StreamPlayer.this, false);
                    else {
                        ready = true;
                        // Log the selected audio and video formats once.
                        Format audio = exo.getAudioFormat(), video = exo.getVideoFormat();
                        Log.i(TAG, "player tracks audio="
                                + (audio == null ? "none" : audio.sampleMimeType)
                                + " video=" + (video == null ? "none" : video.sampleMimeType));
                        events.prepared(StreamPlayer.this);
                    }
                } else if (state == Player.STATE_BUFFERING && ready) {
                    events.buffering(StreamPlayer.this, true);
                } else if (state == Player.STATE_ENDED) {
                    events.completed(StreamPlayer.this);
                }
            }
            @Override public void onTracksChanged(Tracks tracks) {
                if (released) return;
                // The list is replaced whole on each change, so a list obtained earlier from
                // textTracks() keeps the old tracks.
                textTracks = readTextTracks(tracks);
                events.textTracks(StreamPlayer.this);
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (released) return;
                int httpStatus = 0;
                Throwable cause = error.getCause();
                // Only HTTP failures yield a detail; network or parse errors report 0.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException)
                    httpStatus = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                // Live streams that already played are reopened from the default
                // position, at most three times per minute.
                long now = SystemClock.uptimeMillis();
                // Example: errors at 0 s, 10 s and 20 s each reconnect; one at 30 s is reported as
                // an error; one at 81 s comes more than 60 s after the last attempt, so the count
                // resets and it reconnects again.
                if (now - recoveredAt > 60_000) recoveries = 0;
                if (live && ready && recoveries < 3) {
                    recoveries++;
                    recoveredAt = now;
                    Log.i(TAG, "player reconnecting code=" + error.errorCode
                            + " detail=" + httpStatus + " try=" + recoveries);
                    events.buffering(StreamPlayer.this, true);
                    // For live media the default position is the live edge, so the stream resumes
                    // at current time instead of the failed position; buffering(true) goes out
                    // first so listeners see a stall, not an error.
                    exo.seekToDefaultPosition();
                    exo.prepare();
                } else {
                    events.error(StreamPlayer.this, error.errorCode, httpStatus);
                }
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                // Zero or negative sizes are dropped so width and height keep the last real
                // values.
                if (released || size.width <= 0 || size.height <= 0) return;
                width = size.width;
                height = size.height;
                events.videoSize(StreamPlayer.this, width, height);
            }
            @Override public void onRenderedFirstFrame() {
                if (!released) events.firstPicture(StreamPlayer.this);
            }
        });
    }

    int getCurrentPosition() {
        // Returns -1 after release; positions past Integer.MAX_VALUE ms are clamped instead of
        // wrapping negative.
        return released ? -1 : (int) Math.min(Integer.MAX_VALUE, exo.getCurrentPosition());
    }

    int getDuration() {
        if (released) return 0;
        long duration = exo.getDuration();
        // C.TIME_UNSET is negative, which covers live streams and media whose duration is not yet
        // known, so both give 0.
        return duration == C.TIME_UNSET || duration < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, duration);
    }

    int getVideoHeight() { return height; }

    int getVideoWidth() { return width; }

    void open(String url, boolean isLive) {
        this.live = isLive;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        Uri uri = Uri.parse(url);
        MediaItem item = MediaItem.fromUri(uri);
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Only the path is checked, so a query string such as "?token=x" does not hide ".m3u8";
        // the check is case-sensitive, so ".M3U8" goes to the progressive source.
        BaseMediaSource source = path.endsWith(".m3u8")
                ? new HlsMediaSource.Factory(http).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(http).createMediaSource(item);
        // Prepares without playing, so the stream only loads until start sets playWhenReady.
        exo.setPlayWhenReady(false);
        exo.setMediaSource(source);
        exo.prepare();
    }

    void pause() { if (!released) exo.setPlayWhenReady(false); }

    void release() {
        if (released) return;
        released = true;
        // The surface is detached before release so the player no longer draws to a holder the
        // caller may be destroying.
        exo.clearVideoSurface();
        exo.release();
    }

    void seekTo(int ms) { if (!released) exo.seekTo(ms); }

    void setDisplay(SurfaceHolder holder) {
        if (released) return;
        if (holder == null) exo.clearVideoSurface(); else exo.setVideoSurfaceHolder(holder);
    }

    boolean showText(String language) {
        if (released) return false;
        TextTrack picked = null;
        // Matches against normalized codes, so callers must pass "en", not "eng" or "en-US"; the
        // first match wins.
        for (TextTrack track: textTracks) if (track.language.equals(language)) { picked = track; break; }
        if (picked == null) {
            textShown = null;
            exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            // Text is always turned off here; the result is true when null was passed to hide
            // subtitles and false when a requested language was not found.
            return language == null;
        }
        textShown = picked.language;
        // Re-enables the text type and pins the chosen track, replacing any earlier text override.
        exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(new TrackSelectionOverride(picked.group, picked.index))
                .build());
        return true;
    }

    void start() { if (!released) exo.setPlayWhenReady(true); }

    String textShown() { return textShown; }

    List<TextTrack> textTracks() { return textTracks; }

    static List<TextTrack> readTextTracks(Tracks tracks) {
        ArrayList<TextTrack> out = new ArrayList<>();
        // Takes at most one track per text group: the first supported, non-forced one. It is
        // skipped when an earlier group already gave that language.
        for (Tracks.Group group: tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            boolean duplicate = false;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                if ((format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) continue;
                String language = language(format.language);
                for (TextTrack track: out) duplicate |= track.language.equals(language);
                if (!duplicate)
                    out.add(new TextTrack(language, label(language), group.getMediaTrackGroup(), i));
                // Ends the group after the first candidate track, whether or not it was added.
                break;
            }
        }
        return out;
    }

    static String label(String language) {
        // "und" is the code language() gives for a missing tag.
        if ("und".equals(language)) return "Subtitles";
        Locale locale = new Locale(language);
        String label = locale.getDisplayLanguage(locale);
        // Unknown codes such as "xx" come back from Locale unchanged and are shown as "XX".
        if (label == null || label.isEmpty() || label.equalsIgnoreCase(language))
            return language.toUpperCase(Locale.US);
        // The name is in the language itself, e.g. "es" gives "español", shown as "Español".
        return label.substring(0, 1).toUpperCase(locale) + label.substring(1);
    }

    // Maps three-letter language codes to their two-letter forms.
    static String language(String value) {
        if (value == null || value.trim().isEmpty()) return "und";
        // Keeps only the primary subtag, so "ENG-us" becomes "eng" and then "en", and "pt_BR"
        // becomes "pt"; codes not listed below pass through lowercased.
        String raw = value.trim().toLowerCase(Locale.US).split("[-_]")[0];
        switch (raw) {
            case "eng": return "en";
            case "spa": case "esl": return "es";
            case "fra": case "fre": return "fr";
            case "deu": case "ger": return "de";
            case "por": return "pt";
            case "rus": return "ru";
            case "ara": return "ar";
            case "hin": return "hi";
            case "jpn": return "ja";
            case "kor": return "ko";
            case "zho": case "chi": return "zh";
            case "ita": return "it";
            case "nld": case "dut": return "nl";
            case "pol": return "pl";
            case "tur": return "tr";
            default: return raw;
        }
    }
}
