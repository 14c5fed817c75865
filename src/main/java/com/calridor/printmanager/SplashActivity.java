/*
 * Shows a full-screen intro video once per process, then hands off to StartActivity. The end of
 * playback and a 4-second timer both call moveNext, and its flag makes the hand-off happen once. A
 * later creation in the same process skips the video entirely.
 */
package com.calridor.printmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

public class SplashActivity extends Activity {
    /**
     * Static, so it survives this activity being finished and recreated. It resets only when the
     * process starts again.
     */
    private static boolean splashLoaded = false;
    private boolean isMovingNext = false;
    private final Handler handler = new Handler();
    private ExoPlayer player;
    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();

        if (!splashLoaded) {
            setContentView(R.layout.activity_splash);
            splashLoaded = true;

            playerView = findViewById(R.id.playerView);
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);

            Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
            player.setMediaItem(MediaItem.fromUri(videoUri));
            player.prepare();
            player.play();

            player.addListener(new Player.Listener(){
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        moveNext();
                    }
                }
            });

            // Fallback in case STATE_ENDED never arrives. The no-argument Handler posts to this
            // thread's looper, which is the main one. If the video already ended, this later call
            // returns at the guard in moveNext; onDestroy drops it.
            handler.postDelayed(this::moveNext, 4000);
        } else {
            moveNext();
        }
    }

    private void moveNext() {
        // Both triggers can fire, and this guard keeps StartActivity from being started twice.
        if (isMovingNext) return;
        isMovingNext = true;
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    private void init() {
        // 전체화면
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 화면이 꺼지지 않도록
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            // Nulling it makes the checks in onPause and onDestroy skip a released player. It
            // stays null on the path that skips the video.
            player = null;
        }
    }
}
