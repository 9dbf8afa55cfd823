package UI;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives its component the focus as soon as it is shown, as in a dialog that just opened.
 */
public class RequestFocusListener implements AncestorListener {

    public void ancestorAdded(AncestorEvent event) {
        // Called once the component sits in a showing hierarchy; an earlier request would not take
        // the focus.
        event.getComponent().requestFocusInWindow();
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    public void ancestorRemoved(AncestorEvent event) {
    }
}
