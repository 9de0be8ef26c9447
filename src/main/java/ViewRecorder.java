/*
 * Runs a small AWT window that records or plays back the audio and annotation commands for the
 * page a VISITview client currently shows, keeping them per page as a .au file and a .ant text
 * file in an autoplay directory. main asks for the client's batch file, finds the HTML file it
 * starts, reads that file's group parameter and builds the window, whose constructor opens a
 * TalkThread to localhost port 44444 and asks to join. Incoming messages reach handleMessage: a
 * Load: message selects the page's file root and loads existing files, and drawing messages are
 * timestamped into commands by record. actionPerformed drives Start/Stop, Save and Quit. The
 * audHasBeenModified and antHasBeenModified flags decide when Save is offered and when quitting or
 * changing page needs confirmation.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JOptionPane;

/**
 *  "Recorder".  This module uses Sockets to communicate with the
 *  VISITview client process.  It senses the current page that is occupying
 *  the viewframe and records the page audio plus the annotation work.
 */
public class ViewRecorder extends Frame 
	implements ActionListener, ViewParent {

  /**
   * Single button that toggles between Start and Stop; its background turns red while recording.
   */
  Button startstop;
  boolean isRunning = false;
  boolean isRecordingAudio = false;
  boolean isRecordingAnnot = false;
  boolean hasAudio = false;
  boolean hasAnnot = false;
  /**
   * Set when a Stop ends a recording and cleared by a successful Save or an accepted page change;
   * while either is set, Save is red and both Quit and a new page ask for confirmation.
   */
  boolean audHasBeenModified = false;
  boolean antHasBeenModified = false;

  Button save, quit, load;

  /**
   * Audio is held in memory as 16-bit signed big-endian mono PCM at 8 kHz and written to disk as
   * 8-bit mu-law (xaf).
   */
  AudioFormat iaf;
  AudioFormat xaf;
  AudioFormat iaf8;
  /**
   * Current page audio as a 16-bit stream, marked at its start so that writeFile can rewind it and
   * re-encode it.
   */
  AudioInputStream ais;
  Capture cap;
  Playback pl;
  PlaybackAnnot plannot;

  Label lengthLabel;
  int duration = 0;

  Color buttonBack;
  /**
   * Last accepted Load: message; each new annotation recording starts with it as the entry
   * 1@message.
   */
  String pageLoad = null;
  String directory = null;
  /**
   * Base name of the page files, such as page30 for the title '30. ...'; .au and .ant are appended
   * to it.
   */
  String fileroot = null;
  String previousFile = "none";
  Date startDate;
  /**
   * Annotation lines of the form time@message, with time in milliseconds since startDate; filled
   * by record or readFile, written by writeFile and handed to PlaybackAnnot.
   */
  Vector commands = null;

  TextField pagelabel;
  Checkbox audioRecord;
  Checkbox audioPlayback;
  Checkbox annotRecord;
  Checkbox annotPlayback;
  /**
   * Each group makes its Record and Playback boxes exclusive, so a stream whose Record box is
   * unselected is played back on Start.
   */
  CheckboxGroup audioGroup;
  CheckboxGroup annotGroup;

  TalkThread talk = null;
  String groupName;

  public ViewRecorder(String dir, String gname) {
    super();
    // LAYOUT
    setTitle("VISITview Lesson Recorder v1.0");
    setFont(new Font("sansserif", Font.PLAIN, 12));

    pagelabel = new TextField(20);
    pagelabel.setEditable(false);
    pagelabel.setText("30. Comparison of GOES sounder");
    isRunning = false;
    buttonBack = Color.lightGray;

    startstop = new Button("Start");
    startstop.setBackground(buttonBack);
    startstop.addActionListener( this );

    save = new Button("Save");
    save.setBackground(buttonBack);
    save.addActionListener( this );
    save.setEnabled(false);

    quit = new Button("Quit");
    quit.setBackground(buttonBack);
    quit.addActionListener( this );

    load = new Button("Load");
    load.setBackground(buttonBack);
    load.addActionListener( this );


    audioGroup = new CheckboxGroup();
    annotGroup = new CheckboxGroup();
    audioRecord = new Checkbox("Audio", audioGroup, false);
    audioPlayback = new Checkbox("Audio", audioGroup, false);
    annotRecord = new Checkbox("Annotation", annotGroup, false);
    annotPlayback = new Checkbox("Annotation", annotGroup, false);

    Container pagePanel = new Panel();
    pagePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
    pagePanel.add(new Label("Page", Label.RIGHT));
    pagePanel.add(pagelabel);

    Container lengthPanel = new Panel();
    lengthPanel.setLayout(new FlowLayout() );
    lengthLabel = new Label(" --- sec", Label.RIGHT);
    lengthPanel.add(lengthLabel);

    Container recordPanel = new Panel();
    recordPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
    recordPanel.add( new Label ("Record >>>> ", Label.CENTER) );
    recordPanel.add(audioRecord);
    recordPanel.add(annotRecord);

    Container playbackPanel = new Panel();
    playbackPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
    playbackPanel.add( new Label ("Playback >>>> ", Label.CENTER) );
    playbackPanel.add(audioPlayback);
    playbackPanel.add(annotPlayback);

    Container startPanel = new Panel();
    startPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2));
    startPanel.add (startstop);

    Container savePanel = new Panel();
    savePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 2) );
    savePanel.add (save);

    Container quitPanel = new Panel();
    quitPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 2) );
    quitPanel.add (quit);

    Container topPanel = new Panel();
    topPanel.setLayout(new BorderLayout() );
    topPanel.add ("West", pagePanel);
    topPanel.add ("East", lengthPanel);

    Container middlePanel = new Panel();
    middlePanel.setLayout(new BorderLayout(10, 1) );
    middlePanel.add ("North", recordPanel);
    middlePanel.add ("South", playbackPanel);

    Container bottomPanel = new Panel();
    bottomPanel.setLayout(new BorderLayout(10, 1) );
    bottomPanel.add("West", startPanel);
    bottomPanel.add("Center", savePanel);
    bottomPanel.add("East", quitPanel);


    setLayout(new BorderLayout(1,1) );
    add("North", topPanel);
    add("Center", middlePanel);
    add("South", bottomPanel);

    resize(300, 150);
    show();

    // The 16-bit format is the one readFile converts into; xaf is the on-disk encoding used by
    // writeFile.
    iaf = new AudioFormat(8000f, 16, 1, true, true);
    iaf8 = new AudioFormat(8000f, 8, 1, true, true);
    // set destination to be U-LAW at 8kHz 8-bit
    xaf = new AudioFormat(AudioFormat.Encoding.ULAW,
	8000f, 8, 1, 1, 8000f, true);

    groupName = gname;
    directory = dir;
    try {
      // Without the local client connection nothing can be recorded, so any failure here ends the
      // program with status 1.
      talk = new TalkThread(this,"localhost",44444);
      talk.start();
      // message that will ask nicely to join group:
      talk.send("Hello:false");
    }
    catch(Exception e) {
      talk = null;
      System.out.println(e);
      System.exit(1);
    }
  }


  /**
   * Loads page fr from dir: the .au audio is converted to 16-bit PCM and marked, its length fills
   * the label, and each line of the .ant file becomes an entry of a new commands Vector. Errors
   * are only printed.
   */
  void readFile (String dir, String fr) {
    // try to read the named file
    try {
      // Closes the previous page's stream before it is replaced.
      if (ais != null) ais.close();
      ais = AudioSystem.getAudioInputStream( iaf,
	AudioSystem.getAudioInputStream( new File(dir, fr+".au") ));
      // The mark limit of 30,000,000 bytes covers about 31 minutes of 16-bit mono at 8 kHz (16,000
      // bytes per second); reading further than that may make a later reset fail.
      ais.mark(30000000);
      // show duration in seconds:
      duration = (int) (ais.getFrameLength() / ais.getFormat().getFrameRate() );
      lengthLabel.setText("  "+ duration + " sec");

      // If the .ant file is missing, the audio stays loaded and commands keeps its earlier
      // contents.
      BufferedReader rd = new BufferedReader( new FileReader( new File(dir, fr+".ant") ));
      commands = new Vector();
      String line;
      while ( (line = rd.readLine()) != null) commands.addElement(line);
      rd.close();
    }
    catch (Exception e) { System.out.println("Error reading file:"+e);}
  }

  /** Returns false when a file could not be written, so that its changes stay unsaved. */
  boolean writeFile (String dir, String fr) {
    // try to write the named file
    int nswritten = -1;
    boolean ok = true;

    // convert to 8-bit U-LAW
    if (audHasBeenModified) {
      // The mu-law converter reads ais from its current position, so the stream must be rewound to
      // its mark first; if it can't be, nothing is written.
      try {
	// must reset the original 16-bit stream to the begin mark
	ais.reset();
      }
      catch (Exception e) {
	System.out.println(" Reset stream:"+e);
	return false;
      }
      File saveto = new File(dir, fr+".au");
      // Encodes on the fly while AudioSystem.write reads, turning 16-bit samples into 8-bit
      // mu-law.
      AudioInputStream x_ais = AudioSystem.getAudioInputStream( xaf, ais);

      try {
	nswritten = AudioSystem.write(x_ais, AudioFileFormat.Type.AU, saveto);
      }
      catch (Exception e) {
	System.out.println("Writing AU file: "+e);
	ok = false;
      }
      // Prints -1 when the write failed.
      System.out.println("Audio wrote "+nswritten +" bytes");
    }
    if (antHasBeenModified) {
      BufferedWriter of = null;
      try {
	File saveto = new File(dir, fr+".ant");
	of = new BufferedWriter( new FileWriter( saveto ) );
	// One command per line, the same layout readFile reads back.
	for (int i=0; i<commands.size(); i++) {
	  String text = (String) commands.elementAt(i);
	  of.write(text, 0, text.length() );
	  of.newLine();
	}
	of.flush();
	of.close();
      }
      catch (Exception e) {
	System.out.println("while writing: "+e);
	ok = false;
	// Closes the writer after a failure; a failed close is ignored.
	try { if (of != null) of.close(); } catch (IOException x) {}
      }
      System.out.println("Annotation wrote "+commands.size() + " commands");
    }
    return ok;
  }

  /**
   * Handles every button press. It also handles events from pl, which are treated like a Stop
   * press when a session is running. After any action, the modified flags decide the Save button
   * state and the playback selection.
   */
  public void actionPerformed( ActionEvent evt ) {
    Object dest = evt.getSource();

    if (dest.equals(startstop) || dest.equals(pl) ) {
      // the ACTION is to start/stop AUDIO play/rec and/or ANNOT play/rec
      if (isRunning) {
	startstop.setLabel ("Start");
	// Stopping: an audio recording ends capture and marks new audio; otherwise audio playback
	// stops, with a beep when only annotations were being recorded.
	if (isRecordingAudio) {
	  if (cap != null) cap.stop();
	  isRecordingAudio = false;
	  audHasBeenModified = true; // signal that there is new audio data
	}
	else {
	  if (pl != null) pl.stop();
	  if (isRecordingAnnot) System.out.print( "\007" ); // a beep!
	}
	// An annotation recording ends and marks its commands as new; otherwise annotation playback is
	// stopped.
	if (isRecordingAnnot) {
	  isRecordingAnnot = false;
	  antHasBeenModified = true; // signal that there are new commands
	}
	else {
	  if (plannot != null) plannot.stop();
	}

	isRunning = false;
	quit.setEnabled(true);
      }
      else if (evt.getSource().equals(startstop) ) {
	// a new START
	isRunning = true;
	// Start: each stream records if its Record box is selected and otherwise plays back what is
	// loaded.
	if (audioRecord.getState() ) {
	  isRecordingAudio = true;
	  audHasBeenModified = false;
	  cap = new Capture(this);
	  cap.start();
	  startstop.setBackground(Color.red);
	  lengthLabel.setText(" --- sec");
	}
	else {
	  // playback ONLY !!!
	  isRecordingAudio = false;
	  // Registering this listener lets an event from pl end the session through the branch above.
	  pl = new Playback(this);
	  pl.addActionListener(this);
	  pl.start();
	}
	if (annotRecord.getState() ) {
	  // initialize a Vector to hold outgoing commands:
	  startDate = new Date();
	  commands = new Vector();
	  // The current page load is stored at time 1, so the recording begins on its page.
	  if (pageLoad != null) commands.addElement("1@" + pageLoad);
	  startstop.setBackground(Color.red);
	  isRecordingAnnot = true;
	  antHasBeenModified = false;
	}
	else {
	  // playback ONLY !!!
	  isRecordingAnnot = false;
	  plannot = new PlaybackAnnot(this, commands);
	  plannot.start();
	}
	// Quit stays disabled until Stop, so a running capture or playback can't be left by quitting.
	quit.setEnabled(false);
	startstop.setLabel("Stop");
      }
    }
    else if (evt.getSource().equals(save) ) {
      // The flags are cleared only when writeFile succeeds, so after a failed write Save stays red
      // and the data can be saved again.
      if (writeFile(directory, fileroot)) {
        audHasBeenModified = false;
        antHasBeenModified = false;
        save.setEnabled(false);
        save.setBackground(buttonBack);
      }
    }
    else if (evt.getSource().equals(quit) ) {
      boolean go = true;
      // Unsaved changes need a Yes before exiting; No keeps the program running.
      if (audHasBeenModified || antHasBeenModified) {
	if (JOptionPane.showConfirmDialog(null,
		"You have not Saved your changes!!\nClick 'Yes' to quit anyway.",
		"VISITview Recorder: Data not saved!",
		 JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
	  go = false;
	}
      }
      if (go) {
        // Tells the client to drop this member before the process exits.
        talk.send("RemoveMe:");
        talk.stop();
	talk = null;
	System.exit(0);
      }
    }
    // Runs after every action. After a Save that wrote its files both flags are false, so Save
    // turns grey again.
    if (audHasBeenModified || antHasBeenModified) {
      startstop.setBackground(buttonBack);
      save.setEnabled(true);
      save.setBackground(Color.red);
      // the new audio/text are ready for playback;
      // select PlayBack state.
      audioPlayback.setEnabled(true);
      annotPlayback.setEnabled(true);
      // Selecting Playback in both groups makes the next Start replay what was just recorded.
      audioGroup.setSelectedCheckbox(audioPlayback);
      annotGroup.setSelectedCheckbox(annotPlayback);
    }
    else {
      save.setEnabled(false);
      save.setBackground(buttonBack);
    }

  }


  /*****************************************************************
  *  SERVER support
  *****************************************************************/

  public synchronized void handleMessage (String msg) {
    int iat;
    boolean go;

    // Dispatches on the message prefix. Drawing and page messages go to record, which ignores them
    // unless an annotation recording is running, and anything not listed is printed as
    // unrecognized.
    if (msg.startsWith("Greetings:")) {
      // at this point it does nothing
    }
    else if (msg.startsWith ("CurrentGroups:")) {
      // Answers the group list with this recorder's group name prefixed by @.
      talk.send("GroupName:@"+groupName);
    }
    else if (msg.startsWith("Status:") ||
	 msg.startsWith("Chat:") || msg.startsWith("Quiz:") ||
	 msg.startsWith("Discuss:") || msg.startsWith("Response:") ) {
      // these are ignored
    }
    // all these are for recording the annotations:
    else if (msg.startsWith("Erase:") ) record(msg);
    else if (msg.startsWith("Cursor:") ) record(msg);
    else if (msg.startsWith("Zoom:") ) record(msg);
    else if (msg.startsWith("UserColorDraw:") ) record(msg);
    else if (msg.startsWith("UserText:") ) record(msg);
    else if (msg.startsWith("Enhance:") ) record(msg);
    else if (msg.startsWith("Looping:") ) record(msg);
    else if (msg.startsWith("Message:") ) record(msg);
    else if (msg.startsWith("Frame:") ) record(msg);
    else if (msg.startsWith("Fade:") ) record(msg);
    else if (msg.startsWith("OverlayToggle:") ) record(msg);
    else if (msg.startsWith("Load:")) {
      // Load is recorded first, so during an annotation recording the page change becomes a timed
      // command; DoneLoad is sent in every case.
      record(msg);
      talk.send("DoneLoad");
      // Pages only switch while stopped; during a run the file root stays fixed.
      if (!isRunning) {
        go = true;
        if (audHasBeenModified || antHasBeenModified) {
          if (JOptionPane.showConfirmDialog(null,
		"You have not Saved your changes. Moving to\n a new page will overwrite them!!\n Click 'Yes' to overwrite.",
		"VISITview Recorder: Loading new page",
		 JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
	    go = false;
          }
	}
	if (go) {
	  pageLoad = msg;
	  // the page title is the quoted text after the 8th token
	  StringTokenizer st = new StringTokenizer(msg, " ");
	  for (int i=0; i<8; i++) st.nextToken();
	  st.nextToken("'");
	  String title = st.nextToken("'");
	  pagelabel.setText(title);
	  iat = title.indexOf(".");
	  // Falls back to the first space; a title with no separator, or one starting with it, gives
	  // pagexx.
	  if (iat < 0) iat = title.indexOf(" ");
	  if (iat > 0) fileroot = "page"+ title.substring(0,iat);
	  else fileroot = "pagexx";
	  // A root whose .au path would leave the directory, such as one taken from a title containing
	  // path separators, is replaced by pagexx.
	  if (!isInDirectory(fileroot)) fileroot = "pagexx";

	  if (!(directory + fileroot).equals(previousFile) ) {
	    // An existing .au file means the page is loaded for playback; otherwise recording is
	    // preselected and the playback boxes are disabled.
	    if (new File(directory, fileroot + ".au" ).exists ()) {
	      readFile(directory, fileroot);
	      audioPlayback.setEnabled(true);
	      annotPlayback.setEnabled(true);
	      audioGroup.setSelectedCheckbox(audioPlayback);
	      annotGroup.setSelectedCheckbox(annotPlayback);
	    }
	    else {
	      audioGroup.setSelectedCheckbox(audioRecord);
	      annotGroup.setSelectedCheckbox(annotRecord);
	      audioPlayback.setEnabled(false);
	      annotPlayback.setEnabled(false);
	      lengthLabel.setText(" --- sec");
	    }
	  }
	  // Accepting a page discards the unsaved-change flags, which the dialog above has already
	  // confirmed.
	  save.setEnabled(false);
	  audHasBeenModified = false;
	  antHasBeenModified = false;
	  save.setBackground(buttonBack);
        }
      }
    }
    else System.out.println("Unrecognized function:" + msg);
  }

  /**
   * Compares the canonical parent of root.au with the canonical directory, so a root such as ../x
   * gives false; an I/O error also gives false.
   */
  private boolean isInDirectory(String root) {
    try {
      File f = new File(directory, root + ".au").getCanonicalFile();
      File base = new File(directory, ".").getCanonicalFile();
      return base.equals(f.getParentFile());
    }
    catch (IOException e) { return false; }
  }

  /**
   * Stores command with its offset from startDate, but only while an annotation recording runs;
   * for example, a Cursor: message 2500 ms after Start is stored as 2500@Cursor:....
   */
  void record (String command) {
    long itime;
    if (!isRunning) return;
    if (!isRecordingAnnot) return;
    Date atime = new Date();
    itime = atime.getTime() - startDate.getTime();
    commands.addElement(itime+"@"+command);
    return;
  }

  /**
   * The status text is only printed to standard output; setMessageImage ignores its argument.
   */
  public void showStatus(String s) {
      System.out.println("Status="+s );
  }

  public void setMessageImage(String s) {}


  /**
   * Asks for the batch file that starts the client, creates autoplay beside it for the page files,
   * then reads the group parameter from the HTML file named in the batch file.
   */
  public static void main( String args[] ) {

    Frame f = new Frame();
    FileDialog fd = new FileDialog(f,"Please locate the 'visitlocal.bat' file...", FileDialog.LOAD);

    fd.setFile("*.bat");
    fd.show();

    String dir = fd.getDirectory();
    String name = fd.getFile();

    // If the dialog is cancelled, dir is null and autoplay is resolved against the current
    // directory; the null group check below then exits.
    File a = new File(dir, "autoplay");
    if (!a.exists() ) a.mkdir();

    String bdir = a.toString();

    // find the HTML file name started by the batch file
    // that we found in the fd.getDirectory()
    String hname = null;
    String group = null;
    if (dir != null && name != null) {
      File vl =new File(dir, name );
        try {
          BufferedReader br = new BufferedReader (new FileReader(vl) );
          String line;
          while ( (line=br.readLine()) != null) {
            // Only an occurrence after the line's first character counts; the token after
            // VisitFrame is the HTML file name, so '... VisitFrame lesson.html ...' gives
            // lesson.html.
            int iat = line.indexOf("VisitFrame");
            if (iat > 0) {
              StringTokenizer tok = new StringTokenizer(line.substring(iat), " ");
              tok.nextToken();
              hname = tok.nextToken();
              break;
            }
          }
          if (hname == null) {
	    System.out.println("Cannot find HTML filename");
	    JOptionPane.showMessageDialog(null,
		"Cannot find the HTML filename...",
		"VISITview Recorder: error", JOptionPane.ERROR_MESSAGE);
	    System.exit(1);
	  }
          br.close();
          vl = new File(dir, hname);
          FileInputStream fis = new FileInputStream(vl);
          DoHTML html = new DoHTML(fis, false);
	  group = html.getParam("group");
          fis.close();
        }
        catch (Exception ee) {  System.out.println(ee); System.exit(1); }

    }
    // Without a group there is nothing to join, so the program stops with an error dialog.
    if (group == null) {
      JOptionPane.showMessageDialog(null,
		"Cannot find the 'group' name...", "VISITview Recorder: error",
		JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    f.dispose();

    new ViewRecorder(bdir, group);
  }
}
