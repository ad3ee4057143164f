// Stand-in for the media SDK's custom media encryption of one stream.
package im.zego.zegoexpress.callback;

import java.nio.ByteBuffer;

public interface IZegoCustomMediaCrypto {
    int getEncryptDstLen(int srcLength);
    int onAudioEncryptCallback(ByteBuffer src, ByteBuffer dst);
    int onVideoEncryptCallback(ByteBuffer src, ByteBuffer dst);
    int onAudioDecryptCallback(ByteBuffer src, ByteBuffer dst);
    int onVideoDecryptCallback(ByteBuffer src, ByteBuffer dst);
}
