/*
 * Extends File with pixel width and height, a type code and a directory string; every constructor
 * chains down to File's id, path, length and time constructor.
 */
package im.xinda.youdu.utils;

public class Image extends File {

    public int width;
    public int height;
    public int type;
    public String dir;

    public Image(String path) {
        // Goes through the width and height constructor, so id, length, time, width and height are
        // all 0.
        this(0, path, 0, 0);
    }

    public Image(long id, String path, int width, int height) {
        this(id, path, 0L,  0L, width, height);
    }

    /**
     * This form sets dir but leaves width and height at 0.
     */
    public Image(long id, String path, long len, long time, String dir) {
        super(id, path, len, time);
        this.dir = dir;
    }

    public Image(long id, String path, long len, long time, int width, int height) {
        super(id, path, len, time);
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return super.toString() + " image:[width:" + width + ", height:" + height + ", dir:" + dir + "]";
    }

}
