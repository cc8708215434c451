/*
 * Exercises the recordings gallery inside the main screen under Robolectric. Each test first
 * writes files into the audio or video folder with recordings. It then opens the main activity and
 * finds a tab's page with page, and checks rows, the per-row popup menu, or the popup players. The
 * @Before method points external storage at the root that FileUtils' folders sit under and empties
 * both folders, so every test starts with none. Rows exist only after page has waited for the list
 * to fill or the empty text to show, so row and menu must follow page. The main field is set by
 * page and read by later assertions.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by page and read afterwards for started intents and lifecycle observer counts, so it is
     * only valid once page has run.
     */
    private BVRMainActivity main;

    /** Files named in order, each a minute newer than the one before, with 100 bytes more. */
    private File[] recordings(String folder, String... names) throws Exception {
        File dir = new File(folder);
        dir.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
            // Sizes grow by 100 bytes per index, so the second file is 200 bytes, which is the
            // size the newest-first test expects in the size column.
            Files.write(files[i].toPath(), new byte[100 * (i + 1)]);
            // Times grow by 60000 ms per index, so the last name given is the newest and must be
            // the first row of a newest-first list.
            files[i].setLastModified(1700000000000L + 60000L * i);
            // Registers 5000 ms of media info for the path so a shadow MediaPlayer opening the
            // file finds a known data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i].getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        return files;
    }

    /** Opens the main screen and gives the gallery page of the tab: 0 audio, 1 video. */
    private View page(int tab) {
        // Without this flag a first-run language dialog opens over the main screen, as the
        // language test in MainScreenTest relies on.
        MyApplication.markFirstLaunchDone(app);
        main = Robolectric.buildActivity(BVRMainActivity.class).setup().get();
        // The gallery is the first child of the fragment in containerFragment, and its own
        // children are the tab pages, tagged "f" plus the tab position.
        Fragment gallery = main.getSupportFragmentManager().findFragmentById(R.id.containerFragment)
                .getChildFragmentManager().getFragments().get(0);
        // The tab's fragment may not exist right after setup, so the page is read only once its
        // tag is found.
        Wait.until(() -> gallery.getChildFragmentManager().findFragmentByTag("f" + tab) != null);
        View page = gallery.getChildFragmentManager().findFragmentByTag("f" + tab).requireView();
        // Loading ends either with rows present or with the empty text visible, so either one ends
        // the wait and the assertions don't race the load.
        Wait.until(() -> ((RecyclerView) page.findViewById(R.id.gallery_recycler)).getChildCount() > 0
                || page.findViewById(R.id.setEmptyText).getVisibility() == View.VISIBLE);
        return page;
    }

    private static View row(View page, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so callers
        // pass only positions already on screen.
        return ((RecyclerView) page.findViewById(R.id.gallery_recycler))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row's menu item at index: 0 Open with, 1 Delete, 2 Share. */
    private void menu(View page, int position, int index) {
        row(page, position).findViewById(R.id.more).performClick();
        // Lets the work posted by the click run, so the popup exists before it is read.
        Wait.idleFor(0);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup content is either the list itself or a view holding it as android.R.id.list,
        // so both shapes are handled.
        ListView items = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        // Clicks by index with no view, so the index order in the comment above is what picks the
        // action.
        items.performItemClick(null, index, 0);
    }

    @Before
    public void galleryFoldersEmptyUnderTheirStorage() {
        // FileUtils fixes its paths once per class loader, so each test uses that storage root.
        File root = new File(FileUtils.BVR_VIDEOS).getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        for (String folder : new String[]{FileUtils.BVR_AUDIO, FileUtils.BVR_VIDEOS}) {
            File[] files = new File(folder).listFiles();
            // listFiles returns null when the folder does not exist yet, so nothing is deleted
            // then; only files directly inside are removed.
            if (files != null) for (File file : files) file.delete();
        }
    }

    @Test
    public void eachTabListsItsFolderNewestFirst() throws Exception {
        File[] audio = recordings(FileUtils.BVR_AUDIO, "old.wav", "new.wav");
        View page = page(0);
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.gallery_recycler)).getAdapter().getItemCount());
        View first = row(page, 0);
        // new.wav is one minute newer, so it is row 0 and old.wav is row 1.
        assertEquals("new.wav", text(first, R.id.name));
        // The expected date is built with the same pattern from the file's own time, so it matches
        // in any time zone.
        assertEquals(DateFormat.format("hh:mm aa dd/MM/yyyy", new Date(audio[1].lastModified())).toString(),
                text(first, R.id.date));
        // Formatting 200 bytes with the activity's context gives the same locale-dependent text
        // the row shows.
        assertEquals(Formatter.formatShortFileSize(main, 200), text(first, R.id.sizeText));
        assertEquals("old.wav", text(row(page, 1), R.id.name));
    }

    @Test
    public void emptyFolderShowsTheEmptyText() {
        View page = page(1);
        // An empty video folder shows both the not-found view and the empty text.
        assertEquals(View.VISIBLE, page.findViewById(R.id.not_found).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.setEmptyText).getVisibility());
    }

    @Test
    public void confirmedDeleteRemovesFileAndRow() throws Exception {
        File[] videos = recordings(FileUtils.BVR_VIDEOS, "a.mp4", "b.mp4");
        View page = page(1);
        // Row 0 is b.mp4, the newer file, and index 1 is Delete.
        menu(page, 0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted until the confirm dialog's positive button is clicked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idleFor(0);
        // Only the file of the clicked row goes; a.mp4 stays and the list shrinks to one row.
        assertFalse(videos[1].exists());
        assertTrue(videos[0].exists());
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.gallery_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void openWithAndShareCarryProviderUriAndType() throws Exception {
        recordings(FileUtils.BVR_AUDIO, "talk.wav");
        View page = page(0);
        menu(page, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.bellelia.backgroundvideorecorder.provider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/talk.wav"));

        menu(page, 0, 2);
        // Share starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT and must
        // stream the same URI as Open with.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(open.getData(), share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

        // Android 7 to 10 take the same content URI: other apps can't read a bare path.
        try {
            // Forcing SDK_INT to Q runs the older-system branch; the finally restores the runner's
            // level so later tests see the real value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
            menu(page, 0, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
        assertEquals(open.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void audioRowOpensPlayerThatMovesThroughTheList() throws Exception {
        recordings(FileUtils.BVR_AUDIO, "one.wav", "two.wav");
        View page = page(0);
        // Taken before the player opens; closing the player must leave the same number of
        // lifecycle observers, so none it added leak.
        int observers = ((LifecycleRegistry) main.getLifecycle()).getObserverCount();
        // The list is two.wav then one.wav, so row 1 is one.wav at the end: next has nothing after
        // it, prev moves to two.wav, and a second prev has nothing before.
        row(page, 1).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View player = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals("one.wav", text(player, R.id.audioFileName));
        player.findViewById(R.id.nextBtn).performClick();
        assertEquals("No next file", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.prevBtn).performClick();
        assertEquals("two.wav", text(player, R.id.audioFileName));
        player.findViewById(R.id.prevBtn).performClick();
        assertEquals("No previous file", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.closeBtn).performClick();
        assertFalse(popup.isShowing());
        assertEquals(observers, ((LifecycleRegistry) main.getLifecycle()).getObserverCount());
    }

    @Test
    public void videoRowOpensPlayerHoldingTheWholeListFromThatRow() throws Exception {
        recordings(FileUtils.BVR_VIDEOS, "a.mp4", "b.mp4", "c.mp4");
        View page = page(1);
        int observers = ((LifecycleRegistry) main.getLifecycle()).getObserverCount();
        // The list is c, b, a, so row 1 is b.mp4; the player gets all three items with index 1
        // current and c.mp4 at index 0.
        row(page, 1).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        Player player = ((PlayerView) popup.getContentView().findViewById(R.id.exoPlayerView)).getPlayer();
        assertEquals(3, player.getMediaItemCount());
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertTrue(player.getMediaItemAt(0).localConfiguration.uri.toString().endsWith("/c.mp4"));
        popup.getContentView().findViewById(R.id.closeBtn).performClick();
        assertFalse(popup.isShowing());
        assertEquals(observers, ((LifecycleRegistry) main.getLifecycle()).getObserverCount());
    }
}
