/*
 * Passes a track loader's result for one audio item on to the owner's static result handler.
 * Status messages are copied into the owner's status text only for some codes.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_5a56a46dae$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019324_5a56a46dae owner;
    final AudioItem item;
    
    Audioplayer_1585019324_5a56a46dae$16(Audioplayer_1585019324_5a56a46dae param1, AudioItem param2) {
        owner = param1;
        item = param2;
    }
    
    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1585019324_5a56a46dae.handleLoadResult(owner, item, loadResult);
    }
    
    @Override
    public final void onStatus(String message, int errorCode) {
        // Only codes -1 and -3 overwrite statusMessage; any other code leaves the previous text in
        // place.
        switch (errorCode) {
            case -1:
                owner.statusMessage = message;
                break;
            case -3:
                owner.statusMessage = message;
                break;
            default:
                break;
        }
        return;
    }        
}
