/*
 * Rebuilds a presented chain from its first certificate by repeatedly appending whichever
 * certificate signed the last one. At each step it tries the trust-root index before the presented
 * certificates. The walk succeeds at a self-signed trusted root, or at a trusted issuer that
 * nothing further signs. Otherwise it throws an UncheckedIOException that wraps an
 * SSLPeerUnverifiedException.
 */
package certificates;

import java.io.UncheckedIOException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Rebuilds the chain from the leaf through each issuer up to a trusted root. Certificates off
 * that path are dropped.
 */
public final class BasicCertificateCleaner extends CertificateCleaner {
    /**
     * Each step appends at most one certificate, so a result holds at most ten certificates before
     * the too-long error.
     */
    private static final int MAX_SIGNERS = 9;

    private final CertificateIssuerIndex trustRootIndex;

    public BasicCertificateCleaner(CertificateIssuerIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    @Override
    public List cleanChain(List chain, String hostname) {
        Deque<X509Certificate> queue = new ArrayDeque<>();
        for (Object cert : chain) queue.add((X509Certificate) cert);
        List<X509Certificate> result = new ArrayList<>();
        // The first presented certificate is taken as the leaf; an empty chain makes removeFirst
        // throw NoSuchElementException.
        result.add(queue.removeFirst());
        boolean foundTrusted = false;

        followIssuerChain:
        for (int c = 0; c < MAX_SIGNERS; c++) {
            X509Certificate toVerify = result.get(result.size() - 1);

            // A trusted issuer comes first; a self-signed trusted root ends the chain.
            X509Certificate trusted = trustRootIndex.findIssuerCertificate(toVerify);
            if (trusted != null) {
                // The append is skipped only when the leaf is itself the trusted certificate,
                // which avoids listing it twice.
                if (result.size() > 1 || !toVerify.equals(trusted)) result.add(trusted);
                if (verifySignature(trusted, trusted)) return result;
                // A trusted issuer that is not self-signed becomes the next certificate to verify,
                // and it may end the chain below.
                foundTrusted = true;
                continue;
            }

            // Else the next link is one of the presented certificates.
            for (Iterator<X509Certificate> i = queue.iterator(); i.hasNext(); ) {
                X509Certificate signing = i.next();
                if (verifySignature(toVerify, signing)) {
                    // Removing the used certificate keeps the same signer from being matched again
                    // on a later step.
                    i.remove();
                    result.add(signing);
                    continue followIssuerChain;
                }
            }

            if (foundTrusted) return result;
            throw peerUnverified("Failed to find a trusted cert that signed " + toVerify.getSubjectX500Principal());
        }
        throw peerUnverified("Certificate chain too long: " + result.size());
    }

    private static boolean verifySignature(X509Certificate toVerify, X509Certificate signing) {
        // Names must match first, and any exception from verify counts as not signed.
        if (!toVerify.getIssuerX500Principal().equals(signing.getSubjectX500Principal())) return false;
        try {
            toVerify.verify(signing.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static UncheckedIOException peerUnverified(String message) {
        // SSLPeerUnverifiedException is a checked IOException, so wrapping it keeps cleanChain
        // free of checked exceptions.
        return new UncheckedIOException(new SSLPeerUnverifiedException("Peer not verified: " + message));
    }
}
