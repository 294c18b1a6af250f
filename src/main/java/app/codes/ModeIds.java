/*
 * Holds a single NovaValue.Enum constant, MODE_1, with id 1.
 */
package app.codes;

public abstract class ModeIds {

	public static final NovaValue.Enum MODE_1 = new NovaValue.Enum(1);
}
