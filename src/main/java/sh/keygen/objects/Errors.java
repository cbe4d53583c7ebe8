package sh.keygen.objects;

import java.util.List;

/**
 * A JSON:API error body: the "errors" array.
 */
public class Errors {
    /**
     * Null, not empty, when the body has no errors array.
     */
    private List<Error> errors;

    public List<Error> getErrors() {
        return errors;
    }
}
