/*
 * Robolectric tests that drive the model help pages and centre help rows from ActHome, and the
 * ActPlayerHelp video player. openPage switches ActHome to a page by clicking its tab, and
 * nextStarted catches the intent that a tap hands to the system. That intent is then used to build
 * the next activity, so each test follows one path of taps from screen to screen. Fragment fields
 * that have no getter are read through reflection by their public names. The touch helpers build
 * real MotionEvent sequences and then idle the main looper, so each assertion sees the views after
 * the gesture has been handled.
 */
package com.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.activity.basic.FrgmBasic;
import com.activity.home.ActHome;
import com.activity.home.fragment.FrgmCenter;
import com.activity.home.fragment.FrgmHelp;
import com.activity.home.fragment.FrgmHelp420;
import com.activity.home.fragment.FrgmHelp430;
import com.activity.home.fragment.FrgmHelp440;
import com.activity.home.fragment.FrgmHelp440D;
import com.activity.home.fragment.FrgmHelp720S;
import com.almeDor.lxCenterItemView;
import com.mjx.holystone.R;
import com.mjx.holystone.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** The help videos of the user centre and the help pages of each model. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /**
     * Finds the first entry of home.pages that is an instance of cls and clicks the tab button at
     * the same index, so pages and tabButtons must be parallel lists. Ui.until then polls the main
     * looper, for up to 10 s, until a page of that class reports ready, and the method returns
     * home.currentPage cast to cls.
     */
    static <T extends FrgmBasic> T openPage(ActHome home, Class<T> cls) {
        for (int i = 0; i < home.pages.size(); i++) {
            if (cls.isInstance(home.pages.get(i))) {
                home.tabButtons.get(i).performClick();
                Ui.until(() -> home.pages.stream().anyMatch(p -> cls.isInstance(p) && p.ready));
                return cls.cast(home.currentPage);
            }
        }
        // Reached only when no page is an instance of cls; the error names the class.
        throw new AssertionError(cls.getSimpleName() + " is no page of ActHome");
    }

    /**
     * Takes the next intent queued by startActivity from Robolectric's shadow and removes it, so
     * consecutive calls see consecutive intents. It returns null when nothing was started, which
     * the fourth help row relies on.
     */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A finger swipe from right to left across the pager, as the user turns to the next page. */
    static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger starts at 90% of the width and moves 10% on each of 8 steps, 10 ms apart,
        // ending at 10%. With a width of 800 that runs from 720 to 80, a long enough drag for the
        // pager to turn one page.
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work posted by the gesture so that getCurrentItem reflects the page the drag
        // settled on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachModelsHelpOpensAndPagesThrough() throws Exception {
        // setup runs the activity through create, start and resume, so its pages and tabs exist
        // before openPage.
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        FrgmHelp help = openPage(home, FrgmHelp.class);
        // Here and in the next two lines, index i is the same model in every array: its row in
        // FrgmHelp, the fragment ActHelp must show for it and the number of pages in that
        // fragment's pager.
        lxCenterItemView[] items = {help.firstItem, help.secondItem, help.thirdItem, help.fourthItem, help.fifthItem};
        Class<?>[] pages = {FrgmHelp420.class, FrgmHelp430.class, FrgmHelp440.class, FrgmHelp440D.class, FrgmHelp720S.class};
        int[] pageCounts = {2, 3, 2, 1, 1};
        for (int i = 0; i < items.length; i++) {
            // The string ids are a fourth parallel array, in the same model order as the rows.
            assertEquals(help.getString(new int[] {R.string.ActHelp420_itTxt, R.string.ActHelp430_itTxt,
                    R.string.ActHelp440_itTxt, R.string.ActHelp440D_itTxt, R.string.ActHelp720S_itTxt}[i]),
                    items[i].titleText.getText().toString());
            Ui.tap(items[i]);
            Intent open = nextStarted(home);
            assertEquals(ActHelp.class.getName(), open.getComponent().getClassName());
            // The row's position travels as the extra; the default of -1 makes a missing extra
            // fail instead of matching row 0.
            assertEquals(i, open.getIntExtra(ActHelp.HELP_KEY, -1));

            // Built from the captured intent so ActHelp receives exactly the extra the row sent.
            ActHelp act = Robolectric.buildActivity(ActHelp.class, open).setup().get();
            assertTrue(Ui.until(() -> act.currentFragment != null && act.currentFragment.ready));
            assertEquals(pages[i], act.currentFragment.getClass());
            // getField finds only public fields, so viewPager, dotViews and backButton must stay
            // public on every help fragment.
            ViewPager pager = (ViewPager) act.currentFragment.getClass().getField("viewPager").get(act.currentFragment);
            assertEquals(pageCounts[i], pager.getAdapter().getCount());
            // Page 0 is already showing, so p counts the swipes; a model with one page skips the
            // loop.
            for (int p = 1; p < pageCounts[i]; p++) {
                swipeLeft(pager);
                assertEquals(p, pager.getCurrentItem());
                @SuppressWarnings("unchecked")
                List<View> dots = (List<View>) pages[i].getField("dotViews").get(act.currentFragment);
                // The dot of the current page must have an opaque red ColorDrawable background.
                // Any other drawable type fails the cast.
                assertEquals(0xFFFF0000, ((ColorDrawable) dots.get(p).getBackground()).getColor());
            }
            ((View) pages[i].getField("backButton").get(act.currentFragment)).performClick();
            // The back button closes ActHelp rather than changing its page.
            assertTrue(act.isFinishing());
        }
        // Without a model key the first model's help shows.
        ActHelp plain = Robolectric.buildActivity(ActHelp.class).setup().get();
        // Read straight after setup without waiting for ready, so the default fragment must be set
        // during setup.
        assertEquals(FrgmHelp420.class, plain.currentFragment.getClass());
    }

    @Test
    public void centreHelpRowsOpenTheVideoOfTheLanguage() {
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        FrgmCenter center = openPage(home, FrgmCenter.class);
        // The row links asserted below hold only for the English help, so the test first pins the
        // language resource.
        assertEquals("en", center.getString(R.string.help_language));
        // The help list stays hidden until helpItem is tapped.
        assertEquals(View.GONE, center.helpView.getVisibility());
        Ui.tap(center.helpItem);
        assertEquals(View.VISIBLE, center.helpView.getVisibility());

        center.helpView.rows[0].performClick();
        Intent video = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // Row 0 hands its video to whatever app handles ACTION_VIEW, with the link as the intent's
        // data.
        assertEquals(Uri.parse("https://youtu.be/hHURCp88mCU"), video.getData());
        // Row 3 has a video for en, zh and de only; row 4 has none and shows its text.
        center.helpView.rows[3].performClick();
        // Compared as a string, so the exact link text, query included, must match.
        assertEquals("https://www.youtube.com/embed/_m3vPmPlylU?si=5Dnz4l9U7VB00hhP", nextStarted(home).getDataString());
        center.helpView.rows[4].performClick();
        // Null here means the row started no activity at all.
        assertNull(nextStarted(home));
        // In place of a video, the row shows its help text as a toast.
        assertEquals(center.getString(R.string.center_help_txt4), ShadowToast.getTextOfLatestToast());
    }

    /** A finger drag along the seek bar of the player by dx pixels. */
    static void drag(View view, float dx) {
        // The finger goes down at x = 1 and both moves and lifts at 1 + dx. A view 800 wide
        // dragged by 400 therefore goes from 1 to 401, and the player reads only the length of the
        // drag.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 1 + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1 + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's surface arrives, as it does when the player shows. */
    static void surfaceArrives(ActPlayerHelp player) {
        // Calls surfaceCreated on each callback registered on the fake holder; the player does not
        // start until this runs.
        for (SurfaceHolder.Callback cb : shadowOf(player.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(player.surfaceView.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpVideoPlaysPausesAndSeeks() throws Exception {
        // The video FrgmCenterOld.openPlayerHelp hands over: a resource id under PlayRidKey.
        int rid = R.mipmap.help_en_1;
        // The start offset of the resource inside the packaged file; it becomes part of the data
        // source key below.
        long offset = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(rid).getStartOffset();
        // Each file descriptor the player is given turns into a key made from its start offset, so
        // the resource opened by the activity yields the same key as the one built here.
        DataSource.setFileDescriptorTransform((fd, start) -> "help-video@" + start);
        // Registers a 60000 ms video with no preparation delay under that key, so the player
        // prepares and reports a duration of 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("help-video@" + offset), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // As on a device, start() before the video is prepared only reports an error.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActPlayerHelp.class).putExtra("PlayRidKey", rid);
        // The controller is kept so the test can send the activity to the background and bring it
        // back.
        ActivityController<ActPlayerHelp> controller = Robolectric.buildActivity(ActPlayerHelp.class, open).setup();
        ActPlayerHelp player = controller.get();
        surfaceArrives(player);
        MediaPlayer media = player.mediaPlayer;
        assertTrue(media.isPlaying());
        // Once the video plays, the loading spinner is hidden.
        assertEquals(View.GONE, player.loadProgress.getVisibility());

        // Advances the looper clock by 5 s; the shadow player's position follows that clock, so
        // the position becomes 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The time reads mm:ss of the position over the duration: 5000 ms over 60000 ms gives
        // 00:05/01:00.
        assertTrue(Ui.until(() -> "00:05/01:00".equals(player.timeText.getText().toString())));

        // The same button pauses and resumes.
        player.playButton.performClick();
        assertFalse(media.isPlaying());
        player.playButton.performClick();
        assertTrue(media.isPlaying());

        // Half the bar's width is half the video: from 5 s on to 35 s.
        drag(player.touchView, player.touchView.getWidth() / 2f);
        // A seek during playback leaves the video playing.
        assertTrue(media.isPlaying());
        assertEquals(35000, media.getCurrentPosition());
        // Sent to the background and back, the video goes on where it was.
        controller.pause().stop();
        // Stopping the activity pauses the video.
        assertFalse(media.isPlaying());
        controller.restart().resume();
        // After restart the surface must arrive again before playback resumes.
        surfaceArrives(player);
        assertTrue(media.isPlaying());
        assertEquals(35000, media.getCurrentPosition());
        // A drag past the end seeks one second short of it.
        drag(player.touchView, player.touchView.getWidth());
        // A full-width drag from 35 s asks for 35000 + 60000 ms. The seek is cut to 60000 - 1000 =
        // 59000 ms.
        assertEquals(59000, media.getCurrentPosition());

        player.breakButton.performClick();
        // breakButton closes the player.
        assertTrue(player.isFinishing());
    }
}
