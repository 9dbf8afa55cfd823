package UI;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that takes digits only; other text is ignored.
 */
public class IntTextDocument extends PlainDocument {

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        // An insert with any non-digit is dropped whole: "a3" adds nothing, not "3".
        if (text != null && text.chars().allMatch(Character::isDigit)) {
            super.insertString(offset, text, attributes);
        }
    }
}
