/*
 * Checks three small rules directly: code parameters survive an encrypt, Base64 and decrypt round
 * trip, the extension filter ignores case, and the digit-only document drops any insertion holding
 * a non-digit.
 */
package BaseUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import UI.IntTextDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules the applets' parameters, file dialog and PIN field rest on. */
class BaseUtilsTest {

    @Test
    void codeParamsKeepEmptyFieldsAndRefuseWhatDoesNotDecode() throws Exception {
        // The two trailing newlines give two empty fields, because RetrieveCodeParams splits with
        // limit -1; a plain split would drop them.
        String codeParams = BASE64Encoder.toBase64String(SystemSetup.SetCodeParams("localhost:1/\n\n"));
        assertArrayEquals(new String[] {"localhost:1/", "", ""}, SystemSetup.RetrieveCodeParams(codeParams));
        // Base64 text that is not ciphertext yields no fields rather than an exception.
        assertEquals(0, SystemSetup.RetrieveCodeParams("bm90IGVuY3J5cHRlZA==").length);
    }

    @Test
    void pdfFilterTakesFoldersAndPdfsInAnyCase() throws Exception {
        ExtensionFileFilter filter = new ExtensionFileFilter("PDF document", new String[] {"PDF"});
        File folder = Files.createTempDirectory("filter").toFile();
        assertTrue(filter.accept(folder));
        assertTrue(filter.accept(new File(folder, "a.pdf")));
        assertTrue(filter.accept(new File(folder, "b.PDF")));
        assertFalse(filter.accept(new File(folder, "c.txt")));
        // A bare name "pdf" has no dot, so it does not end with ".pdf" and is refused.
        assertFalse(filter.accept(new File(folder, "pdf")));
    }

    @Test
    void pinFieldTakesDigitsOnly() throws Exception {
        IntTextDocument document = new IntTextDocument();
        document.insertString(0, "12", null);
        // "a3" holds a letter, so the whole insertion is dropped, not just the letter; the next
        // insert at offset 2 then gives "1234".
        document.insertString(2, "a3", null);
        document.insertString(2, "34", null);
        assertEquals("1234", document.getText(0, document.getLength()));
    }
}
