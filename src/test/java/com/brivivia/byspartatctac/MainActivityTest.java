/*
 * Robolectric tests that drive MainActivity end to end against real files: before each test the
 * storage folder is wiped, then a test copies archives or writes junk files into it, launches the
 * activity and waits until the progress bar is gone, which marks the first scan as finished. After
 * that, the tests check the adapter rows, menu and contextual-bar actions, the started intents and
 * the ad state. The folder on disk and the main looper are shared by all tests. waitFor is the one
 * place where queued main-thread work and background scans are allowed to run.
 */
package com.brivivia.byspartatctac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each job of MainActivity as Robolectric launches it, on the storage folder that the build
 * points EXTERNAL_STORAGE at. The app's own resource package is installed under Robolectric; the
 * sample archive, built under another package, is not.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * new File(null) throws NullPointerException, so the class fails to load when the build does
     * not set EXTERNAL_STORAGE.
     */
    private static final File STORAGE = new File(System.getenv("EXTERNAL_STORAGE"));
    /**
     * Rows copied from this archive must read version 1.0 and "installed".
     * sortsBySizeAndByNameIgnoringCase also requires it to be smaller than NOT_INSTALLED.
     */
    private static final File INSTALLED = new File("target/resources.ap_");
    private static final File NOT_INSTALLED = new File("target/sample.apk");
    /**
     * Every installer intent must carry exactly this MIME type.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Before
    public void emptyStorage() throws IOException {
        // Reverse path order puts each child before its parent, because File.delete does nothing
        // on a folder that is not empty.
        if (STORAGE.exists())
            Files.walk(STORAGE.toPath()).sorted(Collections.reverseOrder()).map(Path::toFile)
                    .forEach(File::delete);
        // mkdirs returns true only if it created the folder, so this also fails when the wipe
        // above left anything behind.
        assertTrue(STORAGE.mkdirs());
    }

    /**
     * Copies an archive under a path relative to STORAGE and returns the copy so tests can check
     * or delete it. Files.copy throws if the name already exists, so a test may use each name only
     * once.
     */
    private static File put(File archive, String name) throws IOException {
        File file = new File(STORAGE, name);
        // Creates subfolders for names such as "sub/OTHER.APK".
        file.getParentFile().mkdirs();
        Files.copy(archive.toPath(), file.toPath());
        return file;
    }

    /** Idles the main looper, letting time pass, until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 50 ms looper time, which is 25 s of simulated time, before the
        // test fails. The real 10 ms sleep gives background scan threads a chance to post their
        // results.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static MainActivity launch() throws InterruptedException {
        // setup() runs create, start and resume. The scan then continues off the main thread until
        // the activity hides the progress bar.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
        return activity;
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        // Names are returned in display order, so callers can check the sort; sortedNames is used
        // where the order is not under test.
        for (int i = 0; i < activity.adapter.getCount(); i++) names.add(activity.adapter.getApk(i).getName());
        return names;
    }

    private static List<String> sortedNames(MainActivity activity) {
        List<String> names = names(activity);
        Collections.sort(names);
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void longPress(MainActivity activity, int position) {
        ListView list = activity.listView;
        // Calls the listener directly with a null view and id equal to position, so the row need
        // not be laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void scanListsEachParseableApkInEveryFolder() throws Exception {
        put(INSTALLED, "App.apk");
        put(NOT_INSTALLED, "sub/OTHER.APK");
        // broken.apk has the right extension but cannot be parsed, and notes.txt has the wrong
        // extension; neither may appear in the list.
        Files.write(new File(STORAGE, "broken.apk").toPath(), "no archive".getBytes());
        Files.write(new File(STORAGE, "notes.txt").toPath(), "text".getBytes());
        MainActivity activity = launch();

        // OTHER.APK sits in a subfolder and has an upper-case extension, so the scan must recurse
        // and match the extension ignoring case.
        assertEquals(Arrays.asList("App.apk", "OTHER.APK"), sortedNames(activity));
        // The row order is not fixed here, so each row decides from its own name which archive it
        // shows.
        for (int i = 0; i < 2; i++) {
            View row = activity.adapter.getView(i, null, activity.listView);
            boolean installed = text(row, R.id.mAppName).equals("App.apk");
            assertEquals(installed ? "1.0" : "2.0", text(row, R.id.mAppVersion));
            assertEquals(installed ? "installed" : "not installed", text(row, R.id.mAppStatus));
            // The installed status is drawn in dark green and the not-installed status in opaque
            // red.
            assertEquals(installed ? 0xff006600 : 0xffff0000,
                    ((TextView) row.findViewById(R.id.mAppStatus)).getCurrentTextColor());
            assertNotNull(((ImageView) row.findViewById(R.id.mAppIcon)).getDrawable());
            assertEquals(Formatter.formatShortFileSize(activity, (installed ? INSTALLED : NOT_INSTALLED).length()),
                    text(row, R.id.mAppSize));
        }
        assertEquals(View.GONE, activity.emptyView.getVisibility());
    }

    @Test
    public void emptyStorageShowsTheEmptyText() throws Exception {
        MainActivity activity = launch();
        assertEquals(0, activity.adapter.getCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullingDownScansAgain() throws Exception {
        put(INSTALLED, "App.apk");
        File old = put(INSTALLED, "Old.apk");
        // Real draw traversals let the SwipeRefreshLayout lay out and react to the drag. The
        // setting is static, so the finally block resets it for later tests.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            MainActivity activity = launch();
            // The folder is changed only after the first scan, so the list can only match the new
            // contents if a second scan runs.
            assertTrue(old.delete());
            put(NOT_INSTALLED, "New.apk");

            SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
            long time = SystemClock.uptimeMillis();
            // A drag from y 10 to y 400 in 20-pixel steps, far enough to trigger the refresh
            // listener.
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 20; y <= 400; y += 20)
                swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 400, 0));
            assertTrue(swipe.isRefreshing());
            waitFor(() -> !swipe.isRefreshing());
            assertEquals(Arrays.asList("App.apk", "New.apk"), sortedNames(activity));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void refreshDuringAScanListsEachApkOnce() throws Exception {
        put(INSTALLED, "App.apk");
        // The paused executor holds each background scan step until runNext or runAll is called.
        PausedExecutorService scans = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(scans);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first scan has found the file, but the main thread has not yet handled it
        scans.runNext();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        scans.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Both scans finish and their results are delivered, yet the single file must be listed
        // once, not twice.
        assertEquals(Arrays.asList("App.apk"), names(activity));
        // The spinner must stop once the scans are done.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        put(INSTALLED, "Camera.apk");
        put(NOT_INSTALLED, "webcam.apk");
        put(INSTALLED, "Notes.apk");
        MainActivity activity = launch();

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("CAM", false);
        waitFor(() -> activity.adapter.getCount() == 2);
        assertEquals(Arrays.asList("Camera.apk", "webcam.apk"), sortedNames(activity));

        // A row deleted while the search is active stays gone once the search is cleared
        longPress(activity, 0);
        String deleted = activity.adapter.getApk(0).getName();
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        search.collapseActionView();
        // After collapsing the search, 3 files minus the 1 deleted should leave 2 rows.
        waitFor(() -> activity.adapter.getCount() == 2);
        assertFalse(names(activity).contains(deleted));
    }

    @Test
    public void sortsBySizeAndByNameIgnoringCase() throws Exception {
        // This is a precondition for the size order below.
        assertTrue(NOT_INSTALLED.length() > INSTALLED.length());
        put(NOT_INSTALLED, "a.apk");
        put(INSTALLED, "B.apk");
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.sortSize);
        // Size order is ascending, so the smaller B.apk comes first.
        assertEquals(Arrays.asList("B.apk", "a.apk"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.sortName);
        // A plain String sort would put "B" (66) before "a" (97); ignoring case gives a.apk first.
        assertEquals(Arrays.asList("a.apk", "B.apk"), names(activity));
    }

    @Test
    public void tappingARowStartsTheInstaller() throws Exception {
        File apk = put(INSTALLED, "App.apk");
        MainActivity activity = launch();

        // Row 0 is the only row, so the click must install App.apk.
        activity.listView.performItemClick(null, 0, 0);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals(APK_TYPE, installer.getType());
        // The flags must be exactly NEW_TASK, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, installer.getFlags());
    }

    @Test
    public void longPressSelectsRowsInTheContextualBar() throws Exception {
        put(INSTALLED, "App.apk");
        put(NOT_INSTALLED, "Other.apk");
        MainActivity activity = launch();

        longPress(activity, 0);
        assertEquals("1 selected", activity.actionMode.getTitle());
        // A selected row gets a turquoise background.
        ColorDrawable background = (ColorDrawable) activity.adapter.getView(0, null, activity.listView).getBackground();
        assertEquals(0xff48d1cc, background.getColor());
        // In selection mode a tap toggles the row instead of installing it
        activity.listView.performItemClick(null, 1, 1);
        assertEquals("2 selected", activity.actionMode.getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pressing both selected rows again deselects them, and with nothing selected the
        // contextual bar closes.
        longPress(activity, 0);
        longPress(activity, 1);
        assertNull(activity.actionMode);
        assertEquals(0, activity.adapter.getSelectedCount());
    }

    @Test
    public void installSelectedStartsOneInstallerPerRow() throws Exception {
        put(INSTALLED, "App.apk");
        put(NOT_INSTALLED, "Other.apk");
        put(INSTALLED, "Third.apk");
        MainActivity activity = launch();

        longPress(activity, 0);
        longPress(activity, 2);
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_install, 0);
        List<Uri> started = new ArrayList<Uri>();
        // Drains every started intent. Their order is not checked, which is why the data is
        // compared as sets.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(APK_TYPE, intent.getType());
            started.add(intent.getData());
        }
        assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(new File(activity.adapter.getApk(0).getPath())),
                Uri.fromFile(new File(activity.adapter.getApk(2).getPath())))), new HashSet<Uri>(started));
    }

    @Test
    public void deleteSelectedRemovesFilesAndRows() throws Exception {
        File app = put(INSTALLED, "App.apk");
        File other = put(NOT_INSTALLED, "Other.apk");
        put(INSTALLED, "Kept.apk");
        MainActivity activity = launch();
        // Name order gives App, Kept, Other, so rows 0 and 2 are the two files expected to be
        // deleted.
        shadowOf(activity).clickMenuItem(R.id.sortName);

        longPress(activity, 0);
        longPress(activity, 2);
        activity.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertFalse(app.exists());
        assertFalse(other.exists());
        assertEquals(Arrays.asList("Kept.apk"), names(activity));
        assertNull(activity.actionMode);
    }

    @Test
    public void moreAppsOpensTheStoreSearch() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_item_more);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market", intent.getData().getScheme());
    }

    @Test
    public void shareOpensAChooserForAnEmail() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.brivivia.byspartatctac"));
    }

    @Test
    public void bannerOnEveryResumeAndInterstitialOnEveryThirdLaunch() throws Exception {
        ActivityController<MainActivity> controller = null;
        for (int launch = 1; launch <= 4; launch++) {
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ADPrefs", 0);
            // "adCount" in "ADPrefs" reads 1, 2, 3 before the first three launches and 1 again
            // before the fourth, so the counter wraps after every third launch.
            assertEquals(launch == 4 ? 1 : launch, prefs.getInt("adCount", 1));
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The stub InterstitialAd loads through a post to the main looper, so the looper must
            // be idled before isLoaded is checked.
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity activity = controller.get();
            // The interstitial is loaded only on the third launch.
            assertEquals(launch == 3, activity.interstitialAd != null && activity.interstitialAd.isLoaded());
        }
        MainActivity activity = controller.get();
        // Reads the stub AdView's private field to see which AdRequest was last loaded.
        AdRequest first = ReflectionHelpers.getField(activity.adView, "request");
        controller.pause().resume();
        AdRequest second = ReflectionHelpers.getField(activity.adView, "request");
        assertTrue(first != null && second != null);
        // A pause followed by a resume must load a new request object into the banner.
        assertNotSame(first, second);
    }
}
