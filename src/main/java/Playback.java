/*
 * Streams vr.ais to an output line on a fresh thread, first rewinding it with reset() to its mark
 * so the same recording can play again. stop() sets a flag and stops and flushes the line, which
 * ends the copy loop. Only a run that ends without stop() fires the listeners, through the event
 * queue.
 */
import java.awt.AWTEventMulticaster;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the recorder's ais from its mark on the default output line, on its own thread. When the
 * audio runs out by itself, or cannot be played, the listeners get an ActionEvent from this object.
 */
public class Playback implements Runnable {

  private ViewRecorder vr;
  private SourceDataLine line;
  private ActionListener listener = null;
  private volatile boolean stopped = false;

  public Playback(ViewRecorder vr) {
    this.vr = vr;
  }

  public void addActionListener(ActionListener l) {
    // The multicaster chains the listeners, so every one that is added is called.
    listener = AWTEventMulticaster.add(listener, l);
  }

  public void start() {
    new Thread(this).start();
  }

  public void run() {
    AudioInputStream ais = vr.ais;
    try {
      ais.reset();
      line = AudioSystem.getSourceDataLine(ais.getFormat());
      line.open(ais.getFormat());
      line.start();
      byte[] buf = new byte[line.getBufferSize() / 4];
      int n;
      while (!stopped && (n = ais.read(buf, 0, buf.length)) > 0) line.write(buf, 0, n);
      // drain lets the queued bytes finish playing before close; after stop() it is skipped, since
      // flush has already dropped them.
      if (!stopped) line.drain();
    }
    catch (Exception e) { System.out.println("Playback: " + e); }
    if (line != null) line.close();
    if (stopped || listener == null) return;
    // delivered on the event thread, after any action that is still starting this run
    final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Stop");
    EventQueue.invokeLater(new Runnable() {
      public void run() { listener.actionPerformed(evt); }
    });
  }

  /** Ends the playback at once; the listeners are not told. */
  public void stop() {
    stopped = true;
    if (line != null) {
      line.stop();
      line.flush();
    }
  }
}
