// Stand-in for the media SDK's factory of per-stream custom media encryption.
package im.zego.zegoexpress.callback;

public interface IZegoCustomMediaCryptoFactory {
    IZegoCustomMediaCrypto createMediaCrypto(String streamID, boolean isEncrypt);
    void destroyMediaCrypto(IZegoCustomMediaCrypto crypto);
}
