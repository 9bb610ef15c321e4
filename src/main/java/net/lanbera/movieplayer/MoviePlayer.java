/*
 * Plays MP4 videos from the Movies folder on external storage. On creation the activity checks
 * that storage is readable, lists the folder and keeps only names ending in "MP4" or "mp4",
 * showing them in a spinner. If either check fails, it instead shows an alert whose OK button
 * finishes the activity. Pressing the button loads the chosen file into the VideoView and opens a
 * progress dialog, which the prepared callback dismisses before playback starts from the
 * beginning. The error, completion and pause callbacks stop playback or report status with toasts.
 */
package net.lanbera.movieplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoviePlayer extends Activity implements View.OnClickListener,
        DialogInterface.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    private VideoView videoView;
    private Button button;
    /**
     * Holds file names relative to videoPath; after filtering, only the MP4 names remain, in
     * spinner order, so a spinner position indexes this array directly.
     */
    private String[] videoList;
    /**
     * Ends with a slash, so a listed name can be appended to form the full file path.
     */
    private String videoPath;
    private Spinner spinner;
    private ProgressDialog progressDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Read-only media counts as ready because files are only read. When it is not ready, no
        // views are set up and videoView stays null, which onPause checks for.
        if (!sdcardReadReady()) {
            myAlert(getString(R.string.error_sd));
        }
        else {
            String rootDir = Environment.getExternalStorageDirectory().getPath();
            File videoDir = new File(rootDir + "/Movies");
            if (videoDir.exists()) {
                videoPath = videoDir.getPath() + "/";
                videoList = videoDir.list();
                List<String> mp4Files = new ArrayList<String>();
                for (String fileName : videoList) {
                    // filter
                    if (fileName.endsWith("MP4") || fileName.endsWith("mp4")) {
                        mp4Files.add(fileName);
                    }
                }
                videoList = mp4Files.toArray(new String[0]);
                spinner = findViewById(R.id.Spinner01);
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_spinner_item,
                        videoList
                );
                spinner.setAdapter(spinnerAdapter);
                button = findViewById(R.id.Button01);
                button.setOnClickListener(this);
                videoView = findViewById(R.id.VideoView01);
                videoView.setMediaController(new MediaController(this));
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            }
            else {
                myAlert(getString(R.string.error_folder));
            }
        }
    }

    @Override
    public void onPrepared (MediaPlayer mp) {
        // Preparation starts from setVideoPath in onClick, which also creates progressDialog, so
        // the dialog is expected to be set by this point.
        progressDialog.dismiss();
        videoView.seekTo(0);
        videoView.start();
    }

    @Override
    public void onCompletion (MediaPlayer mediaPlayer) {
        Toast.makeText(
                this,
                getString(R.string.completion),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Only these two codes are handled and return true; any other code returns false, which
        // leaves the player's default error handling to run.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                videoView.stopPlayback();
                Toast.makeText(
                        this,
                        getString(R.string.error_mp),
                        Toast.LENGTH_LONG
                ).show();
                return true;
        }
        return false;
    }

    // 画面がバックグラウンドへ移ると呼ばれる
    @Override
    protected void onPause() {
        super.onPause();
        // 動画を終了
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == button) {
            // With an empty list the position is -1, so the indexing below throws; the catch turns
            // that into a toast and returns before any dialog is shown.
            int select = spinner.getSelectedItemPosition();
            try {
                videoView.stopPlayback();
                videoView.setVideoPath(videoPath + videoList[select]);
            }
            catch (Exception e) {
                Toast.makeText(
                        this,
                        "Exception: " + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            progressDialog = new ProgressDialog(this);
            // 進捗ダイアログのメッセージを設定
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.prepared));
            progressDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only myAlert registers this listener, so its OK button closes the alert and also ends
        // the activity after a storage or folder error.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();
            finish();
        }
    }

    private boolean sdcardReadReady() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private void myAlert(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(message)
                .setNeutralButton("OK", this)
                .show();
    }
}
