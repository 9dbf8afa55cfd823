/* Stand-in for the eID card library (see BeID): the card's certificates, the root last. */
package be.belgium.eid.security;

import java.security.cert.X509Certificate;
import java.util.List;

public class CertificateChain {

    private final List<X509Certificate> certificates;

    public CertificateChain(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }
}
