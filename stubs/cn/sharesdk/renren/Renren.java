// Stand-in for ShareSDK (sharing service): names the Renren platform.
package cn.sharesdk.renren;

public class Renren
{
	public static final String NAME = "Renren";
}
