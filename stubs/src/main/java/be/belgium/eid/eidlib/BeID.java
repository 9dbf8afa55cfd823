/*
 * Stand-in for the Belgian eID card library (no registry serves it): reads the eID card through
 * javax.smartcardio (PC/SC) with the card's file, PIN and signature commands, and checks its
 * certificates with OCSP and CRLs. Only the members the applets and stand-ins call.
 */
package be.belgium.eid.eidlib;

import be.belgium.eid.exceptions.WrongPINException;
import be.belgium.eid.objects.IDAddress;
import be.belgium.eid.objects.IDData;
import be.belgium.eid.objects.IDPhoto;
import be.belgium.eid.security.CertificateChain;

import com.itextpdf.text.pdf.security.CertificateUtil;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * Drives the card through a single PC/SC channel that transmit opens on first use and again after
 * disconnect, so callers need not call connect first. readFile selects a file by its two-byte
 * directory and file identifiers, then reads in 256-byte chunks whose offset is the bytes read so
 * far, stopping at a short chunk or status 6B00. verifyPIN packs the PIN as BCD padded with F
 * nibbles behind a 0x20-plus-length byte, so 1234 becomes 24 12 34 FF FF FF FF FF, and status 63C2
 * means two tries left. verifyOCSP and verifyCRL fetch over the network for each certificate that
 * names a responder or CRL, and they turn any exception into false.
 */
public class BeID {

    private static final int SW_OK = 0x9000;
    private final String readerName;
    private Card card;
    private CardChannel channel;

    public BeID(String readerName, boolean unused) {
        this.readerName = readerName;
    }

    public static List<CardTerminal> getSmartCardReaders() throws CardException {
        return TerminalFactory.getDefault().terminals().list();
    }

    public void connect() throws CardException {
        card = TerminalFactory.getDefault().terminals().getTerminal(readerName).connect("*");
        channel = card.getBasicChannel();
    }

    /** Leaves the card powered, so a verified PIN still holds for the next connection. */
    public void disconnect() throws CardException {
        if (card != null) {
            card.disconnect(false);
            card = null;
        }
    }

    private ResponseAPDU transmit(CommandAPDU command) throws CardException {
        if (card == null)
            connect();
        return channel.transmit(command);
    }

    private byte[] check(ResponseAPDU response) throws CardException {
        if (response.getSW() != SW_OK)
            throw new CardException("Card answered " + Integer.toHexString(response.getSW()));
        return response.getData();
    }

    /** Selects DF/EF from the master file and reads it whole. */
    private byte[] readFile(int df, int ef) throws CardException {
        check(transmit(new CommandAPDU(0x00, 0xA4, 0x08, 0x0C, new byte[] {(byte) (df >> 8), (byte) df, (byte) (ef >> 8), (byte) ef})));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            ResponseAPDU response = transmit(new CommandAPDU(0x00, 0xB0, content.size() >> 8, content.size() & 0xFF, 256));
            if (response.getSW() == 0x6B00)
                break;
            byte[] data = check(response);
            content.write(data, 0, data.length);
            if (data.length < 256)
                break;
        }
        return content.toByteArray();
    }

    public X509Certificate readCertificate(int ef) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(readFile(0xDF00, ef)));
    }

    public IDData getIDData() throws CardException {
        return new IDData(readFile(0xDF01, 0x4031));
    }

    public IDAddress getIDAddress() throws CardException {
        return new IDAddress(readFile(0xDF01, 0x4033));
    }

    public IDPhoto getIDPhoto() throws CardException {
        return new IDPhoto(readFile(0xDF01, 0x4035));
    }

    /** Authentication, signature, CA and root certificates. */
    public CertificateChain getCertificateChain() throws Exception {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (int ef = 0x5038; ef <= 0x503B; ef++)
            certificates.add(readCertificate(ef));
        return new CertificateChain(certificates);
    }

    public X509Certificate getNationalRegisterCertificate() throws Exception {
        return readCertificate(0x503C);
    }

    /** Returns the tries left (3) after a right PIN; a wrong one throws with the tries left. */
    public int verifyPIN(String pin) throws CardException, WrongPINException {
        byte[] block = new byte[8];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = (byte) (0x20 | pin.length());
        for (int i = 0; i < pin.length(); i++) {
            int digit = pin.charAt(i) - '0';
            int index = 1 + i / 2;
            block[index] = (byte) (i % 2 == 0 ? (digit << 4) | 0x0F : (block[index] & 0xF0) | digit);
        }
        int sw = transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x01, block)).getSW();
        if (sw == SW_OK)
            return 3;
        if ((sw & 0xFFF0) == 0x63C0)
            throw new WrongPINException(sw & 0x0F);
        if (sw == 0x6983)
            throw new WrongPINException(0);
        throw new CardException("PIN verification answered " + Integer.toHexString(sw));
    }

    /** Signs a DigestInfo with the key 0x82 (authentication) or 0x83 (signature). */
    public byte[] sign(byte[] digestInfo, int keyReference) throws CardException {
        check(transmit(new CommandAPDU(0x00, 0x22, 0x41, 0xB6, new byte[] {0x04, (byte) 0x80, 0x01, (byte) 0x84, (byte) keyReference})));
        return check(transmit(new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, digestInfo, 256)));
    }

    private static X509Certificate issuerOf(X509Certificate certificate, CertificateChain chain) {
        for (X509Certificate candidate : chain.getCertificates())
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
                return candidate;
        return null;
    }

    /** False when the OCSP responder of a certificate says revoked or gives no answer. */
    public boolean verifyOCSP(CertificateChain chain) {
        try {
            for (X509Certificate certificate : chain.getCertificates()) {
                if (CertificateUtil.getOCSPURL(certificate) == null)
                    continue;
                BasicOCSPResp response = new OcspClientBouncyCastle(null).getBasicOCSPResp(certificate, issuerOf(certificate, chain), null);
                if (response == null)
                    return false;
                for (SingleResp single : response.getResponses())
                    if (single.getCertStatus() != CertificateStatus.GOOD)
                        return false;
            }
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /** False when a CRL named by a certificate lists it or can't be fetched. */
    public boolean verifyCRL(CertificateChain chain, X509Certificate nationalRegisterCertificate) {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>(chain.getCertificates());
        certificates.add(nationalRegisterCertificate);
        try {
            for (X509Certificate certificate : certificates) {
                String crlUrl = CertificateUtil.getCRLURL(certificate);
                if (crlUrl == null)
                    continue;
                X509CRL crl;
                try (InputStream in = new URL(crlUrl).openStream()) {
                    crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                }
                crl.verify(issuerOf(certificate, chain).getPublicKey());
                if (crl.isRevoked(certificate))
                    return false;
            }
            return true;
        } catch (Exception err) {
            return false;
        }
    }
}
