// Stand-in for the VoiceText TTS SDK's mark info (kr.co.voiceware.java.vtapi.SyncMarkInfo):
// only named in VoiceTextListener's signature.
package kr.co.voiceware.java.vtapi;

public class SyncMarkInfo {
}
