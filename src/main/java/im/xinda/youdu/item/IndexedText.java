/*
 * Pairs a text with an integer index in public mutable fields.
 */
package im.xinda.youdu.item;

public class IndexedText {
	public int index;
	public String text;

	public IndexedText(int index, String text) {
		this.index = index;
		this.text = text;
	}
}
