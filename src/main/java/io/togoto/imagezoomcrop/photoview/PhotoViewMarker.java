/*
 * An empty marker interface with no methods to implement.
 */
package io.togoto.imagezoomcrop.photoview;

public interface PhotoViewMarker {
}
