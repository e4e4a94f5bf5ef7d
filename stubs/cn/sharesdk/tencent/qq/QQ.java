// Stand-in for ShareSDK (sharing service): names the QQ platform.
package cn.sharesdk.tencent.qq;

public class QQ
{
	public static final String NAME = "QQ";
}
