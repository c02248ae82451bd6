/*
 * Hosts one folder page at a time in the content view. The first page is created from the intent,
 * and each navigateTo call replaces it with a page for another path, recorded on the back stack.
 * Back or the home button therefore returns one folder at a time until the first page, then leaves
 * the screen.
 */
package ru.pelraro.filemanager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Browses the folders of external storage, starting at the intent's "extra_folder_path" (none:
 * the top); each opened folder is a step back.
 */
public class FileBrowserActivity extends AppCompatActivity implements FileBrowserFragment.Navigator {

    public static final String EXTRA_FOLDER_PATH = "extra_folder_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the pages itself, so adding the first
        // page again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ExternalDirectoryFragment.newInstance(getIntent().getStringExtra(EXTRA_FOLDER_PATH)))
                    .commit();
        }
    }

    @Override
    public void navigateTo(String path) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ExternalDirectoryFragment.newInstance(path))
                .addToBackStack(null)
                .commit();
    }

    public void updateTitle(String folder) {
        setTitle(folder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
