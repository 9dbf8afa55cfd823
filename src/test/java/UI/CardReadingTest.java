/*
 * Drives EIDApplet with a virtual card and follows its status text through insertion, reading and
 * removal. It also checks the refusals for a wrong card type, an invalid card and another holder,
 * and engine 2's PIN prompts with a retry count and a cancel.
 */
package UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import standin.VirtualCard;

/** The reader status and the rules of reading, through EIDApplet as BEIDPinger drives it. */
class CardReadingTest {

    static EIDApplet startEIDApplet(String cardType, String nationalNumber, String validation, String engine) throws Exception {
        // Ten fields; the test fills the second with validation, the fourth with the card type,
        // the fifth with the national number and the sixth with the engine, and keeps the rest
        // fixed.
        return AppletHarness.start(new EIDApplet(), Map.of("CodeParams",
                AppletHarness.codeParams("", validation, "0", cardType, nationalNumber, engine, "1", "browser", "agent", "1")));
    }

    @Test
    void readerStatusFollowsTheCard() throws Exception {
        EIDApplet applet = startEIDApplet("0", "", "1", "0");
        AppletHarness.waitForText(applet, AppletHarness.NO_CARD);
        VirtualCard card = AppletHarness.insertCard();
        AppletHarness.waitForText(applet, "Er is een kaart gevonden.");
        AppletHarness.waitForText(applet, "Welkom Jan Peeters");
        // EIDRead becomes true some time after the welcome text, so it is polled, not asserted at
        // once.
        AppletHarness.waitFor(applet::EIDRead, () -> "the card read");
        assertTrue(((JLabel) AppletHarness.field(applet, "lblPicture")).isVisible());
        // the licence check in force: the stand-in licence service refuses
        ImageIcon background = (ImageIcon) ((JLabel) AppletHarness.field(applet, "lblBackgroundPicture")).getIcon();
        // The refused licence shows as the development background, and all five result sets stay
        // empty.
        assertTrue(background.getDescription().endsWith("MyResources/bgDev.gif"));
        assertEquals("", applet.ResultSet() + applet.ResultSet1() + applet.ResultSet2() + applet.ResultSet3() + applet.ResultSet4());
        card.remove();
        AppletHarness.waitForText(applet, AppletHarness.NO_CARD);
        AppletHarness.stop(applet);
    }

    static void readCard(String cardType, String nationalNumber, String expectedText, String... card) throws Exception {
        EIDApplet applet = startEIDApplet(cardType, nationalNumber, "1", "0");
        VirtualCard virtualCard = AppletHarness.insertCard(card);
        AppletHarness.waitForText(applet, expectedText);
        // A refused card is never marked read and yields no result set.
        assertFalse(applet.EIDRead());
        assertEquals("", applet.ResultSet());
        virtualCard.remove();
        AppletHarness.stop(applet);
    }

    @Test
    void rulesOfReading() throws Exception {
        // documentType 2 against a requested type 1 gives the wrong-type message, a revoked card
        // the invalid-card message, and a national number unlike the card's the wrong-holder
        // message.
        readCard("1", "", "Het type kaart is niet correct", "documentType", "2");
        readCard("0", "", "Dit is geen geldige eID kaart.", "revoked", "true");
        readCard("0", "99999999999", "De eID-kaart komt niet overeen met de gevraagde gebruiker.");
    }

    @Test
    void engine2ChecksThePin() throws Exception {
        EIDApplet applet = startEIDApplet("0", "", "0", "2");
        VirtualCard card = AppletHarness.insertCard();
        AppletHarness.answerPin("1111");
        // The first PIN, 1111, is wrong, so a second dialog follows; its labels show two attempts
        // left, and 1234 is accepted.
        assertTrue(AppletHarness.answerPin("1234").contains("Resterende pogingen: 2"));
        AppletHarness.waitFor(applet::SignReady, () -> "SignReady");
        assertFalse(applet.DeniedByUser());
        card.remove();
        AppletHarness.waitForText(applet, AppletHarness.NO_CARD);
        card = AppletHarness.insertCard();
        // Cancelling the dialog after reinsertion sets DeniedByUser and leaves SignReady false.
        AppletHarness.answerPin(null);
        AppletHarness.waitFor(applet::DeniedByUser, () -> "DeniedByUser");
        assertFalse(applet.SignReady());
        card.remove();
        AppletHarness.stop(applet);
    }
}
