/*
 * Picks a key alias from parallel arrays of aliases and certificates, reads one attribute from a
 * certificate's subject name, and filters aliases by a text match on each certificate. The public
 * methods do not call certificate or name objects directly: each step goes through a private
 * helper that, on first use, builds a call site through Linkage and stores it in a fixed cell of
 * Linkage.cells, then invokes that cached target on every later call. resolveHandle turns an
 * encoded text into the method handle behind such a call site. Cells are filled once and shared by
 * all threads, and a failed link is stored too and rethrown on each later call.
 */
package es.zensavia.transport.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateSelector {

    private static final Logger log = LoggerFactory.getLogger(CertificateSelector.class);

    /**
     * Walks aliases and chain in step, pairing aliases[i] with chain[i]. Null certificates are
     * logged and skipped. A certificate is also skipped when isNotYetValid or isExpired returns
     * true against one clock reading taken before the loop. Among the rest, the first is taken and
     * a later one replaces it whenever isBeforeDate(kept date, its date) returns true. Returns
     * null when no entry survives.
     */
    public static String selectAlias(final String[] aliases, final X509Certificate[] chain) {

        if (aliases == null || aliases.length == 0) {
            // A null or empty alias array is rejected before chain is read.
            throw new IllegalStateException(d$e.A(""));
        }

        // The arrays must have the same length because entries are matched by index; a null chain
        // fails here with a NullPointerException.
        if (aliases.length != chain.length) {
            throw new IllegalStateException(d$e.A(""));
        }

        String candidate = null;
        Date notBefore = null;
        // Taken once so every certificate is judged against the same instant.
        final Date now = new Date();

        for (int i = 0; i < aliases.length; i++) {
            final String alias = aliases[i];
            final X509Certificate certificate = chain[i];
            if (certificate == null) {
                log.warn(d$e.A(""), alias);
                continue;
            }

            final Date certificateNotBefore = notBefore(certificate);
            final Date certificateNotAfter = notAfter(certificate);

            if (isNotYetValid(now, certificateNotBefore)) {
                continue;
            }

            if (isExpired(now, certificateNotAfter)) {
                continue;
            }

            // notBefore holds the date of the current candidate, so each later entry is compared
            // with the kept one, not with the entry before it.
            if (notBefore == null || isBeforeDate(notBefore, certificateNotBefore)) {
                notBefore = certificateNotBefore;
                candidate = alias;
            }
        }

        return candidate;
    }

    /**
     * Parses the subject name's text with LdapName and returns the value of the first RDN for
     * which matchesType(rdnType, its type) is true. A String value is returned as it is; any other
     * value is cast to a byte array and read as DER. Throws IllegalStateException when no RDN
     * matches, and wraps an InvalidNameException from parsing in an IllegalStateException that
     * keeps it as the cause.
     */
    public static String getRdnValue(final X509Certificate certificate, final String rdnType) {
        final Principal subjectDn = subjectDn(certificate);
        final String distinguishedName = subjectDn.getName();

        try {
            final LdapName ldapName = new LdapName(distinguishedName);
            for (final Object element : rdns(ldapName)) {
                final Rdn rdn = (Rdn) element;
                if (!matchesType(rdnType, rdnType(rdn))) {
                    continue;
                }

                final Object rdnValue = rdnValue(rdn);
                if (rdnValue instanceof String) {
                    return (String) rdnValue;
                }

                // Skip the DER tag and length bytes of the encoded value
                final byte[] valueBytes = (byte[]) rdnValue;
                // Byte 0 is the tag and byte 1 the length, so content normally starts at 2.
                // Example: 0x0c 0x05 and five content bytes give start 2.
                int startPosition = 2;
                // A length byte above 128 is the long form, whose low seven bits count extra
                // length bytes to skip. Example: length byte 0x82 gives 2 + 2 = 4. A length byte
                // of exactly 128 is not above 128 and leaves the start at 2.
                if ((valueBytes[1] & 0xff) > 128) {
                    startPosition += (valueBytes[1] & 0x7f);
                }
                final byte[] content = (byte[]) copyRange(valueBytes, startPosition, valueBytes.length);
                // Tag 0x1e is the ASN.1 BMPString type, which holds two-byte characters, so it is
                // read as UTF-16; every other tag is read as UTF-8.
                if (valueBytes[0] == 0x1e) {
                    return new String(content, StandardCharsets.UTF_16);
                }
                return new String(content, StandardCharsets.UTF_8);
            }

            // Reached only when the loop finds no matching RDN; the message is built on a
            // StringBuilder through three chained helpers.
            throw new IllegalStateException(builderText(appendSuffixText(appendPrefix(new StringBuilder(d$e.A("")), rdnType), d$e.A(""))));
        } catch (InvalidNameException invalidNameException) {
            throw new IllegalStateException(causeText(appendSuffixCause(appendPrefixCause(new StringBuilder(d$e.A("")), rdnType), d$e.A(""))), invalidNameException);
        }
    }

    /**
     * Keeps matching aliases, as filterAliases with include set to true.
     */
    public static String[] filterAliases(final String[] aliases, final X509Certificate[] chain) {
        return filterAliases(aliases, chain, true);
    }

    /**
     * Keeps aliases[i] when chain[i] is non-null and the text from certificateText does, or does
     * not, contain a marker text, ignoring case: include true keeps matches, include false keeps
     * the rest. Input order is kept and null certificates are dropped in both modes. The same
     * length checks as in selectAlias apply. An empty result is logged, not thrown, and returned
     * as an empty array.
     */
    public static String[] filterAliases(final String[] aliases, final X509Certificate[] chain, final boolean include) {
        if (aliases == null || aliases.length == 0) {
            throw new IllegalStateException(c$c.r(""));
        }

        if (aliases.length != chain.length) {
            throw new IllegalStateException(c$c.r(""));
        }

        final List<String> result = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            if (chain[i] == null) {
                continue;
            }

            final String certificateText = certificateText(chain[i]);

            // The two tests exclude each other through include, so each alias is added at most
            // once.
            if (include && StringUtils.containsIgnoreCase(certificateText, c$c.r(""))) {
                result.add(aliases[i]);
            }

            if (!include && !StringUtils.containsIgnoreCase(certificateText, c$c.r(""))) {
                result.add(aliases[i]);
            }

        }

        if (include && result.isEmpty()) {
            log.warn(c$c.r(""));
        }

        if (!include && result.isEmpty()) {
            log.warn(c$c.r(""));
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Holds one cached linking result: either the value, such as a call site or method handle, or
     * the LinkageError raised while making it. The 19 cells are indexed 0 to 18, and each helper
     * below uses its own index.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(19);
        private final Object value;
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a result only if the cell is still empty and returns whatever the cell then
         * holds, so when threads race the first stored result wins and every thread goes on with
         * that same one, even if its own attempt produced another.
         */
        private static Linkage keep(final int cellIndex, final Object value, final LinkageError error) {
            cells.compareAndSet(cellIndex, null, new Linkage(value, error));
            return cells.get(cellIndex);
        }

        /**
         * A stored error is rethrown on every call, so a link that failed once is never retried.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args, laid out by the callers as lookup, name, MethodType and
         * text, and requires a CallSite whose target type equals args[2] exactly, else
         * ClassCastException or WrongMethodTypeException. Those are not Errors, so the catch below
         * wraps them, like any other non-Error throwable, in BootstrapMethodError, while Errors
         * pass through unchanged.
         */
        private static Object makeCallSite(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                final Object value = bootstrapMethod.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, runs it, and
         * passes the result through an identity handle for the class in args[2], which casts or
         * converts it to that type; failures are wrapped as in makeCallSite.
         */
        private static Object makeConstant(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as it is.
         */
        private static LinkageError toLinkageError(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * The cast to the type parameter is unchecked after erasure, so any throwable, checked
         * ones included, leaves unwrapped; the declared return type only lets callers write throw
         * before the call.
         */
        private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap for the call sites below: decodes the owner class, method name and descriptor from the text
    private static Object resolveHandle(final Object callerLookup, final Object key, final Object type, final Object text) {
        // Any exception below, from a key shorter than eight chars to a missing class or method,
        // ends as a BootstrapMethodError with no cause attached.
        try {
            // Only the first eight key chars are used, packed pairwise into four ints with the
            // odd-index char in the high half. Example: chars 0x0001 and 0x0002 at indexes 0 and 1
            // give codes[0] = 0x00020001.
            final char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            final int[] codes = new int[4];
            codes[0] = keyChars[1] << 16 | keyChars[0];
            codes[1] = keyChars[3] << 16 | keyChars[2];
            codes[2] = keyChars[5] << 16 | keyChars[4];
            codes[3] = keyChars[7] << 16 | keyChars[6];

            // The text is changed in place: a char array passed in is overwritten, while a String
            // is first copied by toCharArray.
            final char[] buffer = text instanceof char[] ? (char[]) text : ((String) text).toCharArray();
            int lowA = 0, highA = 0, lowB = 0, highB = 0;
            // Four running ints form the keystream. At every eighth char they are stirred through
            // 48 rounds of shift, xor and add with the key ints, and the state carries over, so
            // each block of eight depends on all blocks before it.
            for (int i = 0; i < buffer.length; i++) {
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        highA += (lowA + (((lowA << 6) ^ (lowA >> 8))) + (codes[j % 4] + j));
                        lowA += (highA + ((highA << 6) ^ (highA >> 8))) + (codes[j % 4] + j);
                        highB += (lowB + (((lowB << 6) ^ (lowB >> 8))) + (codes[j % 4] + j));
                        lowB += (highB + ((highB << 6) ^ (highB >> 8))) + (codes[j % 4] + j);
                    }
                }
                // Positions 0 and 4 xor with the upper half of lowA, 1 and 5 with the lower half
                // of highA, 2 and 6 with the upper half of lowB, and 3 and 7 with the lower half
                // of highB; the char cast keeps only 16 bits.
                switch (i % 8) {
                    case 0:
                        buffer[i] = (char) (buffer[i] ^ (lowA >> 16));
                        break;
                    case 1:
                        buffer[i] = (char) (buffer[i] ^ (highA));
                        break;
                    case 2:
                        buffer[i] = (char) (buffer[i] ^ (lowB >> 16));
                        break;
                    case 3:
                        buffer[i] = (char) (buffer[i] ^ (highB));
                        break;
                    case 4:
                        buffer[i] = (char) (buffer[i] ^ (lowA >> 16));
                        break;
                    case 5:
                        buffer[i] = (char) (buffer[i] ^ (highA));
                        break;
                    case 6:
                        buffer[i] = (char) (buffer[i] ^ (lowB >> 16));
                        break;
                    case 7:
                        buffer[i] = (char) (buffer[i] ^ (highB));
                        break;
                }
            }
            // After the transform, char 0 is the call kind, char 1 the class name length n, chars
            // 2 to n+1 the class name, char n+2 the method name length m, the method name follows,
            // and the rest is the descriptor. Example: n = 5 and m = 3 put the name at chars 8 to
            // 10 and the descriptor from char 11.
            final int callType = buffer[0];
            final int ownerLength = buffer[1];
            final Class<?> callerClass = CertificateSelector.class;
            final MethodHandles.Lookup lookup = (MethodHandles.Lookup) callerLookup;
            final String className = new String(buffer, 2, ownerLength);
            // The class is loaded with Class.forName, then searched through the lookup passed in,
            // so access checks use that lookup's rights.
            final Class<?> targetClass = Class.forName(className);
            MethodHandle handle;
            // Kind 0xb8 selects a static method; every other value selects a virtual one, whose
            // handle takes the receiver as an extra first parameter.
            switch (callType) {
                case 0xb8:
                    handle = lookup.findStatic(targetClass, new String(buffer, ownerLength + 3, buffer[ownerLength + 2]), MethodType.fromMethodDescriptorString(new String(buffer, ownerLength + buffer[ownerLength + 2] + 3, buffer.length - (ownerLength + buffer[ownerLength + 2] + 3)), callerClass.getClassLoader()));
                    break;
                default:
                    handle = lookup.findVirtual(targetClass, new String(buffer, ownerLength + 3, buffer[ownerLength + 2]), MethodType.fromMethodDescriptorString(new String(buffer, ownerLength + buffer[ownerLength + 2] + 3, buffer.length - (ownerLength + buffer[ownerLength + 2] + 3)), callerClass.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the call site type, such as one taking Object, so
            // the helpers can pass and receive the looser types they declare.
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Links cell 0 on first use and then calls its target with the certificate. invokeExact needs
     * the call's type to match dateType() exactly: the argument stays declared as Object and the
     * result is cast to Date at the call, so changing either makes the call throw
     * WrongMethodTypeException.
     */
    private static Date notBefore(final Object certificate) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap gets this class's lookup, a name, the call type and a text; a
                // failed link is kept in the cell so later calls throw the same error.
                linkage = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (Date) ((CallSite) linkage.get()).getTarget().invokeExact(certificate);
        } catch (final Throwable throwable) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Resolves, once, a static method of this class with the four-Object type from bootstrapType
     * and caches it in cell 1; every helper's linking step uses this handle. A reflective failure
     * is turned into a LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CertificateSelector.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.toLinkageError(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Four Object parameters returning Object, the type resolveHandle declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType dateType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Date.class, parameterTypes);
    }

    /**
     * Works as notBefore does, but in cell 2 with its own call site.
     */
    private static Date notAfter(final Object certificate) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (Date) ((CallSite) linkage.get()).getTarget().invokeExact(certificate);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 3; the call type from booleanPairType() takes two Objects and returns boolean, and
     * selectAlias skips a certificate when this returns true.
     */
    private static boolean isNotYetValid(final Object now, final Object notBefore) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(now, notBefore);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType booleanPairType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    /**
     * Cell 4, same call type as isNotYetValid; a true result makes selectAlias skip the
     * certificate.
     */
    private static boolean isExpired(final Object now, final Object notAfter) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(now, notAfter);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 5; selectAlias replaces its candidate when this returns true for the kept date and the
     * current certificate's date.
     */
    private static boolean isBeforeDate(final Object first, final Object second) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(first, second);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 6; the Principal returned supplies the name text that getRdnValue parses.
     */
    private static Principal subjectDn(final Object certificate) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", principalType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (Principal) ((CallSite) linkage.get()).getTarget().invokeExact(certificate);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType principalType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Principal.class, parameterTypes);
    }

    /**
     * Cell 7; the raw List result is iterated by getRdnValue, which casts each element to Rdn.
     */
    private static List rdns(final Object ldapName) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", rdnsType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (List) ((CallSite) linkage.get()).getTarget().invokeExact(ldapName);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType rdnsType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(List.class, parameterTypes);
    }

    /**
     * Cell 8; turns the builder from the no-match message chain into the exception text.
     */
    private static String builderText(final Object builder) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(builder);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType stringType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Cell 9; second step of the no-match message chain, run on the builder that appendPrefix
     * returns.
     */
    private static StringBuilder appendSuffixText(final Object builder, final Object suffix) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, suffix);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType builderPairType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    /**
     * Cell 10; first step on the new StringBuilder in the no-match message, taking the requested
     * RDN type.
     */
    private static StringBuilder appendPrefix(final Object builder, final Object prefix) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, prefix);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 11; getRdnValue passes the requested type first and the RDN's type second.
     */
    private static boolean matchesType(final Object requestedType, final Object actualType) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(requestedType, actualType);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 12; yields the type text of one RDN for matchesType.
     */
    private static String rdnType(final Object rdn) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(rdn);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 13; the result needs no cast because objectType() returns Object, and getRdnValue then
     * tests it for String or casts it to a byte array.
     */
    private static Object rdnValue(final Object rdn) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(rdn);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType objectType() {
        Class<?>[] parameterTypes = new Class<?>[]{Object.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Cell 14; its call type keeps the primitive ints, and getRdnValue passes the start offset
     * from the DER header and the array length as end, then casts the result to a byte array.
     */
    private static Object copyRange(final byte[] value, final int start, final int end) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", copyRangeType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(value, start, end);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static MethodType copyRangeType() {
        Class<?>[] parameterTypes = new Class<?>[]{byte[].class, int.class, int.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Cell 15; last step of the message chain used when the name cannot be parsed, a separate cell
     * from builderText though the call type is the same.
     */
    private static String causeText(final Object builder) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(builder);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 16; middle step of the parse-failure message chain.
     */
    private static StringBuilder appendSuffixCause(final Object builder, final Object suffix) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, suffix);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 17; first step of the parse-failure message chain, taking the requested RDN type.
     */
    private static StringBuilder appendPrefixCause(final Object builder, final Object prefix) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(builder, prefix);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 18, the last index in Linkage.cells; filterAliases searches its String result for the
     * marker text.
     */
    private static String certificateText(final Object certificate) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(certificate);
        } catch (final Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

}
