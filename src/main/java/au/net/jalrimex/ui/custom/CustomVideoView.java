package au.net.jalrimex.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when playback starts or pauses, whether from the
 * media controller or from code.
 */
public class CustomVideoView extends VideoView {

	/**
	 * Told after the video starts or pauses.
	 */
	public interface PlayPauseListener {
		void onMediaPlay();

		void onMediaPause();
	}

	private PlayPauseListener playPauseListener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.playPauseListener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (playPauseListener != null) {
			playPauseListener.onMediaPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (playPauseListener != null) {
			playPauseListener.onMediaPause();
		}
	}
}
