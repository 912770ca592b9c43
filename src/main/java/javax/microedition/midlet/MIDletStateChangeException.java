package javax.microedition.midlet;

/**
 * Signals that a MIDlet could not change its state.
 */
public class MIDletStateChangeException extends Exception {
}
