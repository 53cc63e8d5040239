/*
 * Holds the display data for one scanned archive: file name, version, path, icon, whether its
 * package is installed, and its size both as raw bytes for sorting and as ready-made text for the
 * list row.
 */
package com.brivivia.byspartatctac;

import android.graphics.drawable.Drawable;

/**
 * A class that holds the information about an .apk file
 */

public class ApkInfo {

    private boolean installed;
    private String name, formattedSize, version, path;
    private Drawable icon;
    /**
     * Raw byte count, kept alongside formattedSize because sorting by size must compare numbers
     * rather than formatted text such as "9 KB" and "10 MB".
     */
    private long sizeBytes;

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fixed when the archive is scanned, so it can go stale if the package is installed or removed
     * later.
     */
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getName() {
        return name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setFormattedSize(String formattedSize) {
        this.formattedSize = formattedSize;
    }

    public String getFormattedSize() {
        return formattedSize;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isInstalled() {
        return installed;
    }

}
