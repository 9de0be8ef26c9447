/*
 * Serves one client socket. The constructor opens the line reader and writer, takes an id under
 * the class lock and starts run() on its own thread. run() dispatches each incoming line by its
 * prefix: listing groups, joining a group, load and status handling, or else relaying the line to
 * this client's group through the ViewServer. On RemoveMe, end of stream or a read error it leaves
 * the server and closes the socket. send() is synchronized so that lines from concurrent callers
 * never interleave.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * The server's side of one client: reads its messages, one a line, on its own thread, and acts on
 * them for the ViewServer.
 */
public class Connection implements Runnable {

  private static int nextId = 0;

  private Socket socket;
  private ViewServer vs;
  private BufferedReader in;
  private BufferedWriter out;
  private String myGroupName = " ";
  private String myHostName;
  private String lastLoad = null;
  private boolean loading = false;
  private int myId;

  public Connection(Socket socket, ViewServer vs) throws IOException {
    this.socket = socket;
    this.vs = vs;
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    myHostName = socket.getInetAddress().getHostName();
    // The class lock keeps ids unique across connections made at once; the first id is 1.
    synchronized (Connection.class) { myId = ++nextId; }
    new Thread(this).start();
  }

  public String getMyGroupName() { return myGroupName; }

  public int getMyId() { return myId; }

  public String getMyHostName() { return myHostName; }

  public String isLoading() { return loading ? "true" : "false"; }

  public String getLastLoadCommand() { return lastLoad; }

  public String getStatus() {
    // For example, ",3  somehost demo =true" for connection 3 in group demo while it is loading.
    return "," + myId + "  " + myHostName + " " + myGroupName + " =" + isLoading();
  }

  /**
   * Writes msg as one line. A Load sent to this client marks it loading until its DoneLoad.
   */
  public synchronized void send(String msg) {
    if (msg.startsWith("Load:")) {
      loading = true;
      lastLoad = msg;
    }
    try {
      out.write(msg);
      out.newLine();
      out.flush();
    }
    catch (IOException e) { System.out.println("Send to " + myHostName + ": " + e); }
  }

  public void run() {
    String msg;
    try {
      while ((msg = in.readLine()) != null) {
        if (msg.startsWith("RemoveMe:")) break;
        else if (msg.startsWith("Hello:")) send(vs.listGroups());
        else if (msg.startsWith("GroupName:")) {
          // substring(10) drops the ten characters of "GroupName:".
          String group = vs.matchGroupName(msg.substring(10));
          // looked up before joining, so that the page comes from a member already there
          String ld = vs.findLastLoad(group);
          myGroupName = group;
          if (ld != null) send(ld);
        }
        else if (msg.startsWith("DoneLoad")) {
          // This is cleared before the broadcast, so this member's own status already reads false
          // in it.
          loading = false;
          vs.broadcast("Status:", myGroupName);
        }
        else if (msg.startsWith("CompleteStatus:")) send(vs.completeStatus(msg.substring(15)));
        else vs.broadcast(msg, myGroupName);
      }
    }
    catch (IOException e) { System.out.println("Reading from " + myHostName + ": " + e); }
    // This is reached on every way out of the loop, so the server drops the connection before the
    // socket closes.
    vs.remove(this);
    try { socket.close(); }
    catch (IOException e) { System.out.println(e); }
  }
}
