/*
 * Runs the whole TV app as one activity. It builds every view in code: a page with header, body
 * and footer, a player layer over it, and a multi-view layer on top. It starts a Session on a
 * background worker, then routes to the pairing or home screen, and Screens fills the body through
 * show(), which ends any playback first. Playback flows from play or preview through setMode and
 * startPlayback to a StreamPlayer, whose listener moves the phase from starting to playing or
 * failed. The watch timer, zap delay and release counter decide when a stream is retried, put off
 * or declared failed, and remote keys reach the player through dispatchKeyEvent.
 */
package tv.dramerel.player;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.cloud9.core.ChannelFeeds;
import tv.cloud9.core.DeviceClient;
import tv.cloud9.core.XtreamClient;

/**
 * Many fields and methods are package-visible; Screens, MultiView and Updater are each constructed
 * with this activity and can reach them.
 */
public final class MainActivity extends Activity {
    private static final String TAG = "C9";
    /**
     * Screen names accepted by show(); any other name, such as "live", "movie" or "series",
     * falls through to the browser screen in showNow.
     */
    static final String PAIRING = "pairing";
    static final String SIGN_IN = "sign_in";
    static final String HOME = "home";
    static final String SPORTS = "sports";
    static final String SETTINGS = "settings";
    private static final String SEARCH = "search";
    /**
     * RELOAD is only a menu key: its tile calls reload() instead of show(), so it never becomes
     * the current screen.
     */
    private static final String RELOAD = "reload";
    /** How long a stream may stay in Starting before it counts as failed. */
    static final long START_MILLIS = 30_000;
    /** How long the banner stays up after the last key. */
    private static final long BAR_MILLIS = 6_000;
    /**
     * A second Back on the home screen within this window closes the app; a later one only shows
     * the reminder again.
     */
    private static final long EXIT_MILLIS = 2_500;
    /**
     * How long a footer notice stays before hideToast puts the status line back.
     */
    private static final long NOTICE_MILLIS = 10_000;
    /**
     * Six hours, 21,600,000 ms; onResume starts a fresh update check once this much time has
     * passed since the last one.
     */
    private static final long UPDATE_RECHECK_MILLIS = 6 * 60 * 60 * 1000;
    /** How long a channel shows alone before its stream begins, so a held key does not start one per step. */
    private static final long ZAP_MILLIS = 350;
    /**
     * The watch runnable runs every WATCH_MILLIS; with STALLED_LOOKS at 5, a playing stream whose
     * position stays the same for five looks in a row, about 15 seconds, is shown as failed.
     */
    static final long WATCH_MILLIS = 3_000;
    static final int STALLED_LOOKS = 5;
    /**
     * A live stream that ends within QUICK_END_MILLIS of its previous end counts as a quick end;
     * the third in such a row shows the error instead of restarting again.
     */
    static final int QUICK_ENDS = 3;
    static final long QUICK_END_MILLIS = 8_000;
    /**
     * Where the player shows: nowhere, inside the page's preview slot, or over the whole screen.
     */
    static final int PLAYER_OFF = 0, PLAYER_PREVIEW = 1, PLAYER_FULL = 2;
    /**
     * Progress of the current stream; PHASE_FAILED is set only by showPlayerError.
     */
    static final int PHASE_IDLE = 0, PHASE_STARTING = 1, PHASE_PLAYING = 2, PHASE_FAILED = 3;

    /**
     * One background thread, so tasks handed to work() run one at a time in the order given.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService reaper = Executors.newSingleThreadExecutor();
    /**
     * Every timer in this class (tick, clockTick, watch, hideBar, hideToast, startZap,
     * tickTimeline) is posted on this handler, which lets onDestroy cancel them all at once.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null when no DeviceClient could be made; show(), checkIn() and reload() then return at once.
     */
    Session session;
    Screens screens;
    Guide guide;
    private FrameLayout root;
    private LinearLayout page, navRow, brandRow, headRow;
    FrameLayout searchSlot;
    FrameLayout body;
    private TextView status, headTitle, buildLabel, toast;
    private ImageView headIcon;
    private Button homeButton;
    private long lastBackMillis;
    private FrameLayout splash;
    private TextView splashWords;
    private boolean splashUp;
    /**
     * Menu key to its tile, in the order the tiles were added.
     */
    private final Map<String, View> nav = new LinkedHashMap<>();
    /**
     * Last screen shown that has a menu tile; focusNav falls back to it.
     */
    String lastNav = "live";
    final Art art = new Art();
    /**
     * destroyed is set first in onDestroy and checked by posted work; startWaiting marks a
     * startPlayback that was put off until pending releases finish.
     */
    boolean destroyed, startWaiting;
    /**
     * Name of the current screen, empty until the first show().
     */
    String screen = "";

    MultiView multi;
    /**
     * True between onResume and onPause; an update is offered only while it is set.
     */
    boolean resumed;
    /**
     * Set in onPause when it locked adult content again, so onResume rebuilds the home screen
     * without it.
     */
    private boolean relockedAdult;
    /**
     * Whether the session had a login when the current screen was built; afterCheckIn rebuilds the
     * screen when this no longer matches.
     */
    private boolean shownWithLogin;

    /**
     * Error-panel button shown only when a catch-up recording fails.
     */
    private Button chooseTime;
    /**
     * Label for where an episode was started from; updateBar shows it in place of a category for
     * episodes.
     */
    String playFrom = "";
    /**
     * elapsedRealtime of the last update check, 0 before the first; only the first check calls
     * Updater.clean.
     */
    private long lastUpdateCheck;
    /** Text the favorite button last carried. */
    private String favoriteShown, subtitlesShown;
    /**
     * Either "off" or a subtitle language code; read from the "c9_view" preferences in buildPlayer
     * and written by nextSubtitles.
     */
    private String subtitleChoice = "off";
    /**
     * Text shown after "From" in the banner while a catch-up recording plays.
     */
    private String catchupLabel = "";

    /**
     * Number of releasePlayer calls whose posted follow-up has not run yet; startPlayback waits
     * while it is above 0.
     */
    int releasing;

    FrameLayout playerLayer;
    SurfaceView surface;
    /**
     * Follows the surface's lifetime through its holder callback, so a new player is given a
     * display only when one exists.
     */
    boolean surfaceReady;
    ProgressBar playerSpinner;
    View playerCurtain;
    TextView playerProgram;
    private TextView playerBadge;
    /**
     * playerBar is the banner at the bottom; playerError is the centred failure panel, shown only
     * in full-screen mode.
     */
    LinearLayout playerBar, playerError;
    private Button playerRetry, playerOther, watchLive;
    private Button playerFavorite, playerSubtitles, playerCatchup, playerMulti;
    private TextView playerMeta, playerElapsed, playerTotal, playerHints;
    private TextView playerNumber, playerName, playerErrorTitle, playerErrorWhy;
    private LinearLayout captionBox;
    private TextView captionText;
    private ImageView captionImage;
    /** Other feeds of the same channel, to offer after a failure. */
    List<XtreamClient.Item> otherFeeds = Collections.emptyList();
    private ImageView playerLogo, playerLogoIcon;
    private ProgressBar playerProgress;
    private LinearLayout playerTimeline;
    private View previewSlot;
    private boolean viaPreview;

    /**
     * mode and phase together decide what every player method does; code that reads
     * playlist.get(playIndex) relies on a playlist having been set whenever mode is not
     * PLAYER_OFF.
     */
    int mode = PLAYER_OFF;
    int phase = PHASE_IDLE;
    StreamPlayer player;
    /**
     * Items that up and down step through; the current one is playlist.get(playIndex).
     */
    List<XtreamClient.Item> playlist;
    int playIndex;
    /**
     * Video size reported by the player, 0 while unknown, used by layoutSurface to keep the
     * picture's shape.
     */
    int videoWidth, videoHeight;
    /**
     * Stall detection state for watch: the position at the last look (-1 when none) and how many
     * looks in a row saw it unchanged.
     */
    int lastPosition = -1, stalledLooks;
    boolean paused;
    /**
     * startedAt is uptime at the last start, checked against START_MILLIS; endedAt is uptime of
     * the last live end; catchupStart is the archive start in epoch seconds, above 0 only while a
     * catch-up recording is wanted.
     */
    long startedAt, endedAt, catchupStart;
    int quickEnds;
    String retriedFor;

    /**
     * Extra text placed first in the footer; volatile, so refreshFooter on the main thread reads
     * the latest write from any thread.
     */
    volatile String updateNote = "";
    /**
     * A release found by the update check and not yet offered; offerUpdate hands it over once the
     * home screen is up.
     */
    Updater.Release pendingRelease;
    final Updater updater = new Updater(this);

    /**
     * Once a minute until destroyed, redraws the full-screen banner so its program line and state
     * stay current; onResume restarts it and onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (mode == PLAYER_FULL && playlist != null) updateBar();
            main.postDelayed(this, 60_000);
        }
    };

    /**
     * Refreshes the footer clock, then reposts itself for the next whole minute: at 45,300 ms past
     * a minute the delay is 60,000 − 45,300 = 14,700 ms.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            refreshFooter();
            main.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
        }
    };
    /**
     * Ends a notice by swapping the status line back in place of the toast.
     */
    private final Runnable hideToast = new Runnable() {
        @Override public void run() {
            toast.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideBar = new Runnable() {
        @Override public void run() { hideBanner(); }
    };

    /** Checks a starting or playing stream every few seconds for a stall. */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (destroyed || mode == PLAYER_OFF) return;
            // A start counts as failed once it has spent more than 30 seconds starting, but not
            // while startWaiting, since then the stream has not really been opened yet.
            if (phase == PHASE_STARTING && !startWaiting
                    && SystemClock.uptimeMillis() - startedAt > START_MILLIS) {
                showPlayerError();
            } else if (phase == PHASE_PLAYING && player != null && !paused) {
                int now = position(player);
                // position returns -1 when the player can't answer, which never counts as a stall.
                // Example: six looks in a row reading 5000 raise stalledLooks to 5 on the sixth
                // and show the error; any change resets it to 0.
                if (now >= 0 && now == lastPosition) {
                    if (++stalledLooks >= STALLED_LOOKS) showPlayerError();
                } else {
                    stalledLooks = 0;
                }
                lastPosition = now;
            }
            // Reposts itself every three seconds until the mode is off; setMode cancels and
            // reposts it on each change.
            main.postDelayed(this, WATCH_MILLIS);
        }
    };
    /**
     * Posted by zap after ZAP_MILLIS; each new zap, startPlayback or stopPlayer removes a pending
     * one first.
     */
    private final Runnable startZap = new Runnable() {
        @Override public void run() { startPlayback(); }
    };

    /** Reposition the surface whenever the preview slot is laid out. */
    private final View.OnLayoutChangeListener slotMoved =
            new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v, int left, int top, int right,
                                             int bottom, int oldLeft, int oldTop,
                                             int oldRight, int oldBottom) {
            layoutSurface();
        }
    };

    /**
     * Refreshes the elapsed time and progress once a second, reposting only while the full-screen
     * banner is visible; showBar starts it again.
     */
    private final Runnable tickTimeline = new Runnable() {
        @Override public void run() {
            updateTimeline();
            if (mode == PLAYER_FULL && playerBar.getVisibility() == View.VISIBLE)
                main.postDelayed(this, 1_000);
        }
    };

    /**
     * Builds one menu tile for a screen key and adds it to navRow and nav. The icon and label copy
     * the tile's focus and press state through duplicate parent state, so they change look
     * together with the tile.
     */
    private void addNav(final String key, String label, int iconId) {
        LinearLayout tile = Ui.row(this);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(Ui.navTile(this));
        tile.setFocusable(true);
        tile.setClickable(true);
        tile.setContentDescription(label);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new Icon(this, iconId, 20, Ui.textStates(0xFF4DB2FF)));
        icon.setDuplicateParentStateEnabled(true);
        tile.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));

        TextView words = Ui.line(this, 15, 0xFFF4F8FF, false);
        words.setTypeface(Ui.MEDIUM);
        words.setTextColor(Ui.textStates(0xFFF4F8FF));
        words.setDuplicateParentStateEnabled(true);
        words.setText(label);
        tile.addView(words, Ui.wrap(this, 9, 0));
        Ui.lift(tile);

        // RELOAD reloads data in place and SEARCH opens the search dialog, instead of switching
        // screens.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View tile) {
                if (RELOAD.equals(key)) reload();
                else if (SEARCH.equals(key)) screens.searchAll();
                else show(key);
            }
        });
        LinearLayout.LayoutParams size =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Equal weight shares the row's width among tiles; every tile but the first gets an 8 dp
        // gap, and the check works because the tile is put in nav only after this.
        size.setMargins(nav.isEmpty() ? 0 : Ui.dp(this, 8), 0, 0, 0);
        navRow.addView(tile, size);
        nav.put(key, tile);
    }

    /**
     * Builds the views, then either shows a fixed message when no client can be made, or creates
     * the session and starts it on the worker behind a splash. An update check is started in
     * parallel at the end.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(buildFrame());
        screens = new Screens(this);

        DeviceClient client = ClientFactory.create(this);
        // Without a client no Session exists, so show() does nothing afterwards and this message
        // stays on screen.
        if (client == null) {
            screens.message("This build isn't connected to Cloud9",
                    "It was built without a Cloud9 service address, so it can't "
                            + "pair or play anything. Install a build made for your service.",
                    null, null);
            setNav(false);
            return;
        }
        session = new Session(this, client);
        // The callback posts to the main thread before touching views, and rebuilds home only
        // while home is shown and nothing plays.
        session.onFavoritesRestored = new Runnable() {
            @Override public void run() {
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!destroyed && HOME.equals(screen) && mode == PLAYER_OFF) screens.home();
                    }
                });
            }
        };
        guide = new Guide(session);

        // Adult content starts unlocked only when the parental settings allow opening it without a
        // PIN.
        session.setAdultUnlocked(new Parental(this).openWithoutPin());

        art.keepIn(getCacheDir());
        setNav(false);
        splash("Starting Cloud9 FreedomTV…");

        // A one-element array lets the background task pass session.start()'s result to the
        // follow-up on the main thread.
        final boolean[] ready = new boolean[1];
        work(new Runnable() {
            @Override public void run() {
                ready[0] = session.start();
            }
        }, new Runnable() {
            @Override public void run() {
                hideSplash();
                route();
                // When start fails a reason is shown; noLoginReason may return null, which notice
                // treats as nothing to show.
                if (!ready[0]) notice(noLoginReason());
            }
        });
        checkForUpdate();
    }

    /** Ask in the background whether a newer build exists. */
    private void checkForUpdate() {
        // Updater.clean runs only before the first check and only when no update dialog is open.
        // The check itself runs on its own daemon thread, apart from the worker; on the main
        // thread a found release is stored and offered if the moment suits, and the footer is
        // refreshed either way.
        if (lastUpdateCheck == 0 && !updater.showing()) Updater.clean(this);
        lastUpdateCheck = SystemClock.elapsedRealtime();
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                if (destroyed) return;
                final Updater.Release release = updater.check();
                main.post(new Runnable() {
                    @Override public void run() {
                        if (destroyed) return;
                        if (release != null) {
                            pendingRelease = release;
                            offerUpdate();
                        }
                        refreshFooter();
                    }
                });
            }
        }, "c9-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Restarts the minute timers, rebuilds home if onPause locked adult content, and rechecks for
     * updates when the last check is over six hours old.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (relockedAdult) {
            relockedAdult = false;
            show(HOME);
        }
        main.removeCallbacks(tick);
        main.postDelayed(tick, 60_000);
        main.removeCallbacks(clockTick);
        // Run now rather than posted, so the footer clock is right at once; it then schedules
        // itself for the next minute.
        clockTick.run();
        updater.resumed();
        // Skipped until a first check has set lastUpdateCheck.
        if (lastUpdateCheck > 0
                && SystemClock.elapsedRealtime() - lastUpdateCheck > UPDATE_RECHECK_MILLIS) {
            checkForUpdate();
        }
        // Also retries an offer that was waiting for the activity to be resumed.
        offerUpdate();
    }

    /** Offer a waiting update once the home screen is up and nothing plays. */
    void offerUpdate() {
        // Offers each found release at most once: pendingRelease is cleared before the dialog is
        // asked for. If the activity isn't resumed, isn't on home, or a player is on, the release
        // stays pending for a later call.
        if (pendingRelease != null)
            Log.i("c9update", "offer? resumed=" + resumed + " screen=" + screen
                    + " mode=" + mode + " dialog=" + updater.showing());
        if (pendingRelease == null || !resumed) return;
        if (!HOME.equals(screen) || mode != PLAYER_OFF) return;
        Updater.Release release = pendingRelease;
        pendingRelease = null;
        updater.offer(release);
    }

    /**
     * Locks adult content again when a PIN exists, stops the minute timers, and closes multi-view
     * and the player before the activity goes to the background.
     */
    @Override
    protected void onPause() {
        resumed = false;
        // Adult content locks again on leaving, but only when a PIN is set.
        if (session != null && session.adultUnlocked()
                && new Parental(this).hasPin()) {
            session.setAdultUnlocked(false);
            relockedAdult = true;
        }
        main.removeCallbacks(tick);
        main.removeCallbacks(clockTick);
        multi.close();
        stopPlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so any follow-up or update thread still running sees it and
        // stops. removeCallbacksAndMessages(null) drops every pending runnable on the main
        // handler, and shutdownNow keeps the worker from taking queued tasks. guide is null when
        // onCreate stopped early without a client.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (guide != null) guide.close();
        reaper.shutdown();
        art.close();
        super.onDestroy();
    }

    // --- Navigation -------------------------------------------------------------

    final void route() {
        // Starts on home when the session is signed in, otherwise on pairing.
        show(session.signedIn() ? HOME : PAIRING);
    }

    /**
     * Handles a check-in result three ways: signed out leads to pairing; nothing changed with the
     * same login presence only refreshes status text; anything else stops playback and rebuilds
     * the current screen, with pairing becoming home.
     */
    final void afterCheckIn(boolean changed, boolean announce) {
        if (!session.signedIn()) {
            stopPlayer();
            if (!PAIRING.equals(screen)) show(PAIRING);
            return;
        }
        // Status lines exist only on home and settings, so other screens only get the footer
        // updated.
        if (!changed && shownWithLogin == session.hasLogin()) {
            if (HOME.equals(screen) || SETTINGS.equals(screen)) screens.refreshStatus();
            refreshFooter();
            if (announce) notice(serviceLine());
            return;
        }
        // Read before stopPlayer, which turns the mode off.
        boolean wasPlaying = mode != PLAYER_OFF || multi.isOpen();
        stopPlayer();
        show(PAIRING.equals(screen) ? HOME : screen);
        // A rebuild caused only by a login appearing or going away shows no notice.
        if (changed) {
            notice(wasPlaying
                    ? "Cloud9 updated this device's TV settings and stopped playback. Choose a channel."
                    : "Cloud9 updated this device's TV settings.");
        }
    }

    /**
     * Builds a screen and logs two times: built_ms for showNow itself, and shown_ms taken when a
     * runnable posted to body runs, after the current main-thread task, which then offers any
     * pending update. The finally block logs even when building throws.
     */
    void show(final String name) {
        if (session == null) return;
        final long before = SystemClock.uptimeMillis();
        try {
            showNow(name);
        } finally {
            final long took = SystemClock.uptimeMillis() - before;
            body.post(new MainActivity$21(this, name, took, before));
        }
    }

    private void showNow(String name) {
        // Without sign-in only the sign-in screen can be reached; every other name becomes
        // pairing.
        if (!session.signedIn() && !SIGN_IN.equals(name)) name = PAIRING;

        // Playback and multi-view end before any screen is built, and art failures are forgotten
        // so the new screen tries those images again.
        multi.close();
        stopPlayer();
        art.forgetFailures();

        // screen is set before setNav, which reads it to choose the menu for home.
        screen = name;
        shownWithLogin = session.hasLogin();
        searchSlot.removeAllViews();
        boolean pairing = PAIRING.equals(name), signingIn = SIGN_IN.equals(name);
        // The header is hidden on pairing, and on sign-in while not signed in; a signed-in user on
        // sign-in keeps it.
        setNav(!pairing && (!signingIn || session.signedIn()));
        if (nav.containsKey(name)) lastNav = name;
        boolean live = "live".equals(name), movies = "movie".equals(name),
                series = "series".equals(name);
        // Home, pairing and other names get an empty heading; the icon numbers match the menu
        // tiles for the sections and use 4 otherwise.
        headTitle.setText(live ? "Live TV"
                        : movies ? "Movies"
                                : series ? "Series"
                                        : SPORTS.equals(name) ? "Sports"
                                                : SETTINGS.equals(name) ? "Settings"
                                                        : signingIn ? "Sign in" : "");
        headIcon.setImageDrawable(new Icon(this,
                live ? 1 : movies ? 2 : series ? 3 : SPORTS.equals(name) ? 15 : 4,
                24, 0xFF4DB2FF));

        // Clears any notice left from the previous screen before the new one is built.
        notice("");
        refreshFooter();
        if (PAIRING.equals(name)) screens.pairing();
        else if (SIGN_IN.equals(name)) screens.signIn();
        else if (HOME.equals(name)) screens.home();
        else if (SPORTS.equals(name)) screens.sports();
        else if (SETTINGS.equals(name)) screens.settings();
        else screens.browser(name);
    }

    /** Shows the menu on home, the section heading elsewhere, or only the logo. */
    private void setNav(boolean shown) {
        // Exactly one of the three header rows is visible: the menu on home, the heading row on
        // other screens, the brand row while hidden.
        boolean onHome = shown && HOME.equals(screen);
        navRow.setVisibility(onHome ? View.VISIBLE : View.GONE);
        headRow.setVisibility(shown && !onHome ? View.VISIBLE : View.GONE);
        brandRow.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    void focusNav(String target) {
        // Off home the menu is hidden, so focus goes to the Home button in the heading row. On
        // home an unknown target falls back to the last menu screen shown.
        if (!HOME.equals(screen)) { homeButton.requestFocus(); return; }
        String key = nav.containsKey(target) ? target : lastNav;
        View tile = nav.get(key);
        if (tile != null) tile.requestFocus();
    }

    View navTile(String key) {
        return nav.get(key);
    }

    void blockPage(boolean blocked) {
        // Blocking descendants keeps remote focus from moving into the page while the splash or
        // full-screen player covers it.
        page.setDescendantFocusability(blocked
                ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /** One row at the bottom: update note, service expiry, time and version. */
    final void refreshFooter() {
        // Parts are joined by five spaces. The expiry is shown only with an active provider and a
        // known date, and the stored value is in seconds, so it is multiplied by 1000 for Date.
        StringBuilder sb = new StringBuilder();
        if (!updateNote.isEmpty()) sb.append(updateNote).append("     ");
        if (session != null && session.hasLogin()
                && session.provider == Session.Provider.ACTIVE
                && session.providerExpiresAt > 0) {
            sb.append("Cloud9 service active until ")
                    .append(DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(new Date(session.providerExpiresAt * 1000L)))
                    .append("     ");
        }
        sb.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()))
                .append("     v1.0.18");
        status.setText(sb);
    }

    void notice(String text) {
        // The toast and the status line share the footer and only one shows. Removing the pending
        // hide first gives each new notice its full ten seconds; an empty or null text hides the
        // toast at once.
        main.removeCallbacks(hideToast);
        boolean shown = text != null && !text.isEmpty();
        buildLabel.setText("");
        toast.setVisibility(shown ? View.VISIBLE : View.GONE);
        status.setVisibility(shown ? View.GONE : View.VISIBLE);
        if (shown) {
            toast.setText(text);
            main.postDelayed(hideToast, NOTICE_MILLIS);
        }
    }

    /**
     * Asks the session to check in on the worker and hands whether anything changed to
     * afterCheckIn; announce shows progress and, when nothing changed, the service line.
     */
    void checkIn(final boolean announce) {
        if (session == null) return;
        if (announce) notice("Checking in with Cloud9…");
        final boolean[] changed = new boolean[1];
        work(new Runnable() {
            @Override public void run() { changed[0] = session.checkIn(); }
        }, new Runnable() {
            @Override public void run() { afterCheckIn(changed[0], announce); }
        });
    }

    /**
     * Stops playback, then on the worker checks in and reloads, in that order, so afterCheckIn
     * sees the check-in result before home is rebuilt with the reloaded data. If afterCheckIn
     * moved to pairing, screen is no longer home and no rebuild happens.
     */
    void reload() {
        if (session == null) return;
        multi.close();
        stopPlayer();
        notice("Reloading…");
        if (HOME.equals(screen)) screens.busy("Reloading your channels, movies and series…");
        final boolean[] changed = new boolean[1];
        final boolean[] loaded = new boolean[1];
        work(new Runnable() {
            @Override public void run() {
                changed[0] = session.checkIn();
                loaded[0] = session.reload();
            }
        }, new Runnable() {
            @Override public void run() {
                afterCheckIn(changed[0], false);
                if (HOME.equals(screen)) screens.home();
                notice(loaded[0] ? "Reloaded." : "Couldn't reload right now.");
            }
        });
    }

    /** Runs work off the UI thread, then the follow-up on it. */
    void work(final Runnable background, final Runnable after) {
        // Returns without queueing after destroy. A RuntimeException from the background part is
        // logged and the follow-up still runs, so results passed through arrays keep their default
        // false. A null follow-up means nothing runs on the main thread, and a posted follow-up is
        // skipped if destroy came first.
        if (destroyed) return;
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    background.run();
                } catch (RuntimeException e) {
                    Log.i(TAG, "work failed exception=" + e.getClass().getSimpleName());
                }
                if (after == null) return;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!destroyed) after.run();
                    }
                });
            }
        });
    }

    /**
     * Logs the sign-in state from the worker thread, with no follow-up.
     */
    private void selfTest() {
        work(new Runnable() {
            @Override public void run() {
                Log.i(TAG, "self test signed_in=" + session.signedIn());
            }
        }, null);
    }

    /**
     * Back goes to the first layer that applies: multi-view, then the full-screen player, then the
     * screen itself, then sign-in, any other non-home screen, and finally the double-press exit on
     * home.
     */
    @Override
    public void onBackPressed() {
        if (multi.isOpen()) { multi.back(); return; }

        if (mode == PLAYER_FULL) {
            // While a stream plays cleanly, the first Back only hides the banner; with the banner
            // hidden, while starting, or on an error it closes the player.
            if (playerBar.getVisibility() == View.VISIBLE && phase == PHASE_PLAYING
                    && playerError.getVisibility() != View.VISIBLE) {
                hideBanner();
                return;
            }
            closePlayer();
            return;
        }

        if (screens.onBack()) return;
        // Sign-in returns to settings when signed in, or to pairing otherwise.
        if (session != null && SIGN_IN.equals(screen)) {
            show(session.signedIn() ? SETTINGS : PAIRING);
            return;
        }

        if (session != null && !HOME.equals(screen) && !PAIRING.equals(screen)) {
            show(HOME);
            return;
        }
        // The first Back starts a 2.5 second window: a second press at 1.8 s falls through and
        // closes the activity, one at 3 s only starts a new window.
        if (session != null && HOME.equals(screen)) {
            long now = SystemClock.uptimeMillis();
            if (now - lastBackMillis > EXIT_MILLIS) {
                lastBackMillis = now;
                notice("Press Back again to close Cloud9 FreedomTV.");
                return;
            }
        }
        // Pairing, and any screen with no session, closes the activity at once.
        super.onBackPressed();
    }

    /**
     * Upper-cases the first character only; an empty string is returned as it is.
     */
    private static String capital(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0))
                + text.substring(1);
    }

    private String categoryName(XtreamClient.Item item) {
        return session.categoryName(item);
    }

    /**
     * Builds the splash layer once and reuses it, only changing its words later. It is clickable
     * so touches don't reach the page, and showing it blocks page focus.
     */
    void splash(String words) {
        if (splash == null) {
            splash = new FrameLayout(this);
            splash.setBackground(Ui.background(this));
            splash.setClickable(true);
            splash.addView(logo(), new FrameLayout.LayoutParams(
                    Ui.dp(this, 260), Ui.dp(this, 155), Gravity.CENTER));
            LinearLayout row = Ui.row(this);
            row.addView(Ui.spinner(this), new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
            splashWords = Ui.line(this, 16, 0xFFB4C3DC, false);
            row.addView(splashWords, Ui.wrap(this, 12, 0));
            FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            place.topMargin = Ui.dp(this, 118);
            splash.addView(row, place);
            TextView corner = Ui.line(this, 12, 0xFFFFC857, false);
            corner.setText("");
            FrameLayout.LayoutParams cornerSlot =
                    new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            cornerSlot.setMargins(Ui.dp(this, 40), 0, 0, Ui.dp(this, 18));
            splash.addView(corner, cornerSlot);
            root.addView(splash, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        splashWords.setText(words);
        // splashUp keeps repeated calls from showing it and blocking focus again.
        if (!splashUp) {
            splashUp = true;
            splash.setVisibility(View.VISIBLE);
            blockPage(true);
        }
    }

    void hideSplash() {
        // Page focus stays blocked if the full-screen player is up beneath the splash.
        if (!splashUp) return;
        splashUp = false;
        splash.setVisibility(View.GONE);
        blockPage(mode == PLAYER_FULL);
    }

    ImageView logo() {
        // A new view each call, since the logo appears in several parents at once and a view can
        // have only one parent.
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.logo);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription("Cloud9 FreedomTV");
        return view;
    }

    // --- Status lines -----------------------------------------------------------

    int lookupColor() {
        // Color for the lookup line; it switches on the same session.lookup value as lookupLine,
        // grouping the waiting and failure states under one color.
        switch (session.lookup) {
            case ON:
                return 0xFF3DDC97;
            case WAITING:
            case UNREACHABLE:
            case REFUSED:
                return 0xFFFFC857;
            default:
                return 0xFF8497B8;
        }
    }

    String lookupLine() {
        // ON names its source; any state not listed reads as not asked yet.
        switch (session.lookup) {
            case ON:
                return "On · from " + session.lookupSource + ", looked up by Cloud9";
            case WAITING:
                return "Set up, but not answering right now";
            case OFF:
                return "Not set up on the Cloud9 service";
            case UNREACHABLE:
                return "Cloud9 didn't answer the last request";
            case REFUSED:
                return "Cloud9 refused the last request";
            default:
                return "Not asked yet";
        }
    }

    String noLoginReason() {
        // Null means there is nothing to explain: manual sign-in, or a state with usable settings.
        // Any state not listed falls to the unpaired text.
        if (session.usingManual()) return null;
        switch (session.state) {
            case OFFLINE:
                return "Cloud9 can't be reached and this device has no current TV settings saved.";
            case OFFLINE_CACHED:
            case READY:
                return null;
            case REQUEST_REJECTED:
                return "Cloud9 refused this device's request, usually because its date and time are wrong.";
            case INTEGRITY_ERROR:
                return "Cloud9 sent settings that failed verification, so they were not used.";
            case UNASSIGNED:
                return "Cloud9 hasn't assigned a TV service to this device yet.";
            case ENTITLEMENT_INACTIVE:
                return "Cloud9 has no active subscription on record for this device.";
            case EXPIRED:
                return "This device's saved TV settings are too old to use. It needs to reach Cloud9 to refresh them.";
            default:
                return "This device isn't paired.";
        }
    }

    int pairingColor() {
        return session.signedIn() ? 0xFF3DDC97 : 0xFFFF7A7A;
    }

    String pairingLine() {
        // A revoke by the service is reported before the manual sign-in and pairing checks.
        if (session.state == DeviceClient.State.REVOKED) return "Signed out by Cloud9";
        if (session.usingManual()) return "Signed in with username " + session.manualUser();
        return session.client.isPaired() ? "Paired" : "Not paired";
    }

    int providerColor() {
        // Without a login the provider state gets the neutral color, whatever it is.
        if (!session.hasLogin()) return 0xFF8497B8;
        switch (session.provider) {
            case ACTIVE:
                return 0xFF3DDC97;
            case REJECTED:
            case NOT_ALLOWED:
                return 0xFFFF7A7A;
            case UNREACHABLE:
            case ERROR:
                return 0xFFFFC857;
            default:
                return 0xFF8497B8;
        }
    }

    String providerLine() {
        if (!session.hasLogin()) return "No TV service on this device";
        switch (session.provider) {
            case ACTIVE:
                // The end date is added only when known; the stored time is in seconds.
                return "Accepted by the TV provider" + (session.providerExpiresAt > 0
                        ? " · ends " + DateFormat.getDateInstance(DateFormat.MEDIUM)
                                .format(new Date(session.providerExpiresAt * 1000L)) : "");
            case REJECTED:
                return "Login refused by the TV provider";
            case UNREACHABLE:
                return "Can't reach the TV provider right now";
            case ERROR:
                // Upper-cases the first letter, giving "The TV provider sent a reply this app
                // couldn't use".
                return capital("the TV provider") + " sent a reply this app couldn't use";
            case NOT_ALLOWED:
                return "This build isn't allowed to contact that TV provider address";
            default:
                return "Not checked yet";
        }
    }

    int serviceColor() {
        // Offline states and refusals have their own colors; for the rest, a session never checked
        // in keeps the neutral color.
        switch (session.state) {
            case OFFLINE:
            case OFFLINE_CACHED:
                return 0xFFFFC857;
            case REQUEST_REJECTED:
            case INTEGRITY_ERROR:
                return 0xFFFF7A7A;
            default:
                return session.lastCheckInMillis == 0 ? 0xFF8497B8 : 0xFF3DDC97;
        }
    }

    String serviceLine() {
        // Manual sign-in does not use the service check-in, so its state isn't reported.
        if (session.usingManual()) return "Not used: this TV signs in with its username and password";
        switch (session.state) {
            case OFFLINE:
            case OFFLINE_CACHED:
                return "Can't reach Cloud9 right now";
            case REQUEST_REJECTED:
                return "Cloud9 refused this device's request. Check its date and time.";
            case INTEGRITY_ERROR:
                return "Cloud9 sent settings that failed verification. They were not used.";
            default:
                // 0 means no check-in has happened yet.
                if (session.lastCheckInMillis == 0) return "Not checked yet";
                return "Connected · last checked "
                        + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(session.lastCheckInMillis));
        }
    }

    String streamFailure() {
        // Shared by the error panel's starting text and by showPlayerError for non-archive
        // failures.
        return "This app can't tell why. It may be the network, the TV provider, or a video format this device can't play. Your pairing with Cloud9 is not affected.";
    }

    String streamsNote() {
        // Only an active provider login with a positive stream count adds the note; otherwise the
        // result is empty, so callers can append it unconditionally.
        int providerStreams = session.hasLogin() && session.provider == Session.Provider.ACTIVE
                ? session.providerStreams : 0;
        return providerStreams <= 0 ? ""
                : " · " + Screens.count(providerStreams, "stream", "streams") + " at once";
    }

    /** Reads the version code and Downloader code from an update manifest. */
    static String updateLine(String json, int versionCode) {
        // Matches a 1–9 digit versionCode, small enough for parseInt, and a quoted 4–10 digit
        // code. Text is returned only when the found version is above the given one and a code is
        // present: versionCode 19 against 18 with a code gives the Update ready line, while 18
        // against 18 gives an empty string.
        Matcher version = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d{1,9})").matcher(json);
        Matcher code = Pattern.compile("\"downloaderCode\"\\s*:\\s*\"(\\d{4,10})\"").matcher(json);
        if (version.find() && Integer.parseInt(version.group(1)) > versionCode && code.find())
            return "Update ready: open Downloader, enter " + code.group(1);
        return "";
    }

    // --- Player -----------------------------------------------------------------

    void play(List<XtreamClient.Item> playlist, int playIndex, boolean fromPreview) {
        // Plays with no source label.
        play(playlist, playIndex, fromPreview, "");
    }

    void play(List<XtreamClient.Item> playlist, int playIndex, boolean fromPreview, String playFrom) {
        // catchupStart is cleared so a normal play never reuses an earlier archive start;
        // viaPreview counts only when a preview slot exists to go back to. setMode comes before
        // startPlayback, which reads the mode.
        this.playFrom = playFrom;
        catchupStart = 0;
        this.playlist = playlist;
        this.playIndex = playIndex;
        viaPreview = fromPreview && previewSlot != null;
        setMode(PLAYER_FULL);
        startPlayback();
    }

    void playAlone(XtreamClient.Item item) {
        // For live items the whole live list becomes the playlist so up and down change channels;
        // the index is the last entry with the same id, or 0 if none matches. Other kinds, or an
        // empty live list, play the item alone.
        List<XtreamClient.Item> list = new ArrayList<>();
        int at = 0;
        if ("live".equals(item.kind)) {
            list = session.items("live");
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).id.equals(item.id)) at = i;
        }
        if (list.isEmpty()) list.add(item);
        play(list, at, false);
    }

    void playCatchup(XtreamClient.Item item, long catchupStart, String catchupLabel) {
        // Catch-up plays one item in full screen; the archive start and label stay set until
        // stopPlayer or Watch live clears the start.
        List<XtreamClient.Item> list = new ArrayList<>();
        list.add(item);
        playFrom = "";
        playlist = list;
        playIndex = 0;
        viaPreview = false;
        this.catchupStart = catchupStart;
        this.catchupLabel = catchupLabel;
        Log.i(TAG, "player catch-up");
        setMode(PLAYER_FULL);
        startPlayback();
    }

    void playResume(XtreamClient.Item item) {
        // Plays the channel within its own category so zapping stays in that category; if it isn't
        // found there it plays alone.
        List<XtreamClient.Item> list = session.itemsIn("live", item.categoryId);
        int at = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(item.id)) { at = i; break; }
        }
        if (at < 0) {
            list = new ArrayList<>();
            list.add(item);
            at = 0;
        }
        play(list, at, false);
    }

    void preview(List<XtreamClient.Item> playlist, int playIndex) {
        // Without a preview slot on the current screen a preview becomes full-screen play.
        if (previewSlot == null) {
            play(playlist, playIndex, false);
            return;
        }
        catchupStart = 0;
        this.playlist = playlist;
        this.playIndex = playIndex;
        viaPreview = true;
        setMode(PLAYER_PREVIEW);
        startPlayback();
    }

    int playerMode() {
        return mode;
    }

    int playerPhase() {
        return phase;
    }

    XtreamClient.Item playingItem() {
        // Null while nothing plays.
        if (mode != PLAYER_OFF && playlist != null) return playlist.get(playIndex);
        return null;
    }

    void setPreviewSlot(View slot) {
        // Moves the layout listener to the new slot, so only the current one repositions the
        // surface; null removes it.
        if (previewSlot != null) previewSlot.removeOnLayoutChangeListener(slotMoved);
        previewSlot = slot;
        if (slot != null) slot.addOnLayoutChangeListener(slotMoved);
    }

    void fullscreen() {
        // Only a preview can go full screen. A failed preview is started again, since its error
        // panel is never shown in preview; otherwise the banner is filled and shown.
        if (mode != PLAYER_PREVIEW) return;
        setMode(PLAYER_FULL);
        if (phase == PHASE_FAILED) {
            startPlayback();
            return;
        }
        Log.i(TAG, "player fullscreen");
        updateBar();
        showBar();
    }

    void closePlayer() {
        // A live channel opened from a preview goes back to that preview unless it failed;
        // everything else stops. Screens is told afterwards either way.
        if (mode != PLAYER_FULL) return;
        boolean live = "live".equals(playlist.get(playIndex).kind);
        if (viaPreview && previewSlot != null && live && phase != PHASE_FAILED) {
            setMode(PLAYER_PREVIEW);
            screens.playerChanged();
        } else {
            stopPlayer();
        }
        screens.afterPlayer();
    }

    void stopPlayer() {
        // Does nothing before the player views exist or when nothing plays. A pending zap start is
        // cancelled first so it can't restart the stream after this.
        if (playerLayer == null || mode == PLAYER_OFF) return;
        main.removeCallbacks(startZap);
        releasePlayer();
        clearCaptions();
        startWaiting = false;
        phase = PHASE_IDLE;
        paused = false;
        catchupStart = 0;
        setMode(PLAYER_OFF);
        if (screens != null) screens.playerChanged();
    }

    private void setMode(int mode) {
        // Every mode change restarts the watch timer and cancels a pending banner hide. In full
        // screen the page turns invisible and loses focus, and the layer turns black and takes
        // focus; in preview the layer is transparent so the page shows around the slot, and the
        // banner and error panel are hidden. The screen is kept on whenever a player shows.
        this.mode = mode;
        main.removeCallbacks(hideBar);
        main.removeCallbacks(watch);
        if (mode != PLAYER_OFF) main.postDelayed(watch, WATCH_MILLIS);
        page.setVisibility(mode == PLAYER_FULL ? View.INVISIBLE : View.VISIBLE);
        blockPage(mode == PLAYER_FULL || splashUp);
        if (mode == PLAYER_OFF) {
            playerLayer.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        boolean full = mode == PLAYER_FULL;
        playerLayer.setVisibility(View.VISIBLE);
        playerLayer.setBackgroundColor(full ? 0xFF000000 : 0);
        playerBar.setVisibility(full ? View.VISIBLE : View.GONE);
        if (!full) playerError.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layoutSurface();
        playerLayer.setFocusable(full);
        if (full) playerLayer.requestFocus();
    }

    final void startPlayback() {
        // Resets every per-stream field, shows the spinner and black curtain, and refreshes the
        // banner before anything opens, so the screen shows the new item even while the start
        // waits on a release.
        main.removeCallbacks(startZap);
        // If the error panel held focus, focus moves to the layer before the panel is hidden.
        if (mode == PLAYER_FULL && playerError.getVisibility() == View.VISIBLE) playerLayer.requestFocus();
        playerError.setVisibility(View.GONE);
        surface.setVisibility(View.VISIBLE);
        releasePlayer();
        clearCaptions();
        phase = PHASE_STARTING;
        startedAt = SystemClock.uptimeMillis();
        paused = false;
        videoWidth = 0;
        videoHeight = 0;
        stalledLooks = 0;
        lastPosition = -1;
        playerSpinner.setVisibility(View.VISIBLE);
        playerCurtain.setVisibility(View.VISIBLE);
        playerBadge.setVisibility(View.GONE);
        layoutSurface();
        updateBar();
        showBar();
        screens.playerChanged();
        // A release still in progress starts this again once it has finished.
        if (releasing > 0) {
            startWaiting = true;
            return;
        }
        startWaiting = false;
        final XtreamClient.Item item = playlist.get(playIndex);
        String address;
        if (catchupStart > 0) {
            // The archive length is the minutes since its start, clamped to 30–240: a start 90
            // minutes ago asks for 90, 10 minutes ago for 30, five hours ago for 240.
            long minutes = (System.currentTimeMillis() / 1000 - catchupStart) / 60;
            address = session.catchupAddress(item, catchupStart, (int) Math.max(30, Math.min(240, minutes)));
        } else {
            address = session.mediaAddress(item);
        }
        // Without an address the error shows at once and no player is made.
        if (address == null) {
            showPlayerError();
            return;
        }
        // Catch-up of a live channel opens as non-live.
        boolean live = "live".equals(item.kind) && catchupStart == 0;
        try {
            StreamPlayer started = new StreamPlayer(this, new MainActivity$34(this, item));
            // Stored before open so callbacks raised during open find it. The display is attached
            // now only if the surface exists; otherwise surfaceCreated attaches it later.
            player = started;
            if (surfaceReady) started.setDisplay(surface.getHolder());
            started.open(address, live);
        } catch (RuntimeException e) {
            Log.i(TAG, "player setup failed kind=" + item.kind + " exception=" + e.getClass().getSimpleName());
            showPlayerError();
        }
    }

    /** Steps to another item, waiting a moment before its stream begins. */
    final void zap() {
        // Stops the current stream at once but only schedules the next: each press removes the
        // pending start and posts a new one, so presses 200 ms apart start only the last channel,
        // 350 ms after the final press. The banner stays up with no hide timer until startPlayback
        // runs and restarts it.
        main.removeCallbacks(startZap);
        releasePlayer();
        clearCaptions();
        startWaiting = false;
        phase = PHASE_STARTING;
        startedAt = SystemClock.uptimeMillis();
        paused = false;
        playerSpinner.setVisibility(View.VISIBLE);
        playerCurtain.setVisibility(View.VISIBLE);
        updateBar();
        main.removeCallbacks(hideBar);
        playerBar.setVisibility(View.VISIBLE);
        main.postDelayed(startZap, ZAP_MILLIS);
    }

    final void releasePlayer() {
        // The field is cleared before release so listener callbacks see no player. The count is
        // lowered in a runnable posted to the main thread, and a start put off by startPlayback
        // runs once the last pending release is counted down. A failing release is only logged.
        StreamPlayer dying = player;
        if (dying == null) return;
        player = null;
        releasing++;
        try {
            dying.release();
        } catch (RuntimeException e) {
            Log.i(TAG, "player release failed exception=" + e.getClass().getSimpleName());
        }
        main.post(new Runnable() {
            @Override public void run() {
                releasing--;
                if (releasing == 0 && startWaiting && !destroyed) startPlayback();
            }
        });
    }

    final void showPlayerError() {
        // archive and wasPlaying are read before the phase becomes failed and pick one of four
        // titles. Recordings offer Watch live and Choose another time; other items offer Try
        // again.
        boolean archive = catchupStart > 0;
        boolean wasPlaying = phase == PHASE_PLAYING;
        playerErrorTitle.setText(archive
                ? (wasPlaying ? "This recording stopped" : "This recording couldn't play")
                : (wasPlaying ? "This stopped playing" : "This didn't start"));
        playerErrorWhy.setText(archive
                ? "Catch-up availability varies. Watch this channel live or choose another time."
                : streamFailure());
        watchLive.setVisibility(archive ? View.VISIBLE : View.GONE);
        chooseTime.setVisibility(archive ? View.VISIBLE : View.GONE);
        playerRetry.setVisibility(archive ? View.GONE : View.VISIBLE);
        releasePlayer();
        clearCaptions();
        phase = PHASE_FAILED;
        playerSpinner.setVisibility(View.GONE);
        surface.setVisibility(View.INVISIBLE);
        playerCurtain.setVisibility(View.GONE);
        playerBadge.setVisibility(View.GONE);
        // A quiet check-in refreshes the service state; if it finds changes, afterCheckIn may stop
        // the player and rebuild the screen.
        checkIn(false);
        // The panel, banner and other-feed choice appear only in full screen; a failed preview
        // shows no panel.
        if (mode == PLAYER_FULL) {
            main.removeCallbacks(hideBar);
            updateBar();
            XtreamClient.Item tried = playlist.get(playIndex);
            otherFeeds = new ArrayList();
            if ("live".equals(tried.kind) && catchupStart == 0) {
                // Other feeds are looked for among the channels of the same category.
                List<XtreamClient.Item> sameCategory = new ArrayList<>();
                // Takes the first group among the category's live channels that starts with the
                // failed channel or holds more than one feed and yields a non-empty list from
                // ChannelFeeds.after.
                for (XtreamClient.Item channel : session.items("live"))
                    if (channel.categoryId.equals(tried.categoryId)) sameCategory.add(channel);
                for (ChannelFeeds.Group g : ChannelFeeds.grouped(sameCategory))
                    if (g.first.id.equals(tried.id)
                            || g.feeds.size() > 1) {
                        otherFeeds = ChannelFeeds.after(g, tried.id);
                        if (!otherFeeds.isEmpty()) break;
                    }
            }
            playerOther.setVisibility(otherFeeds.isEmpty() ? View.GONE : View.VISIBLE);
            if (!otherFeeds.isEmpty()) {
                // The button names the quality of the first alternative when describe gives one.
                String quality = ChannelFeeds.describe(otherFeeds.get(0));
                playerOther.setText(quality.isEmpty()
                        ? "Try another feed" : "Try the " + quality + " feed");
            }

            playerBar.setVisibility(View.VISIBLE);
            playerError.setVisibility(View.VISIBLE);
            // Focus is requested in a post so it lands after the panel has become visible.
            final Button first = archive ? watchLive : playerRetry;
            first.post(new Runnable() {
                @Override public void run() { first.requestFocus(); }
            });
        }
        screens.playerChanged();
    }

    static int position(MediaPlayer p) {
        // Both overloads return -1 when the player can't report a position, which watch treats as
        // unknown.
        try { return p.getCurrentPosition(); } catch (IllegalStateException e) { return -1; }
    }

    static int position(StreamPlayer p) {
        try { return p.getCurrentPosition(); } catch (RuntimeException e) { return -1; }
    }

    static String clock(long millis) {
        // Formats milliseconds as m:ss, or h:mm:ss from an hour up; negatives become 0:00.
        // Example: 3,725,000 ms is 3,725 s, 1 h 2 min 5 s, giving "1:02:05"; 65,000 ms gives
        // "1:05".
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.US, "%d:%02d", minutes, rest);
    }

    /** What is on now and next, or empty when neither is known. */
    final String programLine(List programs) {
        // Times follow the device's 12 or 24 hour setting. With both known the line reads "Now
        // title   start – stop", eight spaces, then "Next  start  title"; with only the next known
        // it starts with "Next".
        XtreamClient.Program current = Guide.now(programs), next = Guide.next(programs);
        if (current == null && next == null) return "";
        DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
        StringBuilder line = new StringBuilder();
        if (current != null) line.append("Now  ").append(current.title).append("   ")
                .append(Guide.clock(time, current.start))
                .append(" – ").append(Guide.clock(time, current.stop));
        if (next != null)
            line.append(current != null ? "        " : "")
                    .append("Next  ").append(Guide.clock(time, next.start))
                    .append("  ").append(next.title);
        return line.toString();
    }

    private void showProgram(final XtreamClient.Item item, boolean live) {
        // Shows what the guide already knows at once, then asks it for more. The callback changes
        // the line only if the player is still full screen on the same item object, so a late
        // answer for an earlier channel is dropped.
        if (live && guide != null) {
            String line = programLine(guide.known(item));
            playerProgram.setText(line);
            playerProgram.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
            guide.want(item, new Runnable() {
                @Override public void run() {
                    if (destroyed || mode != PLAYER_FULL || playlist.get(playIndex) != item) return;
                    String fresh = programLine(guide.known(item));
                    playerProgram.setText(fresh);
                    playerProgram.setVisibility(fresh.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }, false);
            return;
        }
        playerProgram.setVisibility(View.GONE);
    }

    final void updateBar() {
        // Rebuilds the whole banner from the current item and phase; called on every start, zap,
        // state change and minute tick.
        XtreamClient.Item item = playlist.get(playIndex);
        boolean live = "live".equals(item.kind), episode = "episode".equals(item.kind);
        boolean archive = catchupStart > 0;
        // The chip reads CATCH-UP, the channel number, EPISODE or MOVIE; catch-up is tested first
        // so it wins over the channel number.
        playerNumber.setText(archive ? "CATCH-UP" : live ? "CH " + item.number
                : episode ? "EPISODE" : "MOVIE");
        playerName.setText(item.name);
        playerLogoIcon.setImageDrawable(new Icon(this,
                live ? 1 : episode ? 3 : 2, 34, 0xFF3A6CB5));
        art.show(playerLogo, live ? item.art : session.poster(item),
                Ui.dp(this, 64), Ui.dp(this, 64), null);

        // An episode is named by where it was played from rather than its category.
        String sourceName = episode ? playFrom : categoryName(item);
        // Episodes can't be favorites, so their button is hidden and the marker left out.
        boolean favorite = !episode && session.isFavorite(item);
        // Parts are joined by spaced dots: a favorite live channel in category News, third of 40,
        // with archive days reads "Live TV · News · 3 of 40 · Catch-up … · ★ In your favorites",
        // and a lone movie with no category reads just "Movie".
        StringBuilder meta = new StringBuilder()
                .append(archive ? "From " + catchupLabel + "   ·   CH " + item.number
                                : live ? "Live TV" : episode ? "Series" : "Movie")
                .append(sourceName.isEmpty() ? "" : "   ·   " + sourceName)
                .append(playlist.size() > 1 ? "   ·   " + (playIndex + 1) + " of "
                        + playlist.size() : "")
                .append(live && !archive && item.archiveDays > 0
                        ? "   ·   Catch-up " + Screens.count(item.archiveDays, "day", "days") : "")
                .append(favorite ? "   ·   ★ In your favorites" : "");
        boolean starting = phase == PHASE_STARTING;

        // Starting or paused states are put in front of the meta text.
        playerMeta.setText(starting ? "Starting…   " + meta : paused ? "Paused   " + meta : meta.toString());

        showProgram(item, live && !archive);

        boolean failed = phase == PHASE_FAILED;
        // A failed stream hides every banner button; catch-up is offered only on live channels
        // with archive days outside catch-up, and subtitles only off live channels.
        playerFavorite.setVisibility(failed || episode ? View.GONE : View.VISIBLE);
        playerMulti.setVisibility(View.GONE);
        playerCatchup.setVisibility(failed || !live || archive
                || item.archiveDays <= 0 ? View.GONE : View.VISIBLE);
        playerSubtitles.setVisibility(failed || live ? View.GONE : View.VISIBLE);
        playerSubtitles.setText(subtitleLabel());
        // Chain focus across the visible buttons only; up and down stay put.
        List<View> row = bannerButtons();
        // Left of the first and right of the last point back to themselves, so focus can't leave
        // the row sideways.
        for (int i = 0; i < row.size(); i++) {
            View held = row.get(i);
            held.setNextFocusLeftId(row.get(Math.max(0, i - 1)).getId());
            held.setNextFocusRightId(row.get(Math.min(row.size() - 1, i + 1)).getId());
            held.setNextFocusUpId(held.getId());
            held.setNextFocusDownId(held.getId());
        }
        // If a banner button had focus and was just hidden, focus moves to the first visible
        // button, or to the layer when none are left.
        View focused = getCurrentFocus();
        if (onBanner() && focused != null && focused.getVisibility() != View.VISIBLE)
            (row.isEmpty() ? playerLayer : row.get(0)).requestFocus();

        // Written only when it changes.
        String favoriteLabel = favorite ? "Remove Favorite" : "Add Favorite";
        // Comparing with favoriteShown avoids resetting the text and icon on every banner refresh.
        if (!favoriteLabel.equals(favoriteShown)) {
            favoriteShown = favoriteLabel;
            playerFavorite.setText(favoriteLabel);
            playerFavorite.setContentDescription(favoriteLabel);
            Ui.setIcon(playerFavorite, favorite ? 22 : 21);
        }
        // Hints list only keys that work here: up and down with more than one item, pause for
        // on-demand and catch-up, skipping only for non-live kinds, and button keys when any show.
        // A failed stream has no hints.
        String line = playlist.size() > 1
                ? (live ? "▲ ▼  Change channel        "
                        : episode ? "▲ ▼  Previous or next episode        "
                                  : "▲ ▼  Other titles        ") : "";
        playerHints.setText(failed ? ""
                : line
                        + (live && !archive ? "" : "PLAY/PAUSE  Pause or resume        ")
                        + (live ? "" : "◀ ▶  Skip 10 sec        ")
                        + (row.isEmpty() ? "" : live
                                ? "◀ ▶  Choose a button        OK  Press it        "
                                : "OK  Buttons        ")
                        + "BACK  Hide, then close");
    }

    /** The banner's visible buttons, in order. */
    private List<View> bannerButtons() {
        // Order matches the banner row, so index 0 is the leftmost visible button.
        List<View> out = new ArrayList<>();
        View[] all = {playerFavorite, playerSubtitles, playerCatchup, playerMulti};
        for (int i = 0; i < all.length; i++)
            if (all[i].getVisibility() == View.VISIBLE) out.add(all[i]);
        return out;
    }

    private boolean onBanner() {
        // True when one of the four banner buttons has focus.
        View focused = getCurrentFocus();
        return focused == playerFavorite || focused == playerSubtitles
                || focused == playerCatchup || focused == playerMulti;
    }

    final void showBar() {
        // Each call restarts the six second hide timer, so the banner stays up while keys keep
        // coming; outside full screen it only cancels the timer. Captions move above the banner
        // and the timeline starts ticking.
        main.removeCallbacks(hideBar);
        if (mode != PLAYER_FULL) return;
        playerBar.setVisibility(View.VISIBLE);
        placeCaptions();
        main.postDelayed(hideBar, BAR_MILLIS);
        main.removeCallbacks(tickTimeline);
        tickTimeline.run();
    }

    final void hideBanner() {
        // Focus goes to the layer first so it isn't left on a hidden button; captions then drop
        // back to their low position.
        main.removeCallbacks(hideBar);
        playerLayer.requestFocus();
        playerBar.setVisibility(View.INVISIBLE);
        placeCaptions();
    }

    final void updateTimeline() {
        // Shows the timeline only for a non-live item while it plays and the player reports a
        // duration; an empty playlist counts as live. Progress is in thousandths: 30 minutes into
        // a two hour film is 1,800,000 × 1000 / 7,200,000 = 250.
        boolean live = playlist.isEmpty()
                || "live".equals(playlist.get(playIndex).kind);
        int at = -1;
        int duration = 0;
        if (!live && player != null && phase == PHASE_PLAYING) {
            try {
                duration = player.getDuration();
                at = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                duration = 0;
            }
        }
        if (duration > 0 && at >= 0) {
            playerTimeline.setVisibility(View.VISIBLE);
            playerElapsed.setText(clock(at));
            playerTotal.setText(clock(duration));
            playerProgress.setProgress((int) Math.min(1000L, at * 1000L / duration));
            return;
        }
        playerTimeline.setVisibility(View.GONE);
    }

    final void togglePause() {
        // Only a playing stream can pause; paused flips only when the player call succeeds.
        if (player == null || phase != PHASE_PLAYING) return;
        try {
            if (paused) player.start();
            else player.pause();
            paused = !paused;
        } catch (IllegalStateException stopped) {
            return;
        }
        updateBar();
        showBar();
    }

    final void skipSeconds(int seconds) {
        // Seeks within 0 to duration − 1: at 5 s a skip of −10 goes to 0, and at 3,595 s of a
        // 3,600 s film a skip of +10 goes to 3,599,999 ms. Nothing happens while the duration or
        // position is unknown.
        if (player == null || phase != PHASE_PLAYING) return;
        try {
            int duration = player.getDuration();
            int at = player.getCurrentPosition();
            if (duration > 0 && at >= 0) {
                long total = duration;
                long to = Math.max(0, Math.min(total - 1, at + seconds * 1000L));
                player.seekTo((int) to);
                Log.i(TAG, "player seek to_s=" + to / 1000 + " of_s=" + total / 1000);
                showBar();
            }
        } catch (IllegalStateException e) {
            // The player is going away.
        }
    }

    final void toMulti() {
        XtreamClient.Item item = playlist.get(playIndex);
        stopPlayer();
        multi.open(item);
    }

    // --- Subtitles --------------------------------------------------------------

    final void applySubtitleChoice(StreamPlayer player) {
        // Reapplies a remembered language when a non-live stream starts playing; with "off"
        // nothing is sent, and nothing is resent when that language already shows.
        if (playlist.isEmpty() || "live".equals(playlist.get(playIndex).kind)) return;
        String wanted = "off".equals(subtitleChoice) ? null : subtitleChoice;
        if (wanted != null && !wanted.equals(player.textShown())) player.showText(wanted);
    }

    final void nextSubtitles() {
        // Steps to the next entry of subtitleOrder, wrapping round, and remembers it in
        // preferences. With order [off, en, es], en moves to es and es wraps to off; a shown
        // language missing from the order moves to off. Turning subtitles off clears the cues on
        // screen at once.
        if (player == null || player.textTracks().isEmpty()) return;
        List<String> order = subtitleOrder();
        String shown = player.textShown();
        String next = order.get((order.indexOf(shown == null ? "off" : shown) + 1) % order.size());
        subtitleChoice = next;
        getSharedPreferences("c9_view", MODE_PRIVATE).edit().putString("subtitles", next).apply();
        player.showText("off".equals(next) ? null : next);
        Log.i(TAG, "subtitles " + next + " of " + (order.size() - 1));
        if ("off".equals(next)) showCues(Collections.emptyList());
    }

    private String subtitleLabel() {
        // Before playback the label is generic and without tracks it says so; otherwise it names
        // the shown track by its label, or Off when no track's language matches.
        if (player == null || phase != PHASE_PLAYING) return "Subtitles";
        List<StreamPlayer.TextTrack> tracks = player.textTracks();
        if (tracks.isEmpty()) return "No subtitles";
        String shown = player.textShown();
        for (StreamPlayer.TextTrack track : tracks) {
            if (track.language.equals(shown)) return "Subtitles: " + track.label;
        }
        return "Subtitles: Off";
    }

    /** Off first, then English and Spanish if present, otherwise every language. */
    private List<String> subtitleOrder() {
        // Example: tracks es, fr, en give [off, en, es]; tracks fr, de give [off, fr, de]; with no
        // player only off.
        List<String> order = new ArrayList<>();
        order.add("off");
        if (player == null) return order;
        String[] preferred = {"en", "es"};
        for (int i = 0; i < preferred.length; i++) {
            for (StreamPlayer.TextTrack track : player.textTracks()) {
                if (track.language.equals(preferred[i]) && !order.contains(preferred[i]))
                    order.add(preferred[i]);
            }
        }
        if (order.size() > 1) return order;
        for (StreamPlayer.TextTrack track : player.textTracks()) {
            if (!order.contains(track.language)) order.add(track.language);
        }
        return order;
    }

    private void clearCaptions() {
        // Clearing is showing an empty cue list, which hides both the text and the image.
        showCues(Collections.emptyList());
    }

    final void showCues(List<Cue> cues) {
        // Text cues are trimmed and stacked one per line; only the first image cue is used, and a
        // cue with text is never taken as an image.
        StringBuilder words = new StringBuilder();
        Bitmap picture = null;
        float size = 0;
        for (Cue cue : cues) {
            if (cue.text != null && cue.text.length() > 0) {
                if (words.length() > 0) words.append('\n');
                words.append(cue.text.toString().trim());
                continue;
            }
            if (cue.bitmap != null && picture == null) {
                size = cue.size;
                picture = cue.bitmap;
            }
        }
        captionText.setText(words);
        captionText.setVisibility(words.length() > 0 ? View.VISIBLE : View.GONE);
        if (picture != null) {
            // Image subtitles take their own share of the width, or 60% if they give none.
            float share = size > 0 && size <= 1 ? size : 0.6f;
            LinearLayout.LayoutParams slot = (LinearLayout.LayoutParams) captionImage.getLayoutParams();
            // Example: on a 1920 px wide screen a cue size of 0.5 gives a 960 px image, while a
            // missing size gives 1152 px.
            slot.width = (int) (root.getWidth() * share);
            captionImage.setLayoutParams(slot);
            captionImage.setImageBitmap(picture);
            captionImage.setVisibility(View.VISIBLE);
        } else {
            captionImage.setImageDrawable(null);
            captionImage.setVisibility(View.GONE);
        }
    }

    /** Sizes captions to the screen and keeps them above the banner. */
    private void placeCaptions() {
        // Does nothing before the root is measured. On a 1080 px tall screen text is 1080 / 22 ≈
        // 49 px and may fill 80% of the width; with the full-screen banner up captions sit at
        // least 313 px plus 16 dp from the bottom, otherwise 81 px.
        int height = root.getHeight(), width = root.getWidth();
        if (height <= 0 || width <= 0) return;
        captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 22f);
        captionText.setMaxWidth((int) (width * 0.8f));
        int bottom = playerBar.getVisibility() == View.VISIBLE && mode == PLAYER_FULL
                ? Math.max(playerBar.getHeight(), (int) (height * 0.29f)) + Ui.dp(this, 16)
                : (int) (height * 0.075f);
        captionBox.setPadding(0, 0, 0, bottom);
    }

    // --- Layout -----------------------------------------------------------------

    /** Fits the surface to the preview slot or the whole screen, keeping the video's shape. */
    final void layoutSurface() {
        // In preview the area is the slot's rectangle converted to root coordinates and shrunk by
        // 2 dp on each side; otherwise it is the whole root. The spinner is centred in it, the
        // curtain covers it and the badge sits in its corner.
        int width = root.getWidth(), height = root.getHeight();
        int left = 0, top = 0;
        if (mode == PLAYER_PREVIEW && previewSlot != null) {
            int[] slot = new int[2], frame = new int[2];
            previewSlot.getLocationInWindow(slot);
            root.getLocationInWindow(frame);
            int inset = Ui.dp(this, 2);
            left = slot[0] - frame[0] + inset;
            top = slot[1] - frame[1] + inset;
            width = previewSlot.getWidth() - inset * 2;
            height = previewSlot.getHeight() - inset * 2;
        }
        if (width <= 0 || height <= 0) return;

        int spin = Ui.dp(this, mode == PLAYER_FULL ? 64 : 40);
        FrameLayout.LayoutParams spinSlot = (FrameLayout.LayoutParams) playerSpinner.getLayoutParams();
        spinSlot.width = spin;
        spinSlot.height = spin;
        spinSlot.leftMargin = (width - spin) / 2 + left;
        spinSlot.topMargin = (height - spin) / 2 + top;
        playerSpinner.setLayoutParams(spinSlot);

        FrameLayout.LayoutParams curtainSlot = (FrameLayout.LayoutParams) playerCurtain.getLayoutParams();
        curtainSlot.width = width;
        curtainSlot.height = height;
        curtainSlot.leftMargin = left;
        curtainSlot.topMargin = top;
        playerCurtain.setLayoutParams(curtainSlot);

        FrameLayout.LayoutParams badgeSlot = (FrameLayout.LayoutParams) playerBadge.getLayoutParams();
        badgeSlot.leftMargin = mode == PLAYER_FULL ? Ui.dp(this, 40) : Ui.dp(this, 6) + left;
        badgeSlot.topMargin = mode == PLAYER_FULL ? Ui.dp(this, 20) : Ui.dp(this, 6) + top;
        playerBadge.setLayoutParams(badgeSlot);

        int w = width, h = height;
        if (videoWidth > 0 && videoHeight > 0) {
            // The video is fitted by comparing cross products: a 640×480 video in 1920×1080 has
            // 1920×480 > 1080×640, so it takes the full height, 1440 px wide, with 240 px on each
            // side.
            if (width * videoHeight > height * videoWidth) {
                w = videoWidth * height / videoHeight;
                h = height;
            } else {
                h = videoHeight * width / videoWidth;
                w = width;
            }
        }
        FrameLayout.LayoutParams surfaceSlot = (FrameLayout.LayoutParams) surface.getLayoutParams();
        surfaceSlot.width = w;
        surfaceSlot.height = h;
        surfaceSlot.leftMargin = left + (width - w) / 2;
        surfaceSlot.topMargin = top + (height - h) / 2;
        surface.setLayoutParams(surfaceSlot);
        placeCaptions();
    }

    final boolean inPreview(MotionEvent event) {
        // Touch coordinates are relative to the player layer, so its window offset is added before
        // comparing with the slot's window rectangle; edges count as inside.
        if (mode != PLAYER_PREVIEW || previewSlot == null || !previewSlot.isShown()) return false;
        int[] slot = new int[2], layer = new int[2];
        previewSlot.getLocationInWindow(slot);
        playerLayer.getLocationInWindow(layer);
        float x = event.getX() + layer[0];
        float y = event.getY() + layer[1];
        return x >= slot[0] && x <= slot[0] + previewSlot.getWidth()
                && y >= slot[1] && y <= slot[1] + previewSlot.getHeight();
    }

    private void playerTouch() {
        // Touch control for devices without the TV feature. onDown returns true so the detector
        // keeps getting the rest of the gesture. A confirmed tap on a preview opens it full
        // screen; in full screen it toggles the banner.
        final GestureDetector detector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mode == PLAYER_PREVIEW) {
                    fullscreen();
                    return true;
                }
                if (mode == PLAYER_FULL) {
                    if (playerBar.getVisibility() == View.VISIBLE) hideBanner();
                    else showBar();
                    return true;
                }
                return false;
            }
        });
        playerLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Outside the preview, touches go to the page underneath.
                if (mode == PLAYER_PREVIEW && !inPreview(event)) return false;
                // Touches are consumed whenever a player shows, so they don't reach the page under
                // a full-screen player.
                detector.onTouchEvent(event);
                return mode != PLAYER_OFF;
            }
        });
    }

    private View buildFrame() {
        // Builds the view tree in stacking order: page first, then the player layer, then the
        // multi-view layer; each later child draws over earlier ones.
        root = new FrameLayout(this);
        root.setBackground(Ui.background(this));

        page = Ui.column(this);
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.setPadding(Ui.dp(this, 40), Ui.dp(this, 20), Ui.dp(this, 40), Ui.dp(this, 12));

        // Menu, section heading and brand logo share one slot; only one shows at a time.
        FrameLayout header = new FrameLayout(this);
        header.setClipChildren(false);

        navRow = Ui.row(this);
        navRow.setClipChildren(false);
        LinearLayout.LayoutParams logoSlot =
                new LinearLayout.LayoutParams(Ui.dp(this, 67), Ui.dp(this, 40));
        logoSlot.setMargins(0, 0, Ui.dp(this, 14), 0);
        navRow.addView(logo(), logoSlot);
        // Tile order here is the menu's left-to-right order and nav's iteration order.
        addNav("live", "Live TV", 1);
        addNav("movie", "Movies", 2);
        addNav("series", "Series", 3);
        addNav(SPORTS, "Sports", 15);
        addNav(SEARCH, "Search", 6);
        addNav(SETTINGS, "Settings", 4);
        addNav(RELOAD, "Reload", 5);
        header.addView(navRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        headRow = Ui.row(this);
        // The Home button is where focusNav sends focus on every screen but home.
        homeButton = Ui.iconButton(this, "Home", 0);
        homeButton.setTextSize(14);
        homeButton.setMinHeight(Ui.dp(this, 36));
        homeButton.setMinimumHeight(Ui.dp(this, 36));
        homeButton.setContentDescription("Home");
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { show(HOME); }
        });
        headRow.addView(homeButton);
        headIcon = new ImageView(this);
        LinearLayout.LayoutParams markSlot = new LinearLayout.LayoutParams(
                Ui.dp(this, 24), Ui.dp(this, 24));
        markSlot.setMargins(Ui.dp(this, 24), 0, Ui.dp(this, 10), 0);
        headRow.addView(headIcon, markSlot);
        headTitle = Ui.line(this, 22, 0xFFF4F8FF, true);
        headRow.addView(headTitle);
        // searchSlot is emptied on every screen change and takes the free width between the title
        // and the logo.
        searchSlot = new FrameLayout(this);
        LinearLayout.LayoutParams searchTake =
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        searchTake.setMargins(Ui.dp(this, 28), 0, Ui.dp(this, 24), 0);
        headRow.addView(searchSlot, searchTake);
        headRow.addView(logo(), new LinearLayout.LayoutParams(Ui.dp(this, 67), Ui.dp(this, 40)));
        header.addView(headRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        brandRow = Ui.row(this);
        brandRow.addView(logo(), new LinearLayout.LayoutParams(Ui.dp(this, 67), Ui.dp(this, 40)));
        header.addView(brandRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        page.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(this, 40)));
        // Both menu rows start hidden, leaving the brand row until setNav runs.
        navRow.setVisibility(View.GONE);
        headRow.setVisibility(View.GONE);

        // The body takes all height left between header and footer; screens fill it.
        body = new FrameLayout(this);
        body.setClipChildren(false);
        LinearLayout.LayoutParams bodySlot =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        bodySlot.setMargins(0, Ui.dp(this, 14), 0, 0);
        page.addView(body, bodySlot);

        View rule = new View(this);
        rule.setBackgroundColor(0x14FFFFFF);
        page.addView(rule, Ui.fill(this, 8));
        // The rule's height is set to 1 dp after it is added, replacing the height from Ui.fill.
        rule.getLayoutParams().height = Ui.dp(this, 1);

        LinearLayout last = Ui.row(this);
        last.setMinimumHeight(Ui.dp(this, 24));
        // buildLabel takes the spare width on the left, pushing the toast and status to the right;
        // notice clears it each time.
        buildLabel = Ui.line(this, 12, 0xFFFFC857, false);
        buildLabel.setText("");
        last.addView(buildLabel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        toast = Ui.line(this, 14, 0xFFF4F8FF, false);
        toast.setBackground(Ui.shape(this, 0xFF10295A, 0xFF4DB2FF, 1, 15));
        toast.setPadding(Ui.dp(this, 14), Ui.dp(this, 3), Ui.dp(this, 14), Ui.dp(this, 3));
        toast.setMaxWidth(Ui.dp(this, 690));
        toast.setVisibility(View.GONE);
        last.addView(toast, Ui.wrap(this, 16, 0));
        status = Ui.line(this, 14, 0xFF8497B8, false);
        last.addView(status, Ui.wrap(this, 16, 0));
        page.addView(last, Ui.fill(this, 5));

        root.addView(page);

        root.addView(buildPlayer());

        // MultiView is created last so its layer sits above the player.
        multi = new MultiView(this);
        root.addView(multi.layer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        return root;
    }

    private View buildPlayer() {
        // The saved subtitle choice is loaded before any player exists, so the first stream can
        // use it.
        subtitleChoice = getSharedPreferences("c9_view", MODE_PRIVATE)
                .getString("subtitles", "off");
        playerLayer = new FrameLayout(this);
        playerLayer.setVisibility(View.GONE);

        // Touch controls only where there is no TV remote.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))
            playerTouch();

        // Surface, curtain and spinner start 1×1 at the top-left; layoutSurface later gives them
        // real sizes and margins.
        surface = new SurfaceView(this);
        surface.setFocusable(false);
        playerLayer.addView(surface, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
        // surfaceReady follows the surface's life, and a running player is attached or detached
        // with it, so a player started before the surface exists picks it up later.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (player != null) player.setDisplay(holder);
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                if (player != null) player.setDisplay(null);
            }
        });

        // Black covers the surface while a stream is starting.
        playerCurtain = new View(this);
        playerCurtain.setBackgroundColor(0xFF000000);
        playerCurtain.setVisibility(View.GONE);
        playerLayer.addView(playerCurtain, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));

        playerSpinner = Ui.spinner(this);
        playerSpinner.setVisibility(View.GONE);
        playerLayer.addView(playerSpinner, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));

        // Captions sit in a bottom column whose bottom padding placeCaptions adjusts.
        captionBox = Ui.column(this);
        captionBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        captionText = new TextView(this);
        captionText.setTextColor(0xFFFFFFFF);
        captionText.setTypeface(Ui.MEDIUM);
        captionText.setGravity(Gravity.CENTER);
        captionText.setIncludeFontPadding(false);
        captionText.setLineSpacing(0, 1.12f);
        captionText.setShadowLayer(Ui.dp(this, 3), 0, Ui.dp(this, 1.5f), 0xF2000000);
        captionText.setVisibility(View.GONE);
        captionBox.addView(captionText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        captionImage = new ImageView(this);
        captionImage.setAdjustViewBounds(true);
        captionImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        captionImage.setVisibility(View.GONE);
        captionBox.addView(captionImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        playerLayer.addView(captionBox, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        playerBar = Ui.column(this);
        playerBar.setBackground(Ui.banner());
        View lift = new View(this);
        lift.setBackgroundColor(0x664DB2FF);
        playerBar.addView(lift, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));

        LinearLayout controls = Ui.row(this);
        controls.setPadding(Ui.dp(this, 40), Ui.dp(this, 16), Ui.dp(this, 40), 0);

        FrameLayout logoSlot = new FrameLayout(this);
        logoSlot.setBackground(Ui.shape(this, 0xFF0B1730, 0xFF24457F, 1, 10));
        playerLogoIcon = new ImageView(this);
        playerLogoIcon.setScaleType(ImageView.ScaleType.CENTER);
        logoSlot.addView(playerLogoIcon);
        playerLogo = new ImageView(this);
        playerLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Ui.dp(this, 6);
        playerLogo.setPadding(pad, pad, pad, pad);
        logoSlot.addView(playerLogo);
        controls.addView(logoSlot, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));

        LinearLayout title = Ui.column(this);
        LinearLayout heading = Ui.row(this);
        playerNumber = Ui.line(this, 14, 0xFFF4F8FF, true);
        playerNumber.setBackground(Ui.shape(this, 0xFF0E4BBF, 0, 0, 6));
        playerNumber.setPadding(Ui.dp(this, 9), Ui.dp(this, 3), Ui.dp(this, 9), Ui.dp(this, 3));
        LinearLayout.LayoutParams chip = Ui.wrap(this, 0, 0);
        chip.setMargins(0, 0, Ui.dp(this, 12), 0);
        heading.addView(playerNumber, chip);
        playerName = Ui.line(this, 22, 0xFFF4F8FF, true);
        heading.addView(playerName, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        title.addView(heading);
        playerProgram = Ui.line(this, 16, 0xFFF4F8FF, false);
        playerProgram.setVisibility(View.GONE);
        title.addView(playerProgram, Ui.fill(this, 6));
        playerMeta = Ui.line(this, 14, 0xFFB4C3DC, false);
        title.addView(playerMeta, Ui.fill(this, 6));
        LinearLayout.LayoutParams titleSlot = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        titleSlot.setMargins(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        controls.addView(title, titleSlot);

        Button favorite = Ui.iconButton(this, "Add Favorite", 21);
        // Generated ids let the focus links below and in updateBar name each button.
        favorite.setId(View.generateViewId());
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View btn) {
                // Toggles the current item, announces the result and redraws the banner with the
                // new label.
                XtreamClient.Item item = playlist.get(playIndex);
                boolean on = session.toggleFavorite(item);
                notice(item.name + (on ? " is in your favorites." : " was removed from your favorites."));
                updateBar();
                showBar();
            }
        });
        controls.addView(favorite);
        playerFavorite = favorite;
        playerSubtitles = Ui.iconButton(this, "Subtitles: Off", 23);
        playerSubtitles.setId(View.generateViewId());
        playerSubtitles.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View btn) {
                nextSubtitles();
                updateBar();
            }
        });
        controls.addView(playerSubtitles, Ui.wrap(this, 10, 0));
        playerCatchup = Ui.iconButton(this, "Catch-up", 20);
        playerCatchup.setId(View.generateViewId());
        playerCatchup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                screens.guide(playlist.get(playIndex), null);
            }
        });
        controls.addView(playerCatchup, Ui.wrap(this, 10, 0));
        playerMulti = Ui.iconButton(this, "Multi-screen", 11);
        playerMulti.setId(View.generateViewId());
        playerMulti.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toMulti(); }
        });
        controls.addView(playerMulti, Ui.wrap(this, 10, 0));
        playerMulti.setVisibility(View.GONE);
        // These starting links are replaced by updateBar, which chains only the visible buttons.
        playerFavorite.setNextFocusLeftId(playerFavorite.getId());
        playerFavorite.setNextFocusRightId(playerCatchup.getId());
        playerCatchup.setNextFocusLeftId(playerFavorite.getId());
        playerCatchup.setNextFocusRightId(playerMulti.getId());
        playerMulti.setNextFocusLeftId(playerCatchup.getId());
        playerMulti.setNextFocusRightId(playerMulti.getId());

        playerBar.addView(controls);

        playerTimeline = Ui.row(this);
        playerTimeline.setGravity(Gravity.CENTER_VERTICAL);
        playerTimeline.setPadding(Ui.dp(this, 40), Ui.dp(this, 14), Ui.dp(this, 40), 0);
        playerElapsed = Ui.line(this, 14, 0xFFF4F8FF, true);
        playerTimeline.addView(playerElapsed);
        playerProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        playerProgress.setMax(1000);
        playerProgress.setProgressTintList(ColorStateList.valueOf(0xFF4DB2FF));
        playerProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF1B3765));
        LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(0, Ui.dp(this, 6), 1);
        bar.setMargins(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        playerTimeline.addView(playerProgress, bar);
        playerTotal = Ui.line(this, 14, 0xFFB4C3DC, false);
        playerTimeline.addView(playerTotal);
        playerTimeline.setVisibility(View.GONE);
        playerBar.addView(playerTimeline);

        playerHints = Ui.line(this, 12, 0xFF8497B8, false);
        playerHints.setPadding(Ui.dp(this, 40), 0, Ui.dp(this, 40), Ui.dp(this, 20));
        playerBar.addView(playerHints, Ui.fill(this, 12));

        playerLayer.addView(playerBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        playerBadge = Ui.chip(this, "", 0xFFFFC857);
        playerBadge.setVisibility(View.GONE);
        playerLayer.addView(playerBadge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        // The error panel is centred and 580 dp wide; showPlayerError switches its buttons between
        // the archive and normal sets.
        playerError = Ui.column(this);
        playerError.setBackground(Ui.panel(this));
        playerError.setPadding(Ui.dp(this, 30), Ui.dp(this, 26), Ui.dp(this, 30), Ui.dp(this, 26));
        playerErrorTitle = Ui.text(this, 22, 0xFFF4F8FF, true);
        playerErrorTitle.setText("This didn't start");
        playerError.addView(playerErrorTitle);
        playerErrorWhy = Ui.text(this, 16, 0xFFB4C3DC, false);
        playerErrorWhy.setLineSpacing(0, 1.25f);
        playerErrorWhy.setText(streamFailure());
        playerError.addView(playerErrorWhy, Ui.fill(this, 12));

        LinearLayout errorActions = Ui.row(this);
        playerRetry = Ui.primaryButton(this, "Try again", 5);
        playerRetry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startPlayback(); }
        });
        Button back = Ui.button(this, "Back");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closePlayer(); }
        });
        watchLive = Ui.primaryButton(this, "Watch live", 1);
        watchLive.setOnClickListener(new View.OnClickListener() {
            // Watch live drops the archive start, so the same channel restarts as a live stream.
            @Override public void onClick(View v) {
                catchupStart = 0;
                startPlayback();
            }
        });
        chooseTime = Ui.button(this, "Choose another time");
        chooseTime.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { screens.choose(playlist.get(playIndex)); }
        });
        errorActions.addView(watchLive);
        errorActions.addView(chooseTime, Ui.wrap(this, 12, 0));
        errorActions.addView(playerRetry);
        playerOther = Ui.button(this, "");
        playerOther.setOnClickListener(new View.OnClickListener() {
            // Replaces the failed item with the first other feed in a copy of the playlist,
            // leaving the list first passed to play() as it was, and starts it.
            @Override public void onClick(View v) {
                if (otherFeeds.isEmpty()) return;
                List<XtreamClient.Item> list = new ArrayList<>(playlist);
                list.set(playIndex, otherFeeds.get(0));
                playlist = list;
                startPlayback();
            }
        });
        errorActions.addView(playerOther, Ui.wrap(this, 12, 0));
        errorActions.addView(back, Ui.wrap(this, 12, 0));
        playerError.addView(errorActions, Ui.fill(this, 20));

        FrameLayout.LayoutParams errorSlot =
                new FrameLayout.LayoutParams(Ui.dp(this, 580), LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        playerLayer.addView(playerError, errorSlot);
        playerError.setVisibility(View.GONE);

        return playerLayer;
    }

    /** Remote keys for the full-screen player. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multi-view, when open, sees keys first. After that the player takes key-down events only
        // while full screen with no error panel; key-ups and everything else go through normal
        // dispatch.
        if (multi != null && multi.isOpen())
            return multi.onKey(event) || super.dispatchKeyEvent(event);

        if (mode == PLAYER_FULL && playerError.getVisibility() != View.VISIBLE
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            boolean up = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP;
            boolean down = code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN;
            if ((up || down) && playlist.size() > 1) {
                // A held key moves one item only.
                if (event.getRepeatCount() > 0) return true;
                // Down adds 1 and up adds size − 1, which is −1 after the modulo: with 40
                // channels, up from index 0 goes to 39 and down from 39 to 0.
                playIndex = (playIndex + (down ? 1 : playlist.size() - 1)) % playlist.size();
                zap();
                return true;
            }
            boolean side = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
            int step = 10;
            // Left and right seek, faster when held, unless a banner button has focus.
            if (side && !"live".equals(playlist.get(playIndex).kind)
                    && catchupStart == 0 && !onBanner()) {
                // A first press skips 10 seconds; each repeat of a held key skips 30.
                if (event.getRepeatCount() > 0) step = 30;
                skipSeconds(code == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step);
                return true;
            }
            // OK, and left or right where they don't seek, show the banner. If it was already up
            // with a button focused, the key goes on to that button; otherwise the first button
            // takes focus.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || side) {
                boolean wasShown = playerBar.getVisibility() == View.VISIBLE;
                showBar();
                if (wasShown && onBanner()) return super.dispatchKeyEvent(event);
                List<View> buttons = bannerButtons();
                if (!buttons.isEmpty()) buttons.get(0).requestFocus();
                return true;
            }
            if (!"live".equals(playlist.get(playIndex).kind)
                    && (code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                // Rewind and fast forward skip 10 seconds once per press for non-live items; step
                // is still 10 here.
                if (event.getRepeatCount() == 0)
                    skipSeconds(code == KeyEvent.KEYCODE_MEDIA_REWIND ? -10 : step);
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || code == KeyEvent.KEYCODE_MEDIA_PLAY
                    || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                // Live channels cannot pause; catch-up can.
                if ((!"live".equals(playlist.get(playIndex).kind) || catchupStart > 0)
                        && event.getRepeatCount() == 0
                        && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || code == KeyEvent.KEYCODE_MEDIA_PLAY && paused
                        || code == KeyEvent.KEYCODE_MEDIA_PAUSE && !paused))
                    togglePause();
                // Play and pause keys are consumed even when they do nothing, such as on a live
                // channel.
                return true;
            }
            // Remaining arrow keys are swallowed so focus can't wander out of the player.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
