package sh.keygen.objects;

import java.util.UUID;

/**
 * One license resource as the server returns it in a JSON:API body. Gson fills the fields by
 * name, so they keep the JSON names. The offline code also builds one by hand with only an id
 * and attributes, leaving relationships null.
 */
public class License {
    /**
     * Gson reads the JSON id text as a UUID, so a malformed id fails the whole parse.
     */
    private UUID id;
    private DatumAttributes attributes;
    private Relationships relationships;

    public UUID getID() {
        return id;
    }

    public void setID(UUID id) {
        this.id = id;
    }

    public DatumAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(DatumAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Null for a license built offline, so callers must check it before reading machines or users.
     */
    public Relationships getRelationships() {
        return relationships;
    }

    /**
     * The "relationships" object; only the machines and users entries are read.
     */
    public static class Relationships {
        private Relationship machines;
        private Relationship users;

        /**
         * Null when the response has no machines relationship.
         */
        public Relationship getMachines() {
            return machines;
        }

        public Relationship getUsers() {
            return users;
        }
    }

    /**
     * One related collection; only its "meta" is read, not its links.
     */
    public static class Relationship {
        private Meta meta;

        public Meta getMeta() {
            return meta;
        }
    }

    /**
     * The "meta" of a related collection. A missing count stays 0.
     */
    public static class Meta {
        /**
         * A long, so large counts from the JSON fit without overflow.
         */
        private long count;

        public long getCount() {
            return count;
        }

        @Override
        public String toString() {
            return "count=" + count;
        }
    }
}
