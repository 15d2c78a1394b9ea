/*
 * Loads configuration for the transport utilities and exposes it through accessors. a() resolves a
 * base directory into a File and reads a UTF-8 properties file beneath it; when the static switch
 * is on, it also builds an EncryptedProperties from a byte array and fills it from a second file
 * whose stream is wrapped with a Base64 decoder. Every library call goes through a private static
 * helper that links a call site once through the Fu bootstrap, caches it in one of twenty Linkage
 * cells, and invokes it with invokeExact. Call a(String) before a(); b() and c() return null until
 * a() has set their fields.
 */
package es.zensavia.transport.util;

import es.zensavia.transport.util.a.EncryptedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.NoSuchPaddingException;

/**
 * Instances are not synchronized; the Linkage cache they share is static and filled with
 * compare-and-set, so concurrent first calls still agree on one call site per cell.
 */
public final class a_2
{
  /**
   * Base directory set by a() and read by b(); null until a() reaches that step.
   */
  private File file;
  /**
   * Static, so it applies to every instance; when false, a() reads only the plain properties file
   * and c() keeps returning null.
   */
  private static boolean enabled = true;
  /**
   * Holds the EncryptedProperties filled by a() and returned by c(); it is assigned only after its
   * stream has loaded and closed without error.
   */
  private Properties loaded;

  /**
   * Wraps the raw file stream in openStream, so the second resource is read through it rather than
   * as plain bytes.
   */
  private java.util.Base64.Decoder decoder;

  /**
   * Name of the plain properties file, resolved under the base directory in a(); a(String) can
   * replace it.
   */
  private String fileName;
  private String entryName;

  /**
   * Constructor de la clase.
   */
  public a_2() {
    newEncoder();

    // Comes from the call site in Linkage cell 2; the first instance links it, and later instances
    // reuse the cached site.
    this.decoder = newDecoder();

    // Both names default from c$c.r; only fileName has a setter, so entryName stays at this value
    // for the object's life.
    this.fileName = c$c.r("");
    this.entryName = c$c.r("");
  }

  /**
   * Cargamos el fichero de configuracion.
   */
  public final void a()
  {
    try
    {
      // The key is passed as Object so the argument matches the linked type (Object)String exactly
      // when invokeExact runs.
      final String dir = baseDir(d$e.A(""));
      this.file = new File(dir);
      final Path basePath = toPath(this.file);
      // The path is base directory, then one fixed segment, then fileName, resolved in that order;
      // if fileName is set to an absolute path, resolve returns that path unchanged.
      final Path configPath = basePath
          .resolve(d$e.A(""))
          .resolve(this.fileName);

      // Load properties file
      final Properties properties = new Properties();
      // The reader is opened before the guarded block, so a failure here reaches the outer catch
      // at once and leaves nothing to close.
      final BufferedReader reader =
          newReader(configPath, StandardCharsets.UTF_8);
      // Records the first failure from loading so that any failure from closing can be attached to
      // it as suppressed, the same steps that try-with-resources takes.
      Throwable primary = null;
      try
      {
        try
        {
          loadProperties(properties, reader);
        }
        catch (final Throwable e)
        {
          primary = e;
          throw e;
        }
      }
      catch (final Throwable e)
      {
        if (reader != null)
        {
          if (primary != null)
          {
            try
            {
              // When loading has failed, a failure from close must not replace the original error,
              // so it is caught here and added to primary.
              closeReaderAndSuppress(reader);
            }
            catch (final Throwable suppressed)
            {
              addSuppressedReader(primary, suppressed);
            }
          }
          else
          {
            closeReader(reader);
          }
        }
        // The original loading failure is rethrown after cleanup, so the caller sees that error
        // and not one from close.
        throw e;
      }
      // On the success path the reader is closed here; an exception from this close is not
      // suppressed and reaches the outer catch.
      if (reader != null)
      {
        closeReaderAtEnd(reader);
      }

      // Load the auxiliary resource when enabled
      if (enabled)
      {
        // Bytes handed to the loader
        final byte[] secData = (byte[]) readBytes(d$e.A(""),
            StandardCharsets.UTF_8);

        // Only the four cryptographic setup exceptions are translated here; I/O and other failures
        // pass to the outer catch unchanged.
        try
        {
          // Crear loader
          final EncryptedProperties loader = new EncryptedProperties(secData);

          // Load resource file
          final Path resourcePath = resolvePath(nameOf(this.file),
              new String[]
              {
                d$e.A(""),
                this.entryName
              });
          // The FileInputStream is created first and handed to openStream; if openStream throws,
          // nothing assigned that stream to a variable, so no close call here reaches it.
          final InputStream in = openStream(this.decoder,
              new FileInputStream(resourcePath.toFile()));
          // Plays the same role as primary above, for the decoded resource stream.
          Throwable primaryStream = null;
          try
          {
            try
            {
              loadConfig(loader, in);
            }
            catch (final Throwable e)
            {
              primaryStream = e;
              throw e;
            }
          }
          catch (final Throwable e)
          {
            if (in != null)
            {
              if (primaryStream != null)
              {
                try
                {
                  closeStreamAndSuppress(in);
                }
                catch (final Throwable suppressed)
                {
                  addSuppressedStream(primaryStream, suppressed);
                }
              }
              else
              {
                closeStream(in);
              }
            }
            throw e;
          }
          if (in != null)
          {
            closeStreamAtEnd(in);
          }

          // Assigned only after the stream has been read and closed, so a failure part way through
          // leaves the previous value of loaded in place.
          this.loaded = loader;
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException e)
        {
          // Wraps the cryptographic setup failure in an unchecked exception; the outer catch then
          // rethrows that wrapper as it is.
          throw new IllegalStateException(d$e.A(""), e);
        }
      }
    }
    catch (final Throwable undeclared)
    {
      // rethrow lets checked exceptions, such as I/O errors, leave this method without a throws
      // clause; the Throwable reaches the caller unchanged and unwrapped.
      throw rethrow(undeclared);
    }
  }

  /**
   * Retorna el valor de File.
   */
  public final File b() {
    // Returns null if a() has not yet run, or if it failed before the File was created.
    return this.file;
  }

  /**
   * Establece el valor de FileName.
   *
   * @param _fileName El nuevo valor para fileName
   */
  public final void a(final String _fileName) {
    // This takes effect only on a later call to a(); an already loaded configuration is left as it
    // is.
    this.fileName = _fileName;
  }

  /**
   * Devuelve las properties.
   */
  public final Properties c() {
    // Returns null while enabled is false, before a() has run, or after a() failed before its
    // assignment.
    return this.loaded;
  }

  /**
   * Generic sneaky throw: T is inferred as RuntimeException at the call, and the cast is erased at
   * run time, so the original checked Throwable propagates. The RuntimeException return type lets
   * callers write throw rethrow(t), so the compiler treats that statement as terminating.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Caches the linked call sites and bootstrap handle by index.
   */
  private static final class Linkage {
    /**
     * There are twenty cells, indices 0 to 19: cell 1 holds the bootstrap handle, and each other
     * cell holds the call site of one helper method. A cell stays null until it is first linked.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(20);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first entry stored in a cell; a thread that loses the race gets
     * the winner's entry back, so every caller uses the same site or the same error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A failed link is cached as its error, so every later call through that cell throws the same
     * LinkageError again instead of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args is lookup, name, MethodType and operand, in the order that Fu's parameters expect.
     */
    static Object callSite(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // invokeExact at the call sites needs an exact type match, so a target whose type differs
        // from the requested MethodType in args[2] is rejected here rather than failing later.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        // Errors pass through unchanged, while checked and runtime exceptions from the bootstrap
        // are wrapped in BootstrapMethodError, as the JVM does when it links an invokedynamic
        // call.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective failure into a LinkageError that can be cached. A cause that is already a
     * LinkageError is returned as it is; otherwise the mapping is IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and any other exception to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the wrapped cause when there is one, and otherwise the reflective exception
      // itself, so the stack trace still shows the lookup that failed.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * Same sneaky throw as rethrow: helpers call it with RuntimeException as T, so any Throwable
     * from invokeExact leaves the helper without being wrapped.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Bootstrap for the call sites below. The operand is decrypted with a key
   * built from the first eight characters of the call-site name; it then holds
   * the kind of call, the owner class, the method name and its descriptor.
   */
  private static Object Fu(Object lookup, Object name, Object type, Object operand) {
    // Makes only one attempt: tries becomes 2 at the start of the body, so after a caught
    // exception the continue finds the loop condition false and BootstrapMethodError is thrown.
    int tries = 0;

    while (tries == 0) {
      MethodHandle handle;
      try {
        tries = 2;
        char[] nameChars;
        try {
          // The cast throws ClassCastException when a String is passed, and the catch falls back
          // to toCharArray. A char[] argument is used directly, while a String is converted to a
          // copy first.
          nameChars = (char[]) name;
        }
        catch (Exception e) {
          nameChars = ((String) name).toCharArray();
        }

        // Each key word packs two chars, the odd-indexed char in the high 16 bits. A name shorter
        // than eight chars throws ArrayIndexOutOfBoundsException, which ends in
        // BootstrapMethodError.
        int k0 = nameChars[1] << 16 | nameChars[0];
        int k1 = nameChars[3] << 16 | nameChars[2];
        int k2 = nameChars[5] << 16 | nameChars[4];
        int k3 = nameChars[7] << 16 | nameChars[6];

        int[] key = new int[]
            { k0, k1, k2, k3 };

        // The four state words carry over from one block to the next, so each block of eight chars
        // gets a new keystream that depends on every earlier round of mixing.
        int state0 = 0;
        int state1 = 0, state3 = 0, state2 = 0;

        char[] data;
        try {
          data = (char[]) operand;
        }
        catch (Exception e) {
          data = ((String) operand).toCharArray();
        }

        int length = data.length;
        for (int j = 0; j < length; j++) {
          // Every eight chars, starting at index 0, forty-eight mixing rounds advance all four
          // states before that block is XORed.
          if ((j % 8) == 0) {
            for (int i = 0; i <= 47; i++) {
              state1 += state0 + ((state0 << 6) ^ (state0 >> 8)) + (key[i % 4] + i);
              state0 += state1 + ((state1 << 6) ^ (state1 >> 8)) + (key[i % 4] + i);
              state3 += state2 + ((state2 << 6) ^ (state2 >> 8)) + (key[i % 4] + i);
              state2 += state3 + ((state3 << 6) ^ (state3 >> 8)) + (key[i % 4] + i);
            }
          }
          // Positions 0 to 3 and 4 to 7 use the same pattern: state0 and state2 supply their high
          // 16 bits through the shift, while state1 and state3 supply their low 16 bits through
          // the implicit narrowing to char.
          switch (j % 8) {
          case 0:
            // The compound assignment narrows the int result back to char, so a sign-extended
            // shift still leaves exactly bits 16 to 31 of state0 in the XOR.
            data[j] ^= state0 >> 16;
            break;
          case 1:
            data[j] ^= state1;
            break;
          case 2:
            data[j] ^= state2 >> 16;
            break;
          case 3:
            data[j] ^= state3;
            break;
          case 4:
            data[j] ^= state0 >> 16;
            break;
          case 5:
            data[j] ^= state1;
            break;
          case 6:
            data[j] ^= state2 >> 16;
            break;
          case 7:
            data[j] ^= state3;
            break;
          default:
            break;
          }
        }

        // The decrypted layout is data[0] for the call kind, data[1] for the owner-name length,
        // and the owner name starting at index 2. For example, data[1] = 5 gives an owner name
        // from index 2 to index 6, and the length of the method name is at index 7.
        Class<?> owner = Class.forName(new String(data, 2, data[1]));
        // Continuing the example, the method name starts at 5 + 3 = 8, and its length is read from
        // data[7].
        String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
        // With a method name of length 4, the descriptor starts at 5 + 4 + 3 = 12 and runs to the
        // end of the array.
        int sigStart = data[1] + data[data[1] + 2] + 3;
        MethodType methodType = MethodType.fromMethodDescriptorString(
            new String(data, sigStart, data.length - sigStart),
            a_2.class.getClassLoader());
        // 184 is the invokestatic opcode
        if (data[0] == 184) {
          handle = ((Lookup) lookup).findStatic(owner, methodName,
              methodType);
        }
        else {
          handle = ((Lookup) lookup).findVirtual(owner, methodName,
              methodType);
        }
        // asType adapts the found handle to the call site's declared type, such as the all-Object
        // parameter lists of these helpers, so the site passes the exact-type check in
        // Linkage.callSite.
        handle = handle.asType((MethodType) type);
      }
      catch (Exception e) {
        // Any failure in decryption, lookup or adaptation is caught here and, because of the tries
        // guard, turns into BootstrapMethodError.
        continue;
      }
      return new ConstantCallSite(handle);
    }
    // This is reached only through the continue above, since a successful pass returns a
    // ConstantCallSite whose target never changes.
    throw new BootstrapMethodError();
  }

  private static MethodType bootstrapType() {
    // Returns Object and takes four Object parameters, matching Fu's signature so findStatic can
    // locate it.
    return MethodType.methodType(Object.class, Object.class, Object.class,
        Object.class, Object.class);
  }

  /**
   * Links the bootstrap once per class and shares it through cell 1 with every helper below; a
   * lookup failure is mapped by Linkage.failure and then rethrown on each later call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = lookup.findStatic(a_2.class, "",
            bootstrapType());
        cached = Linkage.keep(1, bootstrap, null);
      }
      catch (ReflectiveOperationException e) {
        cached = Linkage.keep(1, null, Linkage.failure(e));
      }
      catch (LinkageError error) {
        cached = Linkage.keep(1, null, error);
      }
    }
    // cached.get() throws the stored LinkageError when linking failed, so callers never receive a
    // null handle.
    return (MethodHandle) cached.get();
  }

  private static MethodType encoderType() {
    return MethodType.methodType(java.util.Base64.Encoder.class, new Class<?>[]
        { });
  }

  /**
   * Every helper from here on follows one pattern: a fixed cell index, linking on first use
   * through the bootstrap with the helper's own MethodType, caching of success or LinkageError,
   * and invokeExact on the site's target.
   */
  private static java.util.Base64.Encoder newEncoder() {
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            encoderType(), "");
        cached = Linkage.keep(0, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(0, null, error);
      }
    }
    try {
      // The cast to Base64.Encoder is part of the invokeExact signature; removing it or changing
      // it to another type would make the call throw WrongMethodTypeException.
      return (java.util.Base64.Encoder) ((CallSite) cached.get()).getTarget().invokeExact();
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType decoderType() {
    return MethodType.methodType(java.util.Base64.Decoder.class, new Class<?>[]
        { });
  }

  /**
   * Uses cell 2 with the type ()Base64.Decoder; the constructor stores its result in the decoder
   * field.
   */
  private static java.util.Base64.Decoder newDecoder() {
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            decoderType(), "");
        cached = Linkage.keep(2, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(2, null, error);
      }
    }
    try {
      return (java.util.Base64.Decoder) ((CallSite) cached.get()).getTarget().invokeExact();
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class<?>[]
        { Object.class });
  }

  /**
   * Uses cell 3 with the type (Object)String; a() passes a key and receives the base directory
   * string.
   */
  private static String baseDir(Object key) {
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            stringType(), "");
        cached = Linkage.keep(3, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(3, null, error);
      }
    }
    try {
      // The argument is declared Object, matching the linked parameter type exactly as invokeExact
      // requires.
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(key);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType pathType() {
    return MethodType.methodType(Path.class, new Class<?>[]
        { Object.class });
  }

  /**
   * Uses cell 4 with the type (Object)Path; a() passes the base File and gets back the Path that
   * its segments are resolved against.
   */
  private static Path toPath(Object file) {
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            pathType(), "");
        cached = Linkage.keep(4, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(4, null, error);
      }
    }
    try {
      return (Path) ((CallSite) cached.get()).getTarget().invokeExact(file);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType readerType() {
    return MethodType.methodType(BufferedReader.class, new Class<?>[]
        {
          Object.class, Object.class
        });
  }

  /**
   * Uses cell 5 with the type (Object,Object)BufferedReader; a() passes the config path and UTF-8.
   */
  private static BufferedReader newReader(Object path, Object charset) {
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            readerType(), "");
        cached = Linkage.keep(5, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(5, null, error);
      }
    }
    try {
      return (BufferedReader) ((CallSite) cached.get()).getTarget().invokeExact(path,
          charset);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType voidObjectObjectType() {
    return MethodType.methodType(void.class, new Class<?>[]
        { Object.class, Object.class });
  }

  /**
   * Uses cell 6 with a void two-Object type; a() passes the Properties and the reader, in that
   * order.
   */
  private static void loadProperties(Object properties, Object reader) {
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectObjectType(), "");
        cached = Linkage.keep(6, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(6, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(properties, reader);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType voidObjectType() {
    return MethodType.methodType(void.class, new Class<?>[]
        { Object.class });
  }

  /**
   * Uses cell 7 and is called only when loading has already failed; a() catches whatever it throws
   * and adds it to the primary failure as suppressed.
   */
  private static void closeReaderAndSuppress(Object reader) {
    Linkage cached = Linkage.cells.get(7);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectType(), "");
        cached = Linkage.keep(7, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(reader);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 8; a() passes the primary failure first and the close failure second.
   */
  private static void addSuppressedReader(Object primary,
      Object suppressed) {
    Linkage cached = Linkage.cells.get(8);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectObjectType(), "");
        cached = Linkage.keep(8, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(8, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(primary, suppressed);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 9 with the same single-Object void type as cells 7 and 10; each close path keeps its
   * own cell and call site.
   */
  private static void closeReader(Object reader) {
    Linkage cached = Linkage.cells.get(9);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectType(), "");
        cached = Linkage.keep(9, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(reader);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 10 on the success path, after loadProperties has returned.
   */
  private static void closeReaderAtEnd(Object reader) {
    Linkage cached = Linkage.cells.get(10);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectType(), "");
        cached = Linkage.keep(10, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(10, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(reader);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType bytesType() {
    return MethodType.methodType(Object.class, new Class<?>[]
        { Object.class, Object.class });
  }

  /**
   * Uses cell 11 with the type (Object,Object)Object; a() casts the result to byte[], so any other
   * result type throws ClassCastException there.
   */
  private static Object readBytes(Object text, Object charset) {
    Linkage cached = Linkage.cells.get(11);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            bytesType(), "");
        cached = Linkage.keep(11, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(11, null, error);
      }
    }
    try {
      // The return type stays Object because bytesType declares Object; casting here would break
      // the exact-type match.
      return ((CallSite) cached.get()).getTarget().invokeExact(text,
          charset);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType pathArrayType() {
    return MethodType.methodType(Path.class, new Class<?>[]
        { Object.class, String[].class });
  }

  /**
   * Uses cell 12; paths is passed as a String[] because pathArrayType declares that parameter type
   * and not Object.
   */
  private static Path resolvePath(Object base, String[] paths) {
    Linkage cached = Linkage.cells.get(12);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            pathArrayType(), "");
        cached = Linkage.keep(12, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(12, null, error);
      }
    }
    try {
      return (Path) ((CallSite) cached.get()).getTarget()
          .invokeExact(base, paths);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 13 and shares stringType with baseDir, yet keeps its own call site, so the two can
   * link to different targets.
   */
  private static String nameOf(Object file) {
    Linkage cached = Linkage.cells.get(13);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            stringType(), "");
        cached = Linkage.keep(13, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(file);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType streamType() {
    return MethodType.methodType(InputStream.class, new Class<?>[]
        { Object.class, Object.class });
  }

  /**
   * Uses cell 14; a() passes the decoder first and the raw FileInputStream second, and reads the
   * returned stream.
   */
  private static InputStream openStream(Object decoder, Object raw) {
    Linkage cached = Linkage.cells.get(14);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            streamType(), "");
        cached = Linkage.keep(14, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(14, null, error);
      }
    }
    try {
      return (InputStream) ((CallSite) cached.get()).getTarget().invokeExact(decoder,
          raw);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 15; a() passes the EncryptedProperties first and the decoded stream second.
   */
  private static void loadConfig(Object loader, Object in) {
    Linkage cached = Linkage.cells.get(15);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectObjectType(), "");
        cached = Linkage.keep(15, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(15, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(loader, in);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 16 and is the stream counterpart of closeReaderAndSuppress, called only after
   * loadConfig has failed.
   */
  private static void closeStreamAndSuppress(Object input) {
    Linkage cached = Linkage.cells.get(16);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectType(), "");
        cached = Linkage.keep(16, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(16, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(input);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 17; a() passes the stream's primary failure and then the close failure.
   */
  private static void addSuppressedStream(Object primary,
      Object suppressed) {
    Linkage cached = Linkage.cells.get(17);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectObjectType(), "");
        cached = Linkage.keep(17, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(17, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(primary, suppressed);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 18 and is reached only when the guarded block fails without a recorded primary
   * failure.
   */
  private static void closeStream(Object input) {
    Linkage cached = Linkage.cells.get(18);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectType(), "");
        cached = Linkage.keep(18, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(18, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(input);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 19, the last of the twenty, and closes the stream after a successful load, just
   * before loaded is assigned.
   */
  private static void closeStreamAtEnd(Object input) {
    Linkage cached = Linkage.cells.get(19);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Lookup lookup = MethodHandles.lookup();
        CallSite site = (CallSite) Linkage.callSite(bootstrap, lookup, "",
            voidObjectType(), "");
        cached = Linkage.keep(19, site, null);
      }
      catch (LinkageError error) {
        cached = Linkage.keep(19, null, error);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(input);
    }
    catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

}
