/*
 * Takes a TrackInfo result and fills the owner's track-info fields from it and from the captured
 * item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio243992$16 implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		Radio243992.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so dialog 2 does not show
		// values left over from an earlier track.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio243992.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Radio243992.dismissTrackInfoDialog(owner);
		owner.showDialog(2);
	}
	
	Radio243992$16(Radio243992 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Radio243992 owner;

	final AudioItem item;
}
