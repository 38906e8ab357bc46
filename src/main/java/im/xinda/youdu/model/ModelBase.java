/*
 * An empty abstract type with no members to inherit.
 */
package im.xinda.youdu.model;

public abstract class ModelBase {
}
