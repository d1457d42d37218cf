// Test stand-in for a sound device: a silent Java Sound output line (see the comment below).
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent audio line for machines without sound hardware (registered in META-INF/services):
 * without a line Java Sound's synthesizer cannot open, so MicroEmulator could not create the
 * game's MIDI player and the tests could not see the music start and stop. It takes the
 * samples at the pace a real line would and drops them.
 */
public final class SilentAudio extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "plays nothing", "1") { };
	static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) proxy(Mixer.class);
	}

	static Object proxy(Class<?> type) {
		AudioFormat[] format = {null};
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
			switch (m.getName()) {
				case "getMixerInfo": return INFO;
				case "getLineInfo": return LINE;
				case "getSourceLineInfo": return new Line.Info[] {LINE};
				case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": case "getControls":
					return Array.newInstance(m.getReturnType().getComponentType(), 0);
				case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
				case "getLine": return proxy(SourceDataLine.class);
				case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
				case "open": if (a != null) format[0] = (AudioFormat) a[0]; return null;
				case "isOpen": return format[0] != null;
				case "getFormat": return format[0];
				case "getBufferSize": case "available": return 8192;
				case "write":
					Thread.sleep((long) (1000 * (Integer) a[2] / (format[0].getFrameRate() * format[0].getFrameSize())));
					return a[2];
				case "hashCode": return System.identityHashCode(self);
				case "equals": return self == a[0];
				case "toString": return "silent " + type.getSimpleName();
			}
			Class<?> r = m.getReturnType();
			return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
					: r == float.class ? (Object) 0f : null;
		});
	}
}
