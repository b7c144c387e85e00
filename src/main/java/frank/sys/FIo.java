package frank.sys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Vector;

public class FIo {

	public interface Defines {
	}

	public interface InStream {
		public int read(byte[] b, int off, int n, FSys.Result err);
	}

	public interface OutStream {
		public boolean write(byte[] b, int off, int n, FSys.Result err);
	}

	public interface Executeable {
		public void perform(Env env, String opName, Object p1, Object p2);
	}

	public interface Executeable2 extends Executeable {
		public String getName();

		public void setEnv(Env env, String name, String argStr, Object obj);
	}

	//=====================================================================
	// streams
	//=====================================================================

	public static boolean write(OutputStream os, byte[] b, int off, int n) {
		try {
			os.write(b, off, n);
			os.flush();
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	/**
	 * @return the bytes read, 0 when a socket read timed out, -1 at end of stream or on failure
	 */
	public static int read(InputStream is, byte[] b, int off, int n) {
		try {
			return is.read(b, off, n);
		} catch(SocketTimeoutException ex) {
			return 0;
		} catch(Exception ex) {
			return -1;
		}
	}

	public static void flush(OutputStream os) {
		try { os.flush(); } catch(Exception ex) { }
	}

	public static void close(InputStream is) {
		try { is.close(); } catch(Exception ex) { }
	}

	public static void close(OutputStream os) {
		try { os.close(); } catch(Exception ex) { }
	}

	public static boolean write(OutStream os, String s, FSys.Result err) {
		byte[] b = s.getBytes();
		return os.write(b, 0, b.length, err);
	}

	//=====================================================================
	// files
	//=====================================================================

	public static String[] list(String dir) {
		return new File(dir).list();
	}

	/**
	 * Appends the file's lines to lines, or to a new Vector; null when the file can't be read.
	 */
	public static Vector readFile(String fname, Vector lines) {
		try {
			FileInputStream fis = new FileInputStream(fname);
			try {
				Io io = new Io(null, fis);
				if (lines == null)
					lines = new Vector();
				String line;
				while ((line = io.i((String) null)) != null)
					lines.addElement(line);
				return lines;
			} finally {
				fis.close();
			}
		} catch(Exception ex) {
			return null;
		}
	}

	public static boolean evtlCreateFile(String fname) {
		try {
			File f = new File(fname);
			return f.exists() || f.createNewFile();
		} catch(Exception ex) {
			FSys.exception(ex, null);
			return false;
		}
	}

	//=====================================================================
	// line reader on an InStream
	//=====================================================================

	public static class LineInputStream {
		private InStream IN = null;
		private OutStream ECHO = null;
		private byte[] B = new byte[1];

		public LineInputStream(InStream in, OutStream echo) {
			IN = in;
			ECHO = echo;
		}

		/**
		 * One line without its end (LF, a CR is dropped); null when in stops delivering.
		 */
		public byte[] read(FSys.Result err) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (true) {
				if (IN.read(B, 0, 1, err) != 1)
					return null;
				if (ECHO != null)
					ECHO.write(B, 0, 1, err);
				if (B[0] == '\n')
					return line.toByteArray();
				if (B[0] != '\r')
					line.write(B[0]);
			}
		}

		public String readString(FSys.Result err) {
			byte[] b = read(err);
			return (b == null) ? null : new String(b);
		}
	}

	//=====================================================================
	// Io: telegram lines on a stream pair
	//=====================================================================

	public static class Io {
		private OutputStream OS = null;
		private InputStream IS = null;

		public Io(OutputStream os, InputStream is) {
			OS = os;
			IS = is;
		}

		public Io o(byte[] b) {
			try {
				OS.write(b);
				OS.flush();
			} catch(Exception ex) {
				FSys.log.println("FIo.Io.o failed: " + ex);
			}
			return this;
		}

		public Io o(String s) {
			return o(s.getBytes());
		}

		public Io o(int c) {
			return o(new byte[] { (byte) c });
		}

		/**
		 * The bytes up to term; null at end of stream, an empty array for an empty record.
		 */
		public byte[] i(int term) {
			ByteArrayOutputStream rec = new ByteArrayOutputStream();
			try {
				while (true) {
					int c = IS.read();
					if (c < 0)
						return (rec.size() == 0) ? null : rec.toByteArray();
					if (c == term)
						return rec.toByteArray();
					rec.write(c);
				}
			} catch(Exception ex) {
				return (rec.size() == 0) ? null : rec.toByteArray();
			}
		}

		/**
		 * One line (LF ends it, CR is dropped); dflt when the stream ends before any byte or fails.
		 */
		public String i(String dflt) {
			byte[] b = i('\n');
			if (b == null)
				return dflt;
			int n = b.length;
			int j = 0;
			for (int k = 0; k < n; k++)
				if (b[k] != '\r')
					b[j++] = b[k];
			return new String(b, 0, j);
		}
	}

	//=====================================================================
	// Env: named objects and the Io a query reads from
	//=====================================================================

	public static class Env {
		private Hashtable HT = new Hashtable();
		private Io IO = null;

		public Object getObject(String name) {
			return HT.get(name);
		}

		public void registerObject(String name, Object o) {
			HT.put(name, o);
		}

		public Io getIo() {
			return IO;
		}

		public void setIo(Io io) {
			IO = io;
		}
	}

	//=====================================================================
	// unix commands
	//=====================================================================

	public static class UnixIo {
		/**
		 * Starts cmd, split like FFmt.split, and gives an Io on its stdin and stdout; null when it
		 * can't start.
		 */
		public Io open(String cmd) {
			try {
				Process p = new ProcessBuilder(FFmt.split(cmd))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				return new Io(p.getOutputStream(), p.getInputStream());
			} catch(Exception ex) {
				FSys.exception(ex, null);
				return null;
			}
		}
	}

	public static UnixIo getUnixIo(Env env) {
		return new UnixIo();
	}

	public static Io openUnixIo(Env env, String cmd) {
		Io io = getUnixIo(env).open(cmd);
		env.setIo(io);
		return io;
	}

	//=====================================================================
	// xio: header lines "key<TAB>value" up to an empty line
	//=====================================================================

	public static class XioHeaderReader {
		private Io IO = null;

		public XioHeaderReader(Io io) {
			IO = io;
		}

		/**
		 * @return the header, or null when the stream ends first
		 */
		public FMisc.Rec read() {
			FMisc.Rec rec = new FMisc.Rec();
			while (true) {
				String line = IO.i((String) null);
				if (line == null)
					return null;
				if (line.equals(""))
					return rec;
				int t = line.indexOf('\t');
				if (t < 0)
					rec.s(line, "");
				else
					rec.s(line.substring(0, t), line.substring(t + 1));
			}
		}
	}
}
