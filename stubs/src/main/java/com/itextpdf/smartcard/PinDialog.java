/* Stand-in for iText's smart card library (see CardReaders): asks the PIN in a modal Swing dialog. */
package com.itextpdf.smartcard;

import java.security.GeneralSecurityException;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class PinDialog {

    private final int minimumLength;

    public PinDialog(int minimumLength) {
        this.minimumLength = minimumLength;
    }

    /** Asks until at least minimumLength digits are given; cancel throws. */
    public char[] getPin() throws GeneralSecurityException {
        JPasswordField field = new JPasswordField(8);
        while (true) {
            field.setText("");
            int result = JOptionPane.showConfirmDialog(null, new Object[] {"PIN", field}, "PIN", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION)
                throw new GeneralSecurityException("PIN entry cancelled by user");
            char[] pin = field.getPassword();
            if (pin.length >= minimumLength && new String(pin).matches("[0-9]+"))
                return pin;
        }
    }
}
