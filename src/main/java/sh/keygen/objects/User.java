package sh.keygen.objects;

/**
 * A user as KeyGen.retrieveAUser builds it from the user response.
 */
public class User {
    /**
     * Null until setData is called.
     */
    private UserData data;

    public UserData getData() {
        return data;
    }

    public void setData(UserData data) {
        this.data = data;
    }
}
