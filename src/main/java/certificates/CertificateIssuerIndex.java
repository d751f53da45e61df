package certificates;

import java.security.cert.X509Certificate;

/**
 * Finds the trusted certificate that issued a given certificate.
 */
public interface CertificateIssuerIndex {
    /** Returns the trusted issuer of cert whose key verifies its signature, or null. */
    X509Certificate findIssuerCertificate(X509Certificate cert);
}
