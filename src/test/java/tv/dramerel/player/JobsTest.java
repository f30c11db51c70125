/*
 * One test a job, each from MainActivity's start against the stand-ins in stubs/.
 */
package tv.dramerel.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.cloud9.core.XtreamClient;

/**
 * Each test builds its own AppRun, either unpaired with new AppRun() or already past sign-in with
 * AppRun.signedIn(), then drives the activity through clicks on visible text, typed text, key
 * presses and the activity's own members, and checks what the screen or the top dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Looks through the session's loaded items of one kind for an exact, case-sensitive name and
     * returns the first match. A name that is not there fails the test at once, with the name as
     * the message, so callers never get null.
     */
    static XtreamClient.Item named(AppRun app, String kind, String name) {
        for (XtreamClient.Item item : app.activity.session.items(kind)) if (item.name.equals(name)) return item;
        throw new AssertionError(name);
    }

    @Test
    public void startsOnPairing() {
        // Without signing in, the first screen is pairing, checked both by its text and by the
        // screen field.
        AppRun app = new AppRun();
        assertTrue(app.shows("Pair this TV with Cloud9"));
        assertEquals(MainActivity.PAIRING, app.activity.screen);
    }

    @Test
    public void pairingRefusesAnUnsignedAnswer() {
        AppRun app = new AppRun();
        // The code is entered one key at a time, and the field must echo both characters before
        // Pair is pressed.
        app.click("A");
        app.click("7");
        assertTrue(app.shows("A7"));
        // Stubs.device answers every request with an empty signature, so whatever code is entered,
        // the answer fails verification and the activity stays on pairing.
        app.click("Pair");
        assertTrue(app.shows("Cloud9 sent settings that failed verification, so they were not used."));
        assertEquals(MainActivity.PAIRING, app.activity.screen);
    }

    @Test
    public void signInKeepsTheLoginUntilSignOut() {
        AppRun app = AppRun.signedIn();
        assertEquals(MainActivity.HOME, app.activity.screen);
        // The saved login is read back through a new KeystoreStore, so the check is on what was
        // written to storage, not on state held by the activity.
        assertTrue(new KeystoreStore(app.activity).get("c9_manual_login").contains("demo"));
        app.activity.show(MainActivity.SETTINGS);
        // Sign out takes two presses: the first relabels the button, and the test then presses the
        // relabeled one.
        app.click("Sign out");
        app.click("Press again to sign out");
        // The return to pairing is waited for, up to ten seconds, instead of being checked at
        // once. After it, the stored login must be gone, giving null.
        assertTrue(app.until(10000, () -> MainActivity.PAIRING.equals(app.activity.screen)));
        assertEquals(null, new KeystoreStore(app.activity).get("c9_manual_login"));
    }

    @Test
    public void signInWithAWrongPasswordIsRefused() {
        AppRun app = new AppRun();
        app.click("Sign in with a username instead");
        // Stubs.known compares the password with the one provider.json holds for the user, so
        // "wrong" gets auth 0 from player_api.php and the app shows the refusal.
        app.type(app.activity.getWindow().getDecorView(), "demo", "wrong");
        app.click("Sign in");
        assertTrue(app.shows("The TV provider refused that username or password."));
    }

    @Test
    public void homeShowsTheHeroAndRows() {
        AppRun app = AppRun.signedIn();
        assertTrue(app.shows("Recently added movies"));
        // The hero line joins year, genre and running time with three spaces either side of the
        // dot. For example, 1 h 37 min is 97 minutes, or 5820 seconds.
        assertTrue(app.shows("2023   ·   Thriller   ·   1 h 37 min"));
        assertTrue(app.screen().contains("Recently updated series"));
    }

    @Test
    public void browsersListCategoriesAndTitles() {
        AppRun app = AppRun.signedIn();
        app.activity.show("live");
        // Category headers are in upper case with a count, singular for one channel and plural for
        // two titles at 87.
        assertTrue(app.shows("US| NEWS · 1 CHANNEL"));
        assertTrue(app.shows("Now  "));
        app.activity.show("movie");
        assertTrue(app.shows("ACTION · 2 TITLES"));
        // A title clicked right after a move down the categories comes from the row that waited.
        TitleGrid movies = (TitleGrid) app.activity.screens.part;
        app.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        // The click comes straight after the key, with no wait, and takes position 0 of the poster
        // grid. The plot checked then belongs to a title in the category moved to.
        movies.posterGrid.performItemClick(null, 0, 0);
        assertTrue(app.shows("Two sisters reopen their late father's boatyard."));
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        // Text set on the search field directly, with no key events, is enough to start the
        // search. The header quotes the query in upper case, with the number of titles found in
        // all movies.
        movies.search.field.setText("quiet");
        assertTrue(app.shows("\"QUIET\" IN ALL MOVIES · 1"));
    }

    @Test
    public void adultListsWaitForThePin() {
        AppRun app = AppRun.signedIn();
        app.activity.show(MainActivity.SETTINGS);
        app.click("Add a PIN");
        // split("") turns "12341234" into eight one-digit strings, 1234 twice, and each one is
        // clicked in the PIN dialog.
        for (String digit : "12341234".split("")) app.click(app.dialog(), digit);
        assertTrue(app.shows("Adult lists now need the PIN."));
        app.activity.show("live");
        assertTrue(app.shows("Adult lists (locked)"));
        app.click("Adult lists (locked)");
        // A wrong PIN leaves the dialog open with a retry message, so the right PIN can be entered
        // in the same dialog.
        for (String digit : new String[] { "1", "1", "1", "1" }) app.click(app.dialog(), digit);
        assertTrue(app.dialogShows("Wrong PIN. Try again."));
        for (String digit : new String[] { "1", "2", "3", "4" }) app.click(app.dialog(), digit);
        // Unlocking sets the session flag and relabels the entry to Lock adult lists.
        assertTrue(app.activity.session.adultUnlocked());
        assertTrue(app.shows("Lock adult lists"));
    }

    @Test
    public void searchFindsEveryKind() {
        AppRun app = AppRun.signedIn();
        app.click("Search");
        // Typing into the dialog runs the search with no further click, and "harbour" is expected
        // to give two results.
        app.type(app.dialog(), "harbour");
        assertTrue(app.dialogShows("2 results"));
        assertTrue(app.dialogShows("Harbour Lights"));
        app.click(app.dialog(), "Harbour Lights");
        // Stubs.episodes numbers seasons and episodes from 1, so the first title of the first
        // season list shows as S1 E1.
        assertTrue(app.shows("S1 E1 · Arrival"));
    }

    @Test
    public void titlePageTogglesTheFavorite() {
        AppRun app = AppRun.signedIn();
        XtreamClient.Item film = named(app, "movie", "Night Shift");
        // openTitle goes to the title page directly, without browsing to the film.
        app.activity.screens.openTitle(film);
        assertTrue(app.shows("A hospital guard has one night to find a missing patient."));
        // click returns whether it found the text, so a missing Add Favorite button fails here
        // instead of passing silently.
        assertTrue(app.click("Add Favorite"));
        assertTrue(app.activity.session.isFavorite(film));
        app.click("Play");
        // The playing item is already set when Play returns. Reaching PHASE_PLAYING needs the
        // media to load, so it is waited for up to twenty seconds.
        assertEquals(film, app.activity.playingItem());
        assertTrue(app.until(20000, () -> app.activity.playerPhase() == MainActivity.PHASE_PLAYING));
    }

    @Test
    public void liveChannelPlaysAndZaps() {
        AppRun app = AppRun.signedIn();
        app.activity.show("live");
        assertTrue(app.shows("US| News 24 HD"));
        app.click("Watch");
        // Watch goes straight to the full-screen player.
        assertEquals(MainActivity.PLAYER_FULL, app.activity.playerMode());
        assertTrue(app.until(20000, () -> app.activity.playerPhase() == MainActivity.PHASE_PLAYING));
        app.activity.playAlone(named(app, "live", "US| News 24 HD"));
        // Down zaps to another channel. The wait ends only when the player is playing and the item
        // is not US| News 24 HD, so a switch that has not started playing does not pass.
        app.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(app.until(20000, () -> app.activity.playerPhase() == MainActivity.PHASE_PLAYING
                && !"US| News 24 HD".equals(app.activity.playingItem().name)));
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        // After two Back presses the player is off.
        assertEquals(MainActivity.PLAYER_OFF, app.activity.playerMode());
    }

    @Test
    public void guideListsTheProgrammes() {
        AppRun app = AppRun.signedIn();
        // Stubs.guide answers ten slots starting six slots back, so one listing covers the present
        // moment and is marked on now.
        app.activity.screens.guide(named(app, "live", "US| News 24 HD"), null);
        assertTrue(app.dialogShows("Market Watch"));
        assertTrue(app.dialogShows("· on now"));
    }

    @Test
    public void catchupPlaysFromTheChosenTime() {
        AppRun app = AppRun.signedIn();
        XtreamClient.Item channel = named(app, "live", "UK: Premier Football HD");
        // Stubs gives tv_archive 1 only to channels whose archive value is above 0, so catch-up is
        // tried on a channel that has one.
        app.activity.screens.catchup(channel);
        assertTrue(app.dialogShows("Start 2 hours ago"));
        app.click(app.dialog(), "Start 2 hours ago");
        assertEquals(MainActivity.PLAYER_FULL, app.activity.playerMode());
        // Choosing a start time opens the full player, and the chosen offset stays on screen.
        assertTrue(app.shows("2 hours ago"));
    }

    @Test
    public void liveFavoriteIsKeptAndCounted() {
        AppRun app = AppRun.signedIn();
        app.activity.show("live");
        // On the live screen, the first Add Favorite applies to US| News 24 HD. favorites("live")
        // keeps ids as strings, and "101" is the id expected for that channel.
        assertTrue(app.shows("Add Favorite"));
        app.click("Add Favorite");
        assertTrue(app.activity.session.isFavorite(named(app, "live", "US| News 24 HD")));
        assertTrue(app.shows("Remove Favorite"));
        assertTrue(app.activity.session.favorites("live").contains("101"));
    }

    @Test
    public void sportsGuideGroupsTheFeeds() {
        AppRun app = AppRun.signedIn();
        app.activity.show(MainActivity.SPORTS);
        // toUpperCase gives the heading as it is shown, BROWSE SPORTS.
        assertTrue(app.shows("Browse sports".toUpperCase()));
        // One ESPN entry lists its qualities, and Feeds · 2 opens the two feeds grouped under it.
        assertTrue(app.shows("US: ESPN  ·  HD · FHD"));
        app.click("Feeds · 2");
        assertTrue(app.shows("FEEDS OF US: ESPN  ·  2"));
    }

    @Test
    public void multiViewShowsSeveralChannels() {
        AppRun app = AppRun.signedIn();
        // Opening multi-view with one channel also brings in another, UK: Premier Football HD. One
        // Back press closes the whole view.
        app.activity.multi.open(named(app, "live", "US| News 24 HD"));
        assertTrue(app.shows("UK: Premier Football HD"));
        assertTrue(app.screen().contains("US| News 24 HD"));
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertFalse(app.activity.multi.isOpen());
    }

    @Test
    public void settingsShowTheAccount() {
        AppRun app = AppRun.signedIn();
        app.activity.show(MainActivity.SETTINGS);
        assertTrue(app.shows("Accepted by the TV provider"));
        assertTrue(app.shows("Signed in with username demo"));
        // The order setting is a button whose label changes on each click, here from provider
        // order to A to Z.
        app.click("Order: Provider order");
        assertTrue(app.shows("Order: A to Z"));
    }

    @Test
    public void reloadLoadsTheListsAgain() {
        AppRun app = AppRun.signedIn();
        app.click("Reload");
        // After a reload, the series lists count as loaded again.
        assertTrue(app.shows("Reloaded."));
        assertTrue(app.activity.session.loaded("series"));
    }

    @Test
    public void homeOffersTheUpdateAndHandsTheCheckedFileToTheInstaller() throws Exception {
        AppRun app = AppRun.signedIn();
        // AppRun.signedIn ends on home with the update offer open. Stubs.update sends update.json
        // with a sha256 worked out from the file it names, so the downloaded file passes the
        // check.
        assertTrue(app.dialogShows("Version 1.0.19 of Cloud9 FreedomTV is ready."));
        app.click(app.dialog(), "Update now");
        // Before the install, the app asks for the install-unknown-apps permission, which has not
        // been granted yet.
        assertTrue(app.dialogShows("One quick setting"));
        app.click(app.dialog(), "Open settings");
        // getNextStartedActivity takes intents off Robolectric's queue in order. This call reads
        // the settings intent, and the later calls read the install intent and then the restart.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for coming back from the settings screen, after which the
        // app goes on to the install.
        app.controller.pause().resume();
        assertTrue(app.dialogShows("Almost done"));
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent's content URI is read through the content resolver and must give the
        // same bytes as the file in stubs/.
        try (InputStream in = app.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cloud9-1.0.19.apk")), in.readAllBytes());
        }
        // The package-replaced broadcast is aimed at the app's own package. The one-second wait,
        // whose condition is never true, only lets the looper run so the app can start
        // MainActivity again.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.activity.getPackageName()));
        app.until(1000, () -> false);
        assertEquals(MainActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpdateThatFailsTheHashIsNotInstalled() {
        AppRun app = new AppRun();
        // The release is offered directly, with a made-up hash instead of the one Stubs works out,
        // so the downloaded file fails the check. This test runs unpaired, without sign-in.
        app.activity.updater.offer(new Updater.Release(122, "1.0.19", "cloud9-1.0.19.apk", "0".repeat(64), null));
        app.click(app.dialog(), "Update now");
        assertTrue(app.dialogShows("The downloaded file did not pass Cloud9's check, so it was not installed."));
    }
}
