/*
 * Binds content items (categories, audio, video and web sites) to list rows, or shows one centred
 * message row when the adapter is built without data. getView reuses each inflated row through a
 * view holder kept in the row's tag. It fills in the title, the HTML description, a media type
 * label and a thumbnail, then attaches a tap handler chosen by the item's runtime type. Category
 * taps start a nested content list inside the audio or video activity group named by
 * activityGroup. Media and web taps start a viewer activity directly, and each launch intent
 * carries the widget id as an extra and in its data URI.
 */
package au.net.jalrimex.data.freezone.adapter;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.jalrimex.AudioContentView;
import au.net.jalrimex.ContentList;
import au.net.jalrimex.ContentListGroupAudio;
import au.net.jalrimex.ContentListGroupVideo;
import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.MobileWebInterface;
import au.net.jalrimex.R;
import au.net.jalrimex.VideoContentView;
import au.net.jalrimex.VideoPlayerView;
import au.net.jalrimex.data.freezone.ParseAV;
import au.net.jalrimex.data.freezone.object.Audio;
import au.net.jalrimex.data.freezone.object.Category;
import au.net.jalrimex.data.freezone.object.ListItem;
import au.net.jalrimex.data.freezone.object.Video;
import au.net.jalrimex.data.freezone.object.WebSite;
import au.net.jalrimex.util.Font;
import au.net.jalrimex.util.ImageLoader;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.util.List;

/********************************************************************************
 * Adapter for the content list, allowing categories to be browsed and
 * audio, video and web site items to be opened.
 * 
 * When no data is given, a single entry showing the empty text is displayed.
 ********************************************************************************/
public class ContentListAdapter extends BaseAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(ContentListAdapter.class);
	
	private LayoutInflater inflater = null;
	
	private Context context = null;
	
	private List<ListItem> data = null;
	
	/**
	 * Chooses where category taps navigate: 1 routes into the audio group, 2 into the video group,
	 * and any other value only logs an error on tap.
	 */
	private int activityGroup = 0;
	
	/**
	 * Null when the adapter is built for the message row, since that row never loads an image.
	 */
	public ImageLoader imageLoader = null;
	
	/**
	 * Text of the single row shown when data is null; the list constructor leaves it null.
	 */
	private String emptyText = null;
	/**
	 * Optional second line under the message; when null the description view is hidden.
	 */
	private String emptyDesc = null;
	
	private int appWidgetId;

	/*************************************************************************
	 * Constructor
	 *************************************************************************/
	public ContentListAdapter(Context context, String emptyText, String emptyDesc, int appWidgetId, int activityGroup) {
		
		// Leaves data null, which puts getCount, getItem and getView into single message-row mode.
		this.context = context;		
		this.appWidgetId = appWidgetId;
		this.emptyText = emptyText;
		this.emptyDesc = emptyDesc;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = null;
		this.activityGroup = activityGroup;
	}	
	
	/*************************************************************************
	 * Constructor
	 *************************************************************************/
	public ContentListAdapter(Context context, List<ListItem> data, int appWidgetId, int activityGroup) {
		
		this.context = context;		
		this.appWidgetId = appWidgetId;
		// Leaves emptyText null, so rows are read from this list.
		this.data = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context.getApplicationContext());
		this.activityGroup = activityGroup;
	}	
	
	/*************************************************************************
	 * Ask adapter how many items in it's array. 
	 *************************************************************************/
	public int getCount() {

		// Message mode reports one row so the list shows the message instead of nothing.
		if (data == null && emptyText != null) {
			return 1;
		} else {
			return data.size();
		}
	}

	/*************************************************************************
	 * Get the selected Category or Media object
	 *************************************************************************/
	public Object getItem(int itemId) {
		
		if (data == null) {
			// In message mode the position is ignored and the message text itself is the item.
			return emptyText;
		} else {
			return data.get(itemId);
		}
	}

	/*************************************************************************
	 * Get the selected itemId based on it's position in the array
	 *************************************************************************/
	public long getItemId(int itemId) {
		// Ids are just positions, so they do not follow an item when the list changes.
		return itemId;
	}

	/*************************************************************************
	 * Fill out data into list. Reuse views for efficiency. 
	 *************************************************************************/
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ItemViewHolder itemViewHolder;
		
		// A new row is inflated once, and its child views are looked up and given their fonts;
		// recycled rows get the holder back from the view tag and skip findViewById.
		if(convertView == null) {
			
			view = inflater.inflate(R.layout.contentlistviewitem, null);
			itemViewHolder = new ItemViewHolder();
			itemViewHolder.title = (TextView)view.findViewById(R.id.videoListViewItemTextTitle);
			itemViewHolder.title.setTypeface(Font.getFont(context, Font.BOLD));
			itemViewHolder.description = (TextView)view.findViewById(R.id.videoListViewItemTextDescription);
			itemViewHolder.description.setTypeface(Font.getFont(context, Font.MEDIUM));
			itemViewHolder.type = (TextView)view.findViewById(R.id.videoListViewItemTextType);
			itemViewHolder.type.setTypeface(Font.getFont(context, Font.LIGHT));
			itemViewHolder.image = (ImageView)view.findViewById(R.id.videoListViewItemImage);
			itemViewHolder.separator = view.findViewById(R.id.videoListViewItemTextSeparator);
			view.setTag(itemViewHolder);
			
		} else {
			
			itemViewHolder = (ItemViewHolder)view.getTag();
		}
		
		if (data == null && emptyText != null) {
			
			LinearLayout ll = (LinearLayout)view.findViewById(R.id.videoListViewItemTextLayout);
			
			LinearLayout.LayoutParams layoutTextLayout = (LinearLayout.LayoutParams) ll.getLayoutParams();
			// Giving the text column all the weight and the image none lets the message span the
			// full row width.
			layoutTextLayout.weight = 100;
			
            LinearLayout.LayoutParams layoutImage = (LinearLayout.LayoutParams) itemViewHolder.image.getLayoutParams();
            layoutImage.weight = 0;
			
			ll.setLayoutParams(layoutTextLayout);
			itemViewHolder.image.setLayoutParams(layoutImage);			
			
			itemViewHolder.title.setText(emptyText);
			// Replaces the bold custom font set on inflation with the default bold typeface.
			itemViewHolder.title.setTypeface(null, Typeface.BOLD);

			LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) itemViewHolder.title.getLayoutParams();
			titleLayoutParams.gravity = Gravity.CENTER;
			itemViewHolder.title.setLayoutParams(titleLayoutParams);
			
			if (emptyDesc != null) {
				itemViewHolder.description.setText(emptyDesc);
				LinearLayout.LayoutParams descLayoutParams = (LinearLayout.LayoutParams) itemViewHolder.description.getLayoutParams();
				descLayoutParams.gravity = Gravity.CENTER;
				itemViewHolder.description.setLayoutParams(descLayoutParams);
			} else {
				itemViewHolder.description.setVisibility(View.GONE);
			}
			
			itemViewHolder.type.setVisibility(View.GONE);
			itemViewHolder.separator.setVisibility(View.GONE);
			itemViewHolder.image.setVisibility(View.GONE);
			
			// Disables the message row, which gets no tap listener, while leaving it clickable and
			// focusable.
			view.setEnabled(false);
			view.setClickable(true);
			view.setFocusable(true);
			
		} else {

			itemViewHolder.title.setText(data.get(position).getTitle());
			// Descriptions may contain HTML markup, which is rendered as styled text.
			itemViewHolder.description.setText(Html.fromHtml(data.get(position).getDesc()));
			setType(itemViewHolder.type, itemViewHolder.separator, data.get(position));
			
            // Thumbnail links are relative to the content server, so a link of /img/a.jpg becomes
            // FREEZONE_CONTENT_URL followed by /img/a.jpg.
            String imageURL = MeterConstants.FREEZONE_CONTENT_URL
                    + data.get(position).getThumbLink();
            // Tags the image view with the URL it should show before any load starts.
            itemViewHolder.image.setTag(imageURL);

            log.debug("VideoListAdapter: displayImage()");
            
            // An empty thumb link shows the bundled placeholder instead of requesting the bare
            // base URL.
            if (! data.get(position).getThumbLink().equals("")) {
                imageLoader.displayImage(imageURL, itemViewHolder.image);
            } else {
                itemViewHolder.image.setImageResource(R.drawable.placeholder);
            }
            
            // The listener is set on every bind because a recycled row may have held a different
            // item and position.
            view = setOnClickListeners(view, position);
		}
		
		return view;
	}
	
	/*************************************************************************
	 * Set the media type to be shown in the selected list. Categories show
	 * no type.
	 *************************************************************************/
	private void setType(TextView textType, View separator, ListItem listItem) {
		
		// Visibility is reset first because a recycled row may come from a category row that hid
		// both views.
		textType.setVisibility(View.VISIBLE);
		separator.setVisibility(View.VISIBLE);
		if (listItem instanceof Category) {
			textType.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		} else if (listItem instanceof Audio) {
			// The label joins the localized type caption and the localized kind of media with a
			// colon and a space.
			textType.setText(context.getApplicationContext().getText(R.string.media_type) + ": " +
					context.getApplicationContext().getText(R.string.media_type_audio));			
		} else if (listItem instanceof Video) {
			textType.setText(context.getApplicationContext().getText(R.string.media_type) + ": " +
					context.getApplicationContext().getText(R.string.media_type_video));
		} else if (listItem instanceof WebSite) {
			textType.setText(context.getApplicationContext().getText(R.string.media_type) + ": " +
					context.getApplicationContext().getText(R.string.media_type_website));
		}
	}
	
	/*************************************************************************
	 * Set the onClick listeners for user to tap on.
	 * @param view View The view which to put the onclicklistener on
	 ************************************************************************/
	private View setOnClickListeners(View view, final int position) {
		
		// The handler is chosen by the item's runtime type, and each handler reads
		// data.get(position) when tapped, not when bound.
		if (data.get(position) instanceof Category) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					log.trace("Tap on category");
					// Opens the category's directory, given by its link, in a new content list
					// that keeps the same widget id and activity group.
					Intent subCategory = new Intent(context, ContentList.class);
					subCategory.putExtra("freezone_dir", data.get(position).getLink());
					subCategory.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Putting the widget id in the data URI keeps intents for different widgets
					// from comparing as equal.
					subCategory.setData(Uri.withAppendedPath(
						Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetId)));
					subCategory.putExtra("content_list_type", activityGroup);
					subCategory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 
					// The group counter goes up on every tap, so each subcategory gets a new local
					// activity id (app name plus counter). It is started as a separate embedded
					// activity whose decor view replaces the group's current view.
					switch(activityGroup) {
						case 1:
							ContentListGroupAudio.counter = ContentListGroupAudio.counter + 1;
							log.trace("Tap on audio; counter: " + ContentListGroupAudio.counter);
							view = ContentListGroupAudio.group.getLocalActivityManager().startActivity(
								context.getString(R.string.app_name) + ContentListGroupAudio.counter,
								subCategory).getDecorView();
							ContentListGroupAudio.group.replaceView(view);
							break;
						case 2:
							ContentListGroupVideo.counter = ContentListGroupVideo.counter + 1;
							log.trace("Tap on video; counter: " + ContentListGroupVideo.counter);
							view = ContentListGroupVideo.group.getLocalActivityManager().startActivity(
								context.getString(R.string.app_name) + ContentListGroupVideo.counter,			
								subCategory).getDecorView();
							ContentListGroupVideo.group.replaceView(view);
							break;
						default:
							log.error("Activity group not found: " + activityGroup);
					}
				}
			});
			
		} else if (data.get(position) instanceof Video) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent videoContentViewActivity;
					
					// Use native video playerview
					if (MeterUtil.getOSApiLevel() >= 14) {
						videoContentViewActivity = new Intent(context, VideoPlayerView.class);
					} else {
						videoContentViewActivity = new Intent(context, VideoContentView.class);
					}
					
					videoContentViewActivity.putExtra("media_id", data.get(position).getId());
					videoContentViewActivity.putExtra("media_type", ParseAV.Type.VIDEO);
					// Video is requested at low quality, while audio asks for high.
					videoContentViewActivity.putExtra("media_quality", ParseAV.Quality.LOW);
					videoContentViewActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					videoContentViewActivity.setData(Uri.withAppendedPath(
							Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetId)));
					context.startActivity(videoContentViewActivity);
				}
			});
		
		} else if (data.get(position) instanceof Audio) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent audioContentViewActivity = new Intent(context, AudioContentView.class);
					audioContentViewActivity.putExtra("media_id", data.get(position).getId());
					audioContentViewActivity.putExtra("media_type", ParseAV.Type.AUDIO);
					audioContentViewActivity.putExtra("media_quality", ParseAV.Quality.HIGH);
					audioContentViewActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					audioContentViewActivity.setData(Uri.withAppendedPath(
							Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetId)));
					context.startActivity(audioContentViewActivity);
				}
			});
			
		} else if (data.get(position) instanceof WebSite) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent webContentViewActivity = new Intent(context, MobileWebInterface.class);
					// The web site's link is passed as the URL extra to the web view screen.
					webContentViewActivity.putExtra("URL", data.get(position).getLink());
					webContentViewActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					webContentViewActivity.setData(Uri.withAppendedPath(
							Uri.parse("meterwidget://widget/id/"), String.valueOf(appWidgetId)));
					context.startActivity(webContentViewActivity);
				}
			});			
		}
		return view;
	}
	
	/********************************************************************************
	 * View Holder caches the view objects so they are easily retrieved and reused.
	 ********************************************************************************/
	private static class ItemViewHolder {
		public TextView title;
		public TextView description;
		public TextView type;
		public ImageView image;
		public View separator;
	}
}
