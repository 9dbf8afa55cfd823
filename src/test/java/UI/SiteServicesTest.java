/*
 * Checks the data EIDAccessor encrypts once a licence key is set, and the work done through the
 * site's web service. With engine 1, PDF_EIDApplet downloads the listed files, signs each after
 * its own PIN prompt, leaves the signed copies on the site and reports them in ResultSet1, while
 * errors reach the site's log. A site that stops mid-signing leaves that file out of the report,
 * and the download folder is gone once the applet stops.
 */
package UI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import EID.EIDAccessor;

import be.belgium.eid.eidlib.BeID;
import be.belgium.eid.security.AuthenticationCertificate;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

import standin.SiteServiceStandIn;
import standin.VirtualCard;

/** Behind the licence check: the encrypted data, the site's PDFs and its error log. */
class SiteServicesTest {

    /**
     * The licence key: decrypt uses its first sixteen characters as the AES key and the rest as
     * the IV.
     */
    static final String SITE_KEY = "Q7w2E9r4T1y6U3i8O5p0A2s7D4f9G6h1";

    static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SITE_KEY.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(SITE_KEY.substring(16).getBytes(StandardCharsets.UTF_8)));
        // The plain Base64 decoder is used, so the accessor's output must have no line breaks.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    @Test
    void accessorEncryptsTheCardDataWithTheLicenceKey() throws Exception {
        VirtualCard card = AppletHarness.insertCard();
        // The pause gives the reader time to report the new card before BeID connects.
        Thread.sleep(1000);
        BeID beid = new BeID("Virtual PCD 00 00", false);
        EIDAccessor accessor = new EIDAccessor(beid, true, 0, false, "localhost:1/", 0, true, true);
        // Setting setLicence by reflection gives the accessor a key without a licence call.
        AppletHarness.setField(accessor, "setLicence", SITE_KEY);
        X509Certificate authentication = new AuthenticationCertificate(beid).getX509Certificate();
        beid.disconnect();

        // GetData is the Base64 DER of the authentication certificate, encrypted with the key.
        assertEquals(Base64.getEncoder().encodeToString(authentication.getEncoded()), decrypt(accessor.GetData()));
        // GetData1 joins 1, the subject, the serial number and 0 with semicolons.
        assertEquals("1;" + authentication.getSubjectDN() + ";" + authentication.getSerialNumber() + ";0", decrypt(accessor.GetData1("")));
        // GetData2 is the card's identity and address fields joined by semicolons in a fixed
        // order, empty fields kept.
        assertEquals("Jan;Jan Pieter K;Peeters;14/03/1985;Gent;534C494E33660013930D0E9E8F2A2B1C;85031412345;Belg;;M;01/02/2022;01/02/2032;591123456789;Gent;9000;Kerkstraat 12",
                decrypt(accessor.GetData2()));
        // GetData3 is the photo file, Base64 encoded before encryption.
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample-card/photo.jpg").toPath()), Base64.getDecoder().decode(decrypt(accessor.GetData3())));
        // no site service at its verificationURL: the transfers fail to their caller
        assertThrows(WebServiceException.class, () -> accessor.DownloadServerPDF(false, "contract.pdf", "id"));
        assertThrows(WebServiceException.class, () -> accessor.UploadToServer(false, "stubs/sample-card/photo.jpg", "photo.jpg"));
        card.remove();
    }

    @Test
    void engine1SignsTheSiteFilesAndLogsErrorsToTheSite() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        SigningTest.pdf(site, "contract.pdf");
        SigningTest.pdf(site, "offer.pdf");
        Endpoint endpoint = SiteServiceStandIn.publish(site, SITE_KEY);
        // Each name carries a random UUID prefix and names are separated by [:]; the site and the
        // result show them without the prefix.
        String files = UUID.randomUUID() + "contract.pdf[:]" + UUID.randomUUID() + "offer.pdf";
        // The first field is the service's host:port plus a trailing slash, the form ErrorLogging
        // expects since it drops the last character.
        PDF_EIDApplet applet = AppletHarness.start(new PDF_EIDApplet(), Map.of("CodeParams", AppletHarness.codeParams(
                URI.create(SiteServiceStandIn.url()).getAuthority() + "/", "0", "0", "0", "", files, "1", "", "Akkoord", "Gent", "", "0", "0", "0", "browser", "agent", "1")));
        VirtualCard card = AppletHarness.insertCard();
        // After the automatic pass the site has gained only error.log, so nothing was signed or
        // uploaded yet.
        AppletHarness.waitFor(applet::SignReady, () -> "the automatic pass");
        assertEquals("[contract.pdf, error.log, offer.pdf]", sortedNames(site));

        // The key goes onto the applet's own accessor, so ResultSet1 can be decrypted with it
        // below.
        AppletHarness.setField(AppletHarness.field(applet, "curEIDAccessor"), "setLicence", SITE_KEY);
        CompletableFuture<Void> signing = CompletableFuture.runAsync(applet::SignDownloadedPDF);
        AppletHarness.waitFor(() -> AppletHarness.showingPane() != null, () -> "the PIN dialog");
        File downloads = new File(System.getProperty("java.io.tmpdir"), "eid-docs");
        // While the first PIN dialog waits, the first file already lies as tmp.pdf in a subfolder
        // of eid-docs under the temporary folder.
        assertTrue(new File(downloads.listFiles()[0], "tmp.pdf").exists());
        // One PIN dialog per listed file, so two answers.
        AppletHarness.answerPin("1234");
        AppletHarness.answerPin("1234");
        signing.get();
        for (String signed : new String[] {"contract_Signed.pdf", "offer_Signed.pdf"})
            SigningTest.verifyLastSignature(new File(site, signed).getPath(), SigningTest.signer());
        // ResultSet1 ends in the signed names joined by [:].
        assertTrue(decrypt(applet.ResultSet1()).endsWith(";contract_Signed.pdf[:]offer_Signed.pdf"));

        // A path that does not exist gives an empty result, and the failure reaches the site log
        // as a tab-separated line: 1, the location, a message naming the file, then level 2.
        assertEquals("", applet.SignPDF(new File(site, "missing.pdf").getPath()));
        assertTrue(Arrays.stream(Files.readString(new File(site, "error.log").toPath()).split("\n"))
                .anyMatch(line -> line.startsWith("1\tEID_X509 - SignPDF\t") && line.contains("missing.pdf") && line.endsWith("\t2")));

        // the site goes away while the PIN is asked: the file it never got is not reported as signed
        signing = CompletableFuture.runAsync(applet::SignDownloadedPDF);
        AppletHarness.waitFor(() -> AppletHarness.showingPane() != null, () -> "the PIN dialog");
        // The endpoint stops while the dialog is open, so all that follows the PIN answer runs
        // without the site.
        endpoint.stop();
        AppletHarness.answerPin("1234");
        signing.get();
        assertFalse(decrypt(applet.ResultSet1()).contains("_Signed.pdf"));
        card.remove();
        AppletHarness.stop(applet);
        // Stopping the applet deletes the eid-docs download folder.
        assertFalse(downloads.exists());
    }

    static String sortedNames(File folder) {
        String[] names = folder.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
