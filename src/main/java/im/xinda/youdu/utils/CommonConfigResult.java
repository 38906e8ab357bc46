/*
 * Carries the outcome of a common-config lookup: an HTTP or native status, plus the value, version
 * and timestamp.
 */
package im.xinda.youdu.utils;

public class CommonConfigResult {
    public enum  KeyCommonResult {
        HTTP_OK,
        HTTP_VersionHasChanged,
        HTTP_VersionNotChange,
        HTTP_KeyNotExist,
        HTTP_KeyInvalid,
        HTTP_Failure,
        NATIVE_OK,
        NATIVE_NotExist,
    }

    public KeyCommonResult result;
    public String value;
    public long version;
    public long timestamp;
}
