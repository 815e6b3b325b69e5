/*
 * Verifies a TLS peer's hostname against the subject alternative names of its first certificate.
 * IP literals are compared case-insensitively with iPAddress entries. Other hosts are lowercased
 * and matched against dNSName entries through matchesHostPattern, which allows one leading
 * wildcard label. The subject common name is not consulted, and a single shared instance is
 * exposed as INSTANCE.
 */
package tls;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

/**
 * {@link javax.net.ssl.HostnameVerifier HostnameVerifier} that matches hosts against the
 * certificate's subject alternative names.
 */
public final class CertHostnameVerifier implements HostnameVerifier {
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();

    /**
     * Returns the IP entries followed by the DNS entries; the certificate's names are read once
     * for each type.
     */
    public static List<String> getSubjectAltNames(final X509Certificate certificate) {
        final List<String> subjectAltNamesOfType = getSubjectAltNamesOfType(certificate, 7);
        final List<String> subjectAltNamesOfType2 = getSubjectAltNamesOfType(certificate, 2);
        final ArrayList list = new ArrayList<Object>(subjectAltNamesOfType.size() + subjectAltNamesOfType2.size());
        list.addAll(subjectAltNamesOfType);
        list.addAll(subjectAltNamesOfType2);
        return (List<String>) list;
    }

    /**
     * The type codes follow X.509 GeneralName tags: 2 is dNSName and 7 is iPAddress. Entries that
     * are too short, have another or a null type, or hold a null value are skipped; a certificate
     * without the extension or one that fails to parse yields an empty list.
     */
    private static List<String> getSubjectAltNamesOfType(final X509Certificate x509Certificate, final int i) {
        final ArrayList<String> list = new ArrayList<String>();
        try {
            final Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.<String>emptyList();
            }
            for (final List<?> next : subjectAlternativeNames) {
                if (next != null && next.size() >= 2) {
                    final Integer n = (Integer) next.get(0);
                    if (n == null || n != i) {
                        continue;
                    }
                    final String s = (String) next.get(1);
                    if (s == null) {
                        continue;
                    }
                    list.add(s);
                }
            }
        } catch (CertificateParsingException ex) {
            return Collections.<String>emptyList();
        }
        return list;
    }

    /**
     * Returns {@code true} iff the certificate's DNS subject alt names contain a match for the host.
     */
    private boolean matchesDnsName(final String s, final X509Certificate x509Certificate) {
        final String lowerCase = s.toLowerCase(Locale.US);
        final Iterator<String> iterator = getSubjectAltNamesOfType(x509Certificate, 2).iterator();
        while (iterator.hasNext()) {
            if (this.matchesHostPattern(lowerCase, iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} iff our subject alt name list contains a match for {@code ip}.
     */
    private boolean matchesIpAddress(final String s, final X509Certificate x509Certificate) {
        final List<String> subjectAltNamesOfType = getSubjectAltNamesOfType(x509Certificate, 7);
        for (int size = subjectAltNamesOfType.size(), i = 0; i < size; ++i) {
            // The comparison is textual, so 0:0:0:0:0:0:0:1 does not match ::1.
            if (s.equalsIgnoreCase(subjectAltNamesOfType.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyCertificate(final String s, final X509Certificate x509Certificate) {
        if (Util.canParseAsIpAddress(s)) {
            return this.matchesIpAddress(s, x509Certificate);
        }
        return this.matchesDnsName(s, x509Certificate);
    }

    public boolean matchesHostPattern(final String s, final String s2) {
        if (s == null || s.length() == 0 || s.startsWith(".") || s.endsWith("..")) {
            return false;
        }
        if (s2 == null || s2.length() == 0 || s2.startsWith(".") || s2.endsWith("..")) {
            return false;
        }
        // Both names are made absolute with a trailing dot, so example.com and example.com.
        // compare equal.
        String concat = s;
        if (!s.endsWith(".")) {
            concat = s + '.';
        }
        String concat2 = s2;
        if (!s2.endsWith(".")) {
            concat2 = s2 + '.';
        }
        final String lowerCase = concat2.toLowerCase(Locale.US);
        if (!lowerCase.contains("*")) {
            return concat.equals(lowerCase);
        }
        // Only patterns whose whole first label is * get past this check.
        if (!lowerCase.startsWith("*.") || lowerCase.indexOf(42, 1) != -1) {
            return false;
        }
        // A host shorter than the pattern, such as example.com. against *.example.com., cannot
        // match.
        if (concat.length() < lowerCase.length()) {
            return false;
        }
        if ("*.".equals(lowerCase)) {
            return false;
        }
        final String substring = lowerCase.substring(1);
        if (!concat.endsWith(substring)) {
            return false;
        }
        // For host a.example.com. and pattern *.example.com., the suffix is .example.com. and n is
        // 1, and the covered part a is one label, so it matches. For b.a.example.com., n is 3 and
        // the covered part b.a spans two labels, so it fails.
        final int n = concat.length() - substring.length();
        return n <= 0 || concat.lastIndexOf(46, n - 1) == -1;
    }

    @Override
    public boolean verify(final String s, final SSLSession sslSession) {
        try {
            // Only the first peer certificate is checked; SSLPeerUnverifiedException is an
            // SSLException, so an unauthenticated session yields false.
            return this.verifyCertificate(s, (X509Certificate) sslSession.getPeerCertificates()[0]);
        } catch (SSLException ex) {
            return false;
        }
    }

    private CertHostnameVerifier() {
    }
}
