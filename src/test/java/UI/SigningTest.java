/*
 * Signs generated one-page PDFs through PDF_EIDApplet.SignPDF while the test thread answers the
 * PIN dialog, then checks each result with iText: validity, signing certificate, timestamp, reason
 * prefix and page. A second holder signing an already signed copy gets a page of their own, and
 * the first signature stays valid. A cancelled PIN yields no output file, and a card of the wrong
 * type hides the sign button.
 */
package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.belgium.eid.eidlib.BeID;
import be.belgium.eid.security.SignatureCertificate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import standin.VirtualCard;

/** Local signing with PDF_EIDApplet: the PIN in the card's dialog, the signature, the layout. */
class SigningTest {

    static File pdf(File folder, String name) throws Exception {
        File file = new File(folder, name);
        Document document = new Document();
        // PdfWriter writes into the stream as the document is built; close flushes and closes the
        // file, giving one page with one paragraph.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Contract"));
        document.close();
        return file;
    }

    static PDF_EIDApplet startPdfApplet() throws Exception {
        // Seventeen fields; the sixth, which SiteServicesTest fills with site file names, is empty
        // here, so only paths passed to SignPDF are signed.
        return AppletHarness.start(new PDF_EIDApplet(), Map.of("CodeParams", AppletHarness.codeParams(
                "", "0", "0", "0", "", "", "1", "", "Akkoord", "Gent", "", "0", "0", "0", "browser", "agent", "1")));
    }

    static String sign(PDF_EIDApplet applet, String path, String pin) throws Exception {
        // SignPDF waits on the PIN dialog, so it runs on a pool thread while answerPin answers
        // from this one; a checked exception is wrapped to leave the lambda.
        CompletableFuture<String> signed = CompletableFuture.supplyAsync(() -> {
            try {
                return applet.SignPDF(path);
            } catch (Exception err) {
                throw new IllegalStateException(err);
            }
        });
        AppletHarness.answerPin(pin);
        // get rethrows a failure from SignPDF wrapped in an ExecutionException.
        return signed.get();
    }

    static X509Certificate signer() throws Exception {
        // Reads the signature certificate straight from the reader, then disconnects so the card
        // is free again.
        BeID beid = new BeID("Virtual PCD 00 00", false);
        X509Certificate signer = new SignatureCertificate(beid).getX509Certificate();
        beid.disconnect();
        return signer;
    }

    /** Verifies the last signature of the file and returns its page. */
    static int verifyLastSignature(String path, X509Certificate signer) throws Exception {
        AcroFields fields = new PdfReader(path).getAcroFields();
        List<String> names = fields.getSignatureNames();
        // iText orders signature names by how much of the file they cover, so the last one is the
        // newest.
        String name = names.get(names.size() - 1);
        PdfPKCS7 signature = fields.verifySignature(name);
        assertTrue(signature.verify());
        assertEquals(signer, signature.getSigningCertificate());
        assertNotNull(signature.getTimeStampToken());
        assertTrue(signature.verifyTimestampImprint());
        // The reason starts with the unregistered marker since the licence service refuses the
        // site; the full reason is the failure message.
        assertTrue(signature.getReason().startsWith("[No registered user!!!]"), signature.getReason());
        // The page of the field's first widget.
        return fields.getFieldPositions(name).get(0).page;
    }

    @Test
    void signsLocalPdfsWithTheCard() throws Exception {
        PDF_EIDApplet applet = startPdfApplet();
        VirtualCard card = AppletHarness.insertCard();
        AppletHarness.waitForText(applet, "Welkom Jan Peeters");
        File folder = Files.createTempDirectory("pdfs").toFile();

        String signed = sign(applet, pdf(folder, "contract.pdf").getPath(), "1234");
        // The output lands in the same folder with _Signed before the extension: contract.pdf
        // gives contract_Signed.pdf.
        assertEquals(new File(folder, "contract_Signed.pdf").getPath(), signed);
        X509Certificate firstSigner = signer();
        assertEquals(1, verifyLastSignature(signed, firstSigner));

        // a second holder signs a copy of the signed file, on a page of their own
        // and the applet, no longer busy, notices the card swap
        assertFalse(applet.Busy());
        card.remove();
        card = AppletHarness.insertCard("firstNames", "Els", "lastName", "Janssens");
        AppletHarness.waitForText(applet, "Welkom Els Janssens");
        File copy = new File(folder, "SIGNED.PDF");
        Files.copy(new File(signed).toPath(), copy.toPath());
        String signedTwice = sign(applet, copy.getPath(), "1234");
        // The input copy is kept; signing writes a separate file.
        assertTrue(copy.exists());
        // One original page plus one added for the second signature gives two pages, and the new
        // signature sits on page 2.
        assertEquals(2, new PdfReader(signedTwice).getNumberOfPages());
        assertEquals(2, verifyLastSignature(signedTwice, signer()));
        AcroFields fields = new PdfReader(signedTwice).getAcroFields();
        // The first signature must still verify, with the first holder's certificate, after the
        // second was appended.
        PdfPKCS7 first = fields.verifySignature(fields.getSignatureNames().get(0));
        assertTrue(first.verify());
        assertEquals(firstSigner, first.getSigningCertificate());

        String cancelled = sign(applet, pdf(folder, "other.pdf").getPath(), null);
        // Cancelling the PIN makes SignPDF return an empty string and write no output file.
        assertEquals("", cancelled);
        assertFalse(new File(folder, "other_Signed.pdf").exists());

        // a card of a type not asked for is not offered for signing
        card.remove();
        card = AppletHarness.insertCard("documentType", "4");
        AppletHarness.waitForText(applet, "Het type kaart is niet correct");
        // The pause gives the applet time to update its buttons after the message, so the check
        // does not run before that update.
        Thread.sleep(500);
        assertFalse(((JButton) AppletHarness.field(applet, "btnSignPDF")).isVisible());
        card.remove();
        AppletHarness.stop(applet);
    }
}
