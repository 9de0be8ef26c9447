/*
 * Records audio from the default capture line into memory on a background thread, then turns it
 * into the recorder's replayable ais. start() launches run(), which copies line reads into data
 * until stop() sets the flag and stops the line. stop() joins the thread before it reads the
 * bytes, so data is never read while still being written, and start() must come first or thread is
 * null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the page audio from the default capture line, in the recorder's iaf format, on its own
 * thread from start() until stop().
 */
public class Capture implements Runnable {

  private ViewRecorder vr;
  private TargetDataLine line;
  private Thread thread;
  private ByteArrayOutputStream data = new ByteArrayOutputStream();
  private volatile boolean stopped = false;

  public Capture(ViewRecorder vr) {
    this.vr = vr;
  }

  public void start() {
    thread = new Thread(this);
    thread.start();
  }

  public void run() {
    try {
      line = AudioSystem.getTargetDataLine(vr.iaf);
      line.open(vr.iaf);
      line.start();
      byte[] buf = new byte[line.getBufferSize() / 4];
      int n;
      while (!stopped && (n = line.read(buf, 0, buf.length)) >= 0) data.write(buf, 0, n);
    }
    catch (Exception e) { System.out.println("Capture: " + e); }
    if (line != null) line.close();
  }

  /**
   * Ends the recording and hands it to the recorder as its ais, marked at its start.
   */
  public void stop() {
    stopped = true;
    if (line != null) line.stop();
    try { thread.join(); }
    catch (InterruptedException e) { System.out.println(e); }
    byte[] b = data.toByteArray();
    int frameSize = vr.iaf.getFrameSize();
    // The frame count is bytes over frame size; for example, 32000 bytes of 2-byte frames gives
    // 16000 frames.
    vr.ais = new AudioInputStream(new ByteArrayInputStream(b), vr.iaf, b.length / frameSize);
    vr.ais.mark(b.length);
    // The duration is truncated to whole seconds, so 1.9 seconds shows as 1 sec.
    vr.duration = (int) (vr.ais.getFrameLength() / vr.iaf.getFrameRate());
    vr.lengthLabel.setText("  " + vr.duration + " sec");
  }
}
