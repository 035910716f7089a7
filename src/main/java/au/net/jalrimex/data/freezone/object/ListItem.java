package au.net.jalrimex.data.freezone.object;

/**
 * One row of a content list: the fields shared by audio streams, categories, videos and web
 * sites. Description and thumbnail link start empty, as the list shows and compares them.
 */
public class ListItem {

	private String id;
	private String title;
	private String desc = "";
	private String thumbLink = "";
	private String link;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getThumbLink() {
		return thumbLink;
	}

	public void setThumbLink(String thumbLink) {
		this.thumbLink = thumbLink;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + ", " + title + "]";
	}
}
