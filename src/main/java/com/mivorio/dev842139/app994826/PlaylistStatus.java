/*
 * Each value marks where a playlist stands in loading, expanding or saving, including failed and
 * cancelled outcomes.
 */
package com.mivorio.dev842139.app994826;

/**
 * Steps of a playlist manager's load, expand and save work. Stored by name in preferences, so the
 * names must not change.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
