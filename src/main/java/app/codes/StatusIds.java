/*
 * Holds a single NovaValue.Flag constant, STATUS_1, with id 1.
 */
package app.codes;

public abstract class StatusIds {

	public static final NovaValue.Flag STATUS_1 = new NovaValue.Flag(1);
}
