package com.brivivia.byspartatctac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.annotation.GraphicsMode;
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
    private static final File STORAGE = new File(System.getenv("EXTERNAL_STORAGE"));
    private static final File INSTALLED = new File("target/resources.ap_");
    private static final File NOT_INSTALLED = new File("target/sample.apk");
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Before
    public void emptyStorage() throws IOException {
        if (STORAGE.exists())
            Files.walk(STORAGE.toPath()).sorted(Collections.reverseOrder()).map(Path::toFile)
                    .forEach(File::delete);
        assertTrue(STORAGE.mkdirs());
    }

    private static File put(File archive, String name) throws IOException {
        File file = new File(STORAGE, name);
        file.getParentFile().mkdirs();
        Files.copy(archive.toPath(), file.toPath());
        return file;
    }

    /** Idles the main looper, letting time pass, until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
        return activity;
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < activity.adapter.getCount(); i++) names.add(activity.adapter.getApk(i).getName());
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void longPress(MainActivity activity, int position) {
        ListView list = activity.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void scanListsEachParseableApkInEveryFolder() throws Exception {
        put(INSTALLED, "App.apk");
        put(NOT_INSTALLED, "sub/OTHER.APK");
        Files.write(new File(STORAGE, "broken.apk").toPath(), "no archive".getBytes());
        Files.write(new File(STORAGE, "notes.txt").toPath(), "text".getBytes());
        MainActivity activity = launch();

        List<String> names = names(activity);
        Collections.sort(names);
        assertEquals(Arrays.asList("App.apk", "OTHER.APK"), names);
        for (int i = 0; i < 2; i++) {
            View row = activity.adapter.getView(i, null, activity.listView);
            boolean installed = text(row, R.id.mAppName).equals("App.apk");
            assertEquals(installed ? "1.0" : "2.0", text(row, R.id.mAppVersion));
            assertEquals(installed ? "installed" : "not installed", text(row, R.id.mAppStatus));
            assertEquals(Formatter.formatShortFileSize(activity, (installed ? INSTALLED : NOT_INSTALLED).length()),
                    text(row, R.id.mAppSize));
        }
        assertEquals(View.GONE, activity.emptyView.getVisibility());
    }
}
