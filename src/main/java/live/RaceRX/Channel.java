package live.RaceRX;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * One value carried in a CAN frame: where it sits in the frame's 8 data bytes, how the raw bits
 * scale to the value, and the DataLog the decoded values go into.
 */
public class Channel {
    int canID;
    int bitStart;
    int bitLength;
    double scale;
    double offset;
    DataLog dataLog;

    public Channel() {
        dataLog = new DataLog.DataLogBuilder()
                .dataField(RaceData.DataField.GENERIC)
                .build();
    }

    private Channel(Builder builder) {
        canID = builder.canID;
        bitStart = builder.bitStart;
        bitLength = builder.bitLength;
        scale = builder.scale;
        offset = builder.offset;
        dataLog = builder.dataLog;
    }

    @Override
    public String toString() {
        return dataLog.longName + " [" + bitStart + ":" + bitLength + "]";
    }

    public static class Builder {
        int canID;
        int bitStart;
        int bitLength;
        double scale;
        double offset;
        DataLog dataLog;

        public Builder canID(int canID) {
            this.canID = canID;
            return this;
        }
        public Builder bitStart(int bitStart) {
            this.bitStart = bitStart;
            return this;
        }
        public Builder bitLength(int bitLength) {
            this.bitLength = bitLength;
            return this;
        }
        public Builder scale(double scale) {
            this.scale = scale;
            return this;
        }
        public Builder offset(double offset) {
            this.offset = offset;
            return this;
        }
        public Builder dataLog(DataLog dataLog) {
            this.dataLog = dataLog;
            return this;
        }
        public Channel build() {
            return new Channel(this);
        }
    }

    /**
     * Writes a channel as one element of a .rcan file: the DataLog's details, then its place in
     * the CAN frame under "CanBus".
     */
    public static class CanBusVariableSerializer extends StdSerializer<Channel> {
        public CanBusVariableSerializer() {
            super(Channel.class);
        }

        @Override
        public void serialize(Channel channel, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            DataLog dataLog = channel.dataLog;
            jgen.writeStartObject();
            jgen.writeStringField("function", dataLog.dataField.functionName);
            jgen.writeStringField("longName", dataLog.longName);
            jgen.writeStringField("shortName", dataLog.shortName);
            jgen.writeStringField("unit", dataLog.unit);
            jgen.writeNumberField("decimalFormat", dataLog.dfZeros);
            jgen.writeNumberField("sortPriority", dataLog.sortPriority);
            jgen.writeNumberField("minDisplay", dataLog.minDisplay);
            jgen.writeNumberField("maxDisplay", dataLog.maxDisplay);
            jgen.writeNumberField("lowCritical", dataLog.lowCritical);
            jgen.writeNumberField("lowCaution", dataLog.lowCaution);
            jgen.writeNumberField("highCaution", dataLog.highCaution);
            jgen.writeNumberField("highCritical", dataLog.highCritical);
            jgen.writeObjectFieldStart("CanBus");
            jgen.writeNumberField("canID", channel.canID);
            jgen.writeNumberField("bitStart", channel.bitStart);
            jgen.writeNumberField("bitLength", channel.bitLength);
            jgen.writeNumberField("scale", channel.scale);
            jgen.writeNumberField("offset", channel.offset);
            jgen.writeEndObject();
            jgen.writeEndObject();
        }
    }

    /**
     * Reads one element written by CanBusVariableSerializer back into a Channel with a new DataLog.
     * A missing name or unit reads as empty text, a missing number as 0.
     */
    public static class CanBusChannelsDeserializer extends StdDeserializer<Channel> {
        public CanBusChannelsDeserializer() {
            super(Channel.class);
        }

        @Override
        public Channel deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            JsonNode node = parser.getCodec().readTree(parser);
            JsonNode canBus = node.path("CanBus");
            DataLog dataLog = new DataLog.DataLogBuilder()
                    .dataField(RaceData.DataField.valueOfFunction(node.path("function").asText()))
                    .longName(node.path("longName").asText())
                    .shortName(node.path("shortName").asText())
                    .unit(node.path("unit").asText())
                    .decimalFormat(node.path("decimalFormat").asInt())
                    .sortPriority(node.path("sortPriority").asInt(-1))
                    .minDisplay(node.path("minDisplay").asDouble())
                    .maxDisplay(node.path("maxDisplay").asDouble())
                    .lowCritical(node.path("lowCritical").asDouble())
                    .lowCaution(node.path("lowCaution").asDouble())
                    .highCaution(node.path("highCaution").asDouble())
                    .highCritical(node.path("highCritical").asDouble())
                    .build();
            return new Builder()
                    .canID(canBus.path("canID").asInt())
                    .bitStart(canBus.path("bitStart").asInt())
                    .bitLength(canBus.path("bitLength").asInt())
                    .scale(canBus.path("scale").asDouble())
                    .offset(canBus.path("offset").asDouble())
                    .dataLog(dataLog)
                    .build();
        }
    }
}
