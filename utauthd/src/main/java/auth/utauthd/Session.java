/*
 * Wraps one session id created by the SessionManager for the named interface and forwards permit,
 * revoke and destroy calls for it; after destroy both references are null and the object cannot be
 * used.
 */
package auth.utauthd;

import java.net.InetAddress;

public class Session {
  SessionId sessionId;
  
  SessionManager sm = null;
  
  public Session (String sl, String interfaceName) {
    this.sm = SessionManager.getSessionManager(interfaceName);
    this.sessionId = this.sm.sessionFactory(sl);
  }
  
  public boolean connect (InetAddress clientAddress, String protocol) {
    return this.sm.permit(this.sessionId, clientAddress, protocol);
  }
  
  public void destroy () {
    this.sm.destroySession(this.sessionId);
    this.sessionId = null;
    this.sm = null;
  }
  
  public void disconnect (InetAddress clientAddress) {
    this.sm.revoke(this.sessionId, clientAddress);
  }
  
  public SessionId getSid () {
    return this.sessionId;
  }
}
