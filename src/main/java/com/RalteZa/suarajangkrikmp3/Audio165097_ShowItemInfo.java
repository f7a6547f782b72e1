/*
 * Runnable that shows info for an item with no fetched metadata. It does the same dialog swap and
 * state reset as the file callback, but leaves artist, album, year and Shoutcast fields blank, so
 * only title and description are shown.
 */
package com.RalteZa.suarajangkrikmp3;

final class Audio165097_ShowItemInfo implements Runnable {
    final Audio165097 audio;
    final AudioItem audioItem;

    Audio165097_ShowItemInfo(Audio165097 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = this.audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
