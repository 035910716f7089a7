/*
 * Fills the detail view's header text with the account's user name and the number of days until
 * the month ends, and hides the bottom frame. render stores the activity and preferences in fields
 * and then calls reset and setTexts, both of which read those fields. Those two methods therefore
 * depend on render having run first.
 */
package au.net.jalrimex.render.detailview.tapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.R;
import au.net.jalrimex.render.detailview.IDetailViewRenderer;
import au.net.jalrimex.util.DateUtil;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.Calendar;

/**
 * Handles rendering the details view.
 *
 */
public class DetailViewServiceCommon implements IDetailViewRenderer 
{
	private static final Logger log = LoggerFactory.getLogger(DetailViewServiceCommon.class);
	/**
	 * Replaced on each render call and kept afterwards. It is null until the first render.
	 */
	private Activity activity = null;
	private SharedPreferences config = null;
	
	
	@Override
	public void render(Activity context, int windowIndex, SharedPreferences config)
	{
		log.debug("Rendering DetailViewServiceCommon.");
		
		activity = context;
		this.config = config;
		
		this.reset();
		this.setTexts();
		
		log.debug("Rendering complete.");
	}

	/**
	 * Prints out the texts to the screen.
	 */
	private void setTexts() 
	{
		TextView txtViewUserName = (TextView) activity.findViewById(R.id.detailViewUserNameValue);
		// A missing pk_v key is shown as the string "0".
		String userName = config.getString("pk_v","0");
		log.debug("Rendering username: " + userName);
		txtViewUserName.setText(userName);

		TextView prgBrResetText = (TextView) activity.findViewById(R.id.detailViewResetDate);
		prgBrResetText.setVisibility(View.VISIBLE);
		Calendar cal = Calendar.getInstance();
        final int month = cal.get(Calendar.MONTH);
        final int date = cal.get(Calendar.DATE);
        // Days remaining is the month's day count minus today's date: on day 20 of a 31-day month
        // this is 11. The reset date joins the prefixed day count with the month name taken from
        // R.array.months at the zero-based month index.
        final int daysRemaining = DateUtil.getNumOfDays(month, true) - date;
		final String resetDate = MeterUtil.addEnglishNumberPrefix(Integer.toString(DateUtil.getNumOfDays(month, true))) + " " + activity.getResources().getStringArray(R.array.months)[month];
		prgBrResetText.setText(activity.getText(R.string.label_reset_date_text) + " " + daysRemaining + " " + activity.getText(R.string.label_reset_date_text_days) + " (" + resetDate + ")");
	}

	/**
	 * Resets the screen.
	 */
	private void reset()
	{
		RelativeLayout rlp = (RelativeLayout) activity.findViewById(R.id.detailViewBottomFrame);
		rlp.setVisibility(View.GONE);
	}
}
