/*
 * Passes a stream info task's results to the Audio165097 screen: metadata goes to showTrackInfo
 * for the item, and errors are only recorded.
 */
package com.RalteZa.suarajangkrikmp3;

final class Audio165097_StreamInfoListener implements StreamInfoTask.Listener {

    final Audio165097 audio;
    final AudioItem audioItem;

    Audio165097_StreamInfoListener(Audio165097 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastMetadata info) {
        audio.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 store the returned HTML in lastBadHtml; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
