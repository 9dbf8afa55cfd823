/* Stand-in for iText's smart card library (see CardReaders): the certificates of the Belgian eID card. */
package com.itextpdf.smartcard.beid;

import com.itextpdf.smartcard.SmartCardWithKey;

import java.security.cert.Certificate;

public class BeIDCertificates {

    /** Signature, CA and root certificates. */
    public static Certificate[] getSignCertificateChain(SmartCardWithKey card) throws Exception {
        BeIDCard beidCard = (BeIDCard) card;
        return new Certificate[] {beidCard.card.readCertificate(0x5039), beidCard.card.readCertificate(0x503A), beidCard.card.readCertificate(0x503B)};
    }
}
