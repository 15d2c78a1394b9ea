/*
 * Checks that both alias helpers of CertificateSelector reject null, empty and wrongly sized alias
 * arrays with IllegalStateException, each against the same one-entry certificate chain.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificateSelectorTest {

    /**
     * One slot holding null, so the chain length is one; two aliases against it form the
     * mismatched case.
     */
    private static final X509Certificate[] ONE = new X509Certificate[1];

    @Test
    void selectAliasRefusesMissingOrMismatchedAliases() {
        assertThrows(IllegalStateException.class, () -> CertificateSelector.selectAlias(null, ONE));
        assertThrows(IllegalStateException.class, () -> CertificateSelector.selectAlias(new String[0], ONE));
        assertThrows(IllegalStateException.class,
                () -> CertificateSelector.selectAlias(new String[] {"first", "second"}, ONE));
    }

    @Test
    void filterAliasesRefusesMissingOrMismatchedAliases() {
        assertThrows(IllegalStateException.class, () -> CertificateSelector.filterAliases(null, ONE));
        // Uses the overload with a boolean flag, so both filterAliases signatures are exercised.
        assertThrows(IllegalStateException.class, () -> CertificateSelector.filterAliases(new String[0], ONE, false));
        assertThrows(IllegalStateException.class,
                () -> CertificateSelector.filterAliases(new String[] {"first", "second"}, ONE));
    }
}
