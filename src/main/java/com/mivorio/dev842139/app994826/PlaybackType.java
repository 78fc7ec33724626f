/*
 * Has one constant, so the ordinal the PLAYER_TYPE extra carries is always 0.
 */
package com.mivorio.dev842139.app994826;

/**
 * How the audio service plays a track; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlaybackType
{
	STREAM
}
