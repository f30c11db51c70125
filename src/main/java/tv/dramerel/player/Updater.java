/*
 * Runs an in-app update as one modal dialog that moves through an offer, a download with progress,
 * a failure or permission step, and the handoff to the system installer. offer() opens the dialog
 * at most once per instance. download() starts a daemon thread running fetch(), which streams the
 * APK into a side file while hashing it, and moves it to the install path only when the SHA-256
 * matches. Results return through the main-thread handler. The shared attempt counter is bumped by
 * close, back-cancel and every new download, so stale threads and progress posts find a different
 * number and drop their work. When install permission is missing, the host must call resumed() on
 * return from settings for the flow to continue.
 */
package tv.dramerel.player;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-app updates without a browser. Flow: the update check finds a newer build → the user
 * says yes → the APK is downloaded from the release folder next to latest.json, its SHA-256
 * is checked against the manifest, and it is handed to the system installer. If Android has
 * not granted this app the install permission yet, the TV opens exactly that one settings
 * page and the flow continues on return.
 * Everything here runs only after the user says yes.
 */
final class Updater {

    /**
     * 150 × 1024 × 1024 = 157,286,400 bytes. It is checked against the advertised length and again
     * against the running count, so a server that omits or understates the length still cannot
     * write past it.
     */
    private static final int MAX_APK_BYTES = 150 * 1024 * 1024;

    private final MainActivity activity;

    private Dialog dialog;
    private TextView heading, words;
    private LinearLayout buttons;
    ProgressBar bar;
    /**
     * Set by offer() before the dialog opens. download, fail and version all read it, so none of
     * them may run first.
     */
    private Release offer;
    private boolean offered; /* one prompt per session; no nagging */

    /** Bumped whenever the dialog's fate changes (close, cancel, new download) so a download
     *  thread that was abandoned can never paint over the screen the user navigated to. */
    volatile int attempt;
    /** The user was sent to the install settings page; resumed() continues the flow. */
    boolean waitingForSetting;

    Updater(MainActivity activity) {
        this.activity = activity;
    }

    /* ---------- download + verify ---------- */

    final void download() {
        // Claims a new attempt number. The worker, its progress posts and the final result compare
        // against it, so pressing Try again turns everything from the earlier run into a no-op.
        final int mine = ++attempt;
        final Release release = offer;
        show("Downloading the update", "Please keep the TV on."
            + " This takes about a minute.", true,
            plain("Cancel", 14, closing));
        bar.setProgress(0);
        // The worker writes to a separate .part file and renames it onto this path only after the
        // hash matches.
        final File target = file(activity);
        final Thread t = new Thread(() -> {
            final String failure = fetch(release, target, mine);
            // The outcome is posted to the main looper because the dialog views may only be
            // touched there.
            main.post(() -> {
                if (mine != attempt || !showing()) return; /* the user moved on */
                if (failure == null) install();
                else fail(failure);
            });
        }, "c9-update-download");
        t.setDaemon(true);
        t.start();
    }

    final void fail(String reason) {
        // The extra line appears only when the manifest supplied downloaderCode. Try again calls
        // download(), which bumps attempt and starts over from an empty file.
        show("The update didn't finish",
            reason + (offer.downloaderCode == null ? ""
                : "\n\nYou can also update with the Downloader app: enter code " + offer.downloaderCode + "."),
            false,
            primary("Try again", 5, v -> download()),
            plain("Close", 14, closing));
    }

    /** Returns null on success, else a short user-facing reason. Runs off the main thread;
     *  checks [mine] between blocks so a cancelled dialog stops writing immediately. */
    final String fetch(Release release, File target, int mine) {
        /* the release folder that holds the manifest */
        final String url = "https://api.tvappupdate.example/app/" + release.apk;
        // Removes leftovers from any earlier run, both the partial file and a previously verified
        // APK, so a failure never leaves an older file at the install path.
        final File dir = target.getParentFile();
        dir.mkdirs();
        final File tmp = new File(dir, "cloud9-update.apk.part");
        tmp.delete();
        target.delete();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setInstanceFollowRedirects(false); /* no redirects away from the release host */
            // With redirects off, a 3xx response arrives here as a non-200 code and is reported as
            // a failure.
            if (c.getResponseCode() != 200) return "The update could not be downloaded right now.";
            // Returns -1 when the server sends no length. Percent then stays 0 and the
            // completeness check after the loop is skipped.
            final long total = c.getContentLengthLong();
            if (total > MAX_APK_BYTES) return "The update could not be downloaded right now.";
            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long got = 0;
            int lastPercent = -1;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                final byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Checked before each write, so a cancel stops within one 64 KiB block. The
                    // finally block then deletes the partial file.
                    if (mine != attempt) return "Cancelled.";
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    got += n;
                    if (got > MAX_APK_BYTES) return "The update could not be downloaded right now.";
                    // Example: total 40,000,000 and got 10,000,000 give 100 × 10,000,000 /
                    // 40,000,000 = 25. The product is a long, so it cannot overflow under the cap.
                    final int percent = total > 0 ? (int) (100 * got / total) : 0;
                    // Posts only when the whole percent changes, so there are at most about 101 UI
                    // posts instead of one per block.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // Rechecks attempt because the post may run after the dialog was closed or
                        // a newer download began.
                        main.post(() -> { if (mine == attempt && bar != null) bar.setProgress(percent); });
                    }
                }
            }
            // Catches a stream that ended early without an exception, but only when the length was
            // known.
            if (total > 0 && got != total)
                return "The download stopped before the end."
                    + " Check the internet connection.";
            final StringBuilder hex = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits (byte 0x0a gives "0a"),
            // making 64 characters. These can equal sha256 because parse() lowercased it.
            // Locale.ROOT keeps the digits ASCII.
            for (byte b : sha.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", b));
            if (!hex.toString().equals(release.sha256)) {
                tmp.delete();
                return "The downloaded file did not pass Cloud9's check, so it was not installed.";
            }
            if (!tmp.renameTo(target)) return "The TV could not save the update.";
            return null;
        } catch (Exception e) {
            tmp.delete();
            return "The download stopped. Check the internet connection.";
        } finally {
            if (c != null) c.disconnect();
            // Always runs. After a successful rename nothing remains under the .part name, so the
            // verified file is kept.
            tmp.delete();
        }
    }

    /* ---------- install handoff ---------- */

    /** Where the verified APK is kept for the installer. */
    static File file(android.content.Context context) {
        // The file name matches the last segment of the content URI built in launchInstaller.
        return new File(new File(context.getCacheDir(), "updates"), "cloud9-update.apk");
    }

    /**
     * Compiles on every call and returns the first capture group of the first match, or null when
     * the pattern does not occur.
     */
    private static String find(String pattern, String in) {
        final Matcher m = Pattern.compile(pattern).matcher(in);
        return m.find() ? m.group(1) : null;
    }

    final void install() {
        if (mayInstall()) launchInstaller();
        else stateSetting("Your TV asks once before Cloud9 can install its own updates.\n"
            + "1.  Choose Open settings.\n"
            + "2.  Choose Install unknown apps, then Cloud9 FreedomTV, so it says ON.\n"
            + "3.  Press Back until you are here again.");
    }

    /** Hand the verified APK to the system installer through our content provider. */
    final void launchInstaller() {
        // The authority is the package name plus ".updates", and the path segment is the same name
        // file() uses.
        final Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/cloud9-update.apk");
        final Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the URI without holding storage access itself.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, activity.getPackageName());
        try {
            // Called before startActivity, so it has already run even if starting the installer
            // then throws.
            UpdateDone.mark(activity);
            activity.startActivity(i);
        } catch (Exception e) { fail("This TV could not open its installer."); return; }
        /* The system sheet is up; from here the user only confirms inside it.
         * Say so now so "what next" is answered before it is asked. */
        show("Almost done",
            "Choose Install on the next screen.\nCloud9 FreedomTV opens again when it"
                + " finishes. If it doesn't, open it from your apps.",
            false,
            primary("Install", 9, v -> launchInstaller()),
            plain("Later", 14, closing));
    }

    private boolean mayInstall() {
        // Before API 26 there is no per-app install permission. From 26 on,
        // canRequestPackageInstalls reports whether the user granted it.
        return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
    }

    /* ---------- the dialog ---------- */

    private void open() {
        // Builds the views once per opening. Every later state reuses them through show().
        final LinearLayout card = Ui.column(activity);
        card.setBackground(Ui.shape(activity, 0xff0b1d40, 0x33ffffff, 1, 12));
        card.setPadding(dp(30), dp(26), dp(30), dp(24));

        heading = Ui.line(activity, 22, 0xfff4f8ff, true);
        card.addView(heading);
        words = Ui.text(activity, 16, 0xffb4c3dc, false);
        words.setLineSpacing(0, 1.3f);
        card.addView(words, Ui.fill(activity, 14));

        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 0–100 matches the whole-percent values fetch posts.
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xff4db2ff));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x33ffffff));
        final LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            dp(10));
        barLp.setMargins(0, dp(18), 0, 0);
        card.addView(bar, barLp);

        buttons = Ui.row(activity);
        buttons.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        card.addView(buttons, Ui.fill(activity, 22));

        dialog = new Dialog(activity);
        // Touches outside the card are ignored, but Back still cancels through the listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(card);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.78f);
        // Cancelling behaves like close(): attempt moves on, so a running download stops writing
        // and its result is ignored.
        dialog.setOnCancelListener(d -> { attempt++; waitingForSetting = false; }); /* back = cancel */
        dialog.show();
        // Width is fixed at 600 dp and the height wraps the content.
        dialog.getWindow().setLayout(dp(600), LayoutParams.WRAP_CONTENT);
    }

    final void openSetting() {
        final Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        try {
            // Set before startActivity so resumed() knows to continue on return. It is cleared
            // again if no settings page exists.
            waitingForSetting = true;
            activity.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            /* No settings page on this firmware: let the system sheet explain itself. */
            waitingForSetting = false;
            launchInstaller();
        }
    }

    /**
     * Reads latest.json (at most 4 KB, no redirects) and returns a release newer than this build,
     * or null when there is none or the check failed. A Downloader code goes to the footer note.
     */
    Release check() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://api.tvappupdate.example/app/latest.json").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                final String json = new String(in.readNBytes(4096), "UTF-8");
                activity.updateNote = MainActivity.updateLine(json, 121);
                return parse(json, 121);
            }
        } catch (Exception e) {
            Log.w("c9update", "release check failed: " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static Release parse(String json, int installed) {
        // Limited to 1–9 digits so parseInt cannot overflow. Example: with 42 in the manifest and
        // installed 41 parsing continues; with installed 42 the result is null.
        final String code = find("\"versionCode\"\\s*:\\s*(\\d{1,9})", json);
        if (code == null || Integer.parseInt(code) <= installed) return null;
        final String name = find("\"versionName\"\\s*:\\s*\"([0-9A-Za-z.\\-]{1,20})\"", json);
        // The name must start with a letter, digit, underscore or hyphen, so never a dot. It
        // allows at most 80 characters before ".apk". A name containing ".." is dropped
        // afterwards, which leaves the release not in-app.
        String apk = find("\"apk\"\\s*:\\s*\"([A-Za-z0-9_\\-][A-Za-z0-9._\\-]{0,79}\\.apk)\"", json);
        if (apk != null && apk.contains("..")) apk = null;
        // Only exactly 64 hex digits match. The value is lowercased so it compares equal to the
        // digest fetch builds.
        final String sha = find("\"sha256\"\\s*:\\s*\"([0-9a-fA-F]{64})\"", json);
        // A missing name becomes "", which version() turns into "A new version". Missing apk or
        // sha256 still yields a Release, but inApp() is false for it.
        return new Release(Integer.parseInt(code), name == null ? "" : name, apk,
            sha == null ? null : sha.toLowerCase(java.util.Locale.ROOT),
            find("\"downloaderCode\"\\s*:\\s*\"(\\d{4,10})\"", json));
    }

    private final View.OnClickListener closing = v -> close();

    final void close() {
        // attempt is bumped before dismissing so an in-flight download's next check or post sees
        // the change.
        attempt++; waitingForSetting = false;
        if (dialog != null) dialog.dismiss();
    }

    private Button plain(String text, int icon, View.OnClickListener click) {
        final Button b = Ui.iconButton(activity, text, icon);
        b.setOnClickListener(click);
        return b;
    }

    private Button primary(String text, int icon, View.OnClickListener click) {
        final Button b = Ui.primaryButton(activity, text, icon);
        b.setOnClickListener(click);
        return b;
    }

    /** One step at a time: a heading, a text, an optional progress bar and the buttons. */
    private void show(String head, String body, boolean working, Button... actions) {
        heading.setText(head);
        words.setText(body);
        bar.setVisibility(working ? View.VISIBLE : View.GONE);
        buttons.removeAllViews();
        for (int i = 0; i < actions.length; i++) {
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                dp(44));
            // Only buttons after the first get a 14 dp left gap.
            lp.setMargins(i == 0 ? 0 : dp(14), 0, 0, 0);
            buttons.addView(actions[i], lp);
        }
        if (actions.length > 0) actions[0].requestFocus(); /* land the D-pad on the first answer */
    }

    private void stateOffer() {
        show("Update available",
            version() + " of Cloud9 FreedomTV is ready.\n"
                + "It takes about a minute. Your sign-in, lists and settings stay as they are.",
            false,
            primary("Update now", 5, v -> download()),
            plain("Later", 14, closing));
    }

    private void stateSetting(String detail) {
        show("One quick setting", detail, false,
            primary("Open settings", 4, v -> openSetting()),
            plain("Cancel", 14, closing));
    }

    private String version() {
        // Falls back to generic wording when the manifest gave no name.
        return offer.name.isEmpty() ? "A new version" : "Version " + offer.name;
    }

    private int dp(float v) { return Ui.dp(activity, v); }

    void offer(Release release) {
        // Ignores a null release, one that cannot be installed in-app, a second offer in the same
        // instance, and any offer while the dialog is up.
        if (release == null || !release.inApp() || offered || showing()) return;
        offered = true;
        offer = release;
        open();
        stateOffer();
        Log.i("c9update", "offered " + release.name);
    }

    /** If the user was in the settings page, finish the flow. */
    void resumed() {
        // A no-op unless the settings page was opened from this dialog and the dialog is still
        // showing. Clearing the flag first makes a later resume do nothing more.
        if (!waitingForSetting || !showing()) return;
        waitingForSetting = false;
        if (mayInstall()) launchInstaller();
        else stateSetting("The setting is still off.\n"
            + "1.  Choose Open settings.\n"
            + "2.  Choose Install unknown apps, then Cloud9 FreedomTV, so it says ON.\n"
            + "3.  Press Back until you are here again.");
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /** Deletes every downloaded update file. */
    static void clean(android.content.Context context) {
        // listFiles returns null when the folder does not exist, hence the guard. Only direct
        // children are deleted.
        final File[] files = new File(context.getCacheDir(), "updates").listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /**
     * Created on construction. Worker threads post results and progress through it.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /** Everything the manifest says about a newer build. */
    static final class Release {
        final int code;
        final String name;
        final String apk;
        final String sha256;
        final String downloaderCode;

        Release(int code, String name, String apk, String sha256, String downloaderCode) {
            this.code = code; this.name = name; this.apk = apk;
            this.sha256 = sha256; this.downloaderCode = downloaderCode;
        }

        /**
         * The in-app path needs both a file name and a hash. Otherwise offer() shows nothing.
         */
        boolean inApp() { return apk != null && sha256 != null; }
    }
}
