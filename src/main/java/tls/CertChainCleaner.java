package tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.CertificateChainCleaner;
import okhttp3.internal.tls.TrustRootIndex;

/**
 * A certificate chain cleaner that uses trusted root certificates to build a complete certificate
 * chain from a chain that may include intermediate certificates authorities or be missing a trusted
 * self-signed certificate.
 */
public final class CertChainCleaner extends CertificateChainCleaner {
  private final TrustRootIndex trustRootFinder;

  public CertChainCleaner(TrustRootIndex trustRootFinder) {
    this.trustRootFinder = trustRootFinder;
  }

  /**
   * Comparing DNs first skips signature checks on unrelated certs. Any GeneralSecurityException
   * from verify counts as not signed.
   */
  private boolean isSignedBy(X509Certificate signed, X509Certificate signer) {
    // Check that the issuer matches the signer, and that the signed cert is signed by the signer.
    if (!signed.getIssuerDN().equals(signer.getSubjectDN())) return false;
    try {
      signed.verify(signer.getPublicKey());
      return true;
    } catch (GeneralSecurityException verifyFailed) {
      return false;
    }
  }

  @Override public List<Certificate> clean(List<? extends Certificate> chain, String hostname)
      throws SSLPeerUnverifiedException {
    // Works on a copy, so the caller's list is never changed. An empty chain throws
    // NoSuchElementException at removeFirst.
    Deque<Certificate> queue = new ArrayDeque<>(chain);
    List<Certificate> result = new ArrayList<>();
    result.add(queue.removeFirst());
    boolean foundTrustedCertificate = false;

    findTrustAnchor:
    for (int c = 0; c < 9; c++) {
      X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);

      // If this cert has been signed by a trusted cert, use that. Add the trusted certificate to
      // the end of the chain unless it's already present. (That would happen if the first certificate
      // in the chain is itself self-signed!)
      X509Certificate trustedCert = trustRootFinder.findByIssuerAndSignature(toVerify);
      if (trustedCert != null) {
        // Skips adding a self-signed leaf a second time when it is itself the trusted anchor.
        if (result.size() > 1 || !toVerify.equals(trustedCert)) {
          result.add(trustedCert);
        }
        if (isSignedBy(trustedCert, trustedCert)) {
          return result; // The self-signed cert is a root CA. We're done.
        }
        foundTrustedCertificate = true;
        // A trusted certificate that is not self-signed is followed further toward its root.
        continue;
      }

      // Search for the certificate in the chain that signed this certificate.
      for (Iterator<Certificate> i = queue.iterator(); i.hasNext();) {
        X509Certificate signingCert = (X509Certificate) i.next();
        if (isSignedBy(toVerify, signingCert)) {
          // Removing the signer from the queue means each chain certificate is used at most once,
          // which rules out loops.
          i.remove();
          result.add(signingCert);
          continue findTrustAnchor;
        }
      }

      if (foundTrustedCertificate) {
        // E.g. a trusted intermediate whose issuer is neither trusted nor in the chain still
        // yields the chain up to that intermediate.
        return result; // We've reached the end of the chain, but we found a trusted cert partway.
      }

      throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
    }
    throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    // Equality and hash depend only on the trust root finder.
    return other instanceof CertChainCleaner
        && ((CertChainCleaner) other).trustRootFinder.equals(trustRootFinder);
  }

  @Override public int hashCode() {
    return trustRootFinder.hashCode();
  }
}
