// Stand-in for the VoiceText TTS SDK's engine description (kr.co.voiceware.java.vtapi.EngineInfo).
package kr.co.voiceware.java.vtapi;

public class EngineInfo {

    private final String speaker;
    private final int sampling;
    private final String type;

    EngineInfo(String speaker, int sampling, String type) {
        this.speaker = speaker;
        this.sampling = sampling;
        this.type = type;
    }

    public String getSpeaker() {
        return speaker;
    }

    public int getSampling() {
        return sampling;
    }

    public String getType() {
        return type;
    }
}
