/*
 * Accepts TCP connections on port 1631, or on the port given as the first argument, and keeps each
 * one as a Connection in userList. Its synchronized methods work on that list by group name:
 * broadcast sends a message to every member of a group, and the query methods scan the list to
 * build CurrentGroups:, CompleteStatus: and last-load replies. main accepts connections in a loop
 * until an exception ends it, and remove takes a connection out of the list.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Vector;

/**
 * VISITview server
 */

public class ViewServer {

  static final int PORT = 1631;

  public ViewServer(int port) {
    System.out.println( "VISITview Server listening on port " + port );
  }

  // vector to hold socket addresses for broadcast
  private Vector userList = new Vector();

  /**
   * A Status: message is replaced by the group's member list, one ",id  host =loading" entry per
   * member. The message then goes to each connection whose group name equals groupName exactly; a
   * failed send is printed and skipped.
   */
  public synchronized void broadcast (String msg, String groupName) {
    int k, nSent;
    String nm;
    StringBuffer buf = new StringBuffer();
    // if this is a STATUS report, we have to get the group membership first.
    nSent = 0;
    if (msg.startsWith ("Status:")) {
      buf.append ("Status:");
      for (k=0; k<userList.size(); k++) {
        if (userList.elementAt(k) == null) continue;
        nm = ((Connection) userList.elementAt(k)).getMyGroupName();
        if (groupName.compareTo(nm) == 0 ) {
          buf.append (",");
          buf.append( ((Connection)userList.elementAt(k)).getMyId() + "  ");
          buf.append( ((Connection)userList.elementAt(k)).getMyHostName() + " ");
          buf.append("="+ ((Connection)userList.elementAt(k)).isLoading());
        }
      }
      msg = buf.toString();
    }
    // broadcast that message to those who are interested.
    for (k=0; k<userList.size(); k++) {
      if (userList.elementAt(k) == null) continue;
      nm = ((Connection) userList.elementAt(k)).getMyGroupName();
      if (groupName.compareTo(nm) == 0) {
        try{
          ((Connection) userList.elementAt(k)).send(msg);
          nSent++;
        }
        catch(Exception e) { System.out.println(e); }
      }
    }
    System.out.println ("Sent message to " + nSent +  " sites");
  }

  public synchronized void listEm() {
    Date now = new Date();
    if (userList.size() <= 0)
      System.out.println("********* No sites connected at " + now.toGMTString());
    else {
      System.out.println("********** Sites currently connected at " + now.toGMTString());
      for ( int i=0; i<userList.size(); i++) {
        System.out.println (((Connection)userList.elementAt(i)).getMyHostName() +
         " in group:" + ((Connection)userList.elementAt(i)).getMyGroupName() );
      }
      System.out.println("********** End-of-list");
    }
    return;
  }

  /**
   * Looks up client with equals; an unknown client changes nothing but is still logged.
   */
  public synchronized void remove(Object client) {
    int i = userList.indexOf(client);
    if (i >= 0) userList.removeElementAt(i);
    System.out.println ("Removed "+ client);
    System.out.println ("Number of connections now = "+ userList.size() );
    listEm();
    return;
  }

  public synchronized String completeStatus(String groupName) {
    int j,i;
    StringBuffer buf = new StringBuffer();
    String nm;
    String line;
    i = 0;
    j = userList.size();

    buf.append("CompleteStatus:");
    /* now loop over the VIEWframe users: */
    while (i<j) {
      nm = ((Connection) userList.elementAt(i)).getMyGroupName();
      if (nm != null && nm.compareTo(" ") != 0) {
        if (groupName.equals("@ALLGROUPS") ||
		(nm.compareTo(groupName)==0) )
	{
          line = ( (Connection) userList.elementAt(i)).getStatus();
          buf.append (line);
        }
      }
      i++;
    }
    return buf.toString();
  }

  /**
   * Returns the last Load command of the earliest-added member of the group, or null if the group
   * has no members.
   */
  public synchronized String findLastLoad(String groupName) {
    int j,i;
    String nm;
    i = 0;
    j = userList.size();
    while (i<j) {
      nm = ((Connection) userList.elementAt(i)).getMyGroupName();
      if (nm != null && nm.compareTo(" ") != 0) {
        if (nm.compareTo(groupName)==0) {
          return ((Connection) userList.elementAt(i)).getLastLoadCommand();
        }
      }
      i++;
    }
    return null;
  }

  public synchronized String matchGroupName(String groupName) {
    int i, j;
    String name, newName;
    if (groupName.startsWith("@")) return groupName;

    // create the conforming group name:
    newName = "@" + groupName;

    // find existing group with that name ?
    i = 0;
    j = userList.size();
    while (i<j) {
      name = ((Connection) userList.elementAt(i)).getMyGroupName();
      if (name.compareTo(newName) == 0 ) {
        return newName;
      }
      i++;
    }
    return groupName;
  }


  /**
   * Lists each group without the @ prefix once, with its member count; for example, connections in
   * groups a, b, a give "CurrentGroups:,a (2 members),b (1 members)".
   */
  public synchronized String listGroups() {
    int i, j, n;
    String a, b;
    StringBuffer buf = new StringBuffer();

    i = 0;
    j = userList.size();
    buf.append("CurrentGroups:");
    while (i<j) {
      a = ((Connection) userList.elementAt(i)).getMyGroupName();
      if (a.startsWith("@") || a == null || a.compareTo(" ") == 0) {
        i++;
	continue;
      }
      // count members; a group is listed only at its first occurrence
      n = 1;
      int n1 = 0;
      while (n1<j) {
        b = ((Connection) userList.elementAt(n1)).getMyGroupName();
        if (n1 != i && a.compareTo(b) == 0) {
	  // A match earlier in the list means this group has already been listed, so the count is made
	  // negative to skip it.
	  if (n1 < i) { n = -9999; break; }
	  n++;
        }
        n1++;
      }
      if (n >= 0)
        buf.append( "," + a + " ("+n+" members)");
      i++;
    }
    System.out.println (buf.toString());
    return buf.toString();
  }


  /**
   * Each new connection is greeted at once, before listEm prints the updated list.
   */
  public synchronized void addClient(Connection currentCon) {
    userList.addElement(currentCon);
    System.out.println( "Adding connection:" + currentCon +
         " from:" + currentCon.getMyHostName() );
    currentCon.send("Greetings:  The VISITview Server $Revision: 1.26 $ welcomes you!");
  }

  public static void main (String args[]) {
    int port = PORT;

    ServerSocket s=null;
    if ( args.length > 0) {
      try {
          port = Integer.parseInt(args[0]);
      }
      catch (Exception e) {
        // A non-numeric port argument stops the server before any socket is opened.
        System.out.println ("Server cannot start; invalid port number = " + args[0]);
        System.exit(1);
      }
    }

    try{ s = new ServerSocket(port); }
    catch(IOException e) {
        System.out.println ("Server failed creating socket");
        System.exit(1);
    }

    ViewServer vs = new ViewServer(port);

    while (true) {
      try {
        // Blocks in accept until the next client connects; any exception here leaves the loop and
        // ends main.
        vs.addClient(new Connection (s.accept(), vs));
        vs.listEm();
      }
      catch(Exception e) {
	System.out.println ("Exception while listening:"+e);
	return;
      }
    }

  }
}
