/*
 * Holds only a user ID, which is null for a session key created without a logged-in user.
 */
package destiny.service.common.user;

/**
 * 사용자 (destiny_user)
 */
public class XUser {

	private String userID;

	public XUser(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}
}
