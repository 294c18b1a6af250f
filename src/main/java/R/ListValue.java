/*
 * Holds one node of a tree of form values. Each node pairs a FormField definition with a main
 * value, a map of extra values keyed by NovaValue ids, child nodes, and visited, hidden, disabled
 * and dirty flags. buildTree and the deep constructor grow the tree from the definition's
 * children, and copyTree copies it into another ConfigSession. mergeInto, copyFrom and
 * setFromMessage bring values in from other trees or from a Message. setValue coerces incoming
 * objects by the id's tag before storing them, while the static to* helpers and the get* readers
 * turn the stored Object into the requested type, with empty or zero defaults. collectFields and
 * collectValues flatten the tree back into MsgField lists, and toString hands the node to a
 * FieldFormatter method chosen by the definition type.
 */
package R;

import android.util.Log;

import app.codes.NovaValue;
import app.config.ConfigParser;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.filter.Router;
import app.menu.message.Message;
import app.menu.message.MsgField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ListValue
{
	/**
	 * Drives the coercion in setValue, the switch in toString and the id used as the key when
	 * fields are collected; it is public and can also be replaced through setDef.
	 */
	public FormField def;
	/**
	 * Passed unchanged to every child built by the deep constructor, buildTree and copyTree, and
	 * to the entries made by expandItems.
	 */
	private ConfigGroup registry;
	/**
	 * Session this node was created for; copyTree also registers each copied node with its
	 * destination session.
	 */
	private ConfigSession context;
	
	/**
	 * Main value; setValue converts input to a type matching the id's tag, and getRawValue may
	 * replace a null with an empty string.
	 */
	private Object value;
	
	/**
	 * Only set and read through setDirty and isDirty; nothing else in this class changes it.
	 */
	private boolean dirty;
	/**
	 * Child nodes in insertion order; getChildren hands out this same list, so callers such as
	 * copyFrom can clear and refill it in place.
	 */
	private ArrayList children;
	
	/**
	 * Set to true recursively by setVisited and cleared recursively by clearMarks; buildTree sets
	 * it on a single union node once a child carries a value.
	 */
	private boolean visited;
	private String label;
	private boolean hidden;
	private boolean disabled;

	/**
	 * Extra values keyed by NovaValue; putRaw drops entries whose id is invalid, so an invalid id
	 * never becomes a key.
	 */
	private HashMap fieldValues;
	
	static HashMap sharedMap = new HashMap();
	static HashMap sharedIndex = new HashMap();
	
	public ListValue(FormField fldDef)
	{
		// Starts with a fresh ConfigGroup and, through the next constructor, a fresh ConfigSession
		// built on it; no child nodes are created.
		this(fldDef, new ConfigGroup());
	}

	public ListValue(FormField def, ConfigGroup registry)
	{
		// The new session is built on the same registry that the node keeps.
		this(def, registry, new ConfigSession(registry),false);
	}

	public ListValue(FormField fldDef, ConfigGroup registry, ConfigSession ses)
	{
		this(fldDef, registry, ses, false);
	}

	/**
	 * With deep set, one child is built for each child of the definition, recursing with the same
	 * registry, session and flag, so the value tree mirrors the whole definition tree; no defaults
	 * are read here, so every value stays null.
	 */
	public ListValue(FormField fldDef, ConfigGroup registry, ConfigSession ses, boolean deep)
	{
		fieldValues = new HashMap();
		value = null;
		context = null; 
		children = new ArrayList();
		dirty = false;
		visited = false;
		label = "";
		hidden = false;
		disabled = false;

		this.def = fldDef;
		this.registry = registry;
		this.context = ses;
		if (deep)
		{
			// def was just assigned from fldDef, so this reads the children of the given
			// definition.
			ArrayList kids = def.getChildren();
            for (Object kid : kids)
            {
                addChild(new ListValue((FormField) kid, registry, ses, deep));
            }
		}
	}
	/**
	 * Gives a fresh, empty Message instead of null when the object is not a Message, so callers
	 * can use the result without a null check.
	 */
	public static Message toMessage(Object value)
	{
		if (value instanceof Message)
		{
			return (Message)value;
		}
		return new Message();
	}

	/**
	 * Any other object, null included, yields an empty array.
	 */
	public static Message[] toMessageArray(Object value)
	{
		if (value instanceof Message[])
		{
			return (Message[]) value;
		}
		return new Message[0];
	}

	/**
	 * Turns a loosely typed value into a Number. Null and any String become 0, and the text is not
	 * parsed. A Boolean becomes 1 or 0. A long, int or byte array yields its first element, or 0
	 * when empty; an int array {7, 9} gives 7. Any other non-Number type makes the final cast
	 * throw ClassCastException.
	 */
	public static Number toNumber(Object obj)
	{
		Object value = obj;
		if (value == null)
		{
			return 0;
		}
		if (value instanceof String)
		{
			value = 0;
		}
		if (value instanceof Boolean)
		{
			return toBoolean(value)?1:0;
		}
		// The array checks run in sequence on the possibly replaced value; once one matches, value
		// holds a boxed number and the later checks fall through.
		if (value instanceof long[])
		{
			if (((long[])value).length > 0)
			{
				value = ((long[])value)[0];
			}
			else
			{
				value = 0;
			}
		}
		if (value instanceof int[])
		{
			if (((int[])value).length > 0)
			{
				value = ((int[])value)[0];
			}
			else
			{
				value = 0;
			}
		}
		if (value instanceof byte[])
		{
			if (((byte[])value).length > 0)
			{
				value = ((byte[])value)[0];
			}
			else
			{
				value = 0;
			}
		}
		return (Number)value;
	}
	
	/**
	 * Shared by getNumber and getOptionalNumber. With ignoreNull, only a stored Number comes back,
	 * and null or any other type gives null. Without it, null gives 0, and a String or an array
	 * passes 0 or its first element to setValue, so a read can change the stored value. For
	 * example, a stored long array {5} returns 5 and also hands 5 to setValue.
	 */
	private Number coerceNumber(boolean ignoreNull)
	{
		Object value = getRawValue();
		if (value == null)
		{
			if (ignoreNull)
			{
				return null;
			}
			return 0;
		}
		if (value instanceof Number)
		{
			return (Number)value;
		}
		if (ignoreNull)
		{
			return null;
		}
		if (value instanceof String)
		{
			setValue(0);
			return 0;
		}
		if (value instanceof Boolean)
		{
			// A Boolean is read back through getBoolean2 and is not rewritten; true gives 1.
			return this.getBoolean2()?1:0;
		}
		if (value instanceof long[])
		{
			if (((long[])value).length > 0)
			{
				setValue(((long[])value)[0]);
				return ((long[])value)[0];
			}
			setValue(0);
			return 0;
		}
		// getRawValue is called again here but returns the object already held in value, since the
		// null and OBJECT_TYPE cases have returned earlier.
		if (getRawValue() instanceof int[])
		{
			if (((int[])value).length > 0)
			{
				setValue(((int[])value)[0]);
				return ((int[])value)[0];
			}
			setValue(0);
			return 0;
		}
		if (getRawValue() instanceof byte[])
		{
			if (((byte[])value).length > 0)
			{
				setValue(((byte[])value)[0]);
				return ((byte[])value)[0];
			}
			setValue(0);
			return 0;
		}
		// Any other type reaches this cast and throws ClassCastException.
		return (Number)value;
	}

	/**
	 * Only an actual Vector passes through; anything else, null included, gives a new empty
	 * Vector.
	 */
	public static Vector toVector(Object obj)
	{
		if (obj instanceof Vector)
		{
			return (Vector) obj;
		}
		return new Vector();
	}

	/**
	 * Null maps to an empty string; anything else maps to its own toString.
	 */
	public static String toStringValue(Object obj)
	{
		if (obj == null)
		{
			return "";
		}
		return obj.toString();
	}

	/**
	 * A single String is wrapped in a one-element array; other types and null give an empty array.
	 */
	public static String[] toStringArray(Object obj)
	{
		if (obj instanceof String[])
		{
			return (String[])obj;
		}
		else if (obj instanceof String)
		{
			return new String[] {(String)obj};
		}
		return new String[0];
	}
	/**
	 * Builds a node for fldDef, fills it from the definition's default and id map through
	 * initFrom, then recurses over every child definition. Children of an OPT definition are
	 * cleared to null after they are built. When the definition is single and of UNION type, the
	 * loop stops after the first child whose value is non-null, so later alternatives are never
	 * added. With markShallow, that node and the children added so far are then marked visited.
	 */
	public static ListValue buildTree(FormField fldDef, ConfigGroup registry, ConfigSession ses, boolean markShallow)
	{
		ListValue meta = new ListValue(fldDef, registry, ses);
		meta.initFrom(fldDef);
		boolean stopOnSet = fldDef.isSingle() && fldDef.getType2().equals(ConfigParser.FieldType.UNION);
		ArrayList kids = fldDef.getChildren();
		for (Object kidDef1 : kids)
		{
			ListValue kid = buildTree((FormField) kidDef1, registry, ses, markShallow);
			if (fldDef.getType2().equals(ConfigParser.FieldType.OPT))
			{
				kid.setValue(null);
			}
			meta.addChild(kid);
			if (stopOnSet)
			{
				if (kid.getRawValue() != null)
				{
					if (markShallow)
					{
						meta.setVisited(true);
					}
					break;
				}
			}
		}
		return meta;
	}
	/**
	 * Only a Boolean or an Integer can be true; an Integer is true when non-zero. For example,
	 * Integer 2 gives true, while Long 2, any String and null give false.
	 */
	public static boolean toBoolean(Object value)
	{
		if (value == null)
		{
			return false;
		}
		if (value instanceof Boolean)
		{
			return (Boolean)value;
		}
		else if (value instanceof Integer)
		{
			return (int)(Integer)value != 0;
		}
		return false;
	}
	/**
	 * A single Boolean becomes a one-element array and null an empty one; any other object that is
	 * not a boolean array makes the cast throw ClassCastException.
	 */
	public static boolean[] toBooleanArray(Object obj)
	{
		if (obj instanceof Boolean)
		{
			return new boolean[]{(Boolean)obj};
		}
		if (obj == null)
		{
			return new boolean[0];
		}
		return (boolean[]) obj;
	}

	/**
	 * Deep-copies src into destCtx. Each new node keeps the source definition and registry, and is
	 * registered with destCtx before its value and extra values are copied. Its children are built
	 * the same way. The main value passes through setValue, so it is coerced again by the id tag,
	 * while the extra-value objects are put by reference through putValue.
	 */
	public static ListValue copyTree(ListValue src, ConfigSession destCtx)
	{
		ListValue dst = new ListValue(src.getDef(), src.getRegistry(), destCtx);
		destCtx.addItem(dst);
		dst.setValue(src.getRawValue());
		dst.copyValuesFrom(src);
		ArrayList kids = src.getChildren();
		for (Object kid : kids)
		{
			ListValue child = copyTree((ListValue) kid, destCtx);
			dst.addChild(child);
		}
		return dst;
	}
	/**
	 * Null gives 0; otherwise the value goes through toNumber and is truncated by intValue, so a
	 * long 4294967297 becomes 1.
	 */
	public static int toInt(Object value)
	{
		if (value == null)
		{
			return 0;
		}
		return toNumber(value).intValue();
	}
	/**
	 * A boxed Integer is wrapped and null gives an empty array; any other object must already be
	 * an int array or the cast throws.
	 */
	public static int[] toIntArray(Object value)
	{
		if (value instanceof Integer)
		{
			return new int[]{(int)(Integer)value};
		}
		if (value == null)
		{
			return new int[0];
		}
		return (int[]) value;
	}
	/**
	 * Adds every extra value from sv without clearing the existing entries, so ids present only on
	 * this node keep their old values.
	 */
	private void copyValuesFrom(ListValue sv)
	{
		HashMap map = sv.getValues();
		for (Object o : map.entrySet()) {
			Map.Entry pair = (Map.Entry) o;
			putValue((NovaValue) pair.getKey(), pair.getValue());
		}
	}

	/**
	 * Follows the same path as toInt but keeps the full width through longValue; a Boolean true
	 * gives 1.
	 */
	public static long toLong(Object value)
	{
		if (value == null)
		{
			return 0;
		}
		return toNumber(value).longValue();
	}
	/**
	 * A boxed Long is wrapped and null gives an empty array; any other object must already be a
	 * long array or the cast throws.
	 */
	public static long[] toLongArray(Object value)
	{
		if (value == null)
		{
			return new long[0];
		}
		if (value instanceof Long)
		{
			return new long[]{(Long)value};
		}
		return (long[]) value;
	}

	public Message getMessage()
	{
		return toMessage(getRawValue());
	}

	public void setDef(FormField fldDef)
	{
		this.def = fldDef;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public Message[] getMessages()
	{
		return toMessageArray(getRawValue());
	}

	/**
	 * Wraps the formatted value in the definition's prefix and postfix, each separated by one
	 * space. A definition with a secret child masks any non-empty text when passwords are hidden,
	 * when there is no service, or when the service's session is non-empty. The mask is as many
	 * asterisks as the definition minimum when that is positive, otherwise five, and prefix and
	 * postfix are then left out. For example, a minimum of 8 gives eight asterisks.
	 */
	public String getDisplayText()
	{
		StringBuilder o = new StringBuilder();
		if (!def.getPrefix().isEmpty())
		{
			o.append(def.getPrefix()).append(' ');
		}
		if (def.hasSecretChild())
		{
			if (Router.hidePasswords || this.registry.getService() == null || !this.registry.getService().getSession().isEmpty())
			{
				if (!toString().isEmpty())
				{
					if (this.getDef().getMin() > 0)
					{
						// A new char array starts filled with the zero character, so replacing
						// every one with "*" yields getMin() asterisks.
						return new String(new char[this.getDef().getMin()]).replace("\0","*");
					}
					return "*****";
				}
				// An empty value returns "" without prefix or postfix.
				return "";
			}
			o.append(toString());
		}
		else
		{
			o.append(toString());
		}
		if (!def.getPostfix().isEmpty())
		{
			o.append(' ').append(def.getPostfix());
		}
		return o.toString();
	}

	/**
	 * Clears visited here and in every descendant, unlike setVisited(false), which leaves the
	 * children untouched.
	 */
	public void clearMarks()
	{
		visited = false;
		ArrayList alc = getChildren();
        for (Object alc1 : alc)
        {
            ((ListValue) alc1).clearMarks();
        }
	}

	/**
	 * Only a MULTI repeater is expanded. The stored value must then be a Message array, and each
	 * message becomes one node built from the repeater's first child definition. An ADDRESS child
	 * with an invalid id gets a plain node holding the message itself; any other child is resolved
	 * through ConfigSession.resolveEntry. The nodes have a null session and are not added as
	 * children. Other repeater types, or a null value, give an empty list.
	 */
	public ArrayList expandItems(FormField repeater)
	{
		ArrayList out = new ArrayList();
		if (repeater.getType2().equals(ConfigParser.FieldType.MULTI))
		{
			Message[] ml = (Message[]) this.getRawValue();
			if (ml != null)
			{
				FormField rep = (FormField) repeater.getChildren().get(0);
                for (Message msg : ml)
                {
                    if (rep.getType2() == ConfigParser.FieldType.ADDRESS && rep.getId().isInvalid())
                    {
                        ListValue lv = new ListValue(rep, registry, null);
                        lv.setValue(msg);
                        out.add(lv);
                    } else
                    {
                        ListValue lv = ConfigSession.resolveEntry(msg, rep, registry, null);
                        out.add(lv);
                    }
                }
			}
		}
		return out;
	}

	/**
	 * OBJECT_TYPE definitions always report 0 and ignore the stored value. For a string id that is
	 * not optional, a null value is replaced by "" in the field itself, so after the first read
	 * the node is no longer null, and checks such as hasValue treat it as set.
	 */
	public Object getRawValue()
	{
		if (def.getType2().equals(ConfigParser.FieldType.OBJECT_TYPE))
		{
			return 0;
		}
		if (getDef().getId().isString())
		{
			if (!getDef().isOpt() && value == null)
			{
				value = "";
			}
		}
		return value;
	}

	/**
	 * Non-optional read: null becomes 0, and strings or arrays are normalised in place (see
	 * coerceNumber).
	 */
	public Number getNumber()
	{
		return coerceNumber(false);
	}

	/**
	 * Null always clears the value. Otherwise a valid id's tag selects a conversion, and each
	 * branch's log message names its kind. BOOL maps non-zero numbers to true. U32 stores an int
	 * from a number, a first array element or decimal text, and U64 does the same as a long. The
	 * RAW branches accept only byte arrays, STR also takes numbers as their decimal text, and MSG
	 * accepts only a Message. A rejected type is logged and leaves the old value in place. Unknown
	 * tags and invalid ids store the object unchanged.
	 */
	public void setValue(Object newVal)
	{
		NovaValue fid = def.getId();
		if (newVal == null)
		{
			value = null;
			return;
		}
		if (fid.isValid())
		{
			switch (fid.getTag())
			{
				case 0:
					if (newVal instanceof Boolean)
					{
						value = newVal;
					}
					else if (newVal instanceof Number)
					{
						// For example, Long 5 stores true and Integer 0 stores false; a fraction
						// such as 0.5 is truncated by longValue and stores false.
						value = ((Number)newVal).longValue() != 0;
					}
					else
					{
						Log.d("ListValue", "Bad BOOL value: " + newVal.getClass().getName());
					}
					break;
				case 134217728:
					if (newVal instanceof Number)
					{
						value = ((Number)newVal).intValue();
					}
					else if (newVal instanceof int[])
					{
						// Only the first element is kept, so the array must not be empty.
						value = ((int[])newVal)[0];
					}
					else if (newVal instanceof long[])
					{
						// The long is stored as is and not narrowed to int, so this branch can
						// leave a Long in value.
						value = ((long[])newVal)[0];
					}
					else if (newVal instanceof String)
					{
						try
						{
							// Integer.valueOf accepts only decimal text within the int range: "12"
							// stores 12, while "0x10" or "3000000000" throw and the previous value
							// is kept.
							value = Integer.valueOf((String)newVal);
						}
						catch (NumberFormatException e)
						{
							// unparsable text keeps the previous value
						}
					}
					else
					{
						Log.d("ListValue", "Bad U32 value: " + newVal.getClass().getName());
					}
					break;
				case 268435456:
					if (newVal instanceof Number)
					{
						value = ((Number)newVal).longValue();
					}
					else if (newVal instanceof int[])
					{
						// An int array element is stored as a boxed Integer and not widened to
						// Long.
						value = ((int[])newVal)[0];
					}
					else if (newVal instanceof long[])
					{
						value = ((long[])newVal)[0];
					}
					else if (newVal instanceof String)
					{
						try
						{
							// The text is parsed as an int and then widened, so digits beyond the
							// int range are rejected even in this branch.
							value = Integer.valueOf((String)newVal).longValue();
						}
						catch (NumberFormatException e)
						{
							// unparsable text keeps the previous value
						}
					}
					else
					{
						Log.d("ListValue", "Bad U64 value: " + newVal.getClass().getName());
					}
					break;
				case 402653184:
				case 805306368:
					if (newVal instanceof byte[])
					{
						value = newVal;
					}
					else
					{
						Log.d("ListValue", "Bad RAW value: " + newVal.getClass().getName());
					}
					break;
				case 536870912:
					if (newVal instanceof String)
					{
						value = newVal;
					}
					else if (newVal instanceof Number)
					{
						// Numbers are stored as their decimal text; 42 becomes "42".
						value = ((Number)newVal).toString();
					}
					else
					{
						Log.d("ListValue", "Bad STR value: " + newVal.getClass().getName());
					}
					break;
				case 671088640:
					if (newVal instanceof Message)
					{
						value = newVal;
					}
					else
					{
						Log.d("ListValue", "Bad MSG value: " + newVal.getClass().getName());
					}
					break;
				default:
					value = newVal;
			}
		}
		else
		{
			value = newVal;
		}
	}
	
	public boolean matchesValue(Object valueObj)
	{
		// the raw value cannot be both null and non-null, so no comparison is reached
		if (valueObj != null && getRawValue() == null && getRawValue() != null)
		{
			// Each case compares through the matching static helper against the typed getter; the
			// two Vector cases only check that the argument contains every stored element, so the
			// stored elements may be a subset of the argument's.
			int tag = this.def.getId().getTag();
			switch (tag)
			{
				case -2147483648:
					return Arrays.equals(toBooleanArray(valueObj), getBooleans());
				case -2013265920:
					return Arrays.equals(toIntArray(valueObj), getIntArray());
				case -1879048192:
					return Arrays.equals(toLongArray(valueObj), getLongArray());
				case -1744830464:
					return toVector(valueObj).containsAll(getVector());
				case -1610612736:
					return Arrays.equals(toStringArray(valueObj), getStringArray());
				case -1476395008:
					return false;
				case -1342177280:
					return toVector(valueObj).containsAll(getVector());
				case 0:
					return toBoolean(valueObj) == getBoolean2();
				case 134217728:
					return toInt(valueObj) == getInt();
				case 268435456:
					return toLong(valueObj) == getLong();
				case 402653184:
					return Arrays.equals(toBytes(valueObj), getBytes());
				case 536870912:
					return toStringValue(valueObj).equals(getString());
				case 671088640:
					return false;
				case 805306368:
					return Arrays.equals(toBytes(valueObj), getBytes());
				default:
					Log.e("ListValue comparator","unknown type: "+this.def.getId().getTag());
					return false;
			}
		}
		return false;
	}

	/**
	 * Only integer ids are checked, against the definition's min and max, and a bound of 0 counts
	 * as no bound. With min 0 and max 100, a value of -5 passes and 101 fails. Non-integer ids are
	 * always in range.
	 */
	public boolean isInRange()
	{
		boolean min = true, max = true;
		if (getDef().getId().isInteger())
		{
			int fmin = def.getMin();
			int fmax = def.getMax();
			int val = getInt();
			if (fmin != 0 && val < fmin)
			{
				min = false;
			}
			if (fmax != 0 && val > fmax)
			{
				max = false;
			}
		}
		return min && max;
	}

	/**
	 * Returns null instead of coercing when the value is missing or not already a Number, and
	 * never rewrites the stored value.
	 */
	public Number getOptionalNumber()
	{
		return coerceNumber(true);
	}

	public ConfigSession getContext()
	{
		return context;
	}

	public byte[] getBytes()
	{
		return toBytes(getRawValue());
	}

	/**
	 * Null gives an empty array; any other object must be a byte array or the cast throws.
	 */
	public byte[] toBytes(Object value)
	{
		if (value == null)
		{
			return new byte[0];
		}
		return (byte[]) value;
	}

	public Vector getVector()
	{
		return toVector(getRawValue());
	}

	/**
	 * Reads the extra value stored under the definition's mask id, not the main value; getBoolean2
	 * reads the main value.
	 */
	public boolean getBoolean()
	{
		return getBoolean(def.getMaskId());
	}

	/**
	 * Only a stored Boolean can give true; a number such as 1 gives false here, unlike toBoolean.
	 */
	public boolean getBoolean(NovaValue id)
	{
		Object value = getValue(id);
		if (value == null)
		{
			return false;
		}
		if (value instanceof Boolean)
		{
			return (Boolean)value;
		}
		return false;
	}

	/**
	 * Goes through getNumber(id) and truncates with intValue, so a missing entry gives 0.
	 */
	public int getInt(NovaValue id)
	{
		return getNumber(id).intValue();
	}

	public int[] getIntArray(NovaValue id)
	{
		Object value = getValue(id);
		if (value instanceof Integer)
		{
			return new int[]{(int)(Integer)value};
		}
		if (value == null)
		{
			return new int[0];
		}
		return (int[]) value;
	}

	/**
	 * A missing entry gives 0. A String entry is replaced in the map by 0, and 0 is returned. A
	 * Boolean gives 1 or 0. Anything else is cast to Number and throws if it is not one.
	 */
	public Number getNumber(NovaValue id)
	{
		Object value = 0;
		Object obj = getValue(id);
		if (obj == null)
		{
			return 0;
		}
		if (obj instanceof String)
		{
			putValue(id, value);
		}
		else
		{
			value = obj;
		}
		if (value instanceof Boolean)
		{
			return (Boolean)value?1:0;
		}
		return (Number) value;
	}

	/**
	 * Anything other than a byte array, null included, gives an empty array.
	 */
	public byte[] getBytes(NovaValue id)
	{
		Object value = getValue(id);
		if (value == null)
		{
			return new byte[0];
		}
		else
		{
			if (value instanceof byte[])
			{
				return (byte[])value;
			}
		}
		return new byte[0];
	}

	public Vector getVector(NovaValue id)
	{
		Object value = getValue(id);
		if (value instanceof Vector)
		{
			return (Vector)value;
		}
		return new Vector();
	}

	/**
	 * Returns the live map, so changes made by the caller act directly on this node's extra
	 * values.
	 */
	public HashMap getValues()
	{
		return fieldValues;
	}

	public String getString()
	{
		return toStringValue(getRawValue());
	}

	public String[] getStringArray()
	{
		return toStringArray(getRawValue());
	}

	/**
	 * Nothing checks for duplicates or a matching definition, so the same node can be added twice.
	 */
	public void addChild(ListValue value)
	{
		children.add(value);
	}

	/**
	 * Depth-first, pre-order: each child is followed by its own descendants before its next
	 * sibling. For children A (with child A1) and B, the list is A, A1, B.
	 */
	public ArrayList getAllDescendants()
	{
		ArrayList descendants = new ArrayList();
		ArrayList kids = this.children;
		for (Object kid : kids)
		{
			ListValue child = (ListValue) kid;
			descendants.add(child);
			descendants.addAll(child.getAllDescendants());
		}
		return descendants;
	}

	/**
	 * Elements are added unchecked; anything other than a ListValue makes the later casts in the
	 * tree walks throw.
	 */
	public void addChildren(Collection val)
	{
		children.addAll(val);
	}

	/**
	 * Gives the same pre-order list as getAllDescendants, reaching the children through
	 * getChildren instead of the field.
	 */
	public ArrayList getDescendants()
	{
		ArrayList alc = new ArrayList();
		ArrayList kids = getChildren();
		for (Object kid : kids)
		{
			ListValue child = (ListValue) kid;
			alc.add(child);
			alc.addAll(child.getDescendants());
		}
		return alc;
	}

	/**
	 * Picks the array type from the id's predicates in a fixed order and returns the element at
	 * index, boxed; an address array is read as an int array. The index is not checked, so an
	 * out-of-range index throws. A null value, or an id matching none of the predicates, gives
	 * null.
	 */
	public Object getElement(int index)
	{
		Object value = getRawValue();
		if (value != null)
		{
			if (def.getId().isBoolArray())
			{
				return ((boolean[]) value)[index];
			}
			else if (def.getId().isU32Array())
			{
				return ((int[])value)[index];
			}
			else if (def.getId().isU64Array())
			{
				return ((long[])value)[index];
			}
			else if (def.getId().isAddr6Array())
			{
				return ((int[])value)[index];
			}
			else if (def.getId().isStringArray())
			{
				return ((String[])value)[index];
			}
			else if (def.getId().isMessageArray())
			{
				return ((Message[])value)[index];
			}
			else if (def.getId().isRawArray())
			{
				return ((byte[])value)[index];
			}
		}
		return null;
	}

	/**
	 * Looks only at direct children, not at this node's own value or deeper levels; one child with
	 * a non-null raw value is enough. A string child that is not optional always counts, since
	 * getRawValue turns its null into "".
	 */
	public boolean hasValue()
	{
		ArrayList alc = getChildren();
		for (Object anAlc : alc)
		{
			if (((ListValue) anAlc).getRawValue() != null)
			{
				return true;
			}
		}
		return false;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	/**
	 * Marking true spreads to every descendant, while marking false clears only this node;
	 * clearMarks clears a whole subtree.
	 */
	public void setVisited(boolean visited)
	{
		this.visited = visited;
		if (visited)
		{
			ArrayList alc = getChildren();
			for (Object anAlc : alc)
			{
				((ListValue) anAlc).setVisited(visited);
			}
		}
	}

	public boolean getHidden()
	{
		return hidden;
	}

	public FormField getDef()
	{
		return def;
	}

	public void setDisabled(boolean disable)
	{
		this.disabled = disable;
	}

	/**
	 * Falls back to this node itself when no direct child matches, so callers such as mergeInto
	 * always get a non-null node.
	 */
	public ListValue findChild(FormField fldDef)
	{
		return findMatch(fldDef, this);
	}

	public boolean getDisabled()
	{
		return disabled;
	}
	/**
	 * A child whose id equals a valid fdef id wins at once. Otherwise the last child with the same
	 * name is chosen, and other is returned when none matches. For children named x, y, x with no
	 * id match, the second x is returned.
	 */
	public ListValue findMatch(FormField fdef, ListValue other)
	{
		ListValue match = null;
		ArrayList kids = getChildren();
		for (Object kid : kids)
		{
			ListValue child = (ListValue) kid;
			if (!fdef.getId().isInvalid() && child.getDef().getId().equalsValue(fdef.getId()))
			{
				return child;
			}
			if (child.getDef().getName().equals(fdef.getName()))
			{
				match = child;
			}
		}
		if (match != null)
		{
			return match;
		}
		return other;
	}

	/**
	 * When both definitions have the same type, this node takes the other's value, adds its extra
	 * values and replaces its children with the same node objects the other holds, so both trees
	 * then share them. With different types, the other node is offered to each child in turn,
	 * which repeats the check one level down.
	 */
	public void copyFrom(ListValue other)
	{
		if (other.def.getType2() == def.getType2())
		{
			setValue(other.getRawValue());
			copyValuesFrom(other);
			getChildren().clear();
			getChildren().addAll(other.getChildren());
		}
		else
		{
			ArrayList kids = getChildren();
			for (Object kid : kids)
			{
				ListValue child = (ListValue) kid;
				child.copyFrom(other);
			}
		}
	}

	/**
	 * Flattens the tree into MsgField entries in pre-order. A node with a value contributes its
	 * own id and value, then its extra values, then its children's entries. A node without a value
	 * contributes only its children's entries.
	 */
	public ArrayList collectFields()
	{
		ArrayList list = new ArrayList();
		if (this.getRawValue() != null)
		{
			list.add(new MsgField(this.getDef().getId(), this.getRawValue()));
			for (Object o : this.getValues().entrySet())
			{
				Map.Entry pair = (Map.Entry) o;
				list.add(new MsgField((NovaValue)pair.getKey(), pair.getValue()));
			}
			ArrayList children = this.getChildren();
			for (Object child : children)
			{
				ListValue lv = (ListValue) child;
				list.addAll(lv.collectFields());
			}
		}
		else
		{
			ArrayList children = this.getChildren();
			for (Object child : children)
			{
				ListValue lv = (ListValue) child;
				list.addAll(lv.collectFields());
			}
		}
		return list;
	}

	/**
	 * Returns the mask-id extra value only when it is a boxed Integer; a missing entry or any
	 * other type, a Long included, gives -1.
	 */
	public int getIntValue()
	{
		Object str = this.getValue(this.def.getMaskId());
		if (str instanceof Integer)
		{
			return ((Number)str).intValue();
		}
		return -1;
	}

	/**
	 * Unlike collectFields, a node with a value stops the descent and its children are not
	 * visited, so only the topmost valued nodes and their extra values appear.
	 */
	public ArrayList collectValues()
	{
		ArrayList list = new ArrayList();
		if (this.getRawValue() != null)
		{
			list.add(new MsgField(this.getDef().getId(), this.getRawValue()));
			for (Object o : this.getValues().entrySet())
			{
				Map.Entry pair = (Map.Entry) o;
				list.add(new MsgField((NovaValue)pair.getKey(), pair.getValue()));
			}
		}
		else
		{
			ArrayList children = this.getChildren();
			for (Object child : children)
			{
				ListValue lv = (ListValue) child;
				list.addAll(lv.collectValues());
			}
		}
		return list;
	}
	/**
	 * Reads the field directly, skipping getRawValue, so neither the OBJECT_TYPE 0 nor the
	 * empty-string default applies. An Integer gives its value and a Boolean gives 1 or 0;
	 * anything else, a Long included, gives 0.
	 */
	public int getIntValue2()
	{
		Object value = this.value;
		if (value instanceof Integer)
		{
			return ((Number)value).intValue();
		}
		if (value instanceof Boolean)
		{
			return (Boolean)value?1:0;
		}
		return 0;
	}

	public boolean getBoolean2()
	{
		return toBoolean(getRawValue());
	}

	public boolean isVisited()
	{
		return visited;
	}

	/**
	 * A node with a valid id is empty only for the tags read through getIntArray or getLongArray
	 * when that array has no elements, or for the tags handled as U32 and U64 in setValue when the
	 * value reads as 0. Any other tag counts as not empty. A node with an invalid id is empty when
	 * all of its children are, so one with no children is empty.
	 */
	public boolean isEmpty2()
	{
		if (!getDef().getId().isInvalid())
		{
			switch (getDef().getId().getTag())
			{
				case -2013265920:
					return getIntArray().length == 0;
				case -1879048192:
					return getLongArray().length == 0;
				case 134217728:
				case 268435456:
					return getLong() == 0;
			}
			return false;
		}
		else
		{
			ArrayList children = getChildren();
            for (Object child : children)
            {
				if (!((ListValue) child).isEmpty2())
                {
                    return false;
                }
            }
		}
		return true;
	}

	public boolean[] getBooleans()
	{
		return toBooleanArray(getRawValue());
	}

	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Sets the main value from the node's own definition default through setValue, so the default
	 * is coerced by tag, then stores each entry of fldDef's id map as an extra value; putRaw skips
	 * invalid ids.
	 */
	public void initFrom(FormField fldDef)
	{
		setValue(def.getDefault());
		HashMap fields = fldDef.getIdMap();
		for (Object o : fields.entrySet())
		{
			Map.Entry pair = (Map.Entry) o;
			putRaw((NovaValue) pair.getKey(), pair.getValue());
		}
	}

	/**
	 * A single boxed Byte is wrapped and null gives an empty array; any other value must be a byte
	 * array.
	 */
	public byte[] getByteValue()
	{
		if (getRawValue() == null)
		{
			return new byte[0];
		}
		if (getRawValue() instanceof Byte)
		{
			return new byte[]{(Byte)getRawValue()};
		}
		return (byte[])getRawValue();
	}

	/**
	 * Takes the main value from the message field carrying the definition's id, and each extra
	 * value from the field matching an id in def.getIds(). The values pass through setValue and
	 * putValue, so a null field value clears the main value or stores null.
	 */
	public void setFromMessage(Message nm)
	{
		MsgField field = nm.findField(def.getId());
		setValue(field.getValue());
		ArrayList fields = def.getIds();
		for (Object field1 : fields)
		{
			NovaValue fid = (NovaValue) field1;
			field = nm.findField(fid);
			putValue(fid, field.getValue());
		}
	}

	public ArrayList<ListValue> getChildren()
	{
		return children;
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * Same as mergeInto with values included.
	 */
	public void mergeFrom(ListValue inputData)
	{
		mergeInto(inputData, true);
	}

	public int getInt()
	{
		return toInt(getRawValue());
	}

	/**
	 * Takes a polled value into this entry; visited tells whether the entry then counts as set.
	 */
	public void update(ListValue polled, boolean visited)
	{
		mergeInto(polled, true);
		// Runs after the merge, so with visited true the mark also reaches children the merge just
		// filled; with false, only this node is cleared.
		setVisited(visited);
	}

	/**
	 * With includeValues, a non-null source value replaces this one, while a null source leaves it
	 * unchanged. Every id in this definition's id list is then copied from the source, so ids
	 * missing there become null. Each source child is matched with findChild, which may return
	 * this node itself, and merged into that match when any of the conditions below holds; other
	 * source children are skipped.
	 */
	public void mergeInto(ListValue src, boolean includeValues)
	{
		if (includeValues)
		{
			if (src.getRawValue() != null)
			{
				setValue(src.getRawValue());
			}
			ArrayList fieldIds = getDef().getIds();
			for (Object fieldId : fieldIds)
            {
				NovaValue fid = (NovaValue) fieldId;
				putRaw(fid, src.getValue(fid));
			}
		}
		boolean isOpt = src.def.getType2() == ConfigParser.FieldType.OPT;
        boolean isInputForm = src.def.isInputType();
        ArrayList children = src.getChildren();
		for (Object child : children)
		{
			ListValue lv = (ListValue) child;
			ListValue dst = findChild(lv.def);

			// Merge when the source is an input form or OPT; when the match has a valid id and
			// either holds a value or the source child is a read-only alias; or when the match is
			// structural.
			if (isInputForm || isOpt ||
                    ((dst.getRawValue() != null || lv.getDef().isReadOnlyAlias()) && !dst.getDef().getId().isInvalid()) ||
                    dst.getDef().isStructural()) {
                dst.mergeInto(lv, includeValues);
            }
		}
	}

	public NovaValue getType()
	{
		return getDef().getId();
	}
	public int[] getIntArray()
	{
		return toIntArray(getRawValue());
	}

	/**
	 * Keeps every key and sets its value to null, so getValue then returns null while the keys
	 * still appear in getValues and collectFields. Replacing the value of an existing key is not a
	 * structural change, so putting while iterating does not throw.
	 */
	public void clearValues()
	{
		HashMap values = getValues();
		for (Object o : values.entrySet())
		{
			Map.Entry pair = (Map.Entry) o;
			putRaw((NovaValue) pair.getKey(), null);
		}
	}

	/**
	 * The text comes from FieldFormatter according to the def type. Types shown in a separate view
	 * get a fixed label, and unlisted types give "".
	 */
	@Override
	public String toString()
	{
		System.nanoTime();
		String str;
		switch (getDef().getType2())
		{
			case BIG_BITRATE:
			case BITRATE:
				str = FieldFormatter.Formatters.formatBitRate(this);
				break;
			case BIG_BYTES:
				str = FieldFormatter.Formatters.formatBytesValue(this);
				break;
			case BYTES:
				str = FieldFormatter.Formatters.formatIntHuman(this);
				break;
			case BIG_CHANGE_RATE:
			case BIG_DECIMAL:
			case CHANGE_RATE:
			case DECIMAL:
				str = FieldFormatter.Formatters.formatDecimal(this);
				break;
			case SET:
				str = FieldFormatter.Formatters.formatSlotNames(this);
				break;
			case AUTOSET:
                str = FieldFormatter.Formatters.formatLinesJoined(this);
                break;
			case OPT:
                str = FieldFormatter.Formatters.formatOptionalChildren(this);
				break;
			case GROUP:
                str = FieldFormatter.Formatters.formatEntries(this);
				break;
			case NUMBER_RANGE:
                str = FieldFormatter.Formatters.formatRange(this);
                break;
			case BIG_NUMBER:
				str = FieldFormatter.Formatters.formatUnsignedLong(this);
				break;
			case NUMBER:
				str = FieldFormatter.Formatters.formatValueOrRadix(this);
				break;
			case NUMBAR:
                str = FieldFormatter.Formatters.formatRatioValue(this);
                break;
			case BIG_UNIT:
				str = FieldFormatter.Formatters.formatScaledCount(this);
				break;
			case UNIT:
				str = FieldFormatter.Formatters.formatCountUnsigned(this);
				break;
			case PASSWORD:
            case VERSION:
			case STRING:
				str = FieldFormatter.Formatters.formatValueString(this);
				break;
			case STRING_ARRAY:
                str = FieldFormatter.Formatters.formatStringArray(this);
				break;
			case MULTI_STRING:
                str = FieldFormatter.Formatters.formatStringLines(this);
				break;
			case OBJECT_TYPE:
                str = FieldFormatter.Formatters.formatIface(this);
				break;
			case IP_ADDRESS:
                str = FieldFormatter.Formatters.formatIpv4Address(this);
				break;
			case MULTI_NETWORK:
                str = FieldFormatter.Formatters.formatIpRangeList(this);
				break;
			case IP_ADDRESS_AND_PORT:
                str = FieldFormatter.Formatters.formatIpv4Port(this);
				break;
			case NETWORK:
                str = FieldFormatter.Formatters.formatIpRange(this);
				break;
			case NET_MASK:
                str = FieldFormatter.Formatters.countSetBits(this);
				break;
			case MAC_ADDR:
                str = FieldFormatter.Formatters.formatMacIfValid(this);
				break;
			case MAC_NETWORK:
                str = FieldFormatter.Formatters.formatMacWithMask(this);
				break;
			case BOOL:
				str = FieldFormatter.Formatters.formatFlag(this);
				break;
			case STATUS:
                str = FieldFormatter.Formatters.formatLabel(this);
				break;
			case BIG_BIT_CHANGE_RATE:
                str = FieldFormatter.Formatters.formatByteRate(this);
				break;
			case MULTI_NUMBER:
                str = FieldFormatter.Formatters.formatNamedIntList(this);
				break;
			case FIXED_POINT:
                str = FieldFormatter.Formatters.formatRatio(this);
				break;
			case MULTIBITS:
                str = FieldFormatter.Formatters.formatBitmapFlags(this);
				break;
			case MULTI_BIG_NUMBER:
                str = FieldFormatter.Formatters.formatLongArray(this);
				break;
			case TIMEZONE:
                str = FieldFormatter.Formatters.formatUtcOffset(this);
				break;
			case CLOCK_TIME:
                str = FieldFormatter.Formatters.formatClock(this);
				break;
			case CLOCK_DATE:
                str = FieldFormatter.Formatters.formatUtcTime(this);
				break;
			case IP6_ADDRESS:
                str = FieldFormatter.Formatters.formatAddressBytes(this);
				break;
			case NETWORK6:
                str = FieldFormatter.Formatters.formatIpv6Prefix(this);
				break;
			case HYPERLINK:
                str = FieldFormatter.Formatters.formatValueString(this);
				break;
			case KBYTES:
                str = FieldFormatter.Formatters.formatByteCount(this);
				break;
			case DATE:
			case DATE_AND_TIME:
                str = FieldFormatter.Formatters.formatDate(this);
				break;
			case GRID:
                str = FieldFormatter.Formatters.formatFieldMap(this);
				break;
			case AGE:
                str = FieldFormatter.Formatters.formatTimeRemaining(this);
				break;
			case TUPLE:
                str = FieldFormatter.Formatters.formatTrimmedJoin(this);
				break;
			case CONDITION:
				str = FieldFormatter.Formatters.formatFlag(this);
				break;
			case INTEGER_RANGE:
				str = FieldFormatter.Formatters.formatRangeRaw(this);
				break;
			case LOOKUP:
				str = FieldFormatter.Formatters.formatLookupValue(this);
				break;
			case NUMBER_RANGE_LIST:
				str = FieldFormatter.Formatters.formatIntRanges(this);
				break;
			case MULTI_TRISTATE_ARRAY:
				str = FieldFormatter.Formatters.formatOnOffNames(this);
				break;
			case MULTI_TRISTATE:
                str = FieldFormatter.Formatters.formatBitNames(this);
                break;
			case AS:
				str = FieldFormatter.Formatters.formatUnsigned(this);
				break;
			case RAW:
				str = FieldFormatter.Formatters.formatRawMac(this);
				break;
			case SECRET:
				str = FieldFormatter.Formatters.formatValueString(this);
				break;
			case PREFIX:
				str = FieldFormatter.Formatters.formatValueString(this);
				break;
			case INTERVAL:
				str = FieldFormatter.Formatters.formatTimeValue(this);
				break;
			case MULTI_IP6_ADDRESS:
				str = FieldFormatter.Formatters.formatByteArrays(this);
				break;
			case MULTI_IP_ADDRESS:
				str = FieldFormatter.Formatters.formatIntArray(this);
				break;
			case MULTI_MAC_NETWORK:
				str = FieldFormatter.Formatters.formatIpMasks(this);
				break;
			case MULTI_NUMBER_RANGE:
				str = FieldFormatter.Formatters.formatTuples(this);
				break;
			case MULTI_TUPLE:
				str = FieldFormatter.Formatters.joinWithSeparator(this);
				break;
			// QR definitions show a fixed label instead of their text.
			case MULTILINE_STRING:
				if (def.isQr())
				{
					str = "Click to view";
				}
				else
				{
					str = FieldFormatter.Formatters.formatValueString(this);
				}
				break;
			case COMMENT:
				str = FieldFormatter.Formatters.formatValueString(this);
				break;
			case GRIDMULTINUMBER:
				str = FieldFormatter.Formatters.formatIndexedInts(this);
				break;
			case PACKET:
				str = "Click to view";
				break;
			case SCRIPT:
				str = FieldFormatter.Formatters.formatValueString(this);
				break;
			case UNION:
				str = FieldFormatter.Formatters.formatFirstNonEmpty(this);
				break;
			case NETWORK_MAP:
				str = "Click to view";
				break;
			case NUMBERTABLE:
				str = "Click to view";
				break;
			case MULTI:
				str = FieldFormatter.Formatters.joinLvStrings(this);
                break;
			case INTEGER:
                str = FieldFormatter.Formatters.formatDefault(this);
                break;
			case GRAPH:
				str = "Click to view";
				break;
			case ADDRESS:
				str = FieldFormatter.Formatters.formatAddress(this);
				break;
			case ARCH:
				str = FieldFormatter.Formatters.getDescription(this);
				break;
			case ENUM:
				str = FieldFormatter.Formatters.formatEnumName(this);
				break;
			case MULTI_RAW:
				str = FieldFormatter.Formatters.formatMacList(this);
				break;
			case NOT:
				str = FieldFormatter.Formatters.formatNegatedLines(this);
				break;
			case OBJECT:
				str = FieldFormatter.Formatters.formatDstValueName(this);
				break;
			case TOGGLE:
				str = FieldFormatter.Formatters.formatFlag(this);
				break;
			default:
				str = "";
		}
		return str;
	}

	/**
	 * Same as putRaw; an invalid id is ignored.
	 */
	public void putValue(NovaValue fid, Object value)
	{
		putRaw(fid, value);
	}

	/**
	 * Null gives 0 without coercion; otherwise the read goes through getNumber, which can rewrite
	 * a stored string or array.
	 */
	public long getLong()
	{
		Object obj = getRawValue();
		if (obj == null)
		{
			return 0;
		}
		return getNumber().longValue();
	}

	/**
	 * Clears all extra values first, then copies hm's entries, so the map afterwards holds exactly
	 * those of hm's entries that have valid ids.
	 */
	public void setValues(HashMap hm)
	{
		this.fieldValues.clear();
		for (Object o : hm.entrySet())
		{
			Map.Entry pair = (Map.Entry) o;
			putValue((NovaValue) pair.getKey(), pair.getValue());
		}
	}
	public long[] getLongArray()
	{
		return toLongArray(getRawValue());
	}


	/**
	 * A null or invalid id gives null without touching the map.
	 */
	public Object getValue(NovaValue fid)
	{
		Object obj = null;
		if (fid != null && !fid.isInvalid())
		{
			obj = fieldValues.get(fid);
		}
		return obj;
	}

	/**
	 * fid must not be null, since isInvalid is called on it; a null value is stored as an entry of
	 * its own.
	 */
	public void putRaw(NovaValue fid, Object value)
	{
		if (fid.isInvalid())
		{
			return;
		}
		fieldValues.put(fid, value);
	}

	public ConfigGroup getRegistry()
	{
		return registry;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
