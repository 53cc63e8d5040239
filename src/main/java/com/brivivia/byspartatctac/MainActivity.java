/*
 * Lists every .apk archive found on the device's storage and lets the user install, delete, filter
 * and sort them. onCreate sets up views and storage roots, then starts a ScanTask; its
 * onPreExecute wraps the current apkList in a new AppListAdapter, the background step walks the
 * storage roots recursively, and each archive it can parse is handed to the GUI thread and
 * appended to apkList. A swipe refresh replaces apkList and starts a new scan. A search box drives
 * the adapter's filter, the options menu sorts apkList, and long clicks open a contextual mode
 * that installs or deletes the selected archives. Ads are shown as a banner on every resume and as
 * an interstitial on every third launch.
 */
package com.brivivia.byspartatctac;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements MenuItem.OnActionExpandListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SearchView.OnQueryTextListener {
    /**
     * Compiled once because getStorageDirs may run more than once.
     */
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");
    /**
     * Roots of the recursive scan, filled in initViews before the first ScanTask runs.
     */
    File[] storageDirs;
    /**
     * Compared against lowercased file names, so "App.APK" also matches.
     */
    String apkExtension = ".apk";
    ListView listView;
    ProgressBar progressBar;
    SharedPreferences prefs;
    InterstitialAd interstitialAd;
    /**
     * Shared between ScanTask, which appends to it, and the adapter, which holds it as its full
     * list; sorting also reorders this same list.
     */
    List<ApkInfo> apkList;
    AppListAdapter adapter;
    /* To use in contextual context */
    ActionMode actionMode;
    TextView emptyView;
    int adCount, adInterval = 3;/* 3 - Shows interstitial ads 3rd view of app */
    AdView adView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The scan running now, kept so a refresh can cancel it before starting another.
     */
    private ScanTask scanTask;

    /* Creates an array that sums the internal SD card and the external SD card*/
    public static String[] getStorageDirs() {
        // Builds candidate storage paths from environment variables only; whether each path exists
        // is not checked, and an unreadable root simply yields no files during the scan.
        String[] fsDirs;
        try {
            // A set drops duplicates, for example when a secondary storage path repeats the
            // primary one.
            Set<String> fileNameSet = new HashSet<String>();

            String externalStoragePath = System.getenv("EXTERNAL_STORAGE");
            String secondaryStoragesPath = System.getenv("SECONDARY_STORAGE");
            String emulatedStorageTargetPath = System.getenv("EMULATED_STORAGE_TARGET");

            // Without an emulated storage target the primary card is taken from EXTERNAL_STORAGE,
            // or from a fixed default path when that is empty too.
            if (TextUtils.isEmpty(emulatedStorageTargetPath)) {
                // Primary physical SD-CARD (not emulated)
                if (TextUtils.isEmpty(externalStoragePath)) {
                    /* No storage path given, fall back to the default one */
                    fileNameSet.add("/storage/sdcard0");
                }
                else fileNameSet.add(externalStoragePath);
            } else {
                String userIndex;

                // Before API 17 emulated storage had no per-user folder, so no user index is
                // appended.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    userIndex = "";
                } else {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Takes the last path segment and keeps it only if it parses as an integer;
                    // for example "/storage/emulated/0" gives "0", while a path ending in "sdcard"
                    // gives an empty index.
                    String[] folders = SLASH_PATTERN.split(path);
                    String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;

                    try {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {
                    }

                    userIndex = isDigit ? lastFolder : "";
                }
                // /storage/emulated/0[1,2,...]
                if (TextUtils.isEmpty(userIndex)) {
                    fileNameSet.add(emulatedStorageTargetPath);
                } else {
                    // With target "/storage/emulated" and index "0" this adds
                    // "/storage/emulated/0".
                    fileNameSet.add(emulatedStorageTargetPath + File.separator + userIndex);
                }
            }
            // Add all secondary storages
            if (!TextUtils.isEmpty(secondaryStoragesPath)) {
                // All Secondary SD-CARDs split into array
                Collections.addAll(fileNameSet, secondaryStoragesPath.split(File.pathSeparator));
            }

            fsDirs = fileNameSet.toArray(new String[fileNameSet.size()]);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure yields no roots, so the scan finds nothing instead of crashing.
            fsDirs = new String[]{};
        }
        return fsDirs;
    }

    /**
     * Keeps the contextual action mode in step with the selection: it starts when the first row is
     * selected and ends when the last is deselected, and its title shows the current count, for
     * example "2 selected".
     */
    private void toggleSelection(int position) {
        try {
            boolean hasCheckedItems;
            adapter.toggleSelection(position);
            hasCheckedItems = adapter.getSelectedCount() > 0;
            /* We start the contextual action mode */

            if (hasCheckedItems && actionMode == null)
                /* If has items selected and has no action mode, turn on action mode */
                actionMode = startActionMode(new ActionCallback());
            else if (!hasCheckedItems && actionMode != null)
                /* If has no items selected and have an action mode, turn off action mode */
                actionMode.finish();

            if (actionMode != null) actionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package manager throws NameNotFoundException for a package name with no installed
     * package, which is taken to mean not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private void initViews() {
        try {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            // Starts empty; ScanTask.onPreExecute later wraps this list in the adapter.
            apkList = new ArrayList<ApkInfo>();
            List<File> allStorage = new ArrayList<File>();
            for (String storageDir : getStorageDirs())
                allStorage.add(new File(storageDir));

        /*
        Swipe to rerun the search, e.g. after apps have been installed or uninstalled,
        so that the list shows the current state
         */
            swipeRefresh = findViewById(R.id.swipeContainer);
            // A fresh list makes ScanTask.onPreExecute build a new adapter, so the rows from the
            // previous scan are not kept. A scan still running is cancelled so that it neither
            // adds to the new list nor reports its end.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        // cancel(false) does not interrupt the worker; the old scan keeps walking
                        // the disk but its queued results are dropped by onProgressUpdate.
                        scanTask.cancel(false);
                        apkList = new ArrayList<ApkInfo>();
                        scanTask = new ScanTask();
                        scanTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            // Stored as File objects so scanDirectory can treat the roots like any directory
            // listing.
            storageDirs = allStorage.toArray(new File[allStorage.size()]);
            listView = findViewById(R.id.listApps);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            /* ProgressBar */
            progressBar = findViewById(R.id.progressBar);
            emptyView = findViewById(R.id.mNoFile);
            // ADVIEW
            adView = findViewById(R.id.adView);

            // Count app launches; the counter wraps back to 1 after reaching adInterval
            prefs = getSharedPreferences("ADPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            // A missing key counts as launch 1. Tracing three launches: stored 1 is read, 2 is
            // saved; 2 is read, 3 is saved; 3 is read, 1 is saved and the interstitial loads
            // because 3 equals adInterval.
            adCount = prefs.getInt("adCount", 1);

            if (adCount < adInterval) {
                edit.putInt("adCount", adCount + 1);
                edit.commit();
            } else {
                edit.putInt("adCount", 1);
                edit.commit();
            }
            // Show an interstitial ad on every adInterval-th launch
            if (adCount == adInterval) loadInterstitialAd();

        } catch (Exception ignored) {
        }
    }

    /**
     * Loads one interstitial and shows it as soon as it has loaded; failures are ignored, so the
     * launch continues without an ad.
     */
    private void loadInterstitialAd() {

        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    // The isLoaded check guards show, which is only valid for a loaded ad.
                    if (interstitialAd.isLoaded())
                        interstitialAd.show();
                }

            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves the application's label resource id into text; used for the share message subject
     * and body.
     */
    public String getAppLabel() {
        return getString(getBaseContext().getApplicationInfo().labelRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        try {
            // initViews must run first because the scan reads storageDirs, apkList, listView and
            // swipeRefresh, which it sets.
            initViews();
            scanTask = new ScanTask();
            scanTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.action_bar, menu);

            MenuItem searchMenuItem = menu.findItem(R.id.menu_item_search);
            searchMenuItem.setOnActionExpandListener(this);

            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // The searchable configuration is attached only when the search service is available;
            // the query listener is set either way.
            if (null != searchManager)
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Shows the search field expanded inside the action view instead of as an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true shows the menu even when setting up the search view failed.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /* Defines the click behavior on the item */
        if (actionMode == null) { /* If not in contextual action mode */
            try {
                // getItemAtPosition goes through the adapter's getItem, so the position is
                // resolved against the filtered list when a filter is active.
                ApkInfo apkInfo = (ApkInfo)
                        parent.getItemAtPosition(position);
                Intent installerBoot = new Intent(Intent.ACTION_VIEW);
                installerBoot.setDataAndType(Uri.fromFile(
                        new File(apkInfo.getPath())),
                        "application/vnd.android.package-archive");
                // The installer starts in a new task, separate from this activity's task.
                installerBoot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installerBoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            toggleSelection(position);
        }
    }

    @Override
       /* Defines the long-click behavior on the item */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        /* Toggle the selection of the item */
        toggleSelection(position);
        /* Returns true if item click is consumed */
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Filtering with an empty string restores the full list once the search box collapses.
        if (adapter != null) adapter.getFilter().filter("");
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sortName:
                // Sorts apkList in place, which is the adapter's full list; the notify then
                // redraws rows in the new order whenever no filtered list is shown.
                Collections.sort(apkList, new Comparator<ApkInfo>() {
                    public int compareApps(ApkInfo app1, ApkInfo app2) {
                        return app1.getName()
                                .compareToIgnoreCase(app2.getName());
                    }

                    @Override
                    public int compare(ApkInfo lhs, ApkInfo rhs) {
                        return compareApps(lhs, rhs);
                    }
                });
                adapter.notifyDataSetChanged();

                break;

            case R.id.sortSize:
                Collections.sort(apkList, new Comparator<ApkInfo>() {

                    public int compareApps(ApkInfo app1, ApkInfo app2) {
                        // Ascending by raw bytes, for example a 2 MB archive before a 10 MB one.
                        return Long.valueOf(app1.getSizeBytes()).compareTo(app2.getSizeBytes());
                    }

                    @Override
                    public int compare(ApkInfo lhs, ApkInfo rhs) {
                        return compareApps(lhs, rhs);
                    }
                });
                adapter.notifyDataSetChanged();

                break;

            case R.id.menu_item_more:
                Intent moreIntent = new Intent(Intent.ACTION_VIEW);
                // Opens a store search URI through any app that can view it; startActivity throws
                // if no app can.
                moreIntent.setData(Uri.parse("market://search?q=pub:SamplePublisher"));
                startActivity(moreIntent);

                break;

            case R.id.menu_item_share:
                // A mailto URI with an empty address lets the user choose a recipient in the mail
                // app.
                Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getAppLabel());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getAppLabel() +
                        " - http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

                startActivity(Intent.createChooser(shareIntent, "Share app with friends..."));
                break;

            default:
                return false;
        }
        // Each handled item breaks here and returns whatever the base class reports, while an
        // unknown item returns false directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        try {
            // Filtering runs on each keystroke; before the first scan creates the adapter, the
            // query is ignored.
            if (adapter != null) adapter.getFilter().filter(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false leaves the SearchView's default handling of the text in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try {
            // Submitting applies the same filter as typing, so pressing enter changes nothing
            // beyond the last keystroke.
            if (adapter != null) adapter.getFilter().filter(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new banner request is made on every resume, including the first one after onCreate.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    /* Custom Callback for contextual mode */
    private class ActionCallback implements ActionMode.Callback {
        @Override
        /* Event triggered when the item is selected */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Stays false for unknown items and when an exception is thrown, telling the framework
            // the click was not handled.
            boolean actionProcessed = false;
            try {
                final SparseBooleanArray selectedItems = adapter.getSelectedItems();

                switch (item.getItemId()) {
                    case R.id.menu_install:
                        // Walks selected positions from highest to lowest; each checked one starts
                        // its own installer activity.
                        for (int i = (selectedItems.size() - 1); i >= 0; i--) {
                            if (selectedItems.valueAt(i)) {
                                ApkInfo apkInfo = adapter
                                        .getApk(selectedItems.keyAt(i));
                                Intent installerBoot = new Intent(Intent.ACTION_VIEW);
                                installerBoot
                                        .setDataAndType(Uri.fromFile(new File(
                                                        apkInfo.getPath())),
                                                "application/vnd.android.package-archive");
                                installerBoot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(installerBoot);
                            }
                        }
                        actionProcessed = true;
                        break;

                    case R.id.menu_delete:
                        // Runs from the highest position down because removeApk shifts later rows
                        // up; deleting position 5 before 2 keeps 2 pointing at the same app. Only
                        // archives whose file delete succeeds are removed from the list.
                        for (int i = (selectedItems.size() - 1); i >= 0; i--) {
                            if (selectedItems.valueAt(i)) {
                                ApkInfo apkInfo = adapter.getApk(selectedItems
                                        .keyAt(i));
                                File file = new File(apkInfo.getPath());
                                if (file.delete()) adapter.removeApk(apkInfo);
                            }
                        }

                        // Ending the mode clears the selection, whose positions are stale after
                        // the removals.
                        mode.finish(); /* Turn the contextual action mode off */
                        actionProcessed = true;
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return actionProcessed;
        }

        @Override
        /* Called when the action mode is created */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            /* Inflate our CAB with CAB menu */
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            /* Must return true to show the ActionMode */
            return true;
        }

        @Override
        /* Event triggered when the action mode is closed */
        public void onDestroyActionMode(ActionMode mode) {
            try {
                // Runs however the mode ends, by the back button or by finish(), so the highlights
                // disappear and toggleSelection can start a fresh mode.
                adapter.clearSelection();/* Clear selections */
                actionMode = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        /* Called to refresh action mode while it is displayed */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
    }

    /**
     * Produces no final result; each found archive is passed to the GUI thread as a progress
     * value.
     */
    private class ScanTask extends AsyncTask<Void, ApkInfo, Void> {
        /* Recursive method to search apk files in storage and publish them to the list */
        private void scanDirectory(File[] files) {
            // An exception anywhere ends this call's loop, and the parent call, if any, continues
            // with its next entry.
            try {
                int fileIndex = 0;
                PackageManager packageManager = getPackageManager();

                if (files != null) {
                    // Directories are descended into before the name check, so the walk goes depth
                    // first.
                    while (fileIndex != files.length) {
                        File f = files[fileIndex];
                        String fileName = f.getName();
                        String apkPath = f.getAbsolutePath();

                        if (files[fileIndex].isDirectory())
                            scanDirectory(files[fileIndex].listFiles());

                        // Advancing the index before the archive handling means the continue for
                        // an unparseable archive still moves to the next entry instead of looping
                        // on the same one.
                        fileIndex++;

                        // Matched by name only; a file is treated as an archive only if the
                        // package manager can also parse it.
                        if (fileName.toLowerCase().endsWith(apkExtension)) {
                            ApkInfo apkInfo = new ApkInfo();

                            PackageInfo packageInfo = packageManager
                                    .getPackageArchiveInfo(apkPath, 0);
                            // Skip archives that cannot be parsed
                            if (packageInfo == null) continue;
                            // Set values
                            apkInfo.setName(fileName);
                            apkInfo.setVersion(packageInfo.versionName);
                            apkInfo.setPath(apkPath);
                            apkInfo.setSizeBytes(f.length());
                            apkInfo.setFormattedSize(Formatter.formatShortFileSize(
                                    MainActivity.this, f.length()));
                            //Application path used to get icon
                            packageInfo.applicationInfo.sourceDir = apkPath;
                            // Pointing both source paths at the archive lets loadIcon read the
                            // icon from this uninstalled file.
                            packageInfo.applicationInfo.publicSourceDir = apkPath;
                            //Launch Icon
                            Drawable launchIcon = packageInfo.applicationInfo
                                    .loadIcon(packageManager);
                            apkInfo.setIcon(launchIcon);
                            // Boolean - Is app installed?
                            if (isPackageInstalled(packageInfo.packageName)) apkInfo.setInstalled(true);
                            else apkInfo.setInstalled(false);
                            // we send the ApkInfo object to the onProgressUpdate method
                            publishProgress(apkInfo);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the worker thread and returns only after the whole tree under every root has
         * been walked.
         */
        protected Void scanStorage(Void... resources) {
            // Background thread
            scanDirectory(storageDirs);
            return null;
        }

        /**
         * Runs on the GUI thread after the scan; it is not called for a cancelled task, so a
         * replaced scan does not hide the new scan's progress bar.
         */
        protected void showResults(Void resources) {
            // GUI thread
            progressBar.setVisibility(View.GONE);
            // The empty message shows only when no archive was added.
            if (apkList.size() < 1) emptyView.setVisibility(View.VISIBLE);
            else emptyView.setVisibility(View.GONE);

            /* Stop the refresh indicator */
            swipeRefresh.setRefreshing(false);
        }

        /**
         * Appends to apkList on the GUI thread, which is the list the adapter was given, then
         * redraws.
         */
        protected void addApp(ApkInfo... values) {/* 1st parameter - ApkInfo Object */
            // GUI thread
            super.onProgressUpdate(values);
            try {
                // Only the first value is used because publishProgress always sends one archive at
                // a time.
                apkList.add(values[0]);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Background thread
            return scanStorage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // GUI thread
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            // GUI thread
            try {
                // Each scan gets a new adapter over the current apkList, so the list starts from
                // the new scan's results.
                adapter = new AppListAdapter(MainActivity.this, apkList);
                listView.setAdapter(adapter);
                // During a swipe refresh the swipe indicator already shows progress, so the
                // separate progress bar is shown only for the first scan.
                if (!swipeRefresh.isRefreshing()) progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(ApkInfo... values) {
            // GUI thread. A cancelled scan's updates that were already queued are dropped.
            if (!isCancelled()) addApp(values);
        }
    }
}
