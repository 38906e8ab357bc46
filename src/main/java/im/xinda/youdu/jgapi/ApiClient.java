package im.xinda.youdu.jgapi;

/**
 * 客户端信息接口，由平台层实现，SDK 通过它取得版本、语言和设备信息。
 */
public abstract class ApiClient {
    /**
     * App 版本名。
     */
    public abstract String Version();

    /**
     * 操作系统版本。
     */
    public abstract String OsVersion();

    /**
     * App 版本号。
     */
    public abstract int VersionNumber();

    /**
     * 当前语言的 LCID。
     */
    public abstract String Lcid();

    /**
     * 设备标识。
     */
    public abstract String DeviceId();

    /**
     * 设备类型。
     */
    public abstract int DeviceType();

    /**
     * 设备名称。
     */
    public abstract String DeviceName();

    /**
     * 设备型号标签。
     */
    public abstract String LabelName();
}
