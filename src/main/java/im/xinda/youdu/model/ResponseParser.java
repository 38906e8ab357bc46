/*
 * Turns a YDHttpResponse into a T, with one method for success responses and one for error
 * responses.
 */
package im.xinda.youdu.model;

public interface ResponseParser<T> {

    T parseSuccess(YDHttpResponse responce);

    T parseError(YDHttpResponse responce);
}
