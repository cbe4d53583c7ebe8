package live.RaceRX;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

// Writes the channels of a CAN protocol to a JSON file
class RCanWriter {
    public RCanWriter() {
    }

    /**
     * Collects channels from every CAN ID format in order into one JSON array, written with
     * indentation.
     */
    public void writeToFile(CanProtocol canProtocol, File fileToSave) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        // Create a module and register the custom serializer
        SimpleModule module = new SimpleModule("CustomConfigSerializer", new Version(1, 0, 0, null, null, null));
        // Channels are written with Channel.CanBusVariableSerializer instead of Jackson's default
        // bean output.
        module.addSerializer(Channel.class, new Channel.CanBusVariableSerializer());
        objectMapper.registerModule(module);

        try {
            ArrayList<Channel> channels = new ArrayList<>();
            for (CanProtocol.CanIDFormat canIDFormat : canProtocol.getCanIDFormats()) {
                channels.addAll(canIDFormat.channels);
            }
            // A failed write reaches the caller as an UncheckedIOException; the file may be partly
            // written.
            objectMapper.writeValue(fileToSave, channels);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
