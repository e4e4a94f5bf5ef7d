// Stand-in for ShareSDK (sharing service): the platform a share went to.
package cn.sharesdk.framework;

/**
 * Empty here, while ShareSDK's Platform has getName and share calls.
 */
public class Platform
{
}
