package com.mivorio.dev540689.app540152.Models;

/**
 * A promoted app: its name, icon link, download count text, package name (or an http link) and
 * rating.
 */
public class AppsModels {
    private final String name;
    private final String icon;
    private final String download;
    private final String packageName;
    private final float rate;

    public AppsModels(String name, String icon, String download, String packageName, float rate) {
        this.name = name;
        this.icon = icon;
        this.download = download;
        this.packageName = packageName;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDownload() {
        return download;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getRate() {
        return rate;
    }
}
