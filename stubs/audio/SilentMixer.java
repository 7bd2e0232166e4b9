/*
 * Stand-in for a sound device, for machines that have none: a Java Sound mixer whose source data line
 * takes the audio written to it and discards it, taking as long as the bytes would take to play. The
 * JDK's own mixers are listed first, so a real device is still used where one exists.
 */
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixer implements Mixer, SourceDataLine {

	private static final Mixer.Info MIXER = new Mixer.Info("Silent", "stand-in", "discards all audio", "1.0") {};
	private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);

	private AudioFormat format;
	private int bufferSize;
	private boolean open, running;

	/** Registered in META-INF/services, so that Java Sound finds the mixer. */
	public static class Provider extends MixerProvider {
		public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { MIXER }; }
		public Mixer getMixer(Mixer.Info info) { return new SilentMixer(); }
	}

	// The mixer: each line it hands out is a new instance.
	public Mixer.Info getMixerInfo() { return MIXER; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
	public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
	public Line getLine(Line.Info info) { return new SilentMixer(); }
	public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
	public void unsynchronize(Line[] lines) {}
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

	// The line.
	public void open(AudioFormat format, int bufferSize) { this.format = format; this.bufferSize = bufferSize; open = true; }
	public void open(AudioFormat format) { open(format, (int) format.getFrameRate() * format.getFrameSize() / 2); }
	public void open() { open = true; }
	public void close() { open = running = false; }
	public boolean isOpen() { return open; }
	public void start() { running = true; }
	public void stop() { running = false; }
	public boolean isRunning() { return running; }
	public boolean isActive() { return running; }
	public void drain() {}
	public void flush() {}
	public AudioFormat getFormat() { return format; }
	public int getBufferSize() { return bufferSize; }
	public int available() { return bufferSize; }
	public int getFramePosition() { return 0; }
	public long getLongFramePosition() { return 0; }
	public long getMicrosecondPosition() { return 0; }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	public Line.Info getLineInfo() { return LINE; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { throw new IllegalArgumentException(control + " is not supported"); }
	public void addLineListener(LineListener listener) {}
	public void removeLineListener(LineListener listener) {}

	/** Waits as long as the bytes would take to play, then discards them. */
	public int write(byte[] b, int off, int len) {
		try {
			long nanos = (long) (1e9 * (len / format.getFrameSize()) / format.getFrameRate());
			Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return len;
	}
}
