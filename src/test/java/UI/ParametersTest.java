/*
 * Absent or undecodable CodeParams, and a PDF_EIDApplet given too few fields, must show the
 * parameter error and leave beidPinger null, while ten valid fields start the scan and show the
 * no-card text.
 */
package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The applets start their reader scan only with CodeParams that decode. */
class ParametersTest {

    static final String PARAM_ERROR = "Load params error: Check initialisation!";

    @Test
    void missingOrGarbledCodeParamsShowTheParameterError() throws Exception {
        // The second map holds Base64 that is not ciphertext, so RetrieveCodeParams returns no
        // fields.
        for (Map<String, String> parameters : new Map[] {Map.of(), Map.of("CodeParams", "bm90IGVuY3J5cHRlZA==")}) {
            EIDApplet applet = AppletHarness.start(new EIDApplet(), parameters);
            assertEquals(PARAM_ERROR, AppletHarness.infoText(applet));
            assertNull(AppletHarness.field(applet, "beidPinger"));
            AppletHarness.stop(applet);
        }
        // Two decodable fields are far fewer than the seventeen the signing tests pass, so
        // PDF_EIDApplet refuses them as well.
        PDF_EIDApplet pdfApplet = AppletHarness.start(new PDF_EIDApplet(), Map.of("CodeParams", AppletHarness.codeParams("localhost:1/", "1")));
        assertEquals(PARAM_ERROR, AppletHarness.infoText(pdfApplet));
        assertNull(AppletHarness.field(pdfApplet, "beidPinger"));
        AppletHarness.stop(pdfApplet);
    }

    @Test
    void goodCodeParamsStartTheScanOnAnEmptyReader() throws Exception {
        EIDApplet applet = AppletHarness.start(new EIDApplet(),
                Map.of("CodeParams", AppletHarness.codeParams("", "0", "0", "0", "", "0", "1", "browser", "agent", "1")));
        assertNotNull(AppletHarness.field(applet, "beidPinger"));
        AppletHarness.waitForText(applet, AppletHarness.NO_CARD);
        AppletHarness.stop(applet);
    }
}
