package app.codes;

/**
 * The fields of a user update (path 13,1): the new password and its confirmation.
 */
public abstract class UserIds {
	public static final NovaValue.Count PASSWORD = new NovaValue.Count(1);
	public static final NovaValue.Count PASSWORD_CONFIRM = new NovaValue.Count(2);
}
