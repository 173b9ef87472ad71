package auth.utauthd;

/** A session id as utsessiond hands it out. */
public final class SessionId {
	/**
	 * Never null or empty, and never contains white space. The constructor enforces this.
	 */
	private String id;

	public SessionId(String id) {
		if (id == null || id.length() == 0)
			throw new IllegalArgumentException("empty session id");
		for (int i = 0; i < id.length(); i++) {
			if (Character.isWhitespace(id.charAt(i)))
				throw new IllegalArgumentException("white space in session id");
		}
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** A short prefix for messages; never the whole id. */
	public String partialId() {
		// Keeps the first half: "abcdef" gives "abc...", and a one-character id gives just "...".
		return id.substring(0, id.length() / 2) + "...";
	}

	public boolean equals(Object o) {
		return (o instanceof SessionId) && ((SessionId) o).id.equals(id);
	}

	/**
	 * Consistent with equals, so ids work as Hashtable keys.
	 */
	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
