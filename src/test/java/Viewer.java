/*
 * A test client: a socket with a ten-second read timeout, a line reader and an auto-flushing
 * writer. Each send goes out at once, and a reply that never comes fails with a timeout instead of
 * blocking the test.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A line client of the ViewServer, standing in for the lesson viewer in the tests.
 */
class Viewer {

  Socket socket;
  BufferedReader in;
  PrintWriter out;

  /** Connects and reads the greeting. */
  Viewer(int port) throws IOException {
    socket = new Socket("localhost", port);
    socket.setSoTimeout(10000);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    out = new PrintWriter(socket.getOutputStream(), true);
    // Reading the server's greeting first keeps later reads in step with the replies.
    if (!read().startsWith("Greetings:")) throw new IOException("no greeting");
  }

  void send(String msg) { out.println(msg); }

  String read() throws IOException { return in.readLine(); }

  /** Skips lines up to the first that starts with prefix. */
  String readUntil(String prefix) throws IOException {
    String line;
    // The loop ends only on a match or by failing, on a timeout or on a null line at end of
    // stream.
    while (!(line = read()).startsWith(prefix)) { }
    return line;
  }

  /** The next line within ms milliseconds, or null. */
  String poll(int ms) throws IOException {
    // The finally restores the ten-second timeout for later reads.
    socket.setSoTimeout(ms);
    try { return read(); }
    catch (SocketTimeoutException e) { return null; }
    finally { socket.setSoTimeout(10000); }
  }

  void close() throws IOException { socket.close(); }

  /** Starts ViewServer.main on port in a daemon thread; returns once it takes clients. */
  static void startServer(int port) throws Exception {
    Thread t = new Thread(() -> ViewServer.main(new String[] { "" + port }));
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 100; i++) {
      // A connection that receives its greeting shows the server is taking clients; a refused one
      // is retried every 100 ms, for about ten seconds in all.
      try { new Viewer(port).close(); return; }
      catch (IOException e) { Thread.sleep(100); }
    }
    throw new IOException("no server on port " + port);
  }
}
