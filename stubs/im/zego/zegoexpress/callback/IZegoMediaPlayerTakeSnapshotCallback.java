// Stand-in for the media SDK's media player snapshot result callback.
package im.zego.zegoexpress.callback;

import android.graphics.Bitmap;

public interface IZegoMediaPlayerTakeSnapshotCallback {
    void onPlayerTakeSnapshotResult(int errorCode, Bitmap image);
}
