package com.RalteZa.suarajangkrikmp3;

/**
 * Closes dialog 3, fills the track info fields for one item and then opens dialog 2.
 */
final class Audio165097$17 implements TrackInfoCallback {

    final Audio165097 audio;
    final AudioItem audioItem;

    Audio165097$17(Audio165097 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio165097.access$5000(audio);
        audio.trackInfoTitle = this.audioItem.title;
        // With no info, artist, album and year become empty strings rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream field is always cleared, because this path carries no stream metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.audioItem.description;
        Audio165097.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio165097.access$5200(audio);
        audio.showDialog(2);
    }
}
