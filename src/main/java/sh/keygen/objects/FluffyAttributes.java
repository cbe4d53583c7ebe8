/*
 * Holds a user's attributes as plain fields behind accessors; each setter only assigns, so nulls
 * are kept as given and nothing is checked. First name, last name and role can be set but have no
 * getter in this class.
 */
package sh.keygen.objects;

import java.sql.Timestamp;

/**
 * The "attributes" object of a user. created and updated are null when the response had no
 * parsable ISO-8601 time.
 */
public class FluffyAttributes {
    /**
     * Kept apart from firstName and lastName: setting those does not change it, so code that sets
     * the parts must set fullName too.
     */
    private String fullName;
    private String firstName;
    private String lastName;
    private String email;
    private String role;
    private String status;
    private Timestamp created;
    private Timestamp updated;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }
}
