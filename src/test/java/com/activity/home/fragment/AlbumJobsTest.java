package com.activity.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activity.album.ActAlbum;
import com.activity.album.apt.lxHfvAdapter;
import com.activity.ctrl.ActCtrl;
import com.activity.home.ActHome;
import com.activity.home.lgphotoview.ActPhoto;
import com.activity.home.lgphotoview.ActPlayer;
import com.luck.picture.lib.photoview.PhotoView;
import com.lxProLib.lxAVPlayer;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import drone.DroneStandIn;
import unnamed.AlbumGroup;
import unnamed.FileUtils;
import unnamed.SdCardCommander;

/** The album, the photo viewer and the video player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * JUnit runs this before every test in the class.
     */
    @Before
    public void forgetSharedRoots() {
        Ui.forgetFileProviderRoots();
    }


    /**
     * Writes a 64×48 ARGB bitmap as a JPEG at quality 90. The photo test later expects its file
     * info to read this size as 64x48.
     */
    static File jpeg(String folder, String name) throws IOException {
        File file = new File(FileUtils.getDirPath(RuntimeEnvironment.getApplication(), folder), name);
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Writes size zero bytes, so the file holds no real video. The player test picks size so the
     * player's byte rate gives a known length.
     */
    static File video(String folder, String name, int size) throws IOException {
        File file = new File(FileUtils.getDirPath(RuntimeEnvironment.getApplication(), folder), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** The home screen with its album page (page 0) loaded. */
    static FrgmAlbum homeAlbum(int files) {
        // setup takes the home activity through create, start and resume, and its page 0 is the
        // album.
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        FrgmAlbum album = (FrgmAlbum) home.pages.get(0);
        // Waits until the loading view is hidden and the adapter counts exactly files entries. The
        // count covers only the tab shown, which is photos at first.
        assertTrue(Ui.until(() -> !home.getLoadView().isShown() && album.adapter.getFileCount() == files));
        return album;
    }

    /** What the grid shows, in order: the section titles, and the names of the files. */
    public static List<String> shown(FrgmAlbum album) {
        // Reads only children attached to the recycler view, so rows scrolled out of view are left
        // out. Headers give their title, items their file name.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < album.recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = album.recyclerView.getChildViewHolder(album.recyclerView.getChildAt(i));
            if (holder instanceof lxHfvAdapter.MyHeaderViewHolder) {
                out.add(((lxHfvAdapter.MyHeaderViewHolder) holder).titleText.getText().toString());
            } else {
                out.add(((lxHfvAdapter.MyItemViewHolder) holder).file.name);
            }
        }
        return out;
    }

    public static View cell(FrgmAlbum album, String name) {
        for (int i = 0; i < album.recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = album.recyclerView.getChildViewHolder(album.recyclerView.getChildAt(i));
            // Matches by file name among attached item holders only, skipping headers.
            if (holder instanceof lxHfvAdapter.MyItemViewHolder && ((lxHfvAdapter.MyItemViewHolder) holder).file.name.equals(name)) {
                return holder.itemView;
            }
        }
        // The failure message lists what the grid does show, which tells a missing file apart from
        // one shown elsewhere.
        throw new AssertionError(name + " not shown in " + shown(album));
    }

    static void touch(View view, int action, long time, float x, float y) {
        // Sets both down time and event time to time, at x, y with no meta state, and recycles the
        // event after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper with its clock moving on, for delayed steps and animations. */
    static void pass(long ms) {
        // Each 20 ms step sleeps 5 ms of real time and then idles the looper 20 ms. For example,
        // pass(400) makes 20 steps and about 100 ms of real waiting.
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void flightScreenOpensTheDarkAlbumWithBack() {
        ActivityController<ActCtrl> ctrl = Robolectric.buildActivity(ActCtrl.class).setup();
        try {
            Ui.tap(ctrl.get().currentFragment.albumBtn);
            // Robolectric records the start instead of launching, so the album is built from that
            // very intent. Opened this way it is not the first page, and it shows a back button
            // that finishes it.
            Intent open = shadowOf(ctrl.get()).getNextStartedActivity();
            assertEquals(ActAlbum.class.getName(), open.getComponent().getClassName());
            ActAlbum album = Robolectric.buildActivity(ActAlbum.class, open).setup().get();
            assertFalse(album.albumFragment.isFirstPage);
            assertEquals(View.VISIBLE, album.albumFragment.backBtn.getVisibility());
            Ui.tap(album.albumFragment.backBtn);
            assertTrue(album.isFinishing());
        } finally {
            ctrl.pause().stop().destroy();
        }
    }

    @Test
    public void localAlbumListsPhotosAndVideosByDate() throws Exception {
        // Names begin with date and time down to milliseconds. The grid groups by date with the
        // newest first, and within a date puts the newest first: header 06, then 10:00 and 09:00,
        // then header 05.
        jpeg("HolyStone PIC", "20240105120000123.jpg");
        jpeg("HolyStone PIC", "20240106090000123.jpg");
        jpeg("HolyStone PIC", "20240106100000123.jpg");
        video("HolyStone REC", "20240105130000456.mp4", 4096);
        // Three, not four, because the album opens on the photo tab and the video is not counted.
        FrgmAlbum album = homeAlbum(3);
        assertEquals(View.GONE, album.backBtn.getVisibility());
        assertEquals(View.GONE, album.emptyView.getVisibility());
        assertEquals(List.of("2024-01-06", "20240106100000123.jpg", "20240106090000123.jpg", "2024-01-05", "20240105120000123.jpg"), shown(album));

        // The video tab lists only the clip under its date, and its cell shows the play mark.
        Ui.tap(album.videoTabBtn);
        Ui.until(() -> shown(album).size() == 2);
        assertEquals(List.of("2024-01-05", "20240105130000456.mp4"), shown(album));
        assertEquals(View.VISIBLE, ((lxHfvAdapter.MyItemViewHolder) album.recyclerView.getChildViewHolder(cell(album, "20240105130000456.mp4"))).playView.getVisibility());
    }

    @Test
    public void dateGroupingRule() throws Exception {
        // jpeg returns the file, and its parent is the folder that all three files share.
        File dir = jpeg("HolyStone PIC", "20240105120000123.jpg").getParentFile();
        jpeg("HolyStone PIC", "IMG_20240105120000_001.jpg");
        // A dated name with an extension that is not passed to the scan is left out.
        new File(dir, "20240105120000999.txt").createNewFile();
        FrgmAlbum album = new FrgmAlbum();
        List<AlbumGroup> groups = new ArrayList<>();
        // With an empty default group name the scan returns 0 and makes one group holding only the
        // dated jpg; the undated IMG_ name and the txt file are not added anywhere.
        assertEquals(0, album.scanDirectory(dir.getPath(), "", groups, "jpg", "mp4"));
        assertEquals(1, groups.size());
        assertEquals("2024-01-05", groups.get(0).getName());
        assertEquals(1, groups.get(0).getFiles().size());

        // An undated name goes to the default group, a date seen again joins its group.
        groups.clear();
        // Two scans into one list: the second finds each group by name and adds to it again, so
        // each group ends with two files, one per pass.
        album.scanDirectory(dir.getPath(), "Album", groups, "jpg");
        album.scanDirectory(dir.getPath(), "Album", groups, "jpg");
        assertEquals(2, groups.size());
        assertEquals(2, album.findGroup("2024-01-05", groups).getFiles().size());
        assertEquals(2, album.findGroup("Album", groups).getFiles().size());
        // A folder that does not exist gives -2 instead of 0.
        assertEquals(-2, album.scanDirectory(dir.getPath() + "/none", "Album", groups, "jpg"));
    }

    /** The flight screen connected to the drone stand-in, one photo on its card, and its album in drone mode. */
    static FrgmAlbum droneAlbum(ActivityController<ActCtrl> ctrl, DroneStandIn drone) {
        // Waits for the card link before asking for one photo, then waits for that photo to appear
        // on the drone's card.
        assertTrue(Ui.until(SdCardCommander.getInstance()::isConnected));
        SdCardCommander.getInstance().takePhoto(1);
        assertTrue(Ui.until(() -> drone.getSdFiles().size() == 1));
        Ui.tap(ctrl.get().currentFragment.albumBtn);
        // Built from the intent the flight screen started, so this is the flight screen's album
        // rather than the home page.
        ActAlbum act = Robolectric.buildActivity(ActAlbum.class, shadowOf(ctrl.get()).getNextStartedActivity()).setup().get();
        FrgmAlbum album = act.albumFragment;
        // The card button shows only once the album sees the drone. Tapping it switches to the
        // card listing, which must then show the drone's file by name.
        assertTrue(Ui.until(() -> album.sdCardBtn.getVisibility() == View.VISIBLE));
        Ui.tap(album.sdCardBtn);
        assertTrue(Ui.until(() -> shown(album).contains(drone.getSdFiles().get(0))));
        return album;
    }

    @Test
    public void droneTabListsTheCardAndDownloadsIntoTheAlbum() throws Exception {
        DroneStandIn drone = new DroneStandIn("127.0.0.1");
        drone.start(DroneStandIn.Family.CTRL);
        ActivityController<ActCtrl> ctrl = Robolectric.buildActivity(ActCtrl.class).setup();
        try {
            FrgmAlbum album = droneAlbum(ctrl, drone);
            String name = drone.getSdFiles().get(0);
            // The card listing has one header, SD Card, and the one file, and no local copy exists
            // yet.
            assertEquals(List.of("SD Card", name), shown(album));
            File local = new File(FileUtils.getDirPath(album.activity, "HolyStone SD"), name);
            assertFalse(local.exists());

            // Tapping a card file downloads it into the local SD folder. The wait ends when its
            // length reaches the drone's photo size.
            Ui.tap(cell(album, name));
            assertTrue(Ui.until(() -> local.length() == DroneStandIn.PHOTO_SIZE));
            // The album opened again lists the copy among the local files.
            ActAlbum again = Robolectric.buildActivity(ActAlbum.class, new Intent(album.activity, ActAlbum.class)).setup().get();
            assertTrue(Ui.until(() -> shown(again.albumFragment).equals(List.of("SD Card", name))));
            assertFalse(again.albumFragment.sdCardBtn.getSel());
        } finally {
            ctrl.pause().stop().destroy();
            drone.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoOpensSwipesAndZooms() throws Exception {
        File first = jpeg("HolyStone PIC", "20240106100000123.jpg");
        jpeg("HolyStone PIC", "20240106090000123.jpg");
        jpeg("HolyStone PIC", "20240105120000123.jpg");
        FrgmAlbum album = homeAlbum(3);
        // The tap starts the viewer for a result, passing the file's path and a flag that marks it
        // as local.
        Ui.tap(cell(album, first.getName()));
        ShadowActivity.IntentForResult open = shadowOf(album.activity).getNextStartedActivityForResult();
        assertEquals(ActPhoto.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(FrgmAlbum.REQUEST_CODE_PHOTO, open.requestCode);
        assertEquals(first.getPath(), open.intent.getStringExtra("eCurSelItem"));
        assertTrue(open.intent.getBooleanExtra("eIsLocadFile", false));

        ActPhoto photo = Robolectric.buildActivity(ActPhoto.class, open.intent).setup().get();
        // The tapped photo, the newest, is first of three, and its title is its name read back as
        // a date and time.
        assertEquals("1/3", photo.countText.getText().toString());
        assertEquals("2024-01-06 10:00:00", photo.titleText.getText().toString());

        long t = SystemClock.uptimeMillis();
        // A right-to-left swipe: down at x 400, five moves of 70 px, up at x 50 after 60 ms.
        // pass(400) lets the pager settle on the 09:00 photo.
        touch(photo.viewPager, MotionEvent.ACTION_DOWN, t, 400, 150);
        for (int i = 1; i <= 5; i++) {
            touch(photo.viewPager, MotionEvent.ACTION_MOVE, t + i * 10, 400 - i * 70, 150);
        }
        touch(photo.viewPager, MotionEvent.ACTION_UP, t + 60, 50, 150);
        pass(400);
        assertEquals("2/3", photo.countText.getText().toString());
        assertEquals("2024-01-06 09:00:00", photo.titleText.getText().toString());

        PhotoView page = null;
        // Each pager child carries its PhotoView as a tag, and each PhotoView carries its item as
        // its own tag, so the page for item 1 is found by comparing tags.
        for (int i = 0; i < photo.viewPager.getChildCount(); i++) {
            PhotoView view = (PhotoView) photo.viewPager.getChildAt(i).getTag();
            if (photo.adapter.getItem(1).equals(view.getTag())) {
                page = view;
            }
        }
        // Copied into a final variable so the lambdas below can use it.
        PhotoView shownPage = page;
        assertNotNull(shownPage);
        assertTrue(Ui.until(() -> shownPage.getDrawable() != null));
        assertEquals(1f, shownPage.getScale(), 0.01f);
        t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at one spot form a double tap, and pass(600) runs the zoom before
        // the scale is checked.
        touch(shownPage, MotionEvent.ACTION_DOWN, t, 100, 100);
        touch(shownPage, MotionEvent.ACTION_UP, t + 50, 100, 100);
        touch(shownPage, MotionEvent.ACTION_DOWN, t + 150, 100, 100);
        touch(shownPage, MotionEvent.ACTION_UP, t + 200, 100, 100);
        pass(600);
        assertTrue("double tap zooms in: " + shownPage.getScale(), shownPage.getScale() > 1.5f);

        // Its file info reads the picture's size, as it does with the start command's NATIVE graphics.
        Ui.tap(photo.fileInfoBtn);
        ViewGroup popup = (ViewGroup) photo.popupWindow.getContentView();
        // The popup's last child is read as the info text.
        String info = ((TextView) popup.getChildAt(popup.getChildCount() - 1)).getText().toString();
        assertTrue(info, info.contains("Resolution: 64x48"));
    }

    @Test
    public void videoPlaysPausesAndSeeks() throws Exception {
        // 10 s at the player's byte rate for files it cannot read the length of.
        File clip = video("HolyStone REC", "20240105130000456.mp4", (int) (10 * lxAVPlayer.FALLBACK_BYTE_RATE));
        // Zero, because the photo tab opens first and holds no files; the video tab then lists the
        // clip.
        FrgmAlbum album = homeAlbum(0);
        Ui.tap(album.videoTabBtn);
        Ui.until(() -> album.adapter.getFileCount() == 1);
        Ui.tap(cell(album, clip.getName()));
        ActPhoto photo = Robolectric.buildActivity(ActPhoto.class, shadowOf(album.activity).getNextStartedActivityForResult().intent).setup().get();
        // The play button lives inside the pager's first page, so it is found by id there.
        View play = photo.viewPager.getChildAt(0).findViewById(R.id.PhotoViewVideoBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        Ui.tap(play);
        Intent open = shadowOf(photo).getNextStartedActivity();
        assertEquals(ActPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals(clip.getPath(), open.getStringExtra("PlayPathKey"));

        // Leaving before the delayed start of playback ends the screen quietly.
        Robolectric.buildActivity(ActPlayer.class, open).create().start().postCreate(null).resume().pause().stop().destroy();
        pass(600);
        ActivityController<ActPlayer> controller = Robolectric.buildActivity(ActPlayer.class, open).setup();
        ActPlayer player = controller.get();
        try {
            assertEquals(clip.getName(), player.titleText.getText().toString());
            pass(600);
            // After 600 ms of looper time the player is playing and reports 10000 ms as its
            // length.
            assertEquals(lxAVPlayer.Ste.Start, player.player.PlayState());
            assertEquals(10000, player.player.GetDurTimeMs());

            // The play button toggles between pause and start.
            Ui.tap(player.playButton);
            assertEquals(lxAVPlayer.Ste.Pause, player.player.PlayState());
            Ui.tap(player.playButton);
            assertEquals(lxAVPlayer.Ste.Start, player.player.PlayState());

            // Dragging along the bar from its start to the middle seeks to about half the clip.
            assertTrue(Ui.until(() -> player.touchView.ready));
            float width = player.touchView.getWidth();
            long t = SystemClock.uptimeMillis();
            touch(player.touchView, MotionEvent.ACTION_DOWN, t, 0, 10);
            // Down at x 0, a move to half the width, and up there. Half of 10000 ms is 5000, and
            // the check allows 4500 to 6000.
            touch(player.touchView, MotionEvent.ACTION_MOVE, t + 50, width / 2, 10);
            touch(player.touchView, MotionEvent.ACTION_UP, t + 100, width / 2, 10);
            int now = player.player.GetCurTimeMs();
            assertTrue("position " + now, now >= 4500 && now <= 6000);
            assertEquals(lxAVPlayer.Ste.Start, player.player.PlayState());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void deleteAsksThenRemovesLocalAndDroneFiles() throws Exception {
        File gone = jpeg("HolyStone PIC", "20240106100000123.jpg");
        File kept = jpeg("HolyStone PIC", "20240105120000123.jpg");
        FrgmAlbum album = homeAlbum(2);
        // The mode button turns on select mode, so the next tap marks the cell instead of opening
        // it.
        Ui.tap(album.modeBtn);
        Ui.tap(cell(album, gone.getName()));
        Ui.tap(album.deleteBtn);
        // Delete only asks first: the prompt shows, and the file stays on disk until OK is
        // clicked.
        assertTrue(album.activity.getPromptView().showing);
        assertTrue(gone.exists());
        album.activity.getPromptView().okButton.performClick();
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        // The deleted photo and its date header leave the grid, so only the 05 header and the kept
        // file remain.
        assertTrue(Ui.until(() -> shown(album).equals(List.of("2024-01-05", kept.getName()))));
        assertEquals(album.getString(R.string.showMsg_delComplete), ShadowToast.getTextOfLatestToast());

        DroneStandIn drone = new DroneStandIn("127.0.0.1");
        drone.start(DroneStandIn.Family.CTRL);
        ActivityController<ActCtrl> ctrl = Robolectric.buildActivity(ActCtrl.class).setup();
        try {
            FrgmAlbum sd = droneAlbum(ctrl, drone);
            // The same select-and-delete flow on the card: after OK the drone's card empties and
            // the empty view shows.
            Ui.tap(sd.modeBtn);
            Ui.tap(cell(sd, drone.getSdFiles().get(0)));
            Ui.tap(sd.deleteBtn);
            sd.activity.getPromptView().okButton.performClick();
            assertTrue(Ui.until(() -> drone.getSdFiles().isEmpty()));
            assertEquals(View.VISIBLE, sd.emptyView.getVisibility());
        } finally {
            ctrl.pause().stop().destroy();
            drone.stop();
        }
    }

    @Test
    public void shareHandsTheFileToTheChooserAndEmptyAlbumSaysSo() throws Exception {
        // With no files the album shows its empty view and keeps the mode button disabled.
        FrgmAlbum empty = homeAlbum(0);
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        assertFalse(empty.modeBtn.isEnabled());

        File file = jpeg("HolyStone PIC", "20240106100000123.jpg");
        FrgmAlbum album = homeAlbum(1);
        assertEquals(View.GONE, album.emptyView.getVisibility());
        ActHome home = (ActHome) album.activity;
        Ui.tap(album.modeBtn);
        assertEquals("select mode takes the home screen's tab bar away", View.GONE, home.bottomBar.getVisibility());
        Ui.tap(cell(album, file.getName()));
        Ui.tap(album.shareBtn);
        // Sharing starts a chooser for a result. It wraps an ACTION_SEND whose stream is a content
        // URI from the package's provider authority, pointing into the photo folder.
        ShadowActivity.IntentForResult chooser = shadowOf(album.activity).getNextStartedActivityForResult();
        assertEquals(FrgmAlbum.REQUEST_CODE_SHARE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(album.activity.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/HolyStone PIC/" + file.getName()));

        // Back from the chooser the album leaves select mode.
        shadowOf(album.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(album.modeBtn.getSel());
        assertEquals(View.VISIBLE, home.bottomBar.getVisibility());
    }
}
