/*
 * Receives track info for a file item and loads it into the Audio165097 screen's shared fields. It
 * removes dialog 3 and clears the pending task and item. It fills title and description from the
 * item and artist, album and year from the info, then shows dialog 2.
 */
package com.RalteZa.suarajangkrikmp3;

final class Audio165097_FileTrackInfoCallback implements TrackInfoCallback {

    final Audio165097 audio;
    final AudioItem audioItem;

    Audio165097_FileTrackInfoCallback(Audio165097 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = this.audioItem.title;
        // With null info, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
