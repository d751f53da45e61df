/*
 * Exposes one shared TlsPlatform through Companion.get, and builds a certificate chain cleaner
 * from a trust manager.
 */
package platform;

import certificates.BasicCertificateCleaner;
import certificates.CertificateCleaner;
import certificates.TrustRootIndex;

import javax.net.ssl.X509TrustManager;

/**
 * The TLS platform this process runs on.
 */
public class TlsPlatform {
    public static final Companion Companion = new Companion();
    /**
     * Created when the class loads, so every call to get returns this same instance.
     */
    private static final TlsPlatform PLATFORM = new TlsPlatform();

    // 以 trustManager 接受的根证书为信任锚构建证书链清理器
    public CertificateCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicCertificateCleaner(new TrustRootIndex(trustManager.getAcceptedIssuers()));
    }

    public static final class Companion {
        private Companion() {}

        public TlsPlatform get() {
            return PLATFORM;
        }
    }
}
