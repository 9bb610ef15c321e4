/*
 * Robolectric tests drive the MoviePlayer activity and check how its spinner, alerts, progress
 * dialog, toasts and video view respond to storage state, the play button and player events. Each
 * test builds a fresh activity through start. start first sets the shadow external storage state
 * and creates empty files in the Movies folder. The listeners the activity registered on its
 * VideoView are then read back from the shadow and called directly to simulate prepare, completion
 * and error events.
 */
package net.lanbera.movieplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    /**
     * Movies folder under the shadow external storage root. start fills it, and the play test
     * rebuilds the expected video path from it.
     */
    private final File movies = new File(Environment.getExternalStorageDirectory(), "Movies");

    /**
     * Passing null for files skips creating the folder, which is how the missing-folder case is
     * produced. An empty varargs array still creates the folder. Files are made before setup
     * because the spinner is read right after setup returns.
     */
    private ActivityController<MoviePlayer> start(String state, String... files) throws Exception {
        ShadowEnvironment.setExternalStorageState(state);
        if (files != null) {
            movies.mkdirs();
            for (String file : files) {
                new File(movies, file).createNewFile();
            }
        }
        return Robolectric.buildActivity(MoviePlayer.class).setup();
    }

    private static ShadowVideoView video(MoviePlayer activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.VideoView01));
    }

    @Test
    public void listsOnlyMp4FilesOnAMountedOrReadOnlyCard() throws Exception {
        // The second pass builds another activity over the same folder. createNewFile then just
        // returns false for the existing files, so the expected list is unchanged.
        for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY}) {
            Spinner spinner = start(state, "a.mp4", "b.MP4", "c.txt", "d.avi").get().findViewById(R.id.Spinner01);
            List<Object> names = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) {
                names.add(spinner.getItemAtPosition(i));
            }
            // A null comparator sorts by natural order, so only the spinner's contents are
            // checked, not its order. For example, "a.mp4" sorts before "b.MP4".
            Collections.sort(names, null);
            assertEquals(Arrays.asList("a.mp4", "b.MP4"), names);
        }
    }

    @Test
    public void startErrorsShowAnAlertWhoseOkClosesTheActivity() throws Exception {
        // Unmounted storage gives the card error. Mounted storage with no folder created gives the
        // folder error.
        assertAlertCloses(start(Environment.MEDIA_UNMOUNTED, (String[]) null).get(), R.string.error_sd);
        assertAlertCloses(start(Environment.MEDIA_MOUNTED, (String[]) null).get(), R.string.error_folder);
    }

    private void assertAlertCloses(MoviePlayer activity, int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs whatever the button click queued on the main looper before checking that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playGivesTheChosenFileAndStartsOncePrepared() throws Exception {
        MoviePlayer activity = start(Environment.MEDIA_MOUNTED, "a.mp4", "b.mp4").get();
        Spinner spinner = activity.findViewById(R.id.Spinner01);
        // Choosing index 1 rather than the default first item proves that the selected file, not
        // the first one, reaches setVideoPath.
        spinner.setSelection(1);
        activity.findViewById(R.id.Button01).performClick();
        ShadowVideoView video = video(activity);
        assertEquals(new File(movies, (String) spinner.getSelectedItem()).getPath(), video.getVideoPath());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.prepared), shadowOf(dialog).getMessage().toString());
        // Simulates preparation finishing. After it, the progress dialog must be gone and the view
        // started.
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(dialog.isShowing());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void playWithNoVideoShowsTheException() throws Exception {
        // The folder exists but is empty, so no start-up alert appears. Pressing play must then
        // report an exception as a toast without ever creating a progress dialog.
        start(Environment.MEDIA_MOUNTED).get().findViewById(R.id.Button01).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exception: "));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void completionShowsAToast() throws Exception {
        MoviePlayer activity = start(Environment.MEDIA_MOUNTED, "a.mp4").get();
        video(activity).getOnCompletionListener().onCompletion(null);
        assertEquals(activity.getString(R.string.completion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsCloseTheProgressDialogAndOnlyServerDiedAndUnknownAreHandled() throws Exception {
        MoviePlayer activity = start(Environment.MEDIA_MOUNTED, "a.mp4").get();
        MediaPlayer.OnErrorListener listener = video(activity).getOnErrorListener();
        for (int what : new int[] {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SERVER_DIED}) {
            // Resetting toasts makes each pass see only the toast raised by its own error code.
            ShadowToast.reset();
            assertTrue(listener.onError(new MediaPlayer(), what, 0));
            assertEquals(activity.getString(R.string.error_mp), ShadowToast.getTextOfLatestToast());
            assertEquals(ShadowVideoView.STOP, video(activity).getCurrentVideoState());
        }
        // Pressing play shows a progress dialog. An IO error is then reported as unhandled, yet
        // the dialog must still be closed.
        activity.findViewById(R.id.Button01).performClick();
        assertFalse(listener.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_IO, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pausingStopsPlayback() throws Exception {
        ActivityController<MoviePlayer> controller = start(Environment.MEDIA_MOUNTED, "a.mp4");
        VideoView video = controller.get().findViewById(R.id.VideoView01);
        video.start();
        // Driving the pause lifecycle step must leave the view stopped even though it was started
        // just before.
        controller.pause();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }
}
