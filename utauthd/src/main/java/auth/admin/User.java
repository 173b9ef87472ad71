package auth.admin;

/**
 * A token (user) as the Admin last saw it. Status: 0 never, 1 insert, 2 remove.
 */
public final class User {
	private final String id;
	private final String lastDesktopId;
	private final int status;
	private final long createTime;
	private final long lastTime;

	/**
	 * Package-private, so only auth.admin creates User values; both times are the ones passed to
	 * Admin.userEvent.
	 */
	User(String id, String lastDesktopId, int status, long createTime, long lastTime) {
		this.id = id;
		this.lastDesktopId = lastDesktopId;
		this.status = status;
		this.createTime = createTime;
		this.lastTime = lastTime;
	}

	public String getId() {
		return id;
	}

	public String getLastDesktopId() {
		return lastDesktopId;
	}

	public int getStatus() {
		return status;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getLastTime() {
		return lastTime;
	}
}
