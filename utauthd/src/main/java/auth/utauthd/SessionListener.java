/*
 * Event listener that tests a cookie for a match and receives a socket.
 */
package auth.utauthd;

import java.net.Socket;
import java.util.EventListener;

interface SessionListener extends EventListener {
  boolean cookieMatch (String cookie);
  
  void setSocket (Socket socket);
  
  String toString ();
}
