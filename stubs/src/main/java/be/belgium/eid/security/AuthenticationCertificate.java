/* Stand-in for the eID card library (see BeID): the card's authentication certificate. */
package be.belgium.eid.security;

import be.belgium.eid.eidlib.BeID;

import java.security.cert.X509Certificate;

public class AuthenticationCertificate {

    private final X509Certificate certificate;

    public AuthenticationCertificate(BeID card) throws Exception {
        certificate = card.readCertificate(0x5038);
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }
}
