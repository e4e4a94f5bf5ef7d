// Stand-in for ShareSDK (sharing service): the platform a share went to, known by its name.
package cn.sharesdk.framework;

public class Platform
{
	private final String mName;

	public Platform(String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}
}
