/* Stand-in for iText's smart card library (see CardReaders): a card that signs with its key after the PIN. */
package com.itextpdf.smartcard;

import java.security.GeneralSecurityException;

public abstract class SmartCardWithKey {

    protected PinDialog pinProvider;

    public void setPinProvider(PinDialog pinProvider) {
        this.pinProvider = pinProvider;
    }

    /** Verifies the PIN the provider gives, then has the card sign the DigestInfo. */
    public abstract byte[] sign(byte[] digestInfo) throws GeneralSecurityException;
}
