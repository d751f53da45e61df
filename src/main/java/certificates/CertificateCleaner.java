/*
 * Declares the abstract chain-cleaning operation and a nested Factory whose shared Default
 * instance asks the current TlsPlatform for a cleaner bound to a given X509TrustManager.
 */
package certificates;

import platform.TlsPlatform;

import checks.ConstructorMarker;
import checks.RuntimeChecks;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public abstract class CertificateCleaner {
    public abstract List cleanChain(List chain, String hostname);

    public static final class Factory {
        /**
         * The marker is never read, so null, which Default passes, is accepted.
         */
        public Factory(ConstructorMarker marker) {
            this();
        }

        // 由当前平台为给定 trustManager 构建证书链清理器
        public final CertificateCleaner create(X509TrustManager trustManager) {
            RuntimeChecks.checkNotNullParameter(trustManager, "trustManager");
            return TlsPlatform.Companion.get().buildCertificateChainCleaner(trustManager);
        }

        private Factory() {}
    }

    public static final Factory Default = new Factory(null);

}
