/*
 * Fills the radio's track-info fields for one item and shows them. It removes dialog 3, then
 * clears and resets the track info. Title and description always come from the item. Artist, album
 * and year come from info, or are empty when info is null, and the shoutcast field is always
 * empty. It then applies the fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio248357$16 implements TrackInfoCallback
{
	final Radio248357 radio;
	final AudioItem item;

	Radio248357$16(final Radio248357 radio, final AudioItem item)
	{
		super();

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.removeDialog(3);

		Radio248357.clearTrackInfo(radio);
		Radio248357.resetTrackInfoDialog(radio);

		if (info != null)
		{
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
		}
		else
		{
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
		}

		Radio248357.applyTrackInfoFields(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
