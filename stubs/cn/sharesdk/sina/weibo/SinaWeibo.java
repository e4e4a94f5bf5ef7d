// Stand-in for ShareSDK (sharing service): names the SinaWeibo platform.
package cn.sharesdk.sina.weibo;

public class SinaWeibo
{
	public static final String NAME = "SinaWeibo";
}
