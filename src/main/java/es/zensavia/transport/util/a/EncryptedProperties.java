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
	private static Base64.Encoder base64Encoder = _l0_notify();
	private static Base64.Decoder base64Decoder = _l2_notify();
	private final javax.crypto.Cipher passCipher;
	private final javax.crypto.Cipher passDecipher;
    
    public EncryptedProperties(final byte[] pass) throws java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException,
            javax.crypto.NoSuchPaddingException {
        final javax.crypto.SecretKey key= generateSecret(getInstance(n.o("")), new DESKeySpec(pass));
        this.passCipher = cipherInstance(n.o(""));
        this.passDecipher = decipherInstance(n.o(""));
        initCipher(this.passCipher, 1, key);
        initDecipher(this.passDecipher, 2, key);
    }
    
    @Override
    public final String getProperty(final String key) {
        try {
            final String v = super.getProperty(this.encode(key));
            if (v == null) {
                return null;
            }
            return this.decode(v);
        } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final String getProperty(final String key, final String defaultValue) {
        final String fallback = defaultValue;
        try {
            final String v = super.getProperty(this.encode(key));
            if (v == null) {
                return fallback;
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
            return super.setProperty(this.encode(key), this.encode(value));
        } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final Set stringPropertyNames() {
        final Set encryptedKeys = super.stringPropertyNames();
        final Set decryptedKeys = new HashSet();
        for (final String key : (Set<String>) encryptedKeys) {
            try {
                decryptedKeys.add(this.decode(key));
            } catch (final javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException
                    | java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(x.y(""), e);
            }
        }
        return decryptedKeys;
    }
    
    @Override
    public final synchronized boolean containsKey(final Object key) {
        try {
            return super.containsKey(this.encode((String) key));
        } catch (final java.io.UnsupportedEncodingException | javax.crypto.IllegalBlockSizeException
                | javax.crypto.BadPaddingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    }
    
    @Override
    public final synchronized Object remove(final Object key) {
        try {
            return super.remove(this.encode((String) key));
        } catch (final java.io.UnsupportedEncodingException | javax.crypto.IllegalBlockSizeException
                | javax.crypto.BadPaddingException e) {
            throw new IllegalStateException(x.y(""), e);
        }
    } 
    
    // Base64 text -> decrypted bytes -> string
    private synchronized String decode(final String encData)throws java.io.UnsupportedEncodingException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        return new String((byte[]) decipherBytes(passDecipher, (byte[]) decodeBase64(base64Decoder, encData)), n.o(""));
    }
    
    // string -> bytes -> encrypted bytes -> Base64 text
    private synchronized String encode(final String propData) throws java.io.UnsupportedEncodingException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        return encodeBase64(base64Encoder, (byte[]) cipherBytes(passCipher, (byte[]) getBytes(propData, n.o(""))));
    }
    
    // Call site bootstrap: decrypts the target description with the key and resolves the method handle.
    private static Object TV(Object lookup, Object keyArg, Object typeArg, Object dataArg) {
    	char[] k;char[] s;int k0;int k1;int k2;int k3;int[] v;int ix;int ip;char x;
    	try {
    		k0=k1=k2=k3=0;v=new int[4];
    		k = keyArg instanceof char[] ? (char[]) keyArg : ((String) keyArg).toCharArray();
    		v[0] = k[1] << 16 | k[0];v[1] = k[3] << 16 | k[2];v[2] = k[5] << 16 | k[4];v[3] = k[7] << 16 | k[6];
    		s = dataArg instanceof char[] ? (char[]) dataArg : ((String) dataArg).toCharArray();ix=0;ip=s.length;
    		while (ix < ip) {
    			if (ix % 8 == 0) {
    				for (int J=0;J<=47;J++) {
    					k1 += k0 + ((k0 << 6) ^ (k0 >> 8)) + (v[J % 4] + J);
    					k0 += k1 + ((k1 << 6) ^ (k1 >> 8)) + (v[J % 4] + J);
    					k3 += k2 + ((k2 << 6) ^ (k2 >> 8)) + (v[J % 4] + J);
    					k2 += k3 + ((k3 << 6) ^ (k3 >> 8)) + (v[J % 4] + J);
    				}
    			}
    			x = s[ix];
    			switch (ix % 8) {
    			case 0: case 4: x ^= (k0 >> 16);break;
    			case 1: case 5: x ^= k1;break;
    			case 2: case 6: x ^= (k2 >> 16);break;
    			case 3: case 7: x ^= k3;
    			}
    			s[ix] = x;ix++;
    		}
    		Class<?> re = Class.forName(new String(s, 2, s[1]));
    		MethodHandle v0;
    		switch (s[0]) {
    			case '\u00b8':
    				v0 = ((MethodHandles.Lookup) lookup).findStatic(re, new String(s, s[1] + 3, s[s[1] + 2]),
    						MethodType.fromMethodDescriptorString(
    								new String(s, s[1] + s[s[1] + 2] + 3, s.length - (s[1] + s[s[1] + 2] + 3)),
    								EncryptedProperties.class.getClassLoader()));
    				break;
    			default:
    				v0 = ((MethodHandles.Lookup) lookup).findVirtual(re, new String(s, s[1] + 3, s[s[1] + 2]),
    						MethodType.fromMethodDescriptorString(
    								new String(s, s[1] + s[s[1] + 2] + 3, s.length - (s[1] + s[s[1] + 2] + 3)),
    								EncryptedProperties.class.getClassLoader()));
    		}
    		v0 = v0.asType((MethodType) typeArg);
    		return new ConstantCallSite(v0);
    	} catch (Exception e) {
    		throw new BootstrapMethodError();
    	}
    }
    
    // Lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
    	final Object o;
    	final LinkageError e;
    	Linkage(final Object o, final LinkageError e) {
    		this.o = o;
    		this.e = e;
    	}
    	static Linkage compute(final int linkage_index, final Object o, final LinkageError e) {
    		linkage.compareAndSet(linkage_index, null, new Linkage(o, e));
    		return linkage.get(linkage_index);
    	}
    	Object getOrThrow() {
    		if (e != null)
    			throw e;
    		return o;
    	}
    	static Object notify(MethodHandle bootstrap, Object... args) {
    		Object o = null;
    		try {
    			o = bootstrap.invokeWithArguments(args);
    			if (!(o instanceof CallSite))
    				throw new ClassCastException();
    			if (!((CallSite) o).getTarget().type().equals(args[2]))
    				throw new WrongMethodTypeException();
    		} catch (Error e) {
    			throw e;
    		} catch (Throwable t) {
    			throw new BootstrapMethodError(t);
    		}
    		return o;
    	}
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
    	static LinkageError translate(ReflectiveOperationException r) {
    		if(r.getCause() instanceof LinkageError)
    			return (LinkageError)r.getCause();
    		LinkageError r1 = new IncompatibleClassChangeError(r.getMessage());
    		if(r instanceof IllegalAccessException)
    			r1 = new IllegalAccessError(r.getMessage());
    		if(r instanceof NoSuchMethodException)
    			r1 = new NoSuchMethodError(r.getMessage());
    		if(r instanceof NoSuchFieldException)
    			r1 = new NoSuchFieldError(r.getMessage());
    		r1.initCause(r.getCause() == null ? r : r.getCause());
    		return r1;
    		
    	}
    	@SuppressWarnings("unchecked")
    	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    		throw (T)t;
    	}
    }
    private static Base64.Encoder _l0_notify() {
    	Linkage l = linkage.get(0);
    	if (l == null) {
    		try {
    			l = Linkage.compute(0,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", encoderType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(0, null,
    				e); }
    	}
    	try {
    		return (Base64.Encoder) ((CallSite) l.getOrThrow()).getTarget().invokeExact();
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodHandle bootstrap_class() {
    	Linkage l = linkage.get(1);
    	if (l == null) {
    		try {
    			l = Linkage.compute(1, MethodHandles.lookup().findStatic(EncryptedProperties.class, "", bootstrap_type()), null);
    		} catch (ReflectiveOperationException r) { l = Linkage.compute(1, null, Linkage.translate(r)); } catch (LinkageError e) { l = Linkage.compute(1, null, e); }
    	}
    	return (MethodHandle) l.getOrThrow();
    }
    private static MethodType bootstrap_type() {
    	Class<?>[] p = {Object.class, Object.class, Object.class, Object.class};
    	return MethodType.methodType(Object.class,p);
    }
    private static MethodType encoderType() {
    	Class<?>[] p = {};
    	return MethodType.methodType(Base64.Encoder.class, p);
    }
    private static Base64.Decoder _l2_notify() {
    	Linkage l = linkage.get(2);
    	if (l == null) {
    		try {
    			l = Linkage.compute(2,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", decoderType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(2, null,
    				e); }
    	}
    	try {
    		return (Base64.Decoder) ((CallSite) l.getOrThrow()).getTarget().invokeExact();
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType decoderType() {
    	Class<?>[] p = {};
    	return MethodType.methodType(Base64.Decoder.class, p);
    }
    private static javax.crypto.SecretKey generateSecret(Object arg0,Object arg1) {
    	Linkage l = linkage.get(3);
    	if (l == null) {
    		try {
    			l = Linkage.compute(3,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", secretKeyType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(3, null,
    				e); }
    	}
    	try {
    		return (javax.crypto.SecretKey) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0,arg1);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType secretKeyType() {
    	Class<?>[] p = {Object.class,Object.class};
    	return MethodType.methodType(javax.crypto.SecretKey.class, p);
    }
    private static javax.crypto.SecretKeyFactory getInstance(Object arg0) {
    	Linkage l = linkage.get(4);
    	if (l == null) {
    		try {
    			l = Linkage.compute(4,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", keyFactoryType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(4, null,
    				e); }
    	}
    	try {
    		return (javax.crypto.SecretKeyFactory) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType keyFactoryType() {
    	Class<?>[] p = {Object.class};
    	return MethodType.methodType(javax.crypto.SecretKeyFactory.class, p);
    }
    private static javax.crypto.Cipher cipherInstance(Object arg0) {
    	Linkage l = linkage.get(5);
    	if (l == null) {
    		try {
    			l = Linkage.compute(5,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", cipherType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(5, null,
    				e); }
    	}
    	try {
    		return (javax.crypto.Cipher) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType cipherType() {
    	Class<?>[] p = {Object.class};
    	return MethodType.methodType(javax.crypto.Cipher.class, p);
    }
    private static javax.crypto.Cipher decipherInstance(Object arg0) {
    	Linkage l = linkage.get(6);
    	if (l == null) {
    		try {
    			l = Linkage.compute(6,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", cipherType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(6, null,
    				e); }
    	}
    	try {
    		return (javax.crypto.Cipher) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static void initCipher(Object arg0,int arg1,Object arg2) {
    	Linkage l = linkage.get(7);
    	if (l == null) {
    		try {
    			l = Linkage.compute(7,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", initType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(7, null,
    				e); }
    	}
    	try {
    		((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0,arg1,arg2);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType initType() {
    	Class<?>[] p = {Object.class,int.class,Object.class};
    	return MethodType.methodType(void.class, p);
    }
    private static void initDecipher(Object arg0,int arg1,Object arg2) {
    	Linkage l = linkage.get(8);
    	if (l == null) {
    		try {
    			l = Linkage.compute(8,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", initType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(8, null,
    				e); }
    	}
    	try {
    		((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0,arg1,arg2);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static Object decodeBase64(Object arg0, Object arg1) {
    	Linkage l = linkage.get(9);
    	if (l == null) {
    		try {
    			l = Linkage.compute(9,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", pairType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(9, null,
    				e); }
    	}
    	try {
    		return (Object) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0, arg1);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType pairType() {
    	Class<?>[] p = {Object.class, Object.class};
    	return MethodType.methodType(Object.class, p);
    }
    private static Object decipherBytes(Object arg0, byte[] arg1) {
    	Linkage l = linkage.get(10);
    	if (l == null) {
    		try {
    			l = Linkage.compute(10,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", bytesType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(10, null,
    				e); }
    	}
    	try {
    		return (Object) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0, arg1);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType bytesType() {
    	Class<?>[] p = {Object.class, byte[].class};
    	return MethodType.methodType(Object.class, p);
    }
    private static Object getBytes(Object arg0, Object arg1) {
    	Linkage l = linkage.get(11);
    	if (l == null) {
    		try {
    			l = Linkage.compute(11,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", pairType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(11, null,
    				e); }
    	}
    	try {
    		return (Object) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0, arg1);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static Object cipherBytes(Object arg0, byte[] arg1) {
    	Linkage l = linkage.get(12);
    	if (l == null) {
    		try {
    			l = Linkage.compute(12,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", bytesType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(12, null,
    				e); }
    	}
    	try {
    		return (Object) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0, arg1);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static java.lang.String encodeBase64(Object arg0, byte[] arg1) {
    	Linkage l = linkage.get(13);
    	if (l == null) {
    		try {
    			l = Linkage.compute(13,
    					Linkage.notify(bootstrap_class(),
    							MethodHandles.lookup(), "", stringType(),
    							""),
    					null);
    		} catch (LinkageError e) { l = Linkage.compute(13, null,
    				e); }
    	}
    	try {
    		return (java.lang.String) ((CallSite) l.getOrThrow()).getTarget().invokeExact(arg0, arg1);
    	} catch (final Throwable t) {
    		throw Linkage.pass(t);
    	}
    }
    private static MethodType stringType() {
    	Class<?>[] p = {Object.class, byte[].class};
    	return MethodType.methodType(java.lang.String.class, p);
    }
}
