/*
 * Sends each command at its offset from the start of run(), timing itself with wait() on this
 * object. Because wait releases the lock, stop(), which is synchronized on the same object, can
 * wake the wait at once and end the loop.
 */
import java.util.Vector;

/**
 * Replays recorded annotation commands, each "ms@command", to the server through the recorder's
 * talk, each at its time in milliseconds after start().
 */
public class PlaybackAnnot implements Runnable {

  private ViewRecorder vr;
  private Vector commands;
  private boolean stopped = false;

  public PlaybackAnnot(ViewRecorder vr, Vector commands) {
    this.vr = vr;
    this.commands = commands;
  }

  public void start() {
    new Thread(this).start();
  }

  public synchronized void run() {
    if (commands == null) return;
    long t0 = System.currentTimeMillis();
    try {
      for (int i = 0; i < commands.size(); i++) {
        String entry = (String) commands.elementAt(i);
        int iat = entry.indexOf("@");
        // For example, the entry "500@Cursor:5 5" goes out as "Cursor:5 5", 500 ms after t0.
        long at = t0 + Long.parseLong(entry.substring(0, iat));
        long now;
        while (!stopped && (now = System.currentTimeMillis()) < at) wait(at - now);
        if (stopped) return;
        vr.talk.send(entry.substring(iat + 1));
      }
    }
    catch (Exception e) { System.out.println("Annotation playback: " + e); }
  }

  /** Ends the replay; nothing more is sent. */
  public synchronized void stop() {
    stopped = true;
    notifyAll();
  }
}
