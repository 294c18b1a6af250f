/*
 * Holds a single NovaValue.Offset constant, ERROR_1, with id 109.
 */
package app.codes;

public abstract class ErrorIds {

	public static final NovaValue.Offset ERROR_1 = new NovaValue.Offset(109);
}
