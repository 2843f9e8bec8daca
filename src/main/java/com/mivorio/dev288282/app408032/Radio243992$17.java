/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info built only from the captured
 * item.
 */
package com.mivorio.dev288282.app408032;

final class Radio243992$17 implements Runnable
{
	Radio243992$17(Radio243992 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio243992.resetTrackInfo(owner);
		Radio243992.dismissTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// With no lookup result, artist, album, year and the shoutcast field are all set to empty
		// strings.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio243992.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Radio243992 owner;
	
	final AudioItem item;
}
