package sh.keygen.objects;

import java.util.UUID;

/**
 * A token resource as returned when a user token is created or regenerated. Gson fills the
 * fields by name, so they keep the JSON names.
 */
public class Token {
    /**
     * Any level of this chain can be null if the response leaves it out, so data, relationships
     * and bearer each need a check.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The token's "data" object.
     */
    public static class Data {
        private UUID id;
        private Attributes attributes;
        private Relationships relationships;

        public UUID getID() {
            return id;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        public Relationships getRelationships() {
            return relationships;
        }
    }

    /**
     * The token's "attributes"; only the token string is read.
     */
    public static class Attributes {
        /**
         * Gson leaves this null when the attributes object has no token field.
         */
        private String token;

        public String getToken() {
            return token;
        }
    }

    /**
     * The token's "relationships"; only the bearer is read.
     */
    public static class Relationships {
        private Bearer bearer;

        public Bearer getBearer() {
            return bearer;
        }
    }

    /**
     * The "bearer" relationship, the user the token belongs to.
     */
    public static class Bearer {
        private BearerData data;

        public BearerData getData() {
            return data;
        }
    }

    /**
     * The bearer's resource identifier; only its id is read.
     */
    public static class BearerData {
        /**
         * Parsed from the JSON id text; a malformed id fails the whole parse.
         */
        private UUID id;

        public UUID getID() {
            return id;
        }
    }
}
