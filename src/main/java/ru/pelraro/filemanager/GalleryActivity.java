/*
 * Hosts one gallery page at a time in the content container and acts as the selection store for
 * those pages. onCreate builds the root page from the intent's params, and later pages come in
 * through showFragment. Back or the up arrow steps through the pages until the root page, where
 * the activity closes. The selection mode flag decides how setSelected treats a picked file and
 * which menu items exist, so each change of the flag rebuilds the menu. notifyChanged copies the
 * current selection into the result intent, so the result shows the selection as of its last call.
 */
package ru.pelraro.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.resources.R;

/**
 * Picks images and videos to attach. It opens the gallery that the intent's params
 * ("GALLERY_SHOW_EXTRA_PARAMS") name and holds the selection; its result always carries the
 * selected files ("selected_files"). Out of selection mode a tap picks one file, in it taps
 * toggle files.
 */
public class GalleryActivity extends BaseBrowser implements SelectedFilesStore<SelectedFileInfo> {

    /**
     * Key of the serialized GalleryParams in the starting intent; GalleryFragmentFactory stores
     * the same params under the same string in the root page's arguments.
     */
    public static final String EXTRA_PARAMS = "GALLERY_SHOW_EXTRA_PARAMS";
    public static final String EXTRA_SELECTED_FILES = "selected_files";

    private static final int MENU_SELECTION_MODE = 1;
    private static final int MENU_TOGGLE_ALL = 2;

    /**
     * Insertion order is kept, so the result lists files in the order they were picked, and a file
     * already in the set is not added twice.
     */
    private final Set<SelectedFileInfo> mSelected = new LinkedHashSet<>();
    private boolean mSelectionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the page that was shown, so only a fresh
        // start adds the root page.
        if (savedInstanceState == null) {
            showFragment(GalleryFragmentFactory.createGalleryFragment(
                    (GalleryBaseFragment.GalleryParams) getIntent().getSerializableExtra(EXTRA_PARAMS)), false);
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        // Pages added with a back stack entry can be popped; the root page is added without one.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private GalleryBaseFragment getCurrentFragment() {
        return (GalleryBaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The root folder closes the gallery; other folders step back.
     */
    @Override
    public void onBackPressed() {
        GalleryBaseFragment fragment = getCurrentFragment();
        if (fragment != null && !fragment.isRootFolder()) {
            fragment.navigateBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SELECTION_MODE, Menu.NONE, R.string.gallery_select)
                .setCheckable(true).setChecked(mSelectionMode);
        // The toggle-all item exists only in selection mode; setSelectionMode invalidates the
        // menu, so this method runs again after each change.
        if (mSelectionMode) {
            menu.add(Menu.NONE, MENU_TOGGLE_ALL, Menu.NONE, R.string.gallery_toggle_all);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_SELECTION_MODE:
                setSelectionMode(!mSelectionMode);
                return true;
            case MENU_TOGGLE_ALL:
                getCurrentFragment().toggleSelection();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean isSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        invalidateOptionsMenu();
    }

    @Override
    public boolean isSelected(SelectedFileInfo file) {
        return mSelected.contains(file);
    }

    /**
     * Out of selection mode a selected file replaces the selection.
     */
    @Override
    public void setSelected(SelectedFileInfo file, boolean selected) {
        if (!selected) {
            mSelected.remove(file);
        } else {
            if (!mSelectionMode) {
                // For example, with A selected outside selection mode, selecting B leaves just B,
                // while in selection mode it leaves A and B. Leaving selection mode does not clear
                // the set by itself.
                mSelected.clear();
            }
            mSelected.add(file);
        }
    }

    @Override
    public void notifyChanged() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_FILES, new ArrayList<>(mSelected)));
    }

    public List<SelectedFileInfo> getSelectedFileInfos() {
        return new ArrayList<>(mSelected);
    }
}
