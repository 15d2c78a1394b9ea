/*
 * Keeps property keys and values encrypted inside the inherited Properties table: the overrides
 * encode a plain key or value before touching the table and decode what they read back. Each
 * library call made here goes through a private static helper that links a call site on first use
 * and stores it in its own slot of the shared linkage array, so later calls reuse it. A slot is
 * written only once (first writer wins), and a linking failure is stored the same way and rethrown
 * on every later call rather than retried. All instances share the two static Base64 coders, while
 * each instance owns one encrypting and one decrypting cipher that are only used under the
 * instance lock.
 */
package es.zensavia.transport.util.a;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.spec.DESKeySpec;

/**
 * Properties whose keys and values are stored DES-encrypted and Base64-encoded.
 */
public final class EncryptedProperties extends Properties {
    // must be initialised before the static fields below, which resolve their call sites through it
    @SuppressWarnings("unchecked")
    private static final AtomicReferenceArray<Linkage> linkage = new AtomicReferenceArray<Linkage>(14);
	/**
	 * Built during class initialisation through slot 0, so a linking failure here surfaces as an
	 * error when the class is first used.
	 */
	private static Base64.Encoder base64Encoder = newEncoder();
	private static Base64.Decoder base64Decoder = newDecoder();
	/**
	 * Cipher objects keep state between calls, which is why encode and decode, the only users, are
	 * synchronized.
	 */
	private final javax.crypto.Cipher passCipher;
	private final javax.crypto.Cipher passDecipher;
    
    /**
     * DESKeySpec needs at least 8 bytes of pass and throws InvalidKeyException otherwise; the
     * helpers below rethrow the library's checked exceptions unchanged through Linkage.pass, which
     * is why they are declared here.
     */
    public EncryptedProperties(final byte[] pass) throws java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException,
            javax.crypto.NoSuchPaddingException {
        // Derives one secret key that is then used for both directions, so text encoded by an
        // instance can only be decoded by an instance built from the same pass.
        final javax.crypto.SecretKey key= generateSecret(keyFactoryInstance(n.o("")), new DESKeySpec(pass));
        this.passCipher = cipherInstance(n.o(""));
        this.passDecipher = decipherInstance(n.o(""));
        // Both ciphers must be initialised before any encode or decode call, which holds because
        // this runs in the constructor.
        initCipher(this.passCipher, javax.crypto.Cipher.ENCRYPT_MODE, key);
        initDecipher(this.passDecipher, javax.crypto.Cipher.DECRYPT_MODE, key);
    }
    
    @Override
    public final String getProperty(final String key) {
        try {
            // The lookup uses the encrypted key, so it only finds an entry when encode turns the
            // same key into the same text each time it is called.
            final String v = super.getProperty(this.encode(key));
            if (v == null) {
                return null;
            }
            return this.decode(v);
        } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                | java.io.UnsupportedEncodingException e) {
            // Cipher, padding and charset failures are checked exceptions, but getProperty cannot
            // declare them, so they are wrapped unchecked.
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final String getProperty(final String key, final String defaultValue) {
        try {
            final String v = super.getProperty(this.encode(key));
            if (v == null) {
                // The default is returned as given, never decrypted.
                return defaultValue;
            }
            return this.decode(v);
        } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final synchronized Object setProperty(final String key, final String value) {
        try {
            // The previous value returned by the table is the stored encrypted text, passed back
            // without decoding.
            return super.setProperty(this.encode(key), this.encode(value));
        } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final Set stringPropertyNames() {
        // The inherited call returns the encrypted keys as stored in the table.
        final Set<String> encryptedKeys = super.stringPropertyNames();
        final Set<String> decryptedKeys = new HashSet<>();
        for (final String key : encryptedKeys) {
            try {
                // Any stored key that cannot be decrypted, for example one put directly through
                // the Hashtable methods, makes the whole call fail with IllegalStateException.
                decryptedKeys.add(this.decode(key));
            } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                    | java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(x.y(""), e);
            }
        }
        // A new set, so changing it does not change the table.
        return decryptedKeys;
    }
    
    @Override
    public final synchronized boolean containsKey(final Object key) {
        try {
            // The cast means a key that is not a String throws ClassCastException instead of
            // returning false.
            return super.containsKey(this.encode((String) key));
        } catch (final java.io.UnsupportedEncodingException | javax.crypto.IllegalBlockSizeException
                | javax.crypto.BadPaddingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final synchronized Object remove(final Object key) {
        try {
            // Like setProperty, returns the removed value still in its encrypted form.
            return super.remove(this.encode((String) key));
        } catch (final java.io.UnsupportedEncodingException | javax.crypto.IllegalBlockSizeException
                | javax.crypto.BadPaddingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    } 
    
    // Base64 text -> decrypted bytes -> string
    private synchronized String decode(final String encData)throws java.io.UnsupportedEncodingException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        // BadPaddingException or IllegalBlockSizeException here usually means the text was
        // produced with a different key or was not produced by encode at all.
        return new String((byte[]) decipherBytes(passDecipher, (byte[]) decodeBase64(base64Decoder, encData)), n.o(""));
    }
    
    // string -> bytes -> encrypted bytes -> Base64 text
    private synchronized String encode(final String propData) throws java.io.UnsupportedEncodingException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        // Locked on the instance because the same cipher object serves every caller of this
        // instance.
        return encodeBase64(base64Encoder, (byte[]) cipherBytes(passCipher, (byte[]) getBytes(propData, n.o(""))));
    }
    
    // Call site bootstrap: decrypts the target description with the key and resolves the method handle.
    private static Object TV(Object lookup, Object keyArg, Object typeArg, Object dataArg) {
    	// Takes the lookup, a key, the requested call-site type and an encoded description, and
    	// returns a ConstantCallSite whose target is the described method.
    	char[] keyChars;char[] chars;int k0;int k1;int k2;int k3;int[] seeds;int index;int length;char c;
    	try {
    		k0=k1=k2=k3=0;seeds=new int[4];
    		keyChars = keyArg instanceof char[] ? (char[]) keyArg : ((String) keyArg).toCharArray();
    		// Packs the first eight key characters pairwise into four ints, the odd-indexed char
    		// in the high 16 bits; a key shorter than eight chars throws here and ends as
    		// BootstrapMethodError.
    		seeds[0] = keyChars[1] << 16 | keyChars[0];seeds[1] = keyChars[3] << 16 | keyChars[2];seeds[2] = keyChars[5] << 16 | keyChars[4];seeds[3] = keyChars[7] << 16 | keyChars[6];
    		chars = dataArg instanceof char[] ? (char[]) dataArg : ((String) dataArg).toCharArray();index=0;length=chars.length;
    		// The mixing state k0 to k3 is never reset, so each block of eight characters is
    		// decoded with state carried over from all earlier blocks.
    		while (index < length) {
    			if (index % 8 == 0) {
    				// At the start of every 8-char block the state gets 48 more mixing rounds,
    				// each adding a seed chosen by round % 4 plus the round number.
    				for (int round=0;round<=47;round++) {
    					k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (seeds[round % 4] + round);
    					k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (seeds[round % 4] + round);
    					k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (seeds[round % 4] + round);
    					k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (seeds[round % 4] + round);
    				}
    			}
    			c = chars[index];
    			// Each character is XORed with 16 bits of one state word, chosen by its position
    			// in the block, and the char assignment keeps only the low 16 bits; XOR makes this
    			// routine its own inverse.
    			switch (index % 8) {
    			case 0: case 4: c ^= (k0 >> 16);break;
    			case 1: case 5: c ^= k1;break;
    			case 2: case 6: c ^= (k2 >> 16);break;
    			case 3: case 7: c ^= k3;
    			}
    			// When dataArg is a char[] it is overwritten in place, because toCharArray is only
    			// called for a String.
    			chars[index] = c;index++;
    		}
    		// Decoded layout: chars[0] is a tag, chars[1] the class-name length n, then the name,
    		// then at n+2 the method-name length m, the method name from n+3, and the descriptor
    		// after it to the end; with n=5 the class name is chars 2..6, m is chars[7] and the
    		// method name starts at 8.
    		Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
    		MethodHandle handle;
    		switch (chars[0]) {
    			// This tag selects a static method; any other tag resolves a virtual method on
    			// owner.
    			case '\u00b8':
    				handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
    						MethodType.fromMethodDescriptorString(
    								new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
    								EncryptedProperties.class.getClassLoader()));
    				break;
    			default:
    				handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
    						MethodType.fromMethodDescriptorString(
    								new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
    								EncryptedProperties.class.getClassLoader()));
    		}
    		// Adapts the resolved handle to the exact type the caller asked for, so the target may
    		// declare narrower parameter types than the Object ones the helpers pass.
    		handle = handle.asType((MethodType) typeArg);
    		return new ConstantCallSite(handle);
    	} catch (Exception e) {
    		// Every checked or runtime failure ends here and the original exception is not
    		// attached as the cause.
    		throw new BootstrapMethodError();
    	}
    }
    
    // Lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
    	final Object value;
    	final LinkageError error;
    	Linkage(final Object value, final LinkageError error) {
    		this.value = value;
    		this.error = error;
    	}
    	static Linkage compute(final int index, final Object value, final LinkageError error) {
    		// compareAndSet only replaces null, so when two threads link the same slot both get
    		// back the entry that was stored first.
    		linkage.compareAndSet(index, null, new Linkage(value, error));
    		return linkage.get(index);
    	}
    	Object getOrThrow() {
    		// A cached failure is rethrown as the same error object each time.
    		if (error != null)
    			throw error;
    		return value;
    	}
    	static Object site(MethodHandle bootstrap, Object... args) {
    		Object site = null;
    		try {
    			// args is lookup, name, type and description, the order the bootstrap method takes
    			// them in.
    			site = bootstrap.invokeWithArguments(args);
    			if (!(site instanceof CallSite))
    				throw new ClassCastException();
    			// Checks the target against the requested type in args[2], so the later
    			// invokeExact calls with exactly that shape cannot fail on type.
    			if (!((CallSite) site).getTarget().type().equals(args[2]))
    				throw new WrongMethodTypeException();
    		} catch (Error e) {
    			// Errors pass through unchanged; any other Throwable is wrapped in
    			// BootstrapMethodError so callers only need to catch LinkageError.
    			throw e;
    		} catch (Throwable t) {
    			throw new BootstrapMethodError(t);
    		}
    		return site;
    	}
    	/**
    	 * Requires a bootstrap whose first parameter is a Lookup and takes at least two arguments,
    	 * then runs it and checks its result against the class given in args[2] through an
    	 * identity handle.
    	 */
    	static Object constant(MethodHandle bootstrap, Object... args) {
    		try {
    			if (bootstrap.type().parameterCount() < 2)
    				throw new BootstrapMethodError();
    			if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
    				throw new BootstrapMethodError();
    			return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    		} catch (Error e) {
    			throw e;
    		} catch (Throwable t) {
    			throw new BootstrapMethodError(t);
    		}
    	}
    	/**
    	 * Maps a reflective failure to the matching linkage error: an existing LinkageError cause
    	 * is returned as is, otherwise NoSuchMethodException becomes NoSuchMethodError and so on,
    	 * with IncompatibleClassChangeError for anything unmatched.
    	 */
    	static LinkageError translate(ReflectiveOperationException thrown) {
    		if(thrown.getCause() instanceof LinkageError)
    			return (LinkageError)thrown.getCause();
    		LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    		if(thrown instanceof IllegalAccessException)
    			error = new IllegalAccessError(thrown.getMessage());
    		if(thrown instanceof NoSuchMethodException)
    			error = new NoSuchMethodError(thrown.getMessage());
    		if(thrown instanceof NoSuchFieldException)
    			error = new NoSuchFieldError(thrown.getMessage());
    		// A NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
    		// that exception itself.
    		error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    		return error;
    		
    	}
    	@SuppressWarnings("unchecked")
    	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    		throw (T)t;
    	}
    }
    private static Base64.Encoder newEncoder() {
    	Linkage l = linkage.get(0);
    	if (l == null) {
    		try {
    			l = Linkage.compute(0,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", encoderType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(0, null,
    				e); }
    	}
    	try {
    		// invokeExact needs the cast and the empty argument list to match encoderType exactly;
    		// changing either makes the call throw WrongMethodTypeException.
    		return (Base64.Encoder) ((CallSite) l.getOrThrow()).getTarget().invokeExact();
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    /**
     * Slot 1 caches the bootstrap handle itself, a static method of this class taking four Objects
     * and returning Object, the same shape as TV.
     */
    private static MethodHandle bootstrapHandle() {
    	Linkage l = linkage.get(1);
    	if (l == null) {
    		try {
    			// A missing or inaccessible method is turned into the matching LinkageError and
    			// cached, so every later helper sees the same failure.
    			l = Linkage.compute(1, MethodHandles.lookup().findStatic(EncryptedProperties.class, "", bootstrapType()), null);
    		} catch (ReflectiveOperationException r) { l = Linkage.compute(1, null, Linkage.translate(r)); } catch (LinkageError e) { l = Linkage.compute(1, null, e); }
    	}
    	return (MethodHandle) l.getOrThrow();
    }
    /**
     * Must keep the parameter list of the bootstrap method; site passes exactly four arguments to
     * it.
     */
    private static MethodType bootstrapType() {
    	Class<?>[] p = {Object.class, Object.class, Object.class, Object.class};
    	return MethodType.methodType(Object.class,p);
    }
    private static MethodType encoderType() {
    	Class<?>[] p = {};
    	return MethodType.methodType(Base64.Encoder.class, p);
    }
    private static Base64.Decoder newDecoder() {
    	Linkage l = linkage.get(2);
    	if (l == null) {
    		try {
    			l = Linkage.compute(2,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", decoderType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(2, null,
    				e); }
    	}
    	try {
    		// Same slot-then-invoke pattern as newEncoder, in slot 2 with decoderType.
    		return (Base64.Decoder) ((CallSite) l.getOrThrow()).getTarget().invokeExact();
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType decoderType() {
    	Class<?>[] p = {};
    	return MethodType.methodType(Base64.Decoder.class, p);
    }
    private static javax.crypto.SecretKey generateSecret(Object factory,Object keySpec) {
    	Linkage l = linkage.get(3);
    	if (l == null) {
    		try {
    			l = Linkage.compute(3,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", secretKeyType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(3, null,
    				e); }
    	}
    	try {
    		// Argument and return types must stay (Object, Object) returning SecretKey to match
    		// secretKeyType for invokeExact.
    		return (javax.crypto.SecretKey) ((CallSite) l.getOrThrow()).getTarget().invokeExact(factory,keySpec);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType secretKeyType() {
    	Class<?>[] p = {Object.class,Object.class};
    	return MethodType.methodType(javax.crypto.SecretKey.class, p);
    }
    private static javax.crypto.SecretKeyFactory keyFactoryInstance(Object algorithm) {
    	Linkage l = linkage.get(4);
    	if (l == null) {
    		try {
    			l = Linkage.compute(4,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", keyFactoryType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(4, null,
    				e); }
    	}
    	try {
    		// Slot 4; the Object parameter is what keyFactoryType declares, whatever the algorithm
    		// value's real class is.
    		return (javax.crypto.SecretKeyFactory) ((CallSite) l.getOrThrow()).getTarget().invokeExact(algorithm);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType keyFactoryType() {
    	Class<?>[] p = {Object.class};
    	return MethodType.methodType(javax.crypto.SecretKeyFactory.class, p);
    }
    private static javax.crypto.Cipher cipherInstance(Object transformation) {
    	Linkage l = linkage.get(5);
    	if (l == null) {
    		try {
    			l = Linkage.compute(5,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", cipherType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(5, null,
    				e); }
    	}
    	try {
    		// Slots 5 and 6 share cipherType but hold separate call sites, so the two ciphers may
    		// be created by different targets.
    		return (javax.crypto.Cipher) ((CallSite) l.getOrThrow()).getTarget().invokeExact(transformation);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType cipherType() {
    	Class<?>[] p = {Object.class};
    	return MethodType.methodType(javax.crypto.Cipher.class, p);
    }
    private static javax.crypto.Cipher decipherInstance(Object transformation) {
    	Linkage l = linkage.get(6);
    	if (l == null) {
    		try {
    			l = Linkage.compute(6,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", cipherType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(6, null,
    				e); }
    	}
    	try {
    		// Returns a new Cipher for the decrypting side, linked through slot 6.
    		return (javax.crypto.Cipher) ((CallSite) l.getOrThrow()).getTarget().invokeExact(transformation);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static void initCipher(Object cipher,int mode,Object key) {
    	Linkage l = linkage.get(7);
    	if (l == null) {
    		try {
    			l = Linkage.compute(7,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", initType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(7, null,
    				e); }
    	}
    	try {
    		((CallSite) l.getOrThrow()).getTarget().invokeExact(cipher,mode,key);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType initType() {
    	Class<?>[] p = {Object.class,int.class,Object.class};
    	return MethodType.methodType(void.class, p);
    }
    private static void initDecipher(Object cipher,int mode,Object key) {
    	Linkage l = linkage.get(8);
    	if (l == null) {
    		try {
    			l = Linkage.compute(8,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", initType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(8, null,
    				e); }
    	}
    	try {
    		((CallSite) l.getOrThrow()).getTarget().invokeExact(cipher,mode,key);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static Object decodeBase64(Object decoder, Object text) {
    	Linkage l = linkage.get(9);
    	if (l == null) {
    		try {
    			l = Linkage.compute(9,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", pairType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(9, null,
    				e); }
    	}
    	try {
    		// The result is returned as Object because pairType declares it so; decode casts it to
    		// byte[].
    		return ((CallSite) l.getOrThrow()).getTarget().invokeExact(decoder, text);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType pairType() {
    	Class<?>[] p = {Object.class, Object.class};
    	return MethodType.methodType(Object.class, p);
    }
    private static Object decipherBytes(Object cipher, byte[] input) {
    	Linkage l = linkage.get(10);
    	if (l == null) {
    		try {
    			l = Linkage.compute(10,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", bytesType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(10, null,
    				e); }
    	}
    	try {
    		// Slot 10 shares bytesType with cipherBytes in slot 12 but is linked separately.
    		return ((CallSite) l.getOrThrow()).getTarget().invokeExact(cipher, input);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType bytesType() {
    	Class<?>[] p = {Object.class, byte[].class};
    	return MethodType.methodType(Object.class, p);
    }
    private static Object getBytes(Object text, Object charset) {
    	Linkage l = linkage.get(11);
    	if (l == null) {
    		try {
    			l = Linkage.compute(11,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", pairType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(11, null,
    				e); }
    	}
    	try {
    		// Slot 11 shares pairType with decodeBase64 in slot 9 but keeps its own call site.
    		return ((CallSite) l.getOrThrow()).getTarget().invokeExact(text, charset);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static Object cipherBytes(Object cipher, byte[] input) {
    	Linkage l = linkage.get(12);
    	if (l == null) {
    		try {
    			l = Linkage.compute(12,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", bytesType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(12, null,
    				e); }
    	}
    	try {
    		// Returns the encrypted bytes as Object; encode passes them straight to encodeBase64
    		// as a byte[].
    		return ((CallSite) l.getOrThrow()).getTarget().invokeExact(cipher, input);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static String encodeBase64(Object encoder, byte[] bytes) {
    	Linkage l = linkage.get(13);
    	if (l == null) {
    		try {
    			l = Linkage.compute(13,
    					Linkage.site(bootstrapHandle(),
    							MethodHandles.lookup(), "", stringType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(13, null,
    				e); }
    	}
    	try {
    		// Last slot, 13, which is why the linkage array has length 14.
    		return (String) ((CallSite) l.getOrThrow()).getTarget().invokeExact(encoder, bytes);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    /**
     * Same parameters as bytesType but returning String, so the String cast in encodeBase64
     * matches for invokeExact.
     */
    private static MethodType stringType() {
    	Class<?>[] p = {Object.class, byte[].class};
    	return MethodType.methodType(String.class, p);
    }
}
