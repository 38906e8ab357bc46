/*
 * Abstract base whose only contract is a release method that each subclass implements.
 */
package im.xinda.youdu.model;

public abstract class BaseModel {

    protected BaseModel() {
    }

    public abstract void release();
}
