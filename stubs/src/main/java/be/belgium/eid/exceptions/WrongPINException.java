/* Stand-in for the eID card library (see BeID): a wrong PIN, with the tries left. */
package be.belgium.eid.exceptions;

public class WrongPINException extends Exception {

    private final int triesLeft;

    public WrongPINException(int triesLeft) {
        super("Wrong PIN, tries left: " + triesLeft);
        this.triesLeft = triesLeft;
    }

    public int getNumberOfTriesLeft() {
        return triesLeft;
    }
}
