/*
 * Runnable that removes dialog 3 and opens dialog 2 on the outer Radio78606 for one item, filling
 * only its title and description and leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev288282.app408032;

final class Radio78606$17 implements Runnable {
	final Radio78606 outer;
	final AudioItem item;

	Radio78606$17(Radio78606 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		Radio78606.access$5200(this.outer);
		Radio78606.access$5400(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio78606.access$5000(this.outer);
		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
}
