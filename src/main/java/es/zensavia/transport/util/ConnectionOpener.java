/*
 * Obtains a connection through a lazily linked method handle, closes it at once, and sorts any
 * SQLException by its message: two recognised messages are only logged, and anything else is
 * logged and rethrown wrapped in a new SQLException. Each private helper has its own slot in the
 * shared seven-cell Linkage table. On first use it fills that slot with a call site built by
 * invoking the four-Object static handle cached in slot 1. bootstrap decodes a packed char
 * sequence into an owner class, a member name and a descriptor, then returns a constant call site
 * adapted to the requested type. A failed link is stored, so every later call rethrows the same
 * error instead of retrying.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionOpener {
	private static final Logger log = LoggerFactory.getLogger(ConnectionOpener.class);

	/**
	 * The argument goes unchanged to openConnection. The returned connection is closed
	 * immediately, so a normal return only means that opening and closing both succeeded.
	 */
	public static void connect(String message) {
		log.info(d$e.A(""));
		try {
			openConnection(message).close();
		} catch (SQLException ex) {
			// The message is matched by hash first and then confirmed with an equality call, so a
			// hash match alone never selects a case; any other message leaves expected at -1.
			String code = exceptionMessage(ex);
			int expected = -1;
			switch (hashOf(code)) {
			case 46044974:
				if (equalsFirst(code, d$e.A(""))) {
					expected = 0;
				}
				break;
			case 83522082:
				if (equalsSecond(code, d$e.A(""))) {
					expected = 1;
				}
				break;
			default:
				break;
			}
			// Two known outcomes are only logged; anything else is reported and rethrown.
			switch (expected) {
			case 0:
			case 1:
				// For the two recognised outcomes only the text from causeOf is logged, not the
				// stack trace.
				log.info(d$e.A(""), causeOf(ex));
				break;
			default:
				log.error(d$e.A(""), ex);
				// connect declares no checked exceptions. Linkage.pass lets the wrapped
				// SQLException, which keeps ex as its cause, escape anyway.
				throw Linkage.pass(new SQLException(d$e.A(""), ex));
			}
		}
	}

	// Decodes the packed owner, method name and descriptor and links a call site to that method.
	private static Object bootstrap(Object lookup, Object name, Object type, Object descriptor) {
		MethodHandle handle;
		try {
			// These four accumulators, mixed with seeds taken from name, produce the stream that
			// is XORed over the packed chars.
			int first = 0;
			int second = 0;
			int third = 0;
			int fourth = 0;
			int[] seeds = new int[4];
			char[] keyChars;
			// name may arrive as a char[] or a String, and the failed cast selects the String
			// path.
			try {
				keyChars = (char[]) name;
			} catch (ClassCastException notChars) {
				keyChars = ((String) name).toCharArray();
			}
			// The first eight chars of name become four 32-bit seeds, with the even-index char in
			// the low half. A shorter name throws ArrayIndexOutOfBoundsException, which the outer
			// catch turns into a BootstrapMethodError.
			seeds[0] = keyChars[1] << 16 | keyChars[0];
			seeds[1] = keyChars[3] << 16 | keyChars[2];
			seeds[2] = keyChars[5] << 16 | keyChars[4];
			seeds[3] = keyChars[7] << 16 | keyChars[6];
			char[] packed;
			// When descriptor is a char[], the decoding below overwrites the caller's array in
			// place; a String is copied first.
			try {
				packed = (char[]) descriptor;
			} catch (ClassCastException notChars) {
				packed = ((String) descriptor).toCharArray();
			}
			int length = packed.length;
			for (int i = 0; i < length; i++) {
				if (i % 8 == 0) {
					// At the start of every eight-char block the accumulators run 48 more mixing
					// rounds; all additions and shifts wrap on int overflow.
					for (int round = 0; round <= 47; round++) {
						second += first + (first << 6 ^ first >> 8) + (seeds[round % 4] + round);
						first += second + (second << 6 ^ second >> 8) + (seeds[round % 4] + round);
						fourth += third + (third << 6 ^ third >> 8) + (seeds[round % 4] + round);
						third += fourth + (fourth << 6 ^ fourth >> 8) + (seeds[round % 4] + round);
					}
				}
				// Within a block, positions i and i+4 reuse the same word. Positions 0 and 2 take
				// the high 16 bits of first and third, and positions 1 and 3 take the low 16 bits
				// of second and fourth through the char cast.
				switch (i % 8) {
				case 0:
					packed[i] = (char) (first >> 16 ^ packed[i]);
					break;
				case 1:
					packed[i] = (char) (second ^ packed[i]);
					break;
				case 2:
					packed[i] = (char) (third >> 16 ^ packed[i]);
					break;
				case 3:
					packed[i] = (char) (fourth ^ packed[i]);
					break;
				case 4:
					packed[i] = (char) (first >> 16 ^ packed[i]);
					break;
				case 5:
					packed[i] = (char) (second ^ packed[i]);
					break;
				case 6:
					packed[i] = (char) (third >> 16 ^ packed[i]);
					break;
				case 7:
					packed[i] = (char) (fourth ^ packed[i]);
					break;
				default:
					break;
				}
			}
			// Decoded layout: packed[1] is the owner-name length n, followed by the name, then the
			// member-name length m at n+2, the member name, and the descriptor. For example, with
			// n=3 and m=2 the owner is chars 2..4, m sits at 5, the name is 6..7 and the
			// descriptor starts at 8.
			Class<?> owner = Class.forName(new String(packed, 2, packed[1]));
			MethodHandle methodHandle;
			switch (packed[0]) {
			case '\u00b8':
				methodHandle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(packed, packed[1] + 3, packed[packed[1] + 2]), MethodType.fromMethodDescriptorString(new String(packed, packed[1] + packed[packed[1] + 2] + 3, packed.length - (packed[1] + packed[packed[1] + 2] + 3)), ConnectionOpener.class.getClassLoader()));
				break;
			default:
				methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(packed, packed[1] + 3, packed[packed[1] + 2]), MethodType.fromMethodDescriptorString(new String(packed, packed[1] + packed[packed[1] + 2] + 3, packed.length - (packed[1] + packed[packed[1] + 2] + 3)), ConnectionOpener.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the caller's type, such as Object parameters to
			// the real receiver type. A mismatch throws, and the catch turns it into a
			// BootstrapMethodError with no cause.
			handle = methodHandle.asType((MethodType) type);
		} catch (Exception failure) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static Connection openConnection(Object value) throws SQLException {
		// Concurrent first callers may each build a site, but keep stores only the first one and
		// all callers use whatever sits in the slot.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectionType(), ""),
						null);
			} catch (LinkageError error) {
				// The error is stored, so linkage.get rethrows it on this and every later call.
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact static types (Object)Connection that connectionType
			// requested, which is why value is typed Object.
			return (Connection) ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1,
						MethodHandles.lookup().findStatic(ConnectionOpener.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into the matching LinkageError so the slot can
				// hold them.
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class,
				new Class[] { Object.class, Object.class, Object.class, Object.class });
	}

	private static MethodType connectionType() {
		return MethodType.methodType(Connection.class, new Class[] { Object.class });
	}

	private static String exceptionMessage(Object value) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class, new Class[] { Object.class });
	}

	private static int hashOf(Object value) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType intType() {
		return MethodType.methodType(int.class, new Class[] { Object.class });
	}

	/**
	 * Shares booleanType with equalsSecond but uses slot 4, so each links its own decoded target.
	 */
	private static boolean equalsFirst(Object value, Object other) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(value, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType booleanType() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class, Object.class });
	}

	private static boolean equalsSecond(Object value, Object other) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(value, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String causeOf(Object value) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * One immutable instance per slot, holding either the linked object or the error from linking
	 * it.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only succeeds on an empty slot. The read afterwards returns the winner, so
		 * a losing caller discards its own instance.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * arguments[2] is the requested MethodType. The produced site must be a CallSite whose
		 * target has exactly that type; Errors pass through unchanged and other throwables are
		 * wrapped.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);

				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * The bootstrap must take a Lookup first and at least two parameters. Its result goes
		 * through an identity handle of the class in arguments[2], which converts it to that
		 * class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the exception maps
		 * to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError as the fallback.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

			if ((thrown instanceof IllegalAccessException)) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if ((thrown instanceof NoSuchMethodException)) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if ((thrown instanceof NoSuchFieldException)) {
				error = new NoSuchFieldError(thrown.getMessage());
			}

			// The cause is the original's own cause when there is one, or else the exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
