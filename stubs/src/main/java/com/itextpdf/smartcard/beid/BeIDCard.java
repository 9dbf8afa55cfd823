/* Stand-in for iText's smart card library (see CardReaders): the Belgian eID card, reached through the eID library stand-in. */
package com.itextpdf.smartcard.beid;

import be.belgium.eid.eidlib.BeID;

import com.itextpdf.smartcard.SmartCardWithKey;

import java.security.GeneralSecurityException;

import javax.smartcardio.CardTerminal;

public class BeIDCard extends SmartCardWithKey {

    final BeID card;

    public BeIDCard(CardTerminal terminal) {
        card = new BeID(terminal.getName(), false);
    }

    public byte[] sign(byte[] digestInfo) throws GeneralSecurityException {
        char[] pin = pinProvider.getPin();
        try {
            card.verifyPIN(new String(pin));
            return card.sign(digestInfo, 0x83);
        } catch (Exception err) {
            throw new GeneralSecurityException(err);
        } finally {
            try {
                card.disconnect();
            } catch (Exception err) {
            }
        }
    }
}
