package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The authentication modules named by the policy file, in policy order. A module instance such
 * as "TerminalId.1" is made by class auth.module.TerminalId.TerminalId, loaded from moduleDir.
 */
final class AuthModule {
	private static Vector modules = new Vector();

	private AuthModule() {
	}

	/** Each entry is a policy line's {name, param}; false when a module cannot be loaded. */
	static boolean loadAllModules(Vector policy) {
		if (policy.isEmpty()) {
			Log.configError("AuthModule: no modules configured");
			return false;
		}
		ClassLoader loader;
		try {
			// the jars in moduleDir and the folder itself
			Vector urls = new Vector();
			// Only the folder and the jars directly in it are used; subfolders are not searched.
			urls.addElement(Configuration.root.toURI().toURL());
			File[] files = Configuration.root.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".jar"))
					urls.addElement(files[i].toURI().toURL());
			}
			// The parent is this class's loader, so modules share the auth.sdk types and the cast
			// to Authentication works.
			loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]),
				AuthModule.class.getClassLoader());
		} catch (Exception e) {
			Log.configError("AuthModule: bad moduleDir " + Configuration.root + ": " + e);
			return false;
		}
		for (int i = 0; i < policy.size(); i++) {
			Hashtable entry = (Hashtable) policy.elementAt(i);
			String instanceName = (String) entry.get("name");
			String param = (String) entry.get("param");
			int dot = instanceName.indexOf('.');
			// "TerminalId.1" loads auth.module.TerminalId.TerminalId; a name without a dot is used
			// whole.
			String name = (dot == -1) ? instanceName : instanceName.substring(0, dot);
			try {
				Class c = loader.loadClass("auth.module." + name + "." + name);
				Method m = c.getMethod("getAuthenticationObject",
					new Class[] { String.class, String.class });
				// A static method, hence the null target.
				Authentication a = (Authentication) m.invoke(null,
					new Object[] { instanceName, param });
				modules.addElement(a);
				Log.notice("AuthModule: loaded " + a.getName() + " " + a.getVersion());
			} catch (Throwable e) {
				// Throwable also catches linkage errors; the first failure stops loading, and
				// modules loaded before it stay in the list.
				Log.configError("AuthModule: cannot load module " + instanceName + ": " + e);
				return false;
			}
		}
		return true;
	}

	/** The client of the first module that claims the terminal, or null. */
	static AuthenticationClient select(Hashtable m, AccessControl ar) {
		// Policy order decides which module claims the terminal first.
		for (int i = 0; i < modules.size(); i++) {
			AuthenticationClient client =
				((Authentication) modules.elementAt(i)).isMyTokenType(m, ar);
			if (client != null)
				return client;
		}
		return null;
	}
}
