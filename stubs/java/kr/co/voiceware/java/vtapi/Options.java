// Stand-in for the VoiceText TTS SDK's synthesis options (kr.co.voiceware.java.vtapi.Options).
package kr.co.voiceware.java.vtapi;

public class Options {

    private int pitch = 100;
    private int volume = 100;
    private int speed = 100;

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPitch() {
        return pitch;
    }

    public int getVolume() {
        return volume;
    }

    public int getSpeed() {
        return speed;
    }
}
