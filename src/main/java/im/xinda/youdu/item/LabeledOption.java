/*
 * An option with a code, label and enabled flag set by the constructor; selected and visible start
 * false.
 */
package im.xinda.youdu.item;

public class LabeledOption {
	public int code;
	public String label;
	public boolean enabled;
	public boolean selected = false;
	public boolean visible;

	public LabeledOption(int code, String label, boolean enabled) {
		this.code = code;
		this.label = label;
		this.enabled = enabled;
	}
}
