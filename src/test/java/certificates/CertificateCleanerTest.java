/*
 * JUnit tests that mint certificates with OkHttp's HeldCertificate. They check that the cleaner
 * reorders and trims a chain up to a trusted root. They check that a chain reaching no trusted
 * root is rejected. They also check that TrustRootIndex tells roots sharing a name apart by
 * signature.
 */
package certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UncheckedIOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;

/** 证书链清理：从叶子沿签发者走到受信根。 */
public class CertificateCleanerTest {

    private static HeldCertificate ca(String cn, HeldCertificate signer) {
        // Each CA allows one intermediate below it; with no signer, the certificate is
        // self-signed.
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName(cn).certificateAuthority(1);
        return (signer == null ? builder : builder.signedBy(signer)).build();
    }

    private static HeldCertificate leaf(HeldCertificate signer) {
        return new HeldCertificate.Builder().commonName("leaf").addSubjectAlternativeName("a.example")
                .signedBy(signer).build();
    }

    /**
     * Builds a trust manager that trusts only the given roots.
     */
    private static X509TrustManager trusting(HeldCertificate... roots) {
        HandshakeCertificates.Builder builder = new HandshakeCertificates.Builder();
        for (HeldCertificate root : roots) builder.addTrustedCertificate(root.certificate());
        return builder.build().trustManager();
    }

    private static List<X509Certificate> chain(HeldCertificate... certs) {
        X509Certificate[] out = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) out[i] = certs[i].certificate();
        // Arrays.asList gives a List whose equals compares elements in order with the cleaner's
        // result.
        return Arrays.asList(out);
    }

    @Test
    public void cleansChainUpToTrustedRoot() {
        HeldCertificate root = ca("root", null);
        HeldCertificate intermediate = ca("intermediate", root);
        HeldCertificate leaf = leaf(intermediate);
        HeldCertificate stray = ca("stray", null);

        // The leaf finds no trusted issuer, so the queue supplies the intermediate and the stray
        // is skipped. The intermediate's issuer is then found in the index and, being self-signed,
        // ends the chain.
        CertificateCleaner cleaner = CertificateCleaner.Default.create(trusting(root));
        // 无关证书被丢掉，乱序的中间证书被接上，根证书补齐
        assertEquals(chain(leaf, intermediate, root),
                cleaner.cleanChain(chain(leaf, stray, intermediate), "a.example"));
    }

    @Test
    public void chainWithoutTrustedRootIsNotVerified() {
        HeldCertificate root = ca("root", null);
        HeldCertificate leaf = leaf(root);
        // Only an unrelated root is trusted, so the leaf links to the presented root. That root
        // finds neither a trusted issuer nor a signer, and the cleaner throws.
        CertificateCleaner cleaner = CertificateCleaner.Default.create(trusting(ca("other", null)));
        try {
            cleaner.cleanChain(chain(leaf, root), "a.example");
            fail();
        } catch (UncheckedIOException e) {
            assertTrue(e.getCause() instanceof SSLPeerUnverifiedException);
        }
    }

    @Test
    public void sameNameRootsAreTellApartBySignature() {
        HeldCertificate first = ca("root", null);
        HeldCertificate second = ca("root", null);
        X509Certificate signedBySecond = leaf(second).certificate();

        TrustRootIndex index = new TrustRootIndex(first.certificate(), second.certificate());
        // Both roots share a name, so only the signature check can pick the second one.
        assertSame(second.certificate(), index.findIssuerCertificate(signedBySecond));
        // A name match alone is not enough, because the first root's key fails the signature
        // check.
        assertNull(new TrustRootIndex(first.certificate()).findIssuerCertificate(signedBySecond));
        // Repeating a root does not change equality.
        assertEquals(index, new TrustRootIndex(first.certificate(), second.certificate(), first.certificate()));
        try {
            // A null certificate fails fast, with a message that names the parameter.
            index.findIssuerCertificate(null);
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("cert"));
        }
    }
}
