/*
 * Plays a list of recorded video files one at a time in a VideoView, starting from the index
 * passed in the launch intent. The MediaController's next and previous buttons and the completion
 * callback move through the list with playNext and playPrev. Those methods reset the shared
 * position field and reload the source through prepareCurrent. The current index and playback
 * position are saved across recreation. The prepared callback then uses position to choose between
 * starting at once and seeking to a paused restore point.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.draberel.antiradar.R;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class DVRPlayerActivity extends BaseAppCompatActivity {
    private VideoView videoView;
    private int position;

    private ArrayList<String> filePaths;
    private int currentPlayingIndex;

    private static final String DVR_PROVIDER_AUTHORITY = ".dvr_provider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dvr_player);
        initActionBar();

        videoView = findViewById(R.id.dvr_video_view);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // The first listener serves the controller's next button and the second its previous
        // button, so the order of the two arguments matters.
        mediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev();
            }
        });
        // Finishing a file moves on to the next one, so the list plays through and stops after the
        // last entry.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String msg = "mp : " + mp + "\n what :" + what + "\n extra : " + extra;
                System.out.println("Unable to read video: " + msg);
                // Returning false leaves the error unhandled, so VideoView's own error handling
                // still runs.
                return false;
            }
        });
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A zero position means a fresh file, so it plays at once. A nonzero position
                // comes from restored state, so the video seeks there and stays paused.
                if (position == 0) {
                    videoView.start();
                } else {
                    videoView.seekTo(position);
                    videoView.pause();
                }

                mediaController.show();
            }
        });

        Bundle extras = getIntent().getExtras();

        try {
            // Missing extras or a missing list end in a NullPointerException, here or inside
            // prepareCurrent, which the catch below logs.
            filePaths = extras.getStringArrayList("filesList");
            currentPlayingIndex = extras.getInt("currentSelected");

            // After recreation the saved index replaces the one from the intent, so the file the
            // user had moved to stays selected.
            if (savedInstanceState != null) {
                currentPlayingIndex = savedInstanceState.getInt("playingIndex");
            }

            prepareCurrent();

        } catch (NullPointerException e) {
            Log.i("DVRPlayerActivity", "no path");
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Both keys are read back: Position in onRestoreInstanceState and playingIndex in
        // onCreate.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        savedInstanceState.putInt("playingIndex", currentPlayingIndex);
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        position = savedInstanceState.getInt("Position");
        videoView.seekTo(position);
    }

    @Override
    protected void onPause() {
        Log.v("MediaVideo", "onPause");

        super.onPause();

        // The view is hidden only when it was playing; onResume makes it visible again either way.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            videoView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("MediaVideo", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.v("MediaVideo", "onResume");
        super.onResume();
        videoView.setVisibility(View.VISIBLE);
        videoView.resume();
    }

    private void play() {
        prepareCurrent();
    }

    private void prepareCurrent() {
        // currentPlayingIndex must lie within filePaths; playNext and playPrev keep it in range.
        String filePath = filePaths.get(currentPlayingIndex);
        // Paths containing emulated are shared through a FileProvider content URI whose authority
        // is the package name followed by .dvr_provider; other paths go to the view as plain file
        // paths.
        if (filePath.contains("emulated")) {
            File videoFile = new File(filePath);
            Uri videoURI = FileProvider.getUriForFile(this, getPackageName() + DVR_PROVIDER_AUTHORITY, videoFile);
            videoView.setVideoURI(videoURI);
        } else {
            videoView.setVideoPath(filePath);
        }
        videoView.requestFocus();
    }

    private void playPrev() {
        if (currentPlayingIndex > 0) {
            // Resetting position makes onPrepared start the new file immediately instead of
            // seeking.
            position = 0;
            currentPlayingIndex--;
            play();
        }
    }

    private void playNext() {
        // At the last entry this does nothing; with three files, index 2 stays at 2.
        if (currentPlayingIndex < filePaths.size() - 1) {
            position = 0;
            currentPlayingIndex++;
            play();
        }
    }
}
