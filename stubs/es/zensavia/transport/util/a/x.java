/*
 * Stand-in, not the real class: the decoder of the strings that this
 * library hides from a reader is not written here, and no plain text is put
 * in the place of its calls. It hands its argument back as it is, so the
 * code compiles and runs up to the first call that needs a real value.
 */
package es.zensavia.transport.util.a;

public final class x {

    private x() {
    }

    public static String y(final String value) {
        return value;
    }
}
