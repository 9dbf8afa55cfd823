/*
 * Stand-in for iText's smart card library (no registry serves it): the PC/SC readers, through
 * javax.smartcardio. Only the members EID_X509 calls.
 */
package com.itextpdf.smartcard;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class CardReaders {

    public List<CardTerminal> getReadersWithCard() throws CardException {
        return TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
    }
}
