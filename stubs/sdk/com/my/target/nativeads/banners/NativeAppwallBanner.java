// Stand-in for the ad SDK's app-wall banner (com.my.target.nativeads.banners): one app offered on the wall,
// as a line of stubs/sdk/appwall-banners.txt describes it.
package com.my.target.nativeads.banners;

public class NativeAppwallBanner {
    private final String id;
    private final boolean subItem;
    private final boolean requireCategoryHighlight;

    public NativeAppwallBanner(String id, boolean subItem, boolean requireCategoryHighlight) {
        this.id = id;
        this.subItem = subItem;
        this.requireCategoryHighlight = requireCategoryHighlight;
    }

    public String getId() {
        return id;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public boolean isRequireCategoryHighlight() {
        return requireCategoryHighlight;
    }
}
