/*
 * Tests the server's line protocol on a free port, with Viewer sockets as clients, and runs a
 * child JVM to check start-up failures. The tests cover the group list sent for Hello, hidden @
 * groups reached by their plain name, the last Load replayed to a late member, the Status that
 * follows DoneLoad, CompleteStatus, and dropping a member on RemoveMe or a closed socket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewServerTest {

  static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which is closed again so the server can bind it.
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    Viewer.startServer(port);
  }

  static Process server(String arg) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Runs ViewServer in its own JVM from the built classes, so that its exit code can be checked.
    return new ProcessBuilder(java, "-cp", "target/classes", "ViewServer", arg)
        .redirectErrorStream(true).start();
  }

  static Viewer join(String group) throws Exception {
    Viewer v = new Viewer(port);
    v.send("GroupName:" + group);
    return v;
  }

  @Test
  public void badOrBusyPortExits() throws Exception {
    Process p = server("abc");
    assertEquals(1, p.waitFor());
    assertTrue(new String(p.getInputStream().readAllBytes()).contains("invalid port number = abc"));
    // The in-process server already holds this port, so a second server exits with 1 as well.
    assertEquals(1, server("" + port).waitFor());
  }

  @Test
  public void helloListsVisibleGroupsOnce() throws Exception {
    Viewer a = join("hx"), b = join("hx"), c = join("@hidden");
    Viewer v = new Viewer(port);
    Thread.sleep(200);
    v.send("Hello:");
    String groups = v.read();
    assertTrue(groups, groups.startsWith("CurrentGroups:"));
    assertTrue(groups, groups.contains(",hx (2 members)"));
    // The two members of hx must make a single entry, not one entry per member.
    assertEquals(groups.indexOf(",hx "), groups.lastIndexOf(",hx "));
    assertTrue(groups, !groups.contains("hidden"));
    a.close(); b.close(); c.close(); v.close();
  }

  @Test
  public void plainNameJoinsHiddenGroupAndRelaysOnlyThere() throws Exception {
    Viewer rec = join("@rx"), other = join("rx2");
    Thread.sleep(200);
    Viewer viewer = join("rx");
    Thread.sleep(200);
    viewer.send("Cursor:1 2");
    // Both the sender and the @rx member get the relay, while rx2 is another group and gets
    // nothing.
    assertEquals("Cursor:1 2", rec.read());
    assertEquals("Cursor:1 2", viewer.read());
    assertNull(other.poll(300));
    rec.close(); other.close(); viewer.close();
  }

  @Test
  public void lateMemberGetsLastLoadAndDoneLoadSendsStatus() throws Exception {
    Viewer first = join("lx");
    Thread.sleep(200);
    String load = "Load:a b c d e f g h '7. Seven'";
    first.send(load);
    assertEquals(load, first.read());
    Viewer late = join("lx");
    assertEquals(load, late.read());
    late.send("DoneLoad");
    String status = late.read();
    // The first member got the Load but sent no DoneLoad, so it still loads; the late member,
    // after its DoneLoad, does not.
    assertTrue(status, status.matches("Status:,\\d+  \\S+ =true,\\d+  \\S+ =false"));
    assertEquals(status, first.read());
    first.close(); late.close();
  }

  @Test
  public void completeStatusListsMembers() throws Exception {
    Viewer a = join("cx"), b = join("cy");
    Thread.sleep(200);
    a.send("CompleteStatus:cx");
    String one = a.read();
    assertTrue(one, one.matches("CompleteStatus:,\\d+  \\S+ cx =false"));
    a.send("CompleteStatus:@ALLGROUPS");
    String all = a.read();
    assertTrue(all, all.contains(" cx =false") && all.contains(" cy =false"));
    a.close(); b.close();
  }

  @Test
  public void removedOrDroppedClientLeavesTheGroup() throws Exception {
    Viewer a = join("dx"), b = join("dx"), c = join("dx");
    Thread.sleep(200);
    a.send("RemoveMe:");
    b.close();
    Thread.sleep(300);
    c.send("CompleteStatus:dx");
    String status = c.read();
    // There is one comma per listed member, so only c is left.
    assertEquals(status, 1, status.split(",").length - 1);
    c.send("Chat:still here");
    assertEquals("Chat:still here", c.read());
    c.close();
  }
}
