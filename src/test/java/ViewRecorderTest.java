/*
 * Drives a ViewRecorder against a ViewServer started once for the class, with Viewer sockets as
 * the lesson viewers and button clicks run through actionPerformed on the event thread. Helpers
 * poll for up to ten seconds for a window, a group member or a condition, write silent AU pages
 * with their .ant files into a temporary folder, and detect playback by finding a Playback frame
 * in any thread's stack. The tests cover choosing a page's files, recording and saving, timed
 * playback and stopping it, the quit prompt, and the HTML parameter reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the recorder's window (it needs a display) and its sound (the null sink) against a server on
 * port 44444, where the recorder looks for it, with a Viewer as the lesson viewer.
 */
public class ViewRecorderTest {

  /**
   * This is the Load a viewer sends for page 30; the saved annotation file must begin with it at 1
   * ms.
   */
  static final String LOAD30 = "Load:a b c d e f g h '30. Comparison of GOES sounder'";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startServer() throws Exception {
    Viewer.startServer(44444);
  }

  /**
   * On the event thread: a dispose from another thread can wait for ever, when the event thread
   * disposes the same window (a dialog's shared owner) and drops the waiting call.
   */
  @After
  public void closeWindows() throws Exception {
    EventQueue.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  static void waitFor(BooleanSupplier done) throws Exception {
    // Polls every 100 ms for at most 100 tries, about ten seconds, then asserts, so a timeout
    // fails the test instead of hanging.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(done.getAsBoolean());
  }

  static Window showing(Class kind) throws Exception {
    // A one-element array lets the lambda store its result; the last showing match wins.
    Window[] found = new Window[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) if (kind.isInstance(w) && w.isShowing()) found[0] = w;
      return found[0] != null;
    });
    return found[0];
  }

  /** A viewer that joins the group by its plain name once the recorder is in @group. */
  static Viewer viewerOf(String group) throws Exception {
    Viewer v = new Viewer(44444);
    waitFor(() -> {
      // Retries until some member's status names @group, meaning the recorder has joined; a read
      // that times out counts as not yet.
      try { v.send("CompleteStatus:@" + group); return v.read().contains("@" + group); }
      catch (Exception e) { return false; }
    });
    v.send("GroupName:" + group);
    return v;
  }

  /** The viewer loads the page; returns once the recorder has handled the Load. */
  static void load(Viewer v, ViewRecorder vr, String title) throws Exception {
    v.send("Load:a b c d e f g h '" + title + "'");
    // the Status follows the DoneLoad that handleMessage sends while it holds the recorder
    v.readUntil("Status:");
    // The empty block on vr returns only once the recorder has released its lock, so its fields
    // are settled before the asserts.
    synchronized (vr) { }
  }

  static void click(ViewRecorder vr, Button b) throws Exception {
    // Runs the handler on the event thread and waits for it to return.
    EventQueue.invokeAndWait(() -> vr.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "")));
  }

  /** A silent page audio of the given seconds, and its annotation file. */
  static void page(File dir, String root, int seconds, String... ant) throws Exception {
    // At 8000 Hz, 16-bit mono, a frame is 2 bytes, so one second is 16000 bytes; 2 seconds gives
    // 32000 zero bytes and 16000 frames.
    AudioFormat f = new AudioFormat(8000f, 16, 1, true, true);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000 * seconds]), f,
        8000 * seconds), AudioFileFormat.Type.AU, new File(dir, root + ".au"));
    Files.write(new File(dir, root + ".ant").toPath(), Arrays.asList(ant));
  }

  static boolean playing() {
    // Any live thread with a Playback frame on its stack counts as audio still playing.
    for (StackTraceElement[] s : Thread.getAllStackTraces().values())
      for (StackTraceElement e : s) if (e.getClassName().equals("Playback")) return true;
    return false;
  }

  @Test
  public void mainReadsTheLessonAndJoinsItsGroup() throws Exception {
    File dir = tmp.getRoot();
    for (String name : new String[] { "visitlocal.bat", "lesson.html" })
      Files.copy(new File("stubs/lesson", name).toPath(), new File(dir, name).toPath());
    new Thread(() -> ViewRecorder.main(new String[0])).start();
    FileDialog fd = (FileDialog) showing(FileDialog.class);
    fd.setDirectory(dir.getPath());
    fd.setFile("visitlocal.bat");
    // Hiding the modal dialog ends its show() in main, with the folder and file already set as if
    // the user had chosen them.
    fd.setVisible(false);
    showing(ViewRecorder.class);
    assertTrue(new File(dir, "autoplay").isDirectory());
    Viewer v = viewerOf("demo");
    v.send("CompleteStatus:@demo");
    // Each member's status holds one " @demo ", so the recorder and this viewer split the reply
    // into three parts.
    assertEquals(3, v.read().split(" @demo ").length);
  }

  @Test
  public void loadChoosesThePageFiles() throws Exception {
    File dir = tmp.getRoot();
    // Only page31 has files, so page 30 opens ready to record and page 31 opens ready to play.
    page(dir, "page31", 2, "1@Load:x", "500@Cursor:1 2");
    ViewRecorder vr = new ViewRecorder(dir.getPath(), "fx");
    Viewer v = viewerOf("fx");
    load(v, vr, "30. Comparison of GOES sounder");
    assertEquals("30. Comparison of GOES sounder", vr.pagelabel.getText());
    assertEquals("page30", vr.fileroot);
    assertTrue(vr.audioRecord.getState() && vr.annotRecord.getState());
    assertFalse(vr.audioPlayback.isEnabled());
    load(v, vr, "31. Saved");
    assertTrue(vr.audioPlayback.getState() && vr.annotPlayback.getState());
    // Two seconds at 8000 frames a second reads back as 2 sec.
    assertEquals("  2 sec", vr.lengthLabel.getText());
    assertEquals(Arrays.asList("1@Load:x", "500@Cursor:1 2"), vr.commands);
    load(v, vr, "../x. Outside");
    // The title's path signs do not reach the file name.
    assertEquals("pagexx", vr.fileroot);
  }

  @Test
  public void recordsAudioAndAnnotationsAndSavesThem() throws Exception {
    File dir = tmp.getRoot();
    ViewRecorder vr = new ViewRecorder(dir.getPath(), "sx");
    Viewer v = viewerOf("sx");
    load(v, vr, "30. Comparison of GOES sounder");
    click(vr, vr.startstop);
    v.send("Cursor:100 200");
    // This Chat comes during recording, but the saved file below must not contain it.
    v.send("Chat:not kept");
    Thread.sleep(500);
    v.send("UserColorDraw:red 1 2");
    Thread.sleep(3000);
    click(vr, vr.startstop);
    int seconds = vr.duration;
    assertTrue(seconds >= 1);
    assertEquals("  " + seconds + " sec", vr.lengthLabel.getText());
    // Once something is recorded, Save turns red and stays enabled until a write succeeds.
    assertEquals(Color.red, vr.save.getBackground());
    // a Save that can't write one of the files leaves the changes unsaved
    for (String name : new String[] { "page30.au", "page30.ant" }) {
      File blocked = new File(dir, name);
      blocked.delete();
      // A directory in place of the file makes its write fail.
      assertTrue(blocked.mkdir());
      click(vr, vr.save);
      assertTrue(name, vr.save.isEnabled());
      blocked.delete();
    }
    click(vr, vr.save);
    assertFalse(vr.save.isEnabled());
    List<String> ant = Files.readAllLines(new File(dir, "page30.ant").toPath());
    // The file holds the Load at 1 ms, the Cursor and the UserColorDraw, but not the Chat.
    assertEquals(3, ant.size());
    assertEquals("1@" + LOAD30, ant.get(0));
    assertTrue(ant.get(1).matches("\\d+@Cursor:100 200"));
    assertTrue(ant.get(2).matches("\\d+@UserColorDraw:red 1 2"));
    AudioFileFormat au = AudioSystem.getAudioFileFormat(new File(dir, "page30.au"));
    // The audio is saved as 8-bit u-law at 8000 Hz, so frames over 8000 give the seconds.
    assertEquals(AudioFormat.Encoding.ULAW, au.getFormat().getEncoding());
    assertEquals(8000f, au.getFormat().getSampleRate(), 0f);
    assertEquals(8, au.getFormat().getSampleSizeInBits());
    assertEquals(seconds, au.getFrameLength() / 8000);
    // Leaving page 30 and loading it again reads the saved files back, ready to play.
    load(v, vr, "31. Another");
    load(v, vr, "30. Comparison of GOES sounder");
    assertEquals("  " + seconds + " sec", vr.lengthLabel.getText());
    assertTrue(vr.audioPlayback.getState());
  }

  @Test
  public void playbackSendsTheAnnotationsInTimeAndEndsWithTheAudio() throws Exception {
    File dir = tmp.getRoot();
    // The Zoom at 7000 ms lies past the 2-second audio, so it must never be sent.
    page(dir, "page40", 2, "1@Load:a b c d e f g h '40. Forty'", "500@Cursor:5 5", "1000@Erase:",
        "7000@Zoom:after the audio");
    ViewRecorder vr = new ViewRecorder(dir.getPath(), "px");
    Viewer v = viewerOf("px");
    load(v, vr, "40. Forty");
    click(vr, vr.startstop);
    long t0 = System.currentTimeMillis();
    v.readUntil("Load:");
    long load = System.currentTimeMillis();
    v.readUntil("Cursor:5 5");
    long cursor = System.currentTimeMillis();
    v.readUntil("Erase:");
    long erase = System.currentTimeMillis();
    // The commands must follow their offsets: the Load within 300 ms, then two steps of 500 ms,
    // each within 150 ms.
    assertTrue(load - t0 < 300);
    assertEquals(500, cursor - load, 150);
    assertEquals(500, erase - cursor, 150);
    // Waits for the label to return to Start after the audio has run out by itself.
    waitFor(() -> vr.startstop.getLabel().equals("Start"));
    assertTrue(vr.quit.isEnabled());
    assertTrue(System.currentTimeMillis() - t0 < 7000);
    String line;
    // Reads until 7.5 s after the start, past the Zoom's 7000 ms, to show that the Zoom was cut
    // off with the audio.
    while ((line = v.poll((int) (t0 + 7500 - System.currentTimeMillis()))) != null)
      assertFalse(line, line.startsWith("Zoom:"));
  }

  @Test
  public void stopEndsBothPlaybacksAtOnce() throws Exception {
    File dir = tmp.getRoot();
    // Six seconds of audio and an Erase at 3000 ms are both still pending when the stop comes, at
    // about 1.3 s.
    page(dir, "page41", 6, "1@Load:a b c d e f g h '41. Long'", "300@Cursor:1 1", "3000@Erase:");
    ViewRecorder vr = new ViewRecorder(dir.getPath(), "tx");
    Viewer v = viewerOf("tx");
    load(v, vr, "41. Long");
    click(vr, vr.startstop);
    v.readUntil("Cursor:");
    Thread.sleep(1000);
    assertTrue(playing());
    click(vr, vr.startstop);
    Thread.sleep(500);
    assertFalse(playing());
    String line;
    while ((line = v.poll(3000)) != null) assertFalse(line, line.startsWith("Erase:"));
  }

  @Test
  public void quitWithUnsavedChangesAsksAndNoKeepsTheWindow() throws Exception {
    ViewRecorder vr = new ViewRecorder(tmp.getRoot().getPath(), "qx");
    Viewer v = viewerOf("qx");
    vr.antHasBeenModified = true;
    // invokeLater rather than invokeAndWait, because the modal dialog blocks the handler until it
    // is answered.
    EventQueue.invokeLater(() -> vr.actionPerformed(new ActionEvent(vr.quit, ActionEvent.ACTION_PERFORMED, "")));
    JDialog ask = (JDialog) showing(JDialog.class);
    assertTrue(ask.getTitle().contains("not saved"));
    // after the dialog's shown event, which clears the pane's value
    EventQueue.invokeAndWait(() -> { });
    EventQueue.invokeAndWait(() ->
        ((JOptionPane) ask.getContentPane().getComponent(0)).setValue(JOptionPane.NO_OPTION));
    waitFor(() -> !ask.isShowing());
    assertTrue(vr.isShowing());
    v.send("CompleteStatus:@qx");
    // There are still two members in @qx after No, so the recorder has not left its group.
    assertEquals(3, v.read().split(" @qx ").length);
  }

  @Test
  public void htmlParamsInAnyCaseQuotedOrNot() throws Exception {
    // Upper-case tags, single and double quotes, blanks around '=' and a trailing '/' must all
    // parse.
    String page = "<HTML><PARAM NAME=group VALUE='demo one'>\n<param name=\"speed\" value=3>"
        + "<Param Name = Size Value = \"big\" /></html>";
    DoHTML html = new DoHTML(new ByteArrayInputStream(page.getBytes()), false);
    assertEquals("demo one", html.getParam("group"));
    assertEquals("3", html.getParam("speed"));
    assertEquals("big", html.getParam("size"));
    assertNull(html.getParam("other"));
  }
}
