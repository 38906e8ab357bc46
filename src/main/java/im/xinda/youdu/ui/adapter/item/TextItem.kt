/*
 * Models a Text-typed row with a title tag, a text value, colours, hint text and a right flag.
 * TextItemBuilder, also reachable as Builder, collects these settings, and build copies them onto
 * a new item. Afterwards the item's text, title and text colour can still be changed through
 * explicit setters whose JVM names are kept apart from the generated property accessors.
 */
package im.xinda.youdu.ui.adapter.item

import android.support.v4.content.ContextCompat
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.ui.app.YouduApp

class TextItem(tag: String, text: CharSequence, clickable: Boolean, val right: Boolean) : Item(tag, clickable, true) {

	init {
		type = Type.Text
	}

	val isRight: Boolean get() = right

	fun setText(text: String) {
		this.text = text
	}

	fun getText(): CharSequence = text

	fun setTitle(title: String) {
		this.tag = title
	}

	fun setTextColor(color: Int) {
		this.textColor = color
	}
	/**
	 * Setter renamed so it does not collide with the explicit setTextColor(Int) method on the JVM.
	 */
	@set:JvmName("assignTextColor")
	var textColor: Int = 0
	var hintColor: Int = 0
	/**
	 * Getter renamed because the explicit getText() already takes the JVM name getText.
	 */
	@get:JvmName("textValue")
	var text: CharSequence = text

	var hintText: String? = null

	/** The builder under its shorter name. */
	class Builder(tag: String) : TextItemBuilder(tag)

	open class TextItemBuilder(private val tag: String) {
		private var text: CharSequence = ""
		private var clickable: Boolean = true
		private var right: Boolean = true
		/**
		 * Resolved through the application context when each builder is created, so the context
		 * must be available by then.
		 */
		private var textColor: Int = ContextCompat.getColor(YouduApp.getAppContext(), R.color.multiclient_hint)
		private var hintColor: Int = 0
		private var textSize: Int = 0
		private var hintText: String? = null
		private var highlighted: Boolean = true

		fun setText(text: String): TextItemBuilder {
			this.text = text
			return this
		}

		fun setClickable(clickable: Boolean): TextItemBuilder {
			this.clickable = clickable
			return this
		}

		fun setRight(right: Boolean): TextItemBuilder {
			this.right = right
			return this
		}

		fun setHighlighted(highlighted: Boolean): TextItemBuilder {
			this.highlighted = highlighted
			return this
		}

		fun setTextColor(textColor: Int): TextItemBuilder {
			this.textColor = textColor
			return this
		}

		fun setHintColor(hintColor: Int): TextItemBuilder {
			this.hintColor = hintColor
			return this
		}

		fun setTextSize(textSize: Int): TextItemBuilder {
			this.textSize = textSize
			return this
		}

		fun setHintText(hintText: String): TextItemBuilder {
			this.hintText = hintText
			return this
		}

		/**
		 * textSize goes into level and highlighted into visible. The setters return
		 * TextItemBuilder, so chains started from Builder still end here.
		 */
		fun build(): TextItem {
			val item = TextItem(tag, text, clickable, right)
			item.run {
				level = textSize
				this.textColor = this@TextItemBuilder.textColor
				this.hintColor = this@TextItemBuilder.hintColor
				this.hintText = this@TextItemBuilder.hintText
				visible = highlighted
			}
			return item
		}
	}
}
