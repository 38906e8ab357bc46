/*
 * Describes one list row: a tag, a Type, an indent level and flags for clickable, enabled,
 * visible, divider and required. Setting enabled also overwrites clickable, so the order of
 * assignments decides the final clickable value. The is-prefixed properties read and write the
 * same backing fields as the plain ones.
 */
package im.xinda.youdu.ui.adapter.base

open class Item(var tag:String, clickable:Boolean = true, enabled:Boolean = true){

    var clickable:Boolean = true
    var enabled:Boolean = true
        /**
         * JvmName keeps this setter from clashing with the setEnabled function on the JVM; the
         * setIs names below avoid the same clash with the plain properties' setters.
         */
        @JvmName("assignEnabled") set(value) {
            field = value
            // an item's clickability follows its enabled state
            clickable = value
        }
    var visible:Boolean = true
    var type:Type = Type.Text
    var level = 0
    var showDivider:Boolean = false
    var required: Boolean = false

    /**
     * Enabled goes first because its setter copies into clickable; the clickable argument then
     * wins, so enabled=false with clickable=true ends clickable.
     */
    init {
        this.enabled = enabled
        this.clickable = clickable
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    // The same flags under the names the list code reads them by.
    var isClickable: Boolean
        get() = clickable
        @JvmName("setIsClickable") set(value) {
            clickable = value
        }
    var isEnabled: Boolean
        get() = enabled
        @JvmName("setIsEnabled") set(value) {
            enabled = value
        }
    var isVisible: Boolean
        get() = visible
        @JvmName("setIsVisible") set(value) {
            visible = value
        }
    var isShowDivider: Boolean
        get() = showDivider
        @JvmName("setIsShowDivider") set(value) {
            showDivider = value
        }
    var isRequired: Boolean
        get() = required
        @JvmName("setIsRequired") set(value) {
            required = value
        }

    enum class Type{
        MiddleText,
        Text,
        Head,
        Button,
        Login,
        UserDepartment,
        Announcement
    }
}
