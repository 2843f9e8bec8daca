/*
 * Does the same as the null-info path of the TrackInfoCallback: it removes dialog 3, clears and
 * resets the track info, and shows dialog 2. Only the item's title and description are filled in;
 * the other fields are empty.
 */
package com.mivorio.dev288282.app408032;

final class Radio248357$17 implements Runnable
{
	final Radio248357 radio;
	final AudioItem item;

	Radio248357$17(final Radio248357 radio, final AudioItem item)
	{
		super();

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Radio248357.clearTrackInfo(radio);
		Radio248357.resetTrackInfoDialog(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio248357.applyTrackInfoFields(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
