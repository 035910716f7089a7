/*
 * Puts a bar of playback controls over the bottom of an anchor view and keeps it in step with a
 * MediaPlayerControl. Both setMediaPlayer and setAnchorView must run before show does anything,
 * since show returns early while either is null. setAnchorView also inflates the widgets that show
 * and the listeners use. Each show reads the button, seek bar and times from the player and
 * restarts one hide timer; touching the seek bar cancels that timer and letting go starts it
 * again.
 */
package au.net.jalrimex;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls laid over the bottom of an anchor view: a play/pause button, and a seek bar
 * between the elapsed and the total time. They drive a MediaPlayerControl and hide themselves a
 * few seconds after being shown.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * What the controls need from the player they drive.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Milliseconds the controls stay up after the latest show before hideLater removes them.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Seek bar range: positions map onto 0 to 1000, so in a 90000 ms video each step is 90 ms.
     */
    private static final int SEEK_MAX = 1000;

    private MediaPlayerControl player;
    private ViewGroup anchor;
    private ImageButton pauseButton;
    private SeekBar progress;
    private TextView currentTime;
    private TextView endTime;
    private boolean showing;

    /**
     * A single shared Runnable, so removeCallbacks can cancel the pending hide before a new one is
     * posted.
     */
    private final Runnable hideLater = new Runnable() {
        public void run() {
            hide();
        }
    };

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Builds the controls inside this view; show() lays them over the bottom of anchor.
     */
    public void setAnchorView(ViewGroup anchor) {
        this.anchor = anchor;
        // Drops the controls from any earlier call, so anchoring again does not stack a second
        // set.
        removeAllViews();
        View controls = LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this, false);
        addView(controls);
        pauseButton = (ImageButton) controls.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Refreshes the play/pause icon for the new state and restarts the hide timer.
                show();
            }
        });
        currentTime = (TextView) controls.findViewById(R.id.time_current);
        endTime = (TextView) controls.findViewById(R.id.time);
        progress = (SeekBar) controls.findViewById(R.id.mediacontroller_progress);
        progress.setMax(SEEK_MAX);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // Only user drags seek; the setProgress calls in show also reach this listener,
                // with fromUser false. A zero duration gives no target.
                if (fromUser && player.getDuration() > 0) {
                    // Widened to long before multiplying so that duration times position cannot
                    // overflow int; for example, duration 120000 and bar 250 give 30000 ms.
                    int target = (int) ((long) player.getDuration() * position / SEEK_MAX);
                    // Whether the target is behind or ahead of the current position decides which
                    // capability must allow the seek; the time label updates either way.
                    if (target < player.getCurrentPosition() ? player.canSeekBackward() : player.canSeekForward()) {
                        player.seekTo(target);
                    }
                    currentTime.setText(time(target));
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the controls up for as long as the user holds the bar.
                removeCallbacks(hideLater);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                // Letting go refreshes the controls and restarts the hide timer.
                show();
            }
        });
    }

    /**
     * Shows the controls with the player's state, then hides them after a few seconds.
     */
    public void show() {
        // The controls cannot be placed or filled until both the player and the anchor are set.
        if (anchor == null || player == null) {
            return;
        }
        // Adds this view to the anchor only once; later calls only refresh its contents.
        if (!showing) {
            anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
        }
        pauseButton.setEnabled(player.canPause());
        pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // Maps the position onto the bar; 45000 of 180000 ms gives 250, and a zero duration shows
        // 0 instead of dividing by zero.
        progress.setProgress(duration > 0 ? (int) ((long) SEEK_MAX * position / duration) : 0);
        // Scales the buffer percentage to the bar's range, so 40 percent becomes 400.
        progress.setSecondaryProgress(player.getBufferPercentage() * SEEK_MAX / 100);
        currentTime.setText(time(position));
        endTime.setText(time(duration));
        // Cancels the pending hide so that only the timer from the latest show runs.
        removeCallbacks(hideLater);
        postDelayed(hideLater, DEFAULT_TIMEOUT);
    }

    public void hide() {
        // The flag keeps removeView from running when this view is not on the anchor.
        if (showing) {
            anchor.removeView(this);
            showing = false;
        }
    }

    private static String time(int millis) {
        // Negative times clamp to zero, and the rest is cut to whole seconds: 125999 ms is 125 s,
        // shown as 2:05.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
