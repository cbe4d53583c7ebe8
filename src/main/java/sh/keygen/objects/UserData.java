package sh.keygen.objects;

import java.util.UUID;

/**
 * The "data" object of a user: its id, type and attributes.
 */
public class UserData {
    /**
     * A UUID, so the response's id text must be parsed before setID.
     */
    private UUID id;
    private String type;
    private FluffyAttributes attributes;

    public UUID getID() {
        return id;
    }

    public void setID(UUID id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public FluffyAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(FluffyAttributes attributes) {
        this.attributes = attributes;
    }
}
