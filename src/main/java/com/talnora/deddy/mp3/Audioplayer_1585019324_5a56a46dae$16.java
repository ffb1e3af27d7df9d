package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_5a56a46dae$16 implements AudioLoader.AudioItemListener {
    final Audioplayer_1585019324_5a56a46dae owner;
    final AudioItem item;
    
    Audioplayer_1585019324_5a56a46dae$16(Audioplayer_1585019324_5a56a46dae param1, AudioItem param2) {
        owner = param1;
        item = param2;
    }
    
    @Override
    public final void onLoadResult(LoadResult loadResult) {
        // The result is handed to the owner together with the item it belongs to.
        Audioplayer_1585019324_5a56a46dae.access$3300(owner, item, loadResult);
    }
    
    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -1 and -3 record the message. All other codes are ignored.
        switch (errorCode) {
            case -1:
                owner.lastErrorMessage = message;
                break;
            case -3:
                owner.lastErrorMessage = message;
                break;
            default:
                break;
        }
        return;
    }        
}
