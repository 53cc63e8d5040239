/*
 * Backs the app list with two lists of ApkInfo (the full one and the one currently shown) plus a
 * set of selected row positions. Rows are drawn from the shown list, and the name filter swaps
 * that list for a filtered copy or back to the full list. Adding and removing keep the two lists
 * in step, and every change, including selection changes, calls notifyDataSetChanged so the
 * ListView redraws. Selection is kept by row position, not by item, so callers resolve positions
 * through getApk while the same list is shown.
 */
package com.brivivia.byspartatctac;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * allApps and visibleApps are the caller's own list until a filter publishes. After that,
 * visibleApps is a separate list: get and count act on it, and add and remove on both lists.
 */
public class AppListAdapter extends ArrayAdapter implements Filterable {
    // List of all apps
    List<ApkInfo> allApps;
    // List of filtered apps
    List<ApkInfo> visibleApps;
    private LayoutInflater inflater;
    /**
     * Only checked positions are stored (unchecking deletes the key), so size() is the number of
     * selected rows and a missing key reads as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private Context context;

    public AppListAdapter(Context context, List<ApkInfo> aApps) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // ArrayAdapter's resource.
        super(context, 0);
        allApps = aApps;
        // Both fields start as the same list object, so until a filter publishes, an add or remove
        // touches it only once.
        visibleApps = allApps;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Positions refer to the shown list, so under a filter position 0 is the first match, not the
     * first scanned app.
     */
    public ApkInfo getApk(int pos) {
        return visibleApps.get(pos);
    }

    public void clearSelection() {
        // Replacing the array rather than clearing it drops every selection at once; the following
        // notify removes the highlight from every row.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /* Select or deselect the item at the given position */
    public void setChecked(int position, boolean isChecked) {
        if (isChecked) selectedItems.put(position, isChecked);
        else
            selectedItems.delete(position);

        notifyDataSetChanged();
    }

    public void addApk(ApkInfo apk) {
        // The identity check prevents a double insert: when both fields point to one list, adding
        // to allApps and then to visibleApps would store the app twice.
        if (visibleApps != allApps) allApps.add(apk);
        visibleApps.add(apk);
        notifyDataSetChanged();
    }

    @Override
    public void add(Object apk) {
        // Routes ArrayAdapter's add into this adapter's own lists, which the base class does not
        // otherwise know about.
        addApk((ApkInfo) apk);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    // Toggle the selection of the item
    public void toggleSelection(int position) {
        // An unselected position reads as false from get, so the first toggle selects it and the
        // second removes the key again.
        setChecked(position, !selectedItems.get(position));
    }

    public void removeApk(ApkInfo apk) {
        // List.remove(Object) matches with equals, which ApkInfo does not override, so only the
        // same object instance is removed.
        if (visibleApps != allApps) allApps.remove(apk);
        visibleApps.remove(apk);
        notifyDataSetChanged();
    }

    // Selected positions
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        // Counting the shown list is what makes the ListView display only filter matches.
        return visibleApps.size();
    }

    /* Method that returns arrays filtered according to search by name */
    @Override
    public Filter getFilter() {
/* We create a filter */
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // An empty query publishes allApps itself rather than a copy, so visibleApps and
                // allApps become the same object again and later adds and removes touch one list.
                if (constraint.length() == 0) {
                    results.values = allApps;
                    results.count = allApps.size();
                } else {
                    // Both the query and each name are lowercased, so matching ignores case; for
                    // example the query "Map" becomes "map" and matches a file named
                    // "CityMap.apk".
                    final String query = constraint.toString().toLowerCase();
                    final List<ApkInfo> apkList = allApps;
                    final int count = apkList.size();
                    // Sized to the full list because at most every app can match.
                    final List<ApkInfo> apks = new ArrayList<ApkInfo>(count);
                    for (int i = 0; i < count; i++) {
                        ApkInfo apk = apkList.get(i);
                        // Matching is a substring test on the file name only; version and path are
                        // not searched.
                        if (apk.getName().toLowerCase().contains(query))
                            apks.add(apk);
                    }

                    results.values = apks;
                    results.count = apks.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Update results
                visibleApps = (ArrayList<ApkInfo>) results.values;
                // By this point visibleApps holds either the full list or the fresh match list, so
                // getCount and getView read from it on the next redraw.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getApk(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not follow an item when the list is sorted
        // or filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        /* Views null? We inflate the xml and manually map the views */
        if (convertView == null) {
            // Rows are inflated only when the ListView has no recycled view; otherwise the holder
            // stored in the tag saves repeated findViewById lookups.
            convertView = inflater.inflate(R.layout.list_app_item, parent, false);
            holder = new ViewHolder();

            /* Map the views to the holder */
            holder.nameView = convertView.findViewById(R.id.mAppName);
            holder.versionView = convertView.findViewById(R.id.mAppVersion);
            holder.statusView = convertView.findViewById(R.id.mAppStatus);
            holder.sizeView = convertView.findViewById(R.id.mAppSize);
            holder.iconView = convertView.findViewById(R.id.mAppIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is set on each call, including the icon and status, because a recycled view
        // still shows the previous row's values.
        ApkInfo apkInfo = visibleApps.get(position);
        holder.nameView.setText(apkInfo.getName());
        holder.versionView.setText(apkInfo.getVersion());
        holder.sizeView.setText(apkInfo.getFormattedSize());
        holder.iconView.setImageDrawable(apkInfo.getIcon());

        // Green text marks archives whose package is installed and red text marks the rest; the
        // wording comes from string resources.
        if (apkInfo.isInstalled()) {
            holder.statusView.setTextColor(Color.parseColor("#006600"));
            holder.statusView.setText(context.getResources().getString(
                    R.string.app_status_installed));
        } else {
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
            holder.statusView.setText(context.getResources().getString(
                    R.string.app_status_not_installed));
        }

        // Selection is checked by position, so the highlight stays on a row number, not on an app,
        // if the shown list changes.
        convertView
                .setBackgroundColor(selectedItems.get(position) ? Color
                        .parseColor("#48d1cc") : Color.TRANSPARENT);
        return convertView;
    }

    @Override
    public void remove(Object apk) {
        // Mirrors add, sending ArrayAdapter's remove through removeApk so both lists stay
        // consistent.
        removeApk((ApkInfo) apk);
    }

    // ViewHolder View
    static class ViewHolder {
        /**
         * Row view references filled once per inflated row and reused through the view's tag.
         */
        private TextView nameView;
        private TextView versionView;
        private TextView sizeView;
        private TextView statusView;
        private ImageView iconView;
    }
}
