package im.xinda.youdu.item;

/**
 * Plain holder with label, value, unit, code and hint; every field is a string that starts null
 * and is only changed by its setter.
 */
public class DetailField {
	private String label;
	private String value;
	private String unit;
	private String code;
	private String hint;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	//---------------- article fields as the message parser names them ----------------
	// label holds the title, hint the digest, code the cover media id, unit the article id and
	// value the url.

	public String getTitle() {
		return label;
	}

	public void setTitle(String title) {
		this.label = title;
	}

	public void setDigest(String digest) {
		this.hint = digest;
	}

	public void setMediaId(String mediaId) {
		this.code = mediaId;
	}

	public void setArticleId(String articleId) {
		this.unit = articleId;
	}

	public void setUrl(String url) {
		this.value = url;
	}
}
