/*
 * Passes an audio item's load result to its owner together with the item it was built for; some
 * error codes instead record the failing file name on the owner.
 */
package com.talnora.deddy.mp3;

final class ItemLoadListener implements AudioItemLoader.AudioItemListener {
    final AudioItem item;
    final Audioplayer_1585019339_3e623fbd3a owner;

    ItemLoadListener(Audioplayer_1585019339_3e623fbd3a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        owner.onItemLoaded(item, loadResult);
    }

    @Override
    public final void onError(String filename, int error) {
        // Remember the file name for error codes -3 and -1.
        if (-3 == error || -1 == error) {
            owner.unavailableFileName = filename;
        }
    }

}
