/*
 * Bridges the daemon to the native utgrpmgr library, loaded when the class is first initialized,
 * which keeps group state: tokens are claimed and released, whichServer chooses a redirect server,
 * and host, interface and session listings are fetched by index or by token. init starts a thread
 * that runs the native group manager once and keeps its returned string. status and tokenStatus
 * write those listings as ISO-8859-1 text to a caller's stream, or disabled when
 * Configuration.enableGroupManager is off.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

public class GroupManager extends Thread {
  static {
    System.loadLibrary("utgrpmgr");
  }
  
  public static native boolean claimToken (String inToken);
  
  public static native boolean disclaimToken (String inToken);
  
  private static native String groupHostLine (int i);
  
  private static native String groupIntfLine (int i, int j);
  
  private static native String groupManager ();
  
  private static native int groupNumHosts ();
  
  private static native int groupNumIfs (int i);
  
  public static void init () {
    GroupManager manager = new GroupManager();
    Thread thread = new Thread(manager, "GroupManager");
    thread.start();
  }
  
  public void run () {
    // Calls the native manager on this thread; when it returns, its string is stored and printed
    // to standard output.
    status = groupManager();
    System.out.println(status);
  }
  
  private static native String sessionList (String inToken, String inAddr);
  
  public static void status (OutputStream serverOut) throws IOException {
    OutputStreamWriter out;
    try {
      out = new OutputStreamWriter(serverOut, "8859_1");
    } catch (UnsupportedEncodingException e) {
      Log.configError("during status: " + e);
      return;
    }
    if (Configuration.enableGroupManager) {
      // The listing is framed by a numhosts count and endhosts, and each host line, indexed from
      // 0, is followed by that host's interface lines.
      int numHosts = groupNumHosts();
      out.write("numhosts " + numHosts + "\n");
      for (int i = 0; i < numHosts; i++) {
        out.write(groupHostLine(i));
        int numIfs = groupNumIfs(i);
        for (int j = 0; j < numIfs; j++)
          out.write(groupIntfLine(i, j));
      } 
      out.write("endhosts\n");
    } else {
      out.write("disabled\n");
    } 
    // The writer is flushed but not closed, so the caller's stream stays open.
    out.flush();
  }
  
  public static void tokenStatus (OutputStream serverOut, String token, String sid) throws IOException {
    OutputStreamWriter out;
    String subnet = "";
    SessionId sessId;
    try {
      // A NoSuchElementException from SessionId is logged as a malformed command and any other
      // failure as a malformed session id; both leave sessId null, so no record is looked up and
      // only the given token can be used.
      sessId = new SessionId(sid);
    } catch (Exception e) {
      String msg;
      if (e instanceof NoSuchElementException) {
        msg = "Callback: malformed command";
      } else {
        msg = "Callback: malformed session id";
      } 
      Log.unexpectedError(msg);
      sessId = null;
    } 
    Log.notice("tokenStatus " + token);
    try {
      out = new OutputStreamWriter(serverOut, "8859_1");
    } catch (UnsupportedEncodingException e) {
      Log.configError("during status: " + e);
      return;
    } 
    // The session's record supplies the IP address passed as subnet, empty otherwise, and stands
    // in for a missing token.
    if (sessId != null) {
      AuthRecord ar = AuthRecord.getBySid(sessId);
      if (ar != null) {
        subnet = ar.getIPAddress();
        if (token == null)
          token = ar.insertToken; 
      } 
    } 
    if (token == null) {
      out.write("no token for sid\n");
      out.flush();
      return;
    } 
    if (Configuration.enableGroupManager) {
      out.write(sessionList(token, subnet));
    } else {
      out.write("disabled\n");
    } 
    out.flush();
  }
  
  public static native String whichServer (String token, String ipAddress, String authIpa);
  
  /**
   * Last result of groupManager, written by run's thread.
   */
  private String status;
}
