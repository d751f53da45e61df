/*
 * Indexes trusted root certificates by subject name, so an issuer for a certificate is found by
 * matching its issuer name and then confirmed by verifying the certificate's signature with each
 * candidate's public key. Equality and hashing depend only on that index map.
 */
package certificates;

import checks.RuntimeChecks;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class TrustRootIndex implements CertificateIssuerIndex {
    private final Map<X500Principal, Set<X509Certificate>> rootsBySubject;

    /**
     *  Constructs a {@link CertificateIssuerIndex} with a pre-defined set of certificates.
     *  @param caCerts the set of trusted root CA certificates which are used for this trust store.
     */
    public TrustRootIndex(X509Certificate... caCerts) {
        RuntimeChecks.checkNotNullParameter(caCerts, "caCerts");

        // LinkedHashMap and LinkedHashSet keep insertion order, so roots that share a subject are
        // tried in the order given to the constructor; a certificate passed twice is stored once,
        // because sets compare certificates by their encoded form.
        Map<X500Principal, Set<X509Certificate>> map = new LinkedHashMap<>();
        for (X509Certificate caCert : caCerts) {
            X500Principal principal = caCert.getSubjectX500Principal();
            Set<X509Certificate> set = map.get(principal);
            if (set == null) {
                set = new LinkedHashSet<>();
                map.put(principal, set);
            }
            set.add(caCert);
        }

        this.rootsBySubject = map;
    }

    @Override
    public X509Certificate findIssuerCertificate(X509Certificate cert) {
        RuntimeChecks.checkNotNullParameter(cert, "cert");

        X500Principal issuerDn = cert.getIssuerX500Principal();

        Set<X509Certificate> rootsMatchingIssuerDn = rootsBySubject.get(issuerDn);
        if (rootsMatchingIssuerDn == null) return null;

        for (X509Certificate caCert : rootsMatchingIssuerDn) {
            try {
                // verify throws on a signature mismatch or any other failure; each exception moves
                // on to the next same-named root, and null is returned once all of them fail.
                cert.verify(caCert.getPublicKey());
                return caCert;
            } catch (Exception ignored) {
                // 签名不匹配, 尝试下一个同名根证书
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other == this
                || other instanceof TrustRootIndex
                && RuntimeChecks.areEqual(((TrustRootIndex) other).rootsBySubject, rootsBySubject);
    }

    @Override
    public int hashCode() {
        return rootsBySubject.hashCode();
    }
}
