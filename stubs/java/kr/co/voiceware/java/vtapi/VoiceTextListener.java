// Stand-in for the VoiceText TTS SDK's callback (kr.co.voiceware.java.vtapi.VoiceTextListener).
package kr.co.voiceware.java.vtapi;

import java.util.List;

public interface VoiceTextListener {

    void onReadBuffer(byte[] buf, int size);

    void onReadBufferWithMarkInfo(byte[] buf, int size, List<SyncMarkInfo> mark);

    void onReadBufferWithWordInfo(byte[] buf, int size, List<SyncWordInfo> words);

    void onError(String message);
}
