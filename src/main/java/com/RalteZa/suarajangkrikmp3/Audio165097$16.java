package com.RalteZa.suarajangkrikmp3;

/**
 * Passes stream metadata back to the activity for the item this listener was created with.
 */
final class Audio165097$16 implements StreamInfoTask.Listener {

    final Audio165097 audio;
    final AudioItem audioItem;

    Audio165097$16(Audio165097 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastMetadata info) {
        Audio165097.access$2900(this.audio, this.audioItem, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are dropped.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
