// Stand-in for the VoiceText TTS SDK's word info (kr.co.voiceware.java.vtapi.SyncWordInfo):
// only named in VoiceTextListener's signature.
package kr.co.voiceware.java.vtapi;

public class SyncWordInfo {
}
