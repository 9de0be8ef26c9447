/**
 * What a TalkThread reports to: the window that owns the link to the server.
 */
public interface ViewParent {

  /** Called with each message, one line, that the server sends. */
  public void handleMessage(String msg);

  /**
   * Shows s to the user; TalkThread uses it to report a closed or lost connection.
   */
  public void showStatus(String s);

  public void setMessageImage(String s);
}
