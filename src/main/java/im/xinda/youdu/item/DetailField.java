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

}
