package app.codes;

/**
 * Fields of the terminal service on router path 76. The open request carries PASSWORD,
 * TERM_TYPE, COLUMNS and ROWS; a resize carries COLUMNS and ROWS; data messages, both ways,
 * carry DATA and RECEIVED, the cumulative count of bytes taken from the other side.
 */
public abstract class StatusCodes {

	public static final NovaValue.RawValue DATA = new NovaValue.RawValue(2);
	public static final NovaValue.U32Value RECEIVED = new NovaValue.U32Value(3);
	public static final NovaValue.StringValue PASSWORD = new NovaValue.StringValue(4);
	public static final NovaValue.StringValue TERM_TYPE = new NovaValue.StringValue(5);
	public static final NovaValue.U32Value COLUMNS = new NovaValue.U32Value(6);
	public static final NovaValue.U32Value ROWS = new NovaValue.U32Value(7);
}
