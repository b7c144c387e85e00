/*
 * General helpers shared across the program: a null-tolerant event callback protocol,
 * Hashtable-backed records with typed getters and key-mapping copies, field and record schemas
 * that can build default-filled records, a parser that splits printer byte streams into lines and
 * pages, reflection helpers that move name/value string pairs into and out of public fields, and
 * process, path and sort utilities. The current date comes from a pluggable FDate source installed
 * with DATE(FDate); this static state is read and written only through synchronized methods.
 * Param2 subclasses rely on Reflect.setArgsToFields and getArgsFromFields to fill and dump their
 * public fields. Many helpers report failures through FSys.exception and return null, false or -1
 * instead of throwing.
 */
package frank.sys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Format;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FMisc {

	/**
	 * Installed date source; while null, DATE() falls back to the system clock.
	 */
	private static FDate DATE = null;
	private static Date DFLT_DATE = null;

	/**
	 * These class objects are compared by identity in setArgToField to choose how a string value
	 * is converted.
	 */
	private static Class CLASS_Integer = Integer.class;
	private static Class CLASS_int = Integer.TYPE;
	private static Class CLASS_boolean = Boolean.TYPE;

	public interface FDate {
		public Date DATE();
	}
	
	/**
	 * Mutable holder for an int, so one value can be shared by reference and updated by whoever
	 * holds it.
	 */
	public static class Int {
		public int I = 0;
	}
	
	//listener & producer

	public static class Event {
		// Defintiionen für Producer/Listener/Protokoll

		public interface Listener {
			public void sysEvent(int producer, int event_id, Object event_arg);
		}

		/**
		 * L(l, lo) registers a listener together with an int offset and returns the producer for
		 * chaining; L() and LO() read both back.
		 */
		public interface Producer {
			public Producer L(Listener l, int lo);

			public Listener L();

			public int LO();
		}

		public interface Prj extends Listener, Producer {

			public Prj GO(int go);

		}

		/**
		 * Stores the listener and offset given to L(l, lo); GO returns the same instance
		 * unchanged, and incoming sysEvent calls are dropped unless overridden.
		 */
		public static class PrjAdapter implements Prj {
			private Listener L = null;
			private int OFFS = 0;

			public Producer L(Listener l, int lo) {
				L = l;
				OFFS = lo;
				return this;
			}

			public Listener L() {
				return L;
			}

			public int LO() {
				return OFFS;
			}

			public Prj GO(int lo) {
				return this;
			}

			public void sysEvent(int producer, int event_id, Object event_arg) {
			}
		}

		/**
		 * Command event ids, numbered consecutively from 10001 to 10008.
		 */
		public interface C {
			// Command-Events

			int CMD_ME_TABROW = 10001;

			int CMD_JWIN_ESC = 10002;
			int CMD_KE_TAB = 10003;

			int CMD_SETARGS = 10004;
			int CMD_GETCC = 10005;

			int CMD_SETAO = 10006;

			int CMD_SETSH = 10007;

			int CMD_SETNAME = 10008;

		}

		/**
		 * Null-safe dispatch: with no listener, the event is silently dropped.
		 */
		public static void sysEvent(Listener l, int producer, int event_id, Object event_arg) {
			if (l != null)
				l.sysEvent(producer, event_id, event_arg);
		}

		/**
		 * Immutable bundle of a payload object, the listener to answer and its offset, all fixed
		 * at construction.
		 */
		public static class Req {
			private Listener L = null;
			private int OFFS = 0;
			private Object O = null;

			public Req(Object o, Listener l, int lo) {
				O = o;
				L = l;
				OFFS = lo;
			}

			public Listener L() {
				return L;
			}

			public int OFFS() {
				return OFFS;
			}

			public Object O() {
				return O;
			}
		}

	}


	/**
	 * Synchronized together with the DATE(FDate) setter, so a source swapped by another thread is
	 * seen consistently; with no source, each call returns a new Date holding the current time.
	 */
	public static synchronized Date DATE() {
		if (DATE == null)
			return new Date();
		return DATE.DATE();
	}

	/**
	 * Created once with time 0 (the epoch), and the same mutable instance is handed to every
	 * caller, so changing it changes it for all.
	 */
	public static synchronized Date DFLT_DATE() {
		if (DFLT_DATE == null) {
			DFLT_DATE = new Date();
			DFLT_DATE.setTime(0);
		}
		return DFLT_DATE;
	}

	public static long MILLIS() {
		return System.currentTimeMillis();
	}

	/**
	 * Truncates to a whole day since the epoch, in UTC: e.g. 90,000,000 ms becomes (90,000,000 /
	 * 86,400,000) * 86,400,000 = 86,400,000.
	 */
	public static long MILLISday() {
		long LongDay = 86400000; // 1000*3600*24

		return (MILLIS() / LongDay) * LongDay;
	}

	/**
	 * Passing null restores the system-clock fallback in DATE().
	 */
	public static synchronized void DATE(FDate t) {
		DATE = t;
	}

	public interface RecListener {
		public void recReceived(Rec rec, int oid, String mid, Object arg);
	}

	/**
	 * Null-safe dispatch, like Event.sysEvent.
	 */
	public static void recReceived(RecListener l, Rec rec, int oid, String mid, Object arg) {
		if (l != null)
			l.recReceived(rec, oid, mid, arg);
	}

	/**
	 * A null x throws NullPointerException. With full_path, nested-class separators become dots,
	 * e.g. frank.sys.FMisc$Rec turns into frank.sys.FMisc.Rec.
	 */
	public static String N(Object x, boolean full_path) {
		if (full_path)
			return x.getClass().getName().replace('$', '.');
		else
			return x.getClass().getName();
	}


	/**
	 * Flat argument list built by chained p(...) calls; key lookups treat a String element as a
	 * key and the element right after it as its value.
	 */
	public static class Params extends Vector {

		public Params r() {
			removeAllElements();
			return this;

		}

		public Params p(Object o) {
			addElement(o);
			return this;
		}

		/**
		 * Primitives are boxed, so g(p, dflt) sees them as non-String and returns the default.
		 */
		public Params p(int o) {
			addElement(new Integer(o));
			return this;
		}

		public Params p(double o) {
			addElement(new Double(o));
			return this;
		}

		/**
		 * Each array entry becomes its own element, so a key/value array can be appended in one
		 * call.
		 */
		public Params p(String[] pp) {
			for (int i = 0; i < pp.length; i++)
				p(pp[i]);
			return this;
		}

		/**
		 * An index outside 0..size()-1, or an element that is not a String, yields dflt.
		 */
		public String g(int p, String dflt) {
			Object x = (p >= 0 && p < size()) ? elementAt(p) : null;
			return (x instanceof String) ? (String) x : dflt;
		}

		/**
		 * Only the first matching String counts; for ["a","1","b"], g("a") gives "1", while g("b")
		 * gives null because nothing follows it.
		 */
		public Object g(String key) {
			// parameter liefern mit erkennung
			int j = -2;
			for (int i = 0; i < size(); i++) {
				Object x = elementAt(i);
				if (!(x instanceof String))
					continue;
				String s = (String) x;
				if (s.equals(key)) {
					j = i;
					break;
				}
			}
			// A missing key leaves j at -2, so j + 1 = -1 fails the range check and null is
			// returned; a key in the last slot gives j + 1 = size(), which fails as well.
			j = j + 1;
			if (j >= 0 && j < size())
				return elementAt(j);
			return null;
		}

		public String g(String key, String dflt) {
			Object x = g(key);
			if (x instanceof String)
				return (String) x;
			return dflt;
		}

		/**
		 * A missing or non-String value reaches FFmt.parse as "", together with dflt.
		 */
		public int g(String key, int dflt) {
			String s = g(key, "");
			return FFmt.parse(s, dflt);
		}

	}

	/**
	 * String-keyed record on Hashtable; null values cannot be stored, so a null from get() always
	 * means the key is absent.
	 */
	public static class Rec extends Hashtable {

		public Rec() {
		}

		/**
		 * Every key of ht is cast to String, so a non-String key throws ClassCastException.
		 */
		public Rec(Hashtable ht) {
			Enumeration E = ht.keys();
			while (E.hasMoreElements()) {
				String key = (String) E.nextElement();
				put(key, ht.get(key));
			}
		}

		/**
		 * Produces key=value pairs, each followed by a space, in the Hashtable's enumeration
		 * order, which is unspecified.
		 */
		public String toString() {
			String s = "";
			Enumeration E = keys();
			while (E.hasMoreElements()) {
				String key = (String) E.nextElement();
				s = s + "" + key + "=" + gS(key) + " ";
			}
			return s;

		}

		public String[] getNames() {
			String[] a = new String[size()];
			Enumeration E = keys();
			int aptr = 0;
			while (E.hasMoreElements()) {
				String key = (String) E.nextElement();
				a[aptr++] = key;
			}
			return a;
		}

		public Rec so(String key, Object o) {
			put(key, o);
			return this;
		}

		public void s(String key, Object o) {
			put(key, o);
		}

		public void s(String key, int o) {
			put(key, new Integer(o));
		}

		public void s(String key, long o) {
			put(key, new Long(o));
		}

		public void s(String key, double o) {
			put(key, new Double(o));
		}

		public void s(String key, boolean o) {
			put(key, new Boolean(o));
		}

		public Object g(String key) {
			return get(key);
		}

		/**
		 * Returns the stored value's text form, or null when the key is absent or conversion
		 * fails.
		 */
		public String gS(String key) {
			try {
				Object o = get(key);
				if (o == null)
					return null;
				if (o instanceof String)
					return (String) o;
				// Byte arrays are decoded with the platform default charset.
				if (o instanceof byte[])
					return new String((byte[]) o);
				return "" + o;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Returns the string form of the value, not the stored object: a stored Integer 5 comes
		 * back as "5".
		 */
		public Object g(String key, Object dflt) {
			String s = gS(key);
			if (s == null)
				return dflt;
			return s;
		}


		public String g(String key, String dflt) {
			String s = gS(key);
			if (s == null)
				return dflt;
			return s;
		}

		// aus Wert für Key die Zahl gewinnen
		public int g(String key, int dflt) {
			// Strings go through FFmt.parse; Numbers are truncated, so a Double 3.9 gives 3; for a
			// missing key, the cast of null succeeds but intValue() throws, and the catch returns
			// dflt.
			Object o = get(key);
			if (o instanceof String)
				return FFmt.parse((String) o, dflt);
			try {
				// Any other type fails the cast and falls to the default.
				return ((Number) o).intValue();
			} catch (Exception e) {
				return dflt;
			}
		}

		public long g(String key, long dflt) {
			Object o = get(key);
			if (o instanceof String)
				return FFmt.parse((String) o, dflt);
			try {
				return ((Number) o).longValue();
			} catch (Exception e) {
				return dflt;
			}
		}

		/**
		 * Numbers are checked before strings, so a stored Integer 2 gives 2.0; any other type
		 * gives dflt.
		 */
		public double g(String key, double dflt) {
			Object o = get(key);
			if (o instanceof Number)
				return ((Number) o).doubleValue();
			if (o instanceof String)
				return FFmt.parse((String) o, dflt);
			return dflt;
		}

		/**
		 * Only the exact strings "true" and "false" are recognised; "TRUE" or "1" gives dflt.
		 */
		public boolean g(String key, boolean dflt) {
			Object o = get(key);
			if (o instanceof Boolean)
				return ((Boolean) o).booleanValue();
			if (o instanceof String) {
				String s = (String) o;
				if (s.equals("true"))
					return true;
				if (s.equals("false"))
					return false;
			}
			return dflt;
		}


		/**
		 * A Long is taken as epoch milliseconds; any other type gives dflt.
		 */
		public Date g(String key, Date dflt) {
			try {
				Object o = get(key);
				if (o==null)
				   return dflt;
				if (o instanceof Date)
					return (Date) o;
				if (o instanceof Long) {
					Date d = new Date();
					d.setTime(((Long) o).longValue());
					return d;
				}
				return dflt;
			} catch (Exception e) {
				return dflt;
			}
		}

		/**
		 * Turns a null record into a new empty one, so callers can read from it without a null
		 * check.
		 */
		public static Rec g(Rec r) {
			if (r == null)
				r = new Rec();
			return r;
		}

		/**
		 * Strings are parsed as whole longs: "12" gives 12L, while "1.5" throws
		 * NumberFormatException, which is caught, and dflt is returned.
		 */
		public Number gN(String key, Number dflt) {
			try {
				Object o = get(key);
				if (o instanceof Number)
					return (Number) o;
				if (o instanceof String)
					return new Long((String) o);
				return dflt;
			} catch (Exception e) {
				return dflt;
			}
		}

		// verbundene klassen müssen gleich sein..
		// liefere erstes atribut, von der klassen abweicht
		// oder null
		public Object isClassConformTo(Rec r) {

			// Walks only this record's keys, so keys present only in r are never checked; "first"
			// follows the unspecified Hashtable order.
			Enumeration E = keys();
			while (E.hasMoreElements()) {
				Object key = E.nextElement();
				Object v1 = get(key);
				Object v2 = r.get(key);
				// A key missing in r counts as a mismatch, just like a value of a different class.
				if (v2 == null || v1.getClass() != v2.getClass())
					return key;

			}
			return null;
		}

		/*
		 * bereichsupdate, z.b.
		 * rec.updateFrom(src,new String[]{"a","s","b","t"})
		 */
		public void updateFrom(Rec src, String[] akl_stru) {
			// The array holds [target, source] pairs: {"a","s"} copies src's "s" into this
			// record's "a"; sources missing in src leave the target untouched.
			int i = 0;
			while (i < akl_stru.length) {
				Object v = src.get(akl_stru[i + 1]);
				if (v != null)
					put(akl_stru[i], v);
				i += 2;
			}

		}

		/*
		 * updateFrom(SRC, move) - übernimmt alle keys aus r,
		 * vorhandene gleichnamige keys werden ersetzt. liefert immer null
		 */
		public String updateFrom(Rec r, boolean replace) {
			// Copies every key of r into this record, overwriting same-named keys, and always
			// returns null.
			Enumeration E = r.keys();
			while (E.hasMoreElements()) {
				Object key = E.nextElement();
				put(key, r.get(key));
			}
			return null;

		}


		/*
		 * alternatives replace: ersetzt keys nur, wenn in src nicht null
		 */
		public String replaceFrom(Rec r, boolean replace) {
			// Iterates this record's keys, so it only refreshes keys already present; keys that
			// exist only in r are not added.
			Enumeration E = keys();
			while (E.hasMoreElements()) {
				Object key = E.nextElement();
				Object v = r.get(key);
				if (v != null)
					put(key, v);
			}
			return null;

		}

		// 1er update..
		public String updateFrom(Rec r, String key, boolean replace) {
			// A missing key in r leaves this record unchanged; the result is always null.
			Object x = r.get(key);
			if (x == null)
				return null;
			put(key, x);
			return null;
		}



		/**
		 * Shallow copy: keys and value objects are shared with the new table.
		 */
		public Hashtable toHashtable() {
			Hashtable ht = new Hashtable();
			Enumeration E = keys();
			while (E.hasMoreElements()) {
				Object key = E.nextElement();
				Object v = get(key);
				ht.put(key, v);
			}
			return ht;
		}

		// rc= new rec
		public Rec translateTo(Rec rc, String[] recs, boolean replace) {
			// Without a target, a fresh Rec is filled and returned.
			if (rc == null)
				rc = new Rec();
			int i = 0;
			// Works on [target, source] pairs and ignores an odd trailing entry. Example:
			// this={a:1,b:2}, recs={"x","a"}, replace=true gives rc={x:1,b:2}, and this becomes
			// {b:2}.
			while (i < recs.length - 1) {
				Object x = get(recs[i + 1]);
				if (x != null)
					rc.put(recs[i], x);
				if (replace)
					remove(recs[i + 1]);
				i += 2;
			}

			// Leftover own keys are added only where rc has no value yet, so values already mapped
			// into rc take precedence.
			if (replace) {
				// mische selbst mit
				Enumeration E = keys();
				while (E.hasMoreElements()) {
					Object key = E.nextElement();
					Object v = get(key);
					Object v2 = rc.get(key);
					if (v2 == null)
						rc.put(key, v);
				}
			}

			return rc;
		}

	}

	/**
	 * Describes one field: name, default value, label, display length, optional Format and format
	 * string, and an SQL definition.
	 */
	public static class FieldStru implements Serializable {
		private String NAME = null;
		private Object DFLT = null;
		private String LABEL = null;
		/**
		 * Every constructor goes through create, which replaces a length below 1 with 8.
		 */
		private int LEN = 8;
		private Format FMT = null;
		private String FMTSTR = null;
		private String SQLDEF = null;

		public String toString() {
			return "ColumnStru.NAME=" + NAME + " DFLT=" + DFLT + " LABEL=" + LABEL + " LEN=" + LEN + " FMT=" + FMT + " SQLDEF=" + SQLDEF + " FMTSTR=" + FMTSTR;
		}

		public FieldStru() {
			create("none", null, null, 0, null, null, null);
		}

		public FieldStru(String name) {
			create(name, null, null, 0, null, null, null);
		}

		public FieldStru(String name, Object dflt, String label, int len, Format fmt, String sqldef, String fmtstr) {
			create(name, dflt, label, len, fmt, sqldef, fmtstr);
		}

		public FieldStru(String name, Object dflt, String label, int len, Format fmt, String sqldef) {
			create(name, dflt, label, len, fmt, sqldef, null);
		}

		public FieldStru(String name, Object dflt, String label, int len, Format fmt) {
			create(name, dflt, label, len, fmt, null, null);
		}

		public FieldStru(String name, Object dflt, String label, int len) {
			create(name, dflt, label, len, null, null, null);
		}

		public FieldStru(String name, int dflt, String label, int len) {
			create(name, new Integer(dflt), label, len, null, null, null);
		}

		public FieldStru(String name, long dflt, String label, int len) {
			create(name, new Long(dflt), label, len, null, null, null);
		}

		public FieldStru(String name, boolean dflt, String label, int len) {
			create(name, new Boolean(dflt), label, len, null, null, null);
		}

		public FieldStru(String name, int dflt, String label, int len, Format fmt, String sqldef) {
			create(name, new Integer(dflt), label, len, fmt, sqldef, null);
		}

		public FieldStru(String name, long dflt, String label, int len, Format fmt, String sqldef) {
			create(name, new Long(dflt), label, len, fmt, sqldef, null);
		}

		public FieldStru(String name, boolean dflt, String label, int len, Format fmt, String sqldef) {
			create(name, new Boolean(dflt), label, len, fmt, sqldef, null);
		}

		/**
		 * NAME must be set before setFieldLabel runs, because a null label falls back to NAME.
		 */
		private void create(String name, Object dflt, String label, int len, Format fmt, String sqldef, String fmtstr) {
			NAME = name;
			setFieldDefault(dflt);
			setFieldLabel(label);
			setFieldLen(len);
			setFieldFmt(fmt);
			setFieldSqldef(sqldef);
			FMTSTR = fmtstr;
		}

		public void setFieldName(String name) {

			NAME = name;
		}

		/**
		 * Null becomes "", so DFLT is never null after construction and getFieldClass never
		 * dereferences null.
		 */
		public void setFieldDefault(Object dflt) {
			if (dflt == null)
				dflt = "";
			DFLT = dflt;
		}

		/**
		 * A null label falls back to the current field name.
		 */
		public void setFieldLabel(String label) {
			if (label == null)
				label = NAME;
			LABEL = label;
		}

		/**
		 * Zero or negative lengths become 8; e.g. the default constructor passes 0 and ends up
		 * with 8.
		 */
		public void setFieldLen(int len) {
			if (len < 1)
				len = 8;
			LEN = len;
		}

		public void setFieldFmt(Format fmt) {
			FMT = fmt;
		}

		public void setFieldSqldef(String sqldef) {
			SQLDEF = sqldef;
		}

		public String getFieldName() {
			return NAME;
		}

		public Object getFieldDefault() {
			return DFLT;
		}

		public String getFieldLabel() {
			return LABEL;
		}
		
		/**
		 * The field's type is taken from the runtime class of its default value, e.g. Integer for
		 * new FieldStru("n", 0, "N", 5).
		 */
		public Class getFieldClass() {
			return DFLT.getClass();
		}

		public int getFieldLen() {
			return LEN;
		}

		public Format getFieldFmt() {
			return FMT;
		}
		public String getFieldFmtstr() {
			return FMTSTR;
		}


		/**
		 * Without a Format, Numbers are truncated to int, so 3.7 prints as "3"; if the Format
		 * throws, the plain string form is used instead.
		 */
		public String getFieldText(Object o) {

			if (FMT == null) {
				if (o instanceof Number) {
					return "" + ((Number) o).intValue();
				}
				return "" + o;
			} else {
				try {
					return FMT.format(o);
				} catch (Exception e) {
				}
				return "" + o;

			}
		}

		public String getFieldSqldef() {
			return SQLDEF;
		}

	}

	/**
	 * Schema that maps field names to FieldStru; the name-based getters fall back to fixed
	 * defaults for unknown names.
	 */
	public static class RecStru extends Hashtable {

		public RecStru() {

		}

		/**
		 * Infers a schema from sample values: Integer and Long get a zero default and length 5,
		 * Date gets the current date and length 8, and everything else, including Double, becomes
		 * a String field of length 10.
		 */
		public RecStru(Rec r) {
			Enumeration E = r.keys();
			while (E.hasMoreElements()) {
				String key = (String) E.nextElement();
				Object o = r.get(key);
				if (o instanceof Integer)
					add(new FieldStru(key, 0, key, 5));
				else if (o instanceof Long)
					add(new FieldStru(key, (long) 0, key, 5));
				else if (o instanceof Date)
					add(new FieldStru(key, new Date(), key, 8));
				else
					add(new FieldStru(key, "", key, 10));

			}

		}

		/**
		 * A field with the same name replaces the existing entry.
		 */
		public void add(FieldStru cs) {
			put(cs.getFieldName(), cs);
		}

		public void add(RecStru st) {
			Enumeration E = st.keys();
			while (E.hasMoreElements()) {
				String key = (String) E.nextElement();
				put(key, st.get(key));
			}
		}

		public FieldStru getFieldStru(String name) {
			return (FieldStru) get(name);
		}

		/**
		 * Unknown fields default to "", consistent with FieldStru's null-default rule.
		 */
		public Object getFieldDefault(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldDefault();
			return "";
		}

		public String getFieldLabel(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldLabel();
			return name;
		}

		/**
		 * Unknown fields report String as their type.
		 */
		public Class getFieldClass(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldClass();
			return "".getClass();
		}

		public int getFieldLen(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldLen();
			return 0;
		}

		public Format getFieldFmt(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldFmt();
			return null;
		}
		public String getFieldFmtstr(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldFmtstr();
			return null;
		}


		public String getFieldText(String name, Object obj) {

			FieldStru cs = getFieldStru(name);
			if (cs != null) {
				return cs.getFieldText(obj);
			}
			return "" + obj;
		}

		public String getFieldSqldef(String name) {
			FieldStru cs = getFieldStru(name);
			if (cs != null)
				return cs.getFieldSqldef();
			return null;
		}

		/**
		 * Names come out in the unspecified Hashtable order.
		 */
		public String[] getFieldNames() {
			String[] a = new String[size()];
			Enumeration E = keys();
			for (int i = 0; i < a.length; i++) {
				a[i] = (String) E.nextElement();
			}
			return a;
		}

		/**
		 * A null label or a length of 0 or less leaves that attribute unchanged; unknown fields
		 * are ignored.
		 */
		public void setFieldLabel(String field, String label, int len) {
			FieldStru cs = getFieldStru(field);
			if (cs != null) {
				if (label != null)
					cs.setFieldLabel(label);
				if (len > 0)
					cs.setFieldLen(len);
			}
		}

		/**
		 * Non-positive lengths are routed through FieldStru's rule and become 8.
		 */
		public void setFieldLen(String field, int len) {
			FieldStru cs = getFieldStru(field);
			if (cs != null) {
				cs.setFieldLen(len);
			}
		}

		public void setFieldFmt(String field, Format fmt) {
			FieldStru cs = getFieldStru(field);
			if (cs != null) {
				cs.setFieldFmt(fmt);
			}
		}

		// liefert rec mit default values
		public Rec newRec() {
			// Each record receives the schema's default objects themselves, not copies, so a Date
			// default is one instance shared by every record built here.
			Rec r = new Rec();
			String[] fields = getFieldNames();
			for (int i = 0; i < fields.length; i++) {
				Object dflt = getFieldDefault(fields[i]);
				r.s(fields[i], dflt);
			}
			return r;
		}

		/**
		 * The first character is the delimiter, and the rest is read in triples of name, label and
		 * spec; leftover elements that do not form a full triple are skipped by the integer
		 * division.
		 */
		public String[] fromParam(String param) {
			// param DELIM<fname>DELIM<flabel>DELIM<ftyp><flen>[:<fmtstr>]...
			String cc = param.substring(1);
			String[] xx = FFmt.split(cc, param.charAt(0));
			String[] names = new String[xx.length / 3];
			for (int i = 0; i < names.length; i++) {
				int c6 = i * 3;
				String fname = xx[c6++];
				names[i] = fname;
				String flabel = xx[c6++];
				String fspec = xx[c6++];
				Object fdflt = "";
				// The search starts at index 1 because index 0 is the type letter. Example:
				// "T8:dd.MM.yyyy" gives fptnr 2, length 8 and format string "dd.MM.yyyy"; "I5" has
				// no colon, so fptnr is 2, the string's length.
				int fptnr = fspec.indexOf(":", 1);
				if (fptnr < 0)
					fptnr = fspec.length();
				// A non-numeric length falls back to 0, which FieldStru later turns into 8.
				int flen = FFmt.parse(fspec.substring(1, fptnr), 0);
				String fmtstr = null;
				if (fptnr < fspec.length()) {
					fmtstr = fspec.substring(fptnr + 1);
				}
				// 'D' and 'I' get an Integer 0 default, 'b' false, and 'T' the current date; any
				// other letter keeps the "" default.
				switch (fspec.charAt(0)) {
					case 'D' :
					case 'I' :
						fdflt = new Integer(0);
						break;
					case 'b' :
						fdflt = new Boolean(false);
						break;
					case 'T' :
						fdflt = new Date();
						break;
				}
				add(new FieldStru(fname, fdflt, flabel, flen, null, null, fmtstr));
			}
			return names;

		}

	}

	public static class DruckPage {
		/**
		 * Parses the bytes data[sp..ep) as one printer page into lines, clearing the vector first;
		 * the return value is the position just after the page, so callers can resume from there.
		 */
		public static int extract(Vector lines, byte[] data, int sp, int ep) {
			lines.removeAllElements();
			if (sp >= ep)
				return sp;

			// The line buffer is as large as the whole range, because the column can grow by at
			// most one per byte consumed.
			byte[] lb = new byte[ep - sp];
			int llen = 0;
			int x = 0;
			while (sp < ep) {
				byte b = data[sp++];
				switch (b) {
					// The column x is not reset on LF, so the next line starts at the same column
					// padded with spaces: "AB\nC" yields "AB" then "  C".
					case (byte) 10 :
						{
							// LF - start neue Zeile
							byte[] lline = new byte[llen];
							System.arraycopy(lb, 0, lline, 0, llen);
							lines.addElement(lline);
							for (int i = 0; i < llen; i++)
								lb[i] = 32;
							llen = 0;
							break;
						}
					// The column returns to 0 and later bytes overwrite earlier ones, so "AB\rC"
					// yields "CB".
					case (byte) 0x0d :
						// CR - zurück an den zeilenanfang

						x = 0;
						break;
					// Form feed ends the page: a pending line is kept and parsing stops, returning
					// the index after the FF byte.
					case (byte) 0x0C :
						{
							// FF - seitenende
							if (llen > 0) {
								byte[] lline = new byte[llen];
								System.arraycopy(lb, 0, lline, 0, llen);
								lines.addElement(lline);
							}

							return sp;
						}
					default :
						{
							// llen tracks the furthest column written, so an overprint after CR
							// does not shorten the line.
							lb[x++] = b;
							if (x > llen)
								llen = x;
						}
				}
			}

			// EoF reached
			if (llen > 0) {
				byte[] lline = new byte[llen];
				System.arraycopy(lb, 0, lline, 0, llen);
				lines.addElement(lline);
			}
			return sp;

		}
	}

	/**
	 * Chained validation: once a check fails, OK stays false until r() resets it.
	 */
	public static class TestParams {

		private boolean OK = true;

		public TestParams r() {
			OK = true;
			return this;

		}

		public boolean OK() {
			return OK;
		}

		// not null testet objecte
		public TestParams nu(Object o) {
			if (o == null)
				OK = false;
			return this;
		}

		// nicht leer testet strings
		public TestParams bl(String o) {
			// Whitespace-only strings count as empty.
			if (o == null || o.trim().length() <= 0)
				OK = false;
			return this;
		}


		// erforderlich, groesser null
		public TestParams le(int x) {
			if (x <= 0)
				OK = false;
			return this;
		}
	}

	public static class Reflect {

		/**
		 * Calls a public setName(String) if the object's class has one; any failure is silently
		 * ignored.
		 */
		public static void setName(Object obj, String name) {
			try {
				Class[] ppc = new Class[1];
				ppc[0] = name.getClass();
				Method m = obj.getClass().getMethod("setName", ppc);
				m.invoke(obj, name);
			} catch (Exception e) {
				// keine chance
			}
		}

		public static void invoke(Object obj, String method, Object op1) {
			invoke(obj, method, op1, false);
		}

		/**
		 * The method is looked up by name only, and a null obj throws before anything runs.
		 */
		public static void invoke(Object obj, String mname, Object op1, boolean ready) {
			class Invocation implements Runnable {
				private Object O = null;
				private Object O1 = null;
				private Method M = null;

				Invocation(Object o, Method m, Object o1) {
					O = o;
					M = m;
					O1 = o1;
				}

				public void run() {
					invoke(O, M, O1);
				}
			}

			// With ready false, the call runs on the current thread; otherwise it starts a new
			// thread and returns at once, before the call completes.
			if (!ready) {
				invoke(obj, getMethod(obj.getClass(), mname), op1);
				return;
			}
			// sonst fork
			new Thread(new Invocation(obj, getMethod(obj.getClass(), mname), op1)).start();

		}

		/**
		 * Invokes a no-argument method; any failure, including a null m, is logged and reported as
		 * false.
		 */
		public static boolean invoke(Object obj, Method m) {
			try {
				m.invoke(obj, (Object [])null);
				return true;
			} catch (Exception e) {
				FSys.exception(e, null);
				return false;
			}
		}

		public static Object invoke(Object obj, Method m, Object op1) {
			return invoke(obj, m, new Object[] { op1 });
		}

		/**
		 * Failures, including exceptions thrown by the target method, are logged and turned into
		 * null, which is indistinguishable from a method returning null.
		 */
		public static Object invoke(Object obj, Method m, Object[] ops) {
			try {
				return m.invoke(obj, ops);
			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * The command is split on whitespace with no shell or quote handling; returns the process
		 * exit code, or -1 if starting or waiting fails.
		 */
		public static int exec(String cmd) {
			FSys.log.println("exec=" + cmd + "<");
			try {
				// Output is discarded and stdin closed, so the child neither fills a pipe nor waits
				// for input.
				Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectOutput(ProcessBuilder.Redirect.DISCARD)
						.redirectError(ProcessBuilder.Redirect.DISCARD).start();
				p.getOutputStream().close();
				return p.waitFor();
			} catch (Exception e) {
				FSys.exception(e, null);
				return -1;
			}
		}

		/**
		 * Starts the command without waiting; the caller owns the returned process and its
		 * streams, and gets null on failure.
		 */
		public static Process fork(String cmd) {
			try {
				return Runtime.getRuntime().exec(cmd);
			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * Blocks until the process closes its standard output, which is decoded as a whole.
		 * Standard error is discarded and stdin closed.
		 */
		public static String sh(String cmd) {
			try {
				// The command is split on whitespace as in exec, the collected bytes are decoded
				// with the platform default charset, and null is returned on failure.
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
				p.getOutputStream().close();
				try (InputStream is = p.getInputStream()) {
					while (true) {
						int rc = is.read();
						if (rc < 0)
							break;
						b.write(rc);
					}
				}
				return b.toString();
			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * Requires an accessible no-argument constructor on the sample's class; otherwise the
		 * error is logged and null returned.
		 */
		public static Object newInstance(Object sample) {
			try {
				return sample.getClass().newInstance();
			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		public static Object newInstance(Class clazz) {
			try {
				return clazz.newInstance();
			} catch (Exception e) {
				FSys.err.println("FSys.Reflect.newInstance.Class" + clazz + " e=" + e);
				FSys.exception(e, null);
				return null;
			}
		}

		public static Object newInstance(Class clazz, Object op1) {
			return newInstance(clazz, op1, true);
		}

		/**
		 * The constructor must declare exactly op1's runtime class: passing an Integer does not
		 * match a constructor taking Number or Object. With msg false, failures return null
		 * without logging.
		 */
		public static Object newInstance(Class clazz, Object op1, boolean msg) {
			try {
				Class[] args = new Class[1];
				args[0] = op1.getClass();
				Object[] oo = new Object[1];
				oo[0] = op1;
				Constructor cc = clazz.getConstructor(args);
				return cc.newInstance(oo);
			} catch (Exception e) {
				if (msg) {
					FSys.err.println("FSys.Reflect.newInstance.Class=" + clazz + " arg=" + op1 + " e=" + e);
					FSys.exception(e, null);
				}
			}
			return null;
		}

		/**
		 * The array is wrapped in a one-element Object[] so that Constructor.newInstance passes it
		 * as a single argument instead of spreading its strings as separate arguments.
		 */
		public static Object newInstance(Class clazz, String[] ops) {
			// ist notwendig trotz DOWN-cast, da es als einzelarg missinterpr.
			try {
				Class[] args = new Class[1];
				args[0] = ops.getClass();
				Object[] aops = new Object[1];
				aops[0] = ops;
				Constructor cc = clazz.getConstructor(args);
				return cc.newInstance(aops);
			} catch (Exception e) {
				FSys.err.println("FSys.Reflect.newInstance.Class=" + clazz + " ss=" + ops + " e=" + e);
				FSys.exception(e, null);
				return null;
			}
		}

		public static Object newInstance(Class clazz, String op1) {
			try {
				Class[] args = new Class[1];
				args[0] = op1.getClass();
				Object[] oo = new Object[1];
				oo[0] = op1;
				Constructor cc = clazz.getConstructor(args);
				return cc.newInstance(oo);
			} catch (Exception e) {
				FSys.err.println("FSys.Reflect.newInstance.Class=" + clazz + " s=" + op1 + " e=" + e);
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * Resolves the class name through getClass(cname), then looks up a constructor taking a
		 * single String.
		 */
		public static Object newInstance(String cname, String op1) {
			try {
				Class clazz = getClass(cname);
				return newInstance(clazz, op1);
			} catch (Exception e) {
				FSys.err.println("FSys.Reflect.newInstance.Class=" + cname + " arg=" + op1 + " e=" + e);
				FSys.exception(e, null);
				return null;
			}
		}


		public static Method getMethod(Class clazz, String name, Class[] parameters) {
			try {
				return clazz.getMethod(name, parameters);
			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * Returns the first public method with that name, whatever its parameters; with overloads,
		 * which one is found depends on the order of getMethods, and an unknown name gives null.
		 */
		public static Method getMethod(Class clazz, String name) {
			Method[] M = clazz.getMethods();
			for (int i = 0; i < M.length; i++) {
				if (M[i].getName().equals(name))
					return M[i];
			}
			return null;
		}

		// class-loader
		public interface FClassLoader {
			public Class getClass(String cname, byte[] classdata);
		}

		private static FClassLoader FCL = null;

		/**
		 * The shared Loader is created lazily on first use, under synchronization.
		 */
		public static synchronized FClassLoader getFClassLoader() {
			if (FCL == null)
				FCL = new Loader();
			return FCL;
		}

		// delegieren..
		public static Class getClass(String cname) {
			return FSys.Reflect.getClassByName(cname);
		}

		/**
		 * Defines a class from raw bytes through the shared loader.
		 */
		public static Class getClass(String cname, byte[] classdata) {
			return getFClassLoader().getClass(cname, classdata);
		}

		/**
		 * Looks up a public field: int uses Integer.parseInt, boolean is true only for "true",
		 * Integer is boxed, and any other type receives the string itself. A missing field, an
		 * unparsable number or a non-String target type yields false.
		 */
		public static boolean setArgToField(Object sample, String field, String value) {
			try {
				Field F = sample.getClass().getField(field);
				Class clazz = F.getType();

				if (clazz == CLASS_int) {
					F.setInt(sample, Integer.parseInt(value));
					return true;
				}

				if (clazz == CLASS_boolean) {
					F.setBoolean(sample, value.equals("true"));
					return true;
				}

				if (clazz == CLASS_Integer) {
					F.set(sample, new Integer(value));
					return true;
				}

				// halt als string
				F.set(sample, value);
				return true;

			} catch (Exception ee) {
				// kein feld vorhanden z.b.
				return false;
			}

		}

		// setze args von [fname,value] in SAmple
		// liefere anzahl der errors
		public static int setArgsToFields(Object sample, String[] args) {
			return setArgsToFields(sample, args, 0);
		}

		/**
		 * Reads [field, value] pairs from start and skips an odd trailing entry: {"a","1","b"}
		 * sets only a. Returns the number of pairs that failed, so 0 means all were applied.
		 */
		public static int setArgsToFields(Object sample, String[] args, int start) {
			// args 0-based
			int rc = 0;
			for (int i = start; i < args.length - 1; i += 2) {
				String f = args[i];
				String v = args[i + 1];
				if (!setArgToField(sample, f, v))
					rc++;
			}
			return rc;
		}

		// liefert [fname,value] aller eigenen public felder
		public static String[] getArgsFromFields(Object x) {
			// Passing a Class reads static fields with a null target; an instance field then
			// throws, and the method returns null.
			Class clazz = null;
			if (x instanceof Class) {
				clazz = (Class) x;
				x = null;
			} else
				clazz = x.getClass();

			try {
				// pass 1, felder zählen
				Field[] fields = clazz.getFields();
				int ff = 0;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getDeclaringClass() == clazz)
						ff++;
				}

				// Only public fields declared by exactly this class are taken, inherited ones
				// excluded, so the array holds twice the count from the first pass.
				String[] xx = new String[ff * 2];
				int xp = 0;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getDeclaringClass() == clazz) {
						xx[xp++] = fields[i].getName();
						xx[xp++] = FFmt.echo(fields[i].get(x));
					}
				}
				return xx;

			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * Unlike getArgsFromFields, this includes inherited public fields, one per line with a
		 * CRLF ending; on any error, the whole result is replaced by the exception text.
		 */
		public static String echoFields(Object x) {
			String s = "";
			try {
				Field[] fields = x.getClass().getFields();
				for (int i = 0; i < fields.length; i++) {
					s = s + fields[i].getName() + "=" + fields[i].get(x) + "\r\n";
				}
			} catch (Exception e) {
				s = "" + e;
			}

			return s;
		}

		/**
		 * Returns null if reflection fails; names are restricted to public fields the class
		 * declares itself.
		 */
		public static String[] getFieldNames(Class clazz) {
			String[] xx = null;
			try {
				// pass 1, felder zählen
				Field[] fields = clazz.getFields();
				int ff = 0;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getDeclaringClass() == clazz)
						ff++;
				}

				xx = new String[ff];

				int xp = 0;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getDeclaringClass() == clazz) {
						xx[xp++] = fields[i].getName();
					}
				}
			} catch (Exception e) {
				FSys.exception(e, null);
			}
			return xx;
		}

		public static String[] getFieldNames(Object x) {
			return getFieldNames(x.getClass());
		}

		/**
		 * For a Class argument, the field is read statically with a null target.
		 */
		public static Object getFieldValue(Object x, String fname) {
			Class clazz = null;
			if (x instanceof Class) {
				clazz = (Class) x;
				x = null;
			} else
				clazz = x.getClass();

			try {
				return clazz.getField(fname).get(x);
			} catch (Exception e) {
				FSys.exception(e, null);
				return null;
			}
		}

		/**
		 * Each call defines a new class from bytes in this loader; errors are logged and return
		 * null.
		 */
		public static class Loader extends ClassLoader implements FMisc.Reflect.FClassLoader {
			public Class getClass(String cname, byte[] classdata) {
				try {
					return defineClass(cname, classdata, 0, classdata.length);
				} catch (Exception e) {
					FSys.exception(e, null);
					return null;
				}
			}
		}

	}

	/**
	 * Subclasses declare each parameter as a public field; set and get map those fields to and
	 * from [name, value] arrays through Reflect.
	 */
	public abstract static class Param2 {

		// jedes feld 1 parameter

		private int _FEHLT = 0;

		/**
		 * Stores and returns the number of pairs that could not be applied, so 0 means all were
		 * set.
		 */
		public int set(String[] args, int start) {
			// set args in parameter of subclass
			// liefer anchahl errors, 0 = ok
			_FEHLT = Reflect.setArgsToFields(this, args, start);
			return _FEHLT;
		}

		/**
		 * Only fields declared by the concrete subclass itself are returned, since
		 * getArgsFromFields looks at this.getClass().
		 */
		public String[] get(int base) {
			// liefert args aus den feldern der subklasse
			return Reflect.getArgsFromFields(this);
		}

	}
	
	/**
	 * Cuts at the last '$' first, then at the last '.': frank.sys.FMisc$Rec gives "Rec",
	 * java.lang.String gives "String", and a name without a dot comes back whole.
	 */
	public static String getSimpleName(Class clazz) {
		String id=clazz.getName();
		int p=id.lastIndexOf('$');
		if (p>=0)
			return id.substring(p+1);
		p=id.lastIndexOf('.');
		if (p<0)
			p=-1;
		return id.substring(p+1);
	}


	/**
	 * Always throws; the message is the literal prefix, both error codes and msg, separated by
	 * single spaces.
	 */
	public static void retEx(int err_open, int err_close, String msg) throws Exception {
		throw new Exception("_55AA_ "+err_open+" "+err_close+" "+msg);
	}
	
	
	/**
	 * Converts the string with FSys.Args.convert, hands it to FSys.RunEnv.performArgs with a fresh
	 * Result, and returns that Result.
	 */
	public static FSys.Result performArgs(String args) {
		FSys.Result result=new FSys.Result();
		FSys.RunEnv.performArgs(null, FSys.Args.convert(args),result);
		return result;
	}
	
	/**
	 * Insertion sort into a new Vector by the String value of key; missing keys sort as "". The
	 * input vector is not modified, and every element must be a Rec.
	 */
	public static Vector sort(Vector recs, String key) {
		int len=recs.size();
		Vector v=new Vector();
		int i,j;

		for (i=0;i<len;i++) {
			Rec r=(Rec) recs.elementAt(i);
			String s=r.g(key,"");
			for (j=0;j<v.size();j++) {
				String sv=((Rec)v.elementAt(j)).g(key,"");
				// Inserting before the first element that is greater or equal puts records with
				// equal keys in reverse input order.
				if (s.compareTo(sv)<=0) {
					v.insertElementAt(r,j);
					s=null;
					break;
				}
			}
			if (s!=null)
			   v.addElement(r);
		}
		return v;
	}

	public static String getBASEDIR() {
		return FSys.DATA("BASEDIR", 0, "/files/fdata/workdir");
	}
	
	/**
	 * Trims the name and strips one trailing slash; names starting with '/' are kept as they are,
	 * others are placed under getBASEDIR(): "logs/" becomes BASEDIR + "/logs", and "/" becomes
	 * BASEDIR + "/".
	 */
	public static String getAbsolutePath(String filename) {
		if (filename==null)
			return null;
		filename=filename.trim();
		if (filename.endsWith("/"))
			filename=filename.substring(0,filename.length()-1);
		if (filename.startsWith("/"))
			return filename;
		
		return getBASEDIR()+"/"+filename;
	}

	public static boolean existsFile(String fqfilename) {
		try {
			return (new File(fqfilename)).exists();
		} catch (Exception e) {
			FSys.exception(e,null);
			return false;
		}
	}

	
	/**
	 * With extra, missing parent directories are created too; the result is false if the directory
	 * was not created, including when it already exists.
	 */
	public static boolean createDir(String filename, boolean extra) {
		try {
		  File file=new File(filename);
		  if (extra)
			  return file.mkdirs();
		  return file.mkdir();
		} catch (Exception e) {
			FSys.exception(e,null);
			return false;
		}
	}
	
	/**
	 * An existing path, even a plain file, counts as success.
	 */
	public static boolean createDir(String filename) {
		if (!existsFile(filename))
			return createDir(filename,true);
		return true;
	}
	
	public static boolean evtlCreateDir(String filename) {
		if (!existsFile(filename))
			return createDir(filename);
		return true;
	}
	
	/**
	 * The path is returned even if creating the directory fails.
	 */
	public static String getAbsolutePath(String filename, boolean create) {
		filename=getAbsolutePath(filename);
		if (filename==null)
		   return filename;
		if (create)
			evtlCreateDir(filename);
		return filename;
		
	}

	
	/**
	 * "a/b/c.txt" gives "c.txt"; a null name is caught and returns null.
	 */
	public static String extractFileName(String filename) {
		try {
			int p=filename.lastIndexOf("/");
			if (p<0)
			   return filename;
			return filename.substring(p+1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "a/b/c.txt" gives "a/b", a name without a slash gives ".", and "/x" gives "".
	 */
	public static String extractDirName(String filename) {
		try {
			int p=filename.lastIndexOf("/");
			if (p<0)
			   return ".";
			return filename.substring(0,p);
		} catch (Exception e) {
			return null;
		}
	}

}
