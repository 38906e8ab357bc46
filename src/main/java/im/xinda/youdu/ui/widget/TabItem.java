/*
 * Immutable value holder for a tab's index, type, label and selected flag; it has no setters, so
 * the no-argument constructor leaves 0, 0, null and false.
 */
package im.xinda.youdu.ui.widget;

public class TabItem {
	private int index;
	private int type;
	private String label;
	private boolean selected;
	
	public TabItem(int index, int type, String label, boolean selected) {
		super();
		this.index = index;
		this.type = type;
		this.label = label;
		this.selected = selected;
	}
	public TabItem(){
		super();
	}
	public int getIndex() {
		return index;
	}
	public int getType() {
		return type;
	}
	public String getLabel() {
		return label;
	}
	public boolean isSelected() {
		return selected;
	}
}
