/*
 * Plain holder of one app wall section: a title, a highlight flag and two banner lists. The
 * getters hand out the lists themselves, so changes made through them show in the section.
 */
package ru.pelraro.fragments.adapter;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled section of the app wall: its top-level banners and, apart from them, its sub-items.
 */
public class AppwallSection {
    private String mTitle;
    private boolean mHighlighted;
    private final List<NativeAppwallBanner> mBanners = new ArrayList<>();
    /**
     * Sub-items are stored apart from the banners, so getBanners never includes them.
     */
    private final List<NativeAppwallBanner> mSubItems = new ArrayList<>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    public List<NativeAppwallBanner> getBanners() {
        return mBanners;
    }

    public void addBanner(NativeAppwallBanner banner) {
        mBanners.add(banner);
    }

    public List<NativeAppwallBanner> getSubItems() {
        return mSubItems;
    }

    public void addSubItem(NativeAppwallBanner banner) {
        mSubItems.add(banner);
    }
}
