package es.zensavia.transport.util;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;

public class Generator {

    public static void main(String[] args) {
        PrintStream out = System.out;
        String first = c$c.r("");
        String second = c$c.r("");
        String third = c$c.r("");
        String fourth = c$c.r("");
        String fifth = c$c.r("");
        if (matchSite(fifth, c$c.r(""))) {
            fifth = StringUtils.substringAfter(fifth, c$c.r(""));
        }
        printSite(out, decryptSite(c$c.r(""), new Object[]{first, second, third, fourth, fifth}));
    }

    private static Object se(Object lookup, Object name, Object type, Object encrypted) {
        try {
            int xorKey1 = 0;
            int xorKey2 = 0;
            int xorKey3 = 0;
            int xorKey4 = 0;
            int[] secret = new int[4];
            char[] nameChars;
            try {
                nameChars = (char[]) name;
            } catch (Exception notChars) {
                nameChars = ((String) name).toCharArray();
            }
            secret[0] = nameChars[1] << 16 | nameChars[0];
            secret[1] = nameChars[3] << 16 | nameChars[2];
            secret[2] = nameChars[5] << 16 | nameChars[4];
            secret[3] = nameChars[7] << 16 | nameChars[6];
            char[] buffer;
            try {
                buffer = (char[]) encrypted;
            } catch (Exception notChars) {
                buffer = ((String) encrypted).toCharArray();
            }
            for (int i = 0; i < buffer.length; i++) {
                // the key stream is advanced before every block of eight characters
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        xorKey2 += xorKey1 + (xorKey1 << 6 ^ xorKey1 >> 8) + (secret[round % 4] + round);
                        xorKey1 += xorKey2 + (xorKey2 << 6 ^ xorKey2 >> 8) + (secret[round % 4] + round);
                        xorKey4 += xorKey3 + (xorKey3 << 6 ^ xorKey3 >> 8) + (secret[round % 4] + round);
                        xorKey3 += xorKey4 + (xorKey4 << 6 ^ xorKey4 >> 8) + (secret[round % 4] + round);
                    }
                }
                switch (i % 8) {
                    case 0:
                        buffer[i] = (char) (xorKey1 >> 16 ^ buffer[i]);
                        break;
                    case 1:
                        buffer[i] = (char) (xorKey2 ^ buffer[i]);
                        break;
                    case 2:
                        buffer[i] = (char) (xorKey3 >> 16 ^ buffer[i]);
                        break;
                    case 3:
                        buffer[i] = (char) (xorKey4 ^ buffer[i]);
                        break;
                    case 4:
                        buffer[i] = (char) (xorKey1 >> 16 ^ buffer[i]);
                        break;
                    case 5:
                        buffer[i] = (char) (xorKey2 ^ buffer[i]);
                        break;
                    case 6:
                        buffer[i] = (char) (xorKey3 >> 16 ^ buffer[i]);
                        break;
                    case 7:
                        buffer[i] = (char) (xorKey4 ^ buffer[i]);
                        break;
                    default:
                        break;
                }
            }
            // decoded layout: opcode, owner length, owner, name length, name, descriptor
            Class<?> clazz = Class.forName(new String(buffer, 2, buffer[1]));
            MethodHandle handle = switch (buffer[0]) {
                case '\u00b8' ->
                    ((MethodHandles.Lookup) lookup).findStatic(clazz, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), Generator.class.getClassLoader()));
                default ->
                    ((MethodHandles.Lookup) lookup).findVirtual(clazz, new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]), MethodType.fromMethodDescriptorString(new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3, buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3)), Generator.class.getClassLoader()));
            };
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception ignored) {
        }
        throw new BootstrapMethodError();
    }

    private static boolean matchSite(Object text, Object prefix) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(text, prefix);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Generator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = Object.class;
        parameters[3] = Object.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType matchType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    private static void printSite(Object stream, Object value) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", printType(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(stream, value);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType printType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    private static String decryptSite(Object constant, Object[] pieces) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constant, pieces);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Object.class;
        parameters[1] = Object[].class;
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
