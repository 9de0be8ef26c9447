/*
 * Opens the socket in the constructor, then, run as a thread, passes each received line to
 * parent.handleMessage until the stream ends or fails, and reports either outcome through
 * showStatus. send() writes one flushed line and is synchronized so that concurrent senders' lines
 * never interleave.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * The client's link to the ViewServer: one text message a line, both ways. run() hands each
 * message that the server sends to the parent.
 */
public class TalkThread extends Thread {

  private ViewParent parent;
  private BufferedReader in;
  private BufferedWriter out;

  public TalkThread(ViewParent parent, String host, int port) throws IOException {
    this.parent = parent;
    // A failed connection surfaces as an IOException from the constructor, before any thread
    // starts.
    Socket socket = new Socket(host, port);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
  }

  public void run() {
    String msg;
    try {
      while ((msg = in.readLine()) != null) parent.handleMessage(msg);
      parent.showStatus("Connection closed by the server");
    }
    catch (IOException e) { parent.showStatus("Connection lost: " + e); }
  }

  public synchronized void send(String msg) {
    try {
      out.write(msg);
      out.newLine();
      out.flush();
    }
    catch (IOException e) { System.out.println("Send: " + e); }
  }
}
