/*
 * Holds a Type enum whose single Location entry carries the integer 0.
 */
package im.xinda.youdu.storage

class AppDataSetManager {
    enum class Type(var value: Int) {
        Location(0),
    }

    companion object {
    }
}
