/* Stand-in for iText's smart card library (see CardReaders): iText's ExternalSignature done by the card. */
package com.itextpdf.smartcard;

import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Hashes the message with the given provider, wraps the digest in a DER DigestInfo under the
 * algorithm's OID, and has the card RSA-sign it.
 */
public class EidSignature implements ExternalSignature {

    private final SmartCardWithKey card;
    private final String hashAlgorithm;
    private final String provider;

    public EidSignature(SmartCardWithKey card, String hashAlgorithm, String provider) {
        this.card = card;
        this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(hashAlgorithm));
        this.provider = provider;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return "RSA";
    }

    public byte[] sign(byte[] message) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance(hashAlgorithm, provider).digest(message);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(DigestAlgorithms.getAllowedDigests(hashAlgorithm)), DERNull.INSTANCE);
        try {
            return card.sign(new DigestInfo(algorithm, digest).getEncoded());
        } catch (IOException err) {
            throw new GeneralSecurityException(err);
        }
    }
}
