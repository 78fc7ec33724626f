/*
 * Provider.type is a mutable static field that starts at 0.
 */
package com.mivorio.dev842139.app994826;

/**
 * Stand-in for the ad network's settings: no ad provider is configured here.
 */
public class AdSettings
{
	public static class Provider
	{
		/** The configured ad provider; 0 = none. */
		public static int type = 0;
	}
}
