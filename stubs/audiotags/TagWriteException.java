package audiotags;

/**
 * Stand-in for TagWriteException of the tag library the code imports as "audiotags" (no registry
 * serves it): the tags could not be written to the file.
 */
public class TagWriteException extends Exception {

    public TagWriteException(Throwable cause) {
        super(cause);
    }
}
