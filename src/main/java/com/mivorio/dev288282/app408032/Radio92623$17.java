/*
 * Fills the Radio92623 track fields from the AudioItem alone, with artist, album, year and
 * shoutcast blanked, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app408032;

final class Radio92623$17 implements Runnable
{
	Radio92623$17(Radio92623 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio92623.access$5200(radio);
		Radio92623.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio92623.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio92623 radio;
	final AudioItem item;
}
