/*
 * Unchecked exception that carries a numeric kind in the public final field code beside its
 * message; GameManager throws kind 4 when a frame's scripts fail.
 */
package engine;

/**
 * Error raised by the engine; the code tells its kind (1 bad data, 2 unknown name or state,
 * 3 overflow or unknown draw, 4 script failure).
 */
public class EngineException extends RuntimeException {
    public final int code;

    public EngineException(int code, String message) {
        super(message);
        this.code = code;
    }
}
