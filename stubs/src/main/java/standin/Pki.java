/*
 * Stand-in PKI (the eID card's certificate authority can't be had): one HTTP server on localhost,
 * port from the system property eid.pki.port (8089 by default), done by BouncyCastle.
 *   POST /issue?subject=<DN>&revoked=<true|false>  body: a public key (X.509 DER); answers the
 *                                                 certificate, issued by the citizen CA
 *   GET  /ca, /root                               the CA and root certificates
 *   POST /ocsp                                    OCSP responder for the issued certificates
 *   GET  /crl                                     the CA's CRL, listing the revoked ones
 *   POST /tsa                                     RFC 3161 time-stamp service
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.operator.DigestCalculator;

/**
 * Builds its key pairs and its self-signed root at construction, then the CA and time-stamping
 * certificates signed by that root, and only then starts the HTTP server, so every handler can
 * rely on them. Certificates issued through /issue carry OCSP and CRL addresses built from the
 * constructor's port. They are signed by the CA. A synchronized set of revoked serials is written
 * by /issue and read by /ocsp and /crl, so a certificate issued with revoked=true is reported
 * revoked by both from that moment. One counter, seeded with the start time in milliseconds,
 * numbers both certificates and time stamps, so their serials never repeat within one run. A
 * handler that throws answers 500 with the exception text as its body.
 */
public class Pki {

    private static final long DAY = 24L * 3600 * 1000;
    private final String baseUrl;
    private final HttpServer server;
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    private final Set<BigInteger> revoked = Collections.synchronizedSet(new HashSet<BigInteger>());
    private final KeyPair rootKeys = newKeyPair(), caKeys = newKeyPair(), tsaKeys = newKeyPair();
    private final X509Certificate root, ca, tsa;

    public static int port() {
        return Integer.getInteger("eid.pki.port", 8089);
    }

    public static String url() {
        return "http://localhost:" + port();
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    public Pki(int port) throws Exception {
        baseUrl = "http://localhost:" + port;
        X500Name rootName = new X500Name("CN=Stand-in Root CA, C=BE"), caName = new X500Name("CN=Stand-in Citizen CA, C=BE");
        root = certificate(rootName, rootName, rootKeys.getPublic(), rootKeys.getPrivate(), true, null, false);
        ca = certificate(rootName, caName, caKeys.getPublic(), rootKeys.getPrivate(), true, null, false);
        tsa = certificate(rootName, new X500Name("CN=Stand-in Time Stamping Authority, C=BE"), tsaKeys.getPublic(), rootKeys.getPrivate(), false, KeyPurposeId.id_kp_timeStamping, false);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        createContext("/issue", "application/pkix-cert", exchange -> {
            String subject = null;
            boolean isRevoked = false;
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals("subject"))
                    subject = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                else if (keyValue[0].equals("revoked"))
                    isRevoked = Boolean.parseBoolean(keyValue[1]);
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(body(exchange)));
            X509Certificate issued = certificate(caName, new X500Name(subject), key, caKeys.getPrivate(), false, null, true);
            if (isRevoked)
                revoked.add(issued.getSerialNumber());
            return issued.getEncoded();
        });
        createContext("/ca", "application/pkix-cert", exchange -> ca.getEncoded());
        createContext("/root", "application/pkix-cert", exchange -> root.getEncoded());
        createContext("/ocsp", "application/ocsp-response", exchange -> {
            BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caKeys.getPublic(), sha1());
            for (Req request : new OCSPReq(body(exchange)).getRequestList()) {
                BigInteger serial = request.getCertID().getSerialNumber();
                builder.addResponse(request.getCertID(), revoked.contains(serial) ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer(caKeys.getPrivate()), new X509CertificateHolder[] {new JcaX509CertificateHolder(ca)}, new Date())).getEncoded();
        });
        createContext("/crl", "application/pkix-crl", exchange -> {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(caName, new Date());
            builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
            for (BigInteger serial : revoked.toArray(new BigInteger[0]))
                builder.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
            return builder.build(signer(caKeys.getPrivate())).getEncoded();
        });
        createContext("/tsa", "application/timestamp-reply", exchange -> {
            TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
                    sha1(), new ASN1ObjectIdentifier("1.2.3.4.1"));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(tsa)));
            return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED).generate(new TimeStampRequest(body(exchange)), BigInteger.valueOf(serials.incrementAndGet()), new Date()).getEncoded();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        byte[] answer(HttpExchange exchange) throws Exception;
    }

    private void createContext(String path, String contentType, Handler handler) {
        server.createContext(path, exchange -> {
            byte[] answer;
            try {
                answer = handler.answer(exchange);
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, answer.length);
            } catch (Exception err) {
                err.printStackTrace();
                answer = err.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, answer.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static DigestCalculator sha1() throws Exception {
        return new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1);
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private X509Certificate certificate(X500Name issuer, X500Name subject, PublicKey key, PrivateKey issuerKey, boolean isCa, KeyPurposeId purpose, boolean withStatus) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serials.incrementAndGet()), new Date(now - DAY), new Date(now + 3650 * DAY), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (purpose != null)
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        if (withStatus) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ocsp")));
            GeneralNames crl = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/crl"));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(crl), null, null)}));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
    }

    public static void main(String[] args) throws Exception {
        new Pki(port());
        System.out.println("Stand-in PKI on " + url());
    }
}
