package auth.admin;

/**
 * A smartcard configuration file: its name and its text.
 */
public class SmartCardConfigFile {
	/**
	 * name is as listed in smartcardConfigFiles; file is its text decoded as ISO-8859-1.
	 */
	public String name;
	public String file;
}
