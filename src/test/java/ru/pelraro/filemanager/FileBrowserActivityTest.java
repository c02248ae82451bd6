/*
 * Robolectric tests of FileBrowserActivity, run against folders under the app's files directory
 * that are made to look like external storage. setUp builds a "card" folder that holds three
 * subfolders and one plain file. names() lets the main looper finish its work and then reads the
 * label of each row the recycler view has laid out, so each test compares what is on screen. One
 * test checks the order of the listing, the title, and what happens when a folder is opened. The
 * other adds a second storage volume and expects a root listing that shows both volumes.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.resources.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    private File mCard;

    @Before
    public void setUp() throws Exception {
        mCard = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
        for (String dir : new String[]{"b", "A", "c"}) {
            new File(mCard, dir).mkdirs();
        }
        // The first test expects only the three folders in the listing, so this file checks that
        // plain files are left out.
        new File(mCard, "a.txt").createNewFile();
        // The activity starts from this directory; the first test expects its absolute path as the
        // title.
        ShadowEnvironment.setExternalStorageDirectory(mCard.toPath());
    }

    private static List<String> names(FileBrowserActivity activity) {
        // Idling first lets posted list updates and layout finish. Only child views that are laid
        // out are read, so the result is the visible rows, not the adapter's item count.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsSortedDirectoriesAndOpensOne() {
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        assertEquals(Arrays.asList("A", "b", "c"), names(activity));
        assertEquals(mCard.getAbsolutePath(), activity.getTitle());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Child 1 is "b", which is empty, so the next listing has no rows and the empty-folder
        // view must become visible.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(), names(activity));
        assertEquals(new File(mCard, "b").getAbsolutePath(), activity.getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.folder_empty_view).getVisibility());
    }

    @Test
    public void severalStorageRootsAreListedUnderSlash() {
        File second = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sd2");
        second.mkdirs();
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // Once there is a second, non-primary mounted volume, the activity is expected to start at
        // "/" as its title and list each volume root by its folder name.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd2", second, "SD card", Process.myUserHandle(), "mounted").setIsPrimary(false).build());

        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        assertEquals("/", activity.getTitle());
        assertEquals(Arrays.asList("card", "sd2"), names(activity));
    }
}
