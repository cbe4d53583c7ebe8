package sh.keygen.objects;

/**
 * One entry of a JSON:API "errors" array. Inside this package the name hides java.lang.Error.
 */
public class Error {
    /**
     * Gson leaves either one null when the entry omits it.
     */
    private String title;
    private String detail;

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
