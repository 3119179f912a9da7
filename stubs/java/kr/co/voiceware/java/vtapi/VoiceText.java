// Stand-in for the VoiceText TTS engine (kr.co.voiceware.java.vtapi.VoiceText): a plain engine that
// turns text into a 16-bit mono tone, 60 ms per character at speed 100 (scaled by 100/speed),
// handed over in 0.1 s chunks without real-time pacing.
package kr.co.voiceware.java.vtapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class VoiceText {

    private static final String[] SPEAKERS = {"kate", "james", "akira", "sayaka"};

    private volatile boolean stopped;
    private boolean exited;

    public void vtapiSetLicenseForder(String path) {
    }

    public void vtapiUsingLicensekey(boolean use) {
    }

    public void vtapiInit(String rootPath) {
    }

    public Map<String, EngineInfo> vtapiGetEngineInfo() {
        Map<String, EngineInfo> infos = new LinkedHashMap<>();
        if (!exited) {
            for (String s : SPEAKERS) {
                infos.put(s + "_d16", new EngineInfo(s, 16000, "d16"));
            }
        }
        return infos;
    }

    public void vtapiTextToBuffer(String text, boolean a, boolean b, int c, String speaker, int sampling,
                                  String type, Options options, int d, VoiceTextListener listener) {
        stopped = false;
        if (exited) {
            return;
        }
        int speed = Math.max(options.getSpeed(), 1);
        long total = 2L * text.length() * sampling * 60 / 1000 * 100 / speed;
        double step = 2 * Math.PI * 440 * options.getPitch() / 100 / sampling;
        double amp = 8000.0 * options.getVolume() / 100;
        int chunk = sampling / 10 * 2;
        for (long done = 0; done < total && !stopped; done += chunk) {
            byte[] buf = new byte[(int) Math.min(chunk, total - done)];
            for (int i = 0; i + 1 < buf.length; i += 2) {
                short v = (short) (amp * Math.sin(step * ((done + i) / 2)));
                buf[i] = (byte) v;
                buf[i + 1] = (byte) (v >> 8);
            }
            listener.onReadBuffer(buf, buf.length);
        }
    }

    public void vtapiStopBuffer() {
        stopped = true;
    }

    public void vtapiExit() {
        stopped = true;
        exited = true;
    }
}
