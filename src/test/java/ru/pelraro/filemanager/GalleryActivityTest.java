/*
 * Robolectric tests of GalleryActivity and GalleryMediaFragment, run on images written into a DCIM
 * folder and registered with a MediaProviderStub under the MediaStore authority. setUp writes two
 * Camera images, a video with its thumbnail file, and one image in a second folder. It scans them
 * and opens the activity on the Camera bucket alone. The loaders run on their own threads, so
 * waitFor alternates between idling the main looper and real sleeps until a condition holds. The
 * tests cover thumbnails reaching their cells and being reused, tap and toggle selection, back
 * navigation, and an all-media root that picks up newly scanned files.
 */
package ru.pelraro.filemanager;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import ru.pelraro.filemanager.drawable.ThumbnailDrawable;
import stub.media.MediaProviderStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private long mCameraBucket;
    private MediaProviderStub mMedia;
    private GalleryActivity mActivity;

    @Before
    public void setUp() throws Exception {
        File media = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        File camera = new File(media, "Camera");
        // The root test expects four items in total, so the jpg under this hidden folder is not
        // counted as media. It acts as the video's thumbnail, and the first test checks for its
        // 256x192 shape.
        new File(camera, ".thumbnails").mkdirs();
        writeImage(new File(camera, "wide.jpg"), 320, 160, 3000);
        writeImage(new File(camera, "tall.png"), 160, 320, 2000);
        new File(camera, "clip.mp4").createNewFile();
        // setLastModified takes milliseconds. 1000000 ms is 1000 s, the same scale writeImage
        // uses. So the Camera items are wide (3000), tall (2000) and clip (1000), and the expected
        // order wide, tall, clip is newest first.
        new File(camera, "clip.mp4").setLastModified(1000000);
        writeImage(new File(camera, ".thumbnails/clip.mp4.jpg"), 256, 192, 1000);
        new File(media, "Other").mkdirs();
        // At 4000 this is the newest file, but it is in another bucket, so it appears only in the
        // all-media root.
        writeImage(new File(media, "Other/other.jpg"), 50, 50, 4000);
        mMedia = Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        mMedia.scan(media);
        // The activity receives only this id. The Camera cells appear only if this hashCode of the
        // lower-cased absolute path matches the bucket id of the scanned rows.
        mCameraBucket = camera.getAbsolutePath().toLowerCase(Locale.US).hashCode();

        // The first test expects the action bar title to be this params title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra(GalleryActivity.EXTRA_PARAMS,
                new GalleryBaseFragment.GalleryParams("Camera", Collections.singletonList(mCameraBucket)));
        mActivity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    private static void writeImage(File file, int width, int height, long time) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The pixel content does not matter; the file only has to be a valid image of the given
        // width and height.
        image.setRGB(0, 0, 0xff0000);
        // The format name is the text after the last dot, so "wide.jpg" is written as "jpg" and
        // "tall.png" as "png".
        ImageIO.write(image, file.getName().substring(file.getName().lastIndexOf('.') + 1), file);
        // The time argument is in seconds; multiplying by 1000 gives the milliseconds that
        // setLastModified expects.
        file.setLastModified(time * 1000);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds, each idling the looper for 50 ms and sleeping 50 ms, so about 10
        // seconds of real waiting. If the condition is still false after that, the final assert
        // fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // the loaders work on their own threads, in real time
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private GalleryMediaFragment fragment() {
        // The lookup is by container id, not by instance, so after navigation it returns whichever
        // gallery fragment is current.
        return (GalleryMediaFragment) mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private GalleryMediaFragment.GridAdapter.ItemHolder holder(int position) {
        RecyclerView list = fragment().getRecyclerView();
        // Returns null when the position has no bound, laid-out view. delivered() treats that case
        // as not ready.
        return (GalleryMediaFragment.GridAdapter.ItemHolder) list.findViewHolderForAdapterPosition(position);
    }

    private boolean delivered() {
        for (int i = 0; i < 3; i++) {
            // A cell counts as delivered only once its image view holds a ThumbnailDrawable, so a
            // missing holder or any other drawable means the thumbnail has not arrived.
            if (holder(i) == null || !(holder(i).thumbnailView.getDrawable() instanceof ThumbnailDrawable)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void showsFolderThumbnailsInTheirCells() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().getRecyclerView().getAdapter().getItemCount() == 3 && delivered();
            }
        });
        assertEquals("Camera", mActivity.getSupportActionBar().getTitle());
        String[] names = {"wide.jpg", "tall.png", "clip.mp4"};
        ThumbnailDrawable[] shown = new ThumbnailDrawable[3];
        for (int i = 0; i < 3; i++) {
            GalleryMediaFragment.GridAdapter.ItemHolder holder = holder(i);
            assertEquals(names[i], holder.thumbnail.getFile().getName());
            shown[i] = (ThumbnailDrawable) holder.thumbnailView.getDrawable();
            // each cell has its own item's picture: same shape as the image (video: its thumbnail file)
            Point size = i < 2 ? holder.thumbnail.getSize() : new Point(256, 192);
            // Cross-multiplying compares aspect ratios without division. For wide.jpg (320x160), a
            // bitmap of w x h passes only if 320*h == 160*w, for example 160x80.
            assertEquals(size.x * shown[i].getBitmap().getHeight(), size.y * shown[i].getBitmap().getWidth());
            // The thumbnail must be scaled down below the source width, not decoded at full size.
            assertTrue(shown[i].getBitmap().getWidth() < size.x);
            // The container is expected to be visible only for the video at index 2 and hidden for
            // the two images.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, holder.container.getVisibility());
        }
        // bound again, the cells take the pooled bitmaps at once
        fragment().getRecyclerView().getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < 3; i++) {
            // assertSame demands the very same bitmap instances, so rebinding must not decode the
            // thumbnails again.
            assertSame(shown[i].getBitmap(), ((ThumbnailDrawable) holder(i).thumbnailView.getDrawable()).getBitmap());
        }
    }

    @Test
    public void tapSelectsAndToggleAllSelectsOrClears() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A holder at position 2 means all three cells are laid out and can be clicked.
                return holder(2) != null;
            }
        });
        holder(0).itemView.performClick();
        // Tapping 0 and then 1 outside selection mode leaves only item 1 selected, because each
        // tap replaces the previous choice.
        holder(1).itemView.performClick();
        // out of selection mode a tap picks one file
        assertEquals(Arrays.asList(SelectedFileInfo.fromThumbnail(holder(1).thumbnail)), mActivity.getSelectedFileInfos());
        mActivity.setSelectionMode(true);
        holder(2).itemView.performClick();
        // Traced: {1} before the mode switch, tapping 2 gives {1, 2}, and tapping 1 removes it,
        // leaving {2}. So in selection mode a tap toggles a single item.
        holder(1).itemView.performClick();
        assertEquals(Arrays.asList(SelectedFileInfo.fromThumbnail(holder(2).thumbnail)), mActivity.getSelectedFileInfos());
        // With only some items selected, a toggle selects all three; the second toggle clears
        // them. The checkboxes follow only after the looper runs.
        fragment().toggleSelection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(3, mActivity.getSelectedFileInfos().size());
        assertTrue(holder(0).checkBox.isChecked());
        fragment().toggleSelection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(mActivity.getSelectedFileInfos().isEmpty());
        assertFalse(holder(0).checkBox.isChecked());
        // a tap after the list changed and before the next layout has no item and does nothing
        GalleryMediaFragment.GridAdapter.ItemHolder stale = holder(0);
        fragment().getRecyclerView().getAdapter().notifyDataSetChanged();
        stale.itemView.performClick();
        assertTrue(mActivity.getSelectedFileInfos().isEmpty());
    }

    /**
     * Builds a fragment for the given bucket ids through setFolder. With no ids, the folder is
     * empty.
     */
    private GalleryMediaFragment folder(Long... bucketIds) {
        GalleryMediaFragment folder = new GalleryMediaFragment();
        folder.setFolder(new GalleryMediaFragment.FolderData("Folder", Arrays.asList(bucketIds)));
        return folder;
    }

    @Test
    public void backPopsRebuildsOrCloses() {
        GalleryMediaFragment root = fragment();
        // Shown with true, the folder lets back return the same root instance, which the
        // assertSame checks.
        mActivity.showFragment(folder(1L), true);
        mActivity.getSupportFragmentManager().executePendingTransactions();
        // toggling before the folder's thumbnails arrive selects nothing
        fragment().toggleSelection();
        assertTrue(mActivity.getSelectedFileInfos().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.onBackPressed();
        assertSame(root, fragment());

        // Shown with false, back is expected not to close the activity. Instead the current
        // fragment is a root folder again, with the Camera bucket from the intent params.
        mActivity.showFragment(folder(1L), false);
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment().isRootFolder());
        assertEquals(Collections.singleton(mCameraBucket), fragment().getBucketIds());
        assertFalse(mActivity.isFinishing());

        // Back from a folder with no bucket ids is expected to finish the activity, even though it
        // was shown with true.
        mActivity.showFragment(folder(), true);
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void rootFolderWithoutParamsShowsAllMediaAndBackCloses() throws Exception {
        // Without the params extra, the root shows every scanned item: wide, tall, clip and other,
        // which is four.
        mActivity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().getRecyclerView().getAdapter().getItemCount() == 4;
            }
        });
        assertNotNull(fragment());
        // a new image, announced under its own uri, is shown
        File added = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/New/new.jpg");
        added.getParentFile().mkdirs();
        writeImage(added, 40, 40, 5000);
        // Only the new folder is scanned. The list must grow to five without the activity being
        // rebuilt.
        mMedia.scan(added.getParentFile());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().getRecyclerView().getAdapter().getItemCount() == 5;
            }
        });
        // Back from a root opened without params finishes the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
