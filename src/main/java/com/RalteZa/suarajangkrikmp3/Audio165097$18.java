package com.RalteZa.suarajangkrikmp3;

/**
 * Shows only the item's own title and description, with artist, album, year and stream fields
 * empty.
 */
final class Audio165097$18 implements Runnable {
    final Audio165097 audio;
    final AudioItem audioItem;

    Audio165097$18(Audio165097 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens with the fields set here.
        audio.removeDialog(3);
        Audio165097.access$5000(audio);
        Audio165097.access$5200(audio);
        audio.trackInfoTitle = this.audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.audioItem.description;
        Audio165097.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
