package com.mivorio.dev842139.app994826;

/**
 * Receives the stats fetch result for one audio item and forwards it to its owner.
 */
final class Audio552368_LoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio552368 owner;
	final AudioItem item;

	Audio552368_LoadCallback(Audio552368 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackResolved(ShoutcastMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
		// The stream URL is kept only for these two codes. Any other failure is ignored.
		if (statusCode == MetadataFetchTask.ERROR_BAD_REPLY || statusCode == MetadataFetchTask.ERROR_IO)
		{
			owner.lastBadUrl = url;
		}
	}
}
