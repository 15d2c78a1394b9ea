/*
 * Sends one text message over a TCP connection and returns the reply, over TLS when useSsl is true
 * or over a plain socket otherwise. connect builds the TLS setup from a keystore whose bytes,
 * password and factory arguments all come from d$e.A, then hands the connected socket to exchange,
 * which writes the message, reads lines until the stream ends and joins them. Most library calls
 * go through a private helper that links a call site on first use, by running bootstrap on encoded
 * data, and caches it in its own Linkage slot, so later calls reuse that slot. Checked security
 * failures are logged and rethrown as IOException.
 */
package es.zensavia.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportClient {

    private static final Logger log = LoggerFactory.getLogger(TransportClient.class);
    /**
     * Read at the start of every connect call, so a change affects only later calls; true takes
     * the TLS path and false the plain socket path.
     */
    public static boolean useSsl = true;

    /**
     * Builds a fresh keystore, key and trust managers, context and socket on every call, with
     * nothing kept between calls, then delegates the request and reply to exchange.
     */
    public static String connect(String host, int port, String mensaje) throws IOException {
        if (useSsl) {
            try {
                // The keystore arrives as Base64 text; its decoded bytes are wrapped in a stream
                // that initStore reads.
                byte[] bKeyStore = Base64.decodeBase64(d$e.A(""));
                // This one char array serves as the password for both initStore and
                // initKeyManagerFactory.
                char[] chKeyStore = (char[]) toChars(d$e.A(""));
                ByteArrayInputStream baisKeyStore = new ByteArrayInputStream(bKeyStore);

                KeyStore keyStore = newKeyStore(d$e.A(""));
                initStore(keyStore, baisKeyStore, chKeyStore);

                KeyManagerFactory keyManagerFactory = newKeyManagerFactory(d$e.A(""));
                initKeyManagerFactory(keyManagerFactory, keyStore, chKeyStore);

                TrustManagerFactory trustManagerFactory = newTrustManagerFactory(d$e.A(""));
                // The same keyStore object feeds both the key manager factory and the trust
                // manager factory.
                initTrustManagerFactory(trustManagerFactory, keyStore);

                SSLContext sslContext = newSslContext(d$e.A(""));
                // keyManagers and trustManagers return Object, so the arrays are cast here to
                // match the exact parameter types of initContext; the final argument is null.
                initContext(sslContext, (KeyManager[]) keyManagers(keyManagerFactory), (TrustManager[]) trustManagers(trustManagerFactory), null);
                SSLSocketFactory sslSocketFactory = socketFactory(sslContext);
                SSLSocket socket = (SSLSocket) createSocket(sslSocketFactory);
                // 30 * 1000 is 30000 milliseconds, used as the connect timeout here and as the
                // socket read timeout next.
                connectSocket(socket, new InetSocketAddress(host, port), 30 * 1000);

                setSoTimeout(socket, 30 * 1000);

                // exchange closes the socket's streams when it finishes or fails.
                return exchange(socket, mensaje);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
                // Only the five checked security exceptions are caught here; an IOException from
                // connecting or exchanging propagates unwrapped and is not logged. The port is
                // boxed through boxInt because the logger takes object arguments.
                log.error(d$e.A(""), host, boxInt(port), mensaje);
                log.error(d$e.A(""), e);
                // Wrapping the cause keeps connect's throws clause limited to IOException.
                throw new IOException(e);
            }
        } else {
            return connectPlain(host, port, mensaje);
        }
    }

    /**
     * Used by both connection paths, so the framing is the same: the whole message is written
     * first, then every reply line is read until the peer ends the stream.
     */
    private static String exchange(Socket socket, String mensaje) throws IOException {
        // The resources close in reverse order, input stream first and then output stream, even
        // when reading throws.
        try (
                OutputStream outputStream = outputStreamOf(socket);
                InputStream inputStream = inputStreamOf(socket);
        ) {
			// Autoflush is on and the request charset comes from c$c.r, while the reply is always
			// decoded as UTF-8.
			PrintStream output = new PrintStream(outputStream, true, c$c.r(""));
			printTo(output, mensaje);
            // Flushing before the first read puts every buffered request byte on the wire;
            // otherwise the peer could wait for bytes that are still buffered while this side
            // waits for a reply.
            flush(output);

            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            StringBuilder sb = new StringBuilder();
            // The loop stops only when readLine returns null, so a peer that keeps the connection
            // open without sending more data leaves this loop waiting until the read timeout set
            // by the caller applies.
            while ((line = readLine(input)) != null) {
                // A separator goes only between lines, never after the last one; for the reply
                // lines "A" and "B" the result is "A", separator, "B", and a reply with no lines
                // gives an empty string.
                if (length(sb) > 0) {
                    append(sb, lineSeparator());
                }
                appendLine(sb, line);
            }

            return toText(sb);
        }
    }

    /**
     * Same timeouts as the TLS path but with no keystore or context, so none of the security
     * exceptions can arise here.
     */
    private static String connectPlain(String host, int port, String mensaje) throws IOException {
        // The socket is closed by try-with-resources after exchange returns or throws.
        try (Socket socket = new Socket()) {
            connectPlainSocket(socket, new InetSocketAddress(host, port), 30 * 1000);
            setPlainSoTimeout(socket, 30 * 1000);

            return exchange(socket, mensaje);
        }
    }

    // Decodes the call site data with a stream seeded from the first eight key chars;
    // the result holds the owner class, the member name and the method descriptor.
    private static java.lang.Object bootstrap(java.lang.Object lookup, java.lang.Object key, java.lang.Object type, java.lang.Object data) {
        // Takes the lookup, a key, the call-site type and encoded data in that order, as
        // Linkage.site passes them, and returns a ConstantCallSite whose target is the decoded
        // method adapted to that type.
        java.lang.invoke.MethodHandle handle;
        try {
            // The four state words start at zero on every call and are never reset between
            // eight-char blocks, so each block's keystream depends on all earlier blocks.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] seed = new int[4];
            // A key shorter than eight chars throws ArrayIndexOutOfBoundsException, which the
            // catch below turns into BootstrapMethodError.
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            // Each seed word packs two chars with the odd-index one in the high 16 bits; for
            // example chars 0x61 at index 0 and 0x62 at index 1 give 0x00620061.
            seed[0] = keyChars[1] << 16 | keyChars[0];
            seed[1] = keyChars[3] << 16 | keyChars[2];
            seed[2] = keyChars[5] << 16 | keyChars[4];
            seed[3] = keyChars[7] << 16 | keyChars[6];
            // When data is already a char[] it is decoded in place, so the caller's array is
            // changed.
            char[] chars = data instanceof char[] ? (char[]) data : ((String) data).toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // A batch of 48 mixing rounds runs before index 0 and before every eighth index
                // after it, so each block of eight chars has fresh state.
                if (index % 8 == 0) {
                    // round % 4 cycles through the seed words, so each seed word is used 12 times
                    // per batch.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high half of state0, 1 and 5 the low half of state1, 2
                // and 6 the high half of state2, and 3 and 7 the low half of state3; the cast to
                // char keeps only 16 bits.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                }
            }
            // The decoded layout is a kind char, an owner-name length n, the owner name, a
            // method-name length m, the name, and then the descriptor; with n = 5 and m = 3 the
            // owner spans indexes 2 to 6, index 7 holds m, the name spans 8 to 10 and the
            // descriptor runs from 11 to the end.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            // The kind char picks between a static lookup and a virtual one.
            switch (chars[0]) {
                // 0xB8 is the invokestatic opcode
                case '¸':
                    handle = ((java.lang.invoke.MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, length - (chars[1] + chars[chars[1] + 2] + 3)), TransportClient.class.getClassLoader()));
                    break;
                default:
                    // For a virtual lookup the receiver becomes the handle's first parameter,
                    // which is why the helpers pass the target object as their first argument.
                    handle = ((java.lang.invoke.MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, length - (chars[1] + chars[chars[1] + 2] + 3)), TransportClient.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the requested site type, for example casting
            // Object arguments to the owner's parameter types; incompatible types throw and end in
            // BootstrapMethodError.
            handle = handle.asType((java.lang.invoke.MethodType) type);
        } catch (Exception e) {
            // Every failure, whether from decoding, class loading, lookup or adaptation, becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never changes target, so caching it in a Linkage slot stays valid for
        // the life of the class.
        return new java.lang.invoke.ConstantCallSite(handle);
    }

    /**
     * Invokes the target linked in slot 0 with one Object argument and returns its Object result.
     * On the first call it links the site through Linkage.site; if two threads race, Linkage.keep
     * stores only the first entry and both threads use it.
     */
    private static Object toChars(Object value) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                // A LinkageError raised during linking is stored in the slot, so every later call
                // rethrows that same error instead of trying to link again.
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to equal the site type (Object)Object
            // exactly; here the Object argument and the unconverted Object result already match.
            return ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target throws unchanged, checked or not, so an
            // exception from the target reaches the caller with its original type.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to this class's static method with four Object parameters, which
     * every other helper uses only the first time it links.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(TransportClient.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException failure) {
                // Reflective lookup exceptions are converted into the matching LinkageError, so
                // this failure is cached and rethrown like the others.
                site = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) site.get();
    }

    /**
     * Matches the signature of bootstrap: four Object parameters and an Object result.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[]{
                java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class
        });
    }

    /**
     * Site type for one Object argument and an Object result, shared by slots 0, 10 and 11.
     */
    private static java.lang.invoke.MethodType objectType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 2 site with the type (Object, Object, char[])void; the checked exceptions are declared
     * because Linkage.pass can rethrow them from the target.
     */
    private static void initStore(Object keyStore, Object input, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectObjectCharsType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(2, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(keyStore, input, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by initStore and initKeyManagerFactory, each of which still links its own slot.
     */
    private static java.lang.invoke.MethodType voidObjectObjectCharsType() {
        return MethodType.methodType(void.class, new Class<?>[]{
                java.lang.Object.class, java.lang.Object.class, char[].class
        });
    }

    /**
     * Slot 3; the cast to KeyStore on the result makes the invokeExact call type (Object)KeyStore,
     * matching keyStoreType, and without it the call would fail with WrongMethodTypeException.
     */
    private static java.security.KeyStore newKeyStore(Object type) throws KeyStoreException {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            return (java.security.KeyStore) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType keyStoreType() {
        return MethodType.methodType(java.security.KeyStore.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 4; it has the same site type as initStore but a separate slot, so each helper is linked
     * to its own target.
     */
    private static void initKeyManagerFactory(Object keyManagerFactory, Object keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectObjectCharsType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(4, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(keyManagerFactory, keyStore, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5, with a result typed as KeyManagerFactory so connect needs no cast.
     */
    private static KeyManagerFactory newKeyManagerFactory(Object type) throws NoSuchAlgorithmException {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyManagerFactoryType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            return (KeyManagerFactory) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType keyManagerFactoryType() {
        return MethodType.methodType(KeyManagerFactory.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 6, with two Object arguments and no result.
     */
    private static void initTrustManagerFactory(Object trustManagerFactory, Object keyStore) throws KeyStoreException {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectObjectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(6, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(trustManagerFactory, keyStore);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Object arguments and no result, shared by slots 6 and 19.
     */
    private static java.lang.invoke.MethodType voidObjectObjectType() {
        return MethodType.methodType(void.class, new Class<?>[]{
                java.lang.Object.class, java.lang.Object.class
        });
    }

    /**
     * Slot 7; the cast on the result matches trustManagerFactoryType exactly.
     */
    private static javax.net.ssl.TrustManagerFactory newTrustManagerFactory(Object type) throws NoSuchAlgorithmException {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", trustManagerFactoryType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(7, null, error);
            }
        }
        try {
            return (javax.net.ssl.TrustManagerFactory) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType trustManagerFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 8. The manager arrays keep their precise array types in the site type, while
     * secureRandom passes through as Object; connect passes null for it.
     */
    private static void initContext(Object sslContext, KeyManager[] keyManagers, TrustManager[] trustManagers, Object secureRandom) throws KeyManagementException {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextInitType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(8, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(sslContext, keyManagers, trustManagers, secureRandom);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The array parameter types here must match the casts in connect, since invokeExact does no
     * conversion.
     */
    private static java.lang.invoke.MethodType contextInitType() {
        return MethodType.methodType(void.class, new Class<?>[]{
                java.lang.Object.class, KeyManager[].class, TrustManager[].class, java.lang.Object.class
        });
    }

    /**
     * Slot 9, returning an SSLContext.
     */
    private static SSLContext newSslContext(Object protocol) throws NoSuchAlgorithmException {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sslContextType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(9, null, error);
            }
        }
        try {
            return (SSLContext) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(protocol);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType sslContextType() {
        return MethodType.methodType(SSLContext.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 10 returns Object; connect casts the result to KeyManager[], so a target returning any
     * other type fails there with ClassCastException.
     */
    private static java.lang.Object keyManagers(Object keyManagerFactory) {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
            try {
                site = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(10, null, error);
            }
        }
        try {
            return ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(keyManagerFactory);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11, shaped like keyManagers; connect casts its result to TrustManager[].
     */
    private static java.lang.Object trustManagers(Object trustManagerFactory) {
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
            try {
                site = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(11, null, error);
            }
        }
        try {
            return ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(trustManagerFactory);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12, used only on the TLS path; the timeout stays a primitive int in the site type.
     */
    private static void connectSocket(Object socket, Object socketAddress, int timeout) {
        Linkage site = Linkage.cells.get(12);
        if (site == null) {
            try {
                site = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(12, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socket, socketAddress, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, Object, int)void, shared by the TLS connect in slot 12 and the plain connect in
     * slot 35.
     */
    private static java.lang.invoke.MethodType connectType() {
        return MethodType.methodType(void.class, new Class<?>[]{
                java.lang.Object.class, java.lang.Object.class, int.class
        });
    }

    /**
     * Slot 13 returns a Socket, which connect then narrows to SSLSocket.
     */
    private static Socket createSocket(Object socketFactory) {
        Linkage site = Linkage.cells.get(13);
        if (site == null) {
            try {
                site = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Socket) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socketFactory);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType socketType() {
        return MethodType.methodType(Socket.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 14, returning an SSLSocketFactory.
     */
    private static SSLSocketFactory socketFactory(Object sslContext) {
        Linkage site = Linkage.cells.get(14);
        if (site == null) {
            try {
                site = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(14, null, error);
            }
        }
        try {
            return (SSLSocketFactory) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(sslContext);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType socketFactoryType() {
        return MethodType.methodType(SSLSocketFactory.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 15, the TLS path's read-timeout call; the plain path uses slot 36 instead.
     */
    private static void setSoTimeout(Object socket, int timeout) {
        Linkage site = Linkage.cells.get(15);
        if (site == null) {
            try {
                site = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(15, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socket, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType voidObjectIntType() {
        return MethodType.methodType(void.class, new Class<?>[]{
                java.lang.Object.class, int.class
        });
    }

    /**
     * Slot 16, with a primitive int parameter, so the exact call type is (int)Integer.
     */
    private static Integer boxInt(int value) {
        Linkage site = Linkage.cells.get(16);
        if (site == null) {
            try {
                site = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", integerBoxType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(16, null, error);
            }
        }
        try {
            return (Integer) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType integerBoxType() {
        return MethodType.methodType(Integer.class, new Class<?>[]{
                int.class
        });
    }

    /**
     * Slot 17; exchange registers its result in try-with-resources, so it is closed after use.
     */
    private static OutputStream outputStreamOf(Object socket) {
        Linkage site = Linkage.cells.get(17);
        if (site == null) {
            try {
                site = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", outputStreamType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(17, null, error);
            }
        }
        try {
            return (OutputStream) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socket);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType outputStreamType() {
        return MethodType.methodType(OutputStream.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 18, paired with outputStreamOf in the same resource block.
     */
    private static InputStream inputStreamOf(Object socket) {
        Linkage site = Linkage.cells.get(18);
        if (site == null) {
            try {
                site = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", inputStreamType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(18, null, error);
            }
        }
        try {
            return (InputStream) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socket);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType inputStreamType() {
        return MethodType.methodType(InputStream.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 19, called once per exchange with the whole message.
     */
    private static void printTo(Object printStream, Object message) {
        Linkage site = Linkage.cells.get(19);
        if (site == null) {
            try {
                site = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectObjectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(19, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(printStream, message);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20, with one Object argument and no result.
     */
    private static void flush(Object printStream) {
        Linkage site = Linkage.cells.get(20);
        if (site == null) {
            try {
                site = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(20, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(printStream);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType voidObjectType() {
        return MethodType.methodType(void.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 21; a null result is the only way the read loop in exchange ends.
     */
    private static String readLine(Object reader) {
        Linkage site = Linkage.cells.get(21);
        if (site == null) {
            try {
                site = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(reader);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType stringObjectType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 22; the (int) cast makes the exact call type (Object)int, and without it invokeExact
     * would throw WrongMethodTypeException.
     */
    private static int length(Object sb) {
        Linkage site = Linkage.cells.get(22);
        if (site == null) {
            try {
                site = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intObjectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(22, null, error);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType intObjectType() {
        return MethodType.methodType(int.class, new Class<?>[]{
                java.lang.Object.class
        });
    }

    /**
     * Slot 23; its StringBuilder result is ignored by exchange.
     */
    private static StringBuilder append(Object sb, Object argument) {
        Linkage site = Linkage.cells.get(23);
        if (site == null) {
            try {
                site = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(sb, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType stringBuilderType() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{
                java.lang.Object.class, java.lang.Object.class
        });
    }

    /**
     * Slot 24, a site with no arguments, so invokeExact is called with an empty argument list.
     */
    private static String lineSeparator() {
        Linkage site = Linkage.cells.get(24);
        if (site == null) {
            try {
                site = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringNoArgType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType stringNoArgType() {
        return MethodType.methodType(String.class, new Class<?>[]{

        });
    }

    /**
     * Slot 25, with the same site type as append but linked separately.
     */
    private static StringBuilder appendLine(Object sb, Object argument) {
        Linkage site = Linkage.cells.get(25);
        if (site == null) {
            try {
                site = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(25, null, error);
            }
        }
        try {
            return (StringBuilder) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(sb, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 26, which shares stringObjectType with readLine but has its own target.
     */
    private static String toText(Object sb) {
        Linkage site = Linkage.cells.get(26);
        if (site == null) {
            try {
                site = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(sb);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35, the plain path's connect, kept apart from slot 12 so the two paths link
     * independently.
     */
    private static void connectPlainSocket(Object socket, Object socketAddress, int timeout) {
        Linkage site = Linkage.cells.get(35);
        if (site == null) {
            try {
                site = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", connectType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(35, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socket, socketAddress, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36, the plain path's read-timeout call.
     */
    private static void setPlainSoTimeout(Object socket, int timeout) {
        Linkage site = Linkage.cells.get(36);
        if (site == null) {
            try {
                site = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectIntType(), ""), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(36, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(socket, timeout);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links each call site once and caches it; a linkage failure is cached and rethrown on every use.
    private static final class Linkage {

        /**
         * Forty-one slots, each written at most once because keep sets a slot only while it is
         * still null.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(41);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        /**
         * Callers pass either a linked value with a null error or a null value with the error to
         * replay.
         */
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When several threads link the same slot at once, compareAndSet keeps only the first
         * entry and every caller gets back that stored entry.
         */
        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a slot that failed to link keeps
         * failing.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, name, type and data passed to bootstrap, so arguments[2]
         * is the expected site type that the target is checked against.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // The target's type must equal the requested type exactly, because the helpers
                // call it with invokeExact.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error error) {
                // Errors pass through unchanged, and since BootstrapMethodError is itself a
                // LinkageError, any failure here is caught and cached by the helper.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * arguments; it returns the bootstrap's result passed through an identity handle typed by
         * the Class in arguments[2].
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError so that lookup failures can be
         * cached like linking errors.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
            // If the cause is already a LinkageError, it is returned as it is, without wrapping.
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks below replace it for access,
            // missing-method and missing-field cases.
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the deepest cause available, or the reflective exception
            // itself when it has none.
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * Never returns normally; the RuntimeException return type lets callers write throw
         * Linkage.pass(...) so the compiler sees the catch block end.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable failure) throws T {
            // The unchecked cast lets checked throwables pass without a throws clause
            throw (T) failure;
        }
    }
}
