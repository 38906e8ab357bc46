/*
 * An abstract contract with no native methods. An implementation supplies each platform service
 * object on request, along with the cache, root and cert path strings.
 */
package im.xinda.youdu.jgapi;

public abstract class PlatformApi
{
	public abstract LogQueue GetLogQueue();

	public abstract GuidGen GetGuidGen();

	public abstract TaskQueue GetTaskQueue();

	public abstract SerialTaskQueue GetSerialTaskQueue(String name);

	public abstract MainLoop GetMainLoop();

	public abstract ThreadFactory GetThreadFactory();

	public abstract ApiClient GetApiClient();

	public abstract String GetCachePath();

	public abstract String GetRootPath();

	public abstract String GetCertPath();
}
