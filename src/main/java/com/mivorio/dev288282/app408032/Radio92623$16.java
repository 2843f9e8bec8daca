/*
 * Fills the Radio92623 track fields from the AudioItem and a track info result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92623$16 implements TrackInfoCallback
{
	Radio92623$16(Radio92623 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio92623.access$5200(radio);
		radio.trackTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The shoutcast field is cleared in both cases.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio92623.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio92623.access$5400(radio);
		radio.showDialog(2);
	}

	final Radio92623 radio;
	final AudioItem item;
}
