package live.RaceRX;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The live start through the RX-box stand-in (stubs/rxbox.py) on a pseudo-terminal: a CAN frame the
 * box sends reaches RaceData decoded, through the pit radio the program builds for the radio type,
 * and its GPS positions add up to the GPS distance.
 */
class LiveRadioTest {
    private Process box;

    @AfterEach
    void stopBox() throws InterruptedException {
        if (box != null) {
            box.destroy();
            box.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"CrewChief_RFD", "CrewChief_XBSXPRO"})
    void canFramesFromTheBoxArriveDecodedAndTheGpsDistanceGrows(String radioType, @TempDir Path dir) throws Exception {
        // Each line is a hex CAN ID followed by eight data bytes. The two 0x200 frames are the two
        // GPS positions.
        Path frames = Files.writeString(dir.resolve("frames.txt"), "# RPM 8000, coolant 50; two GPS positions 67 m apart\n"
                + "100 1F 40 B4 00 00 00 00 00\n200 07 4D 44 D0 04 E6 7B A8\n200 07 4D 47 28 04 E6 7B A8\n");
        Path link = dir.resolve("rxbox");
        box = new ProcessBuilder("python3", "stubs/rxbox.py", radioType, link.toString(), "--frames", frames.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("box.log").toFile()).start();
        Components.waitFor(() -> Files.exists(link), 5000);
        assertTrue(Files.exists(link), "the stand-in made no link");

        // car config with CAN IDs 0x100 and 0x200; the box starts without filters, so the pit radio sends them
        RaceData raceData = CanProtocolTest.loadedRaceData(dir);
        IPitRadio pitRadio = PitRadioFactory.createPitRadio(raceData, 57600, link.toString(), radioType, RaceData.DATAMODE.PRODUCTION);
        try {
            DataLog rpm = raceData.dataMap.get(RaceData.DataField.RPM);
            // Waits up to 10 s for all three conditions. The asserts below then report which one
            // is missing.
            Components.waitFor(() -> rpm.isData && pitRadio.isCarRadioConnected() && raceData.gpsDistance.getLatestData() > 0, 10000);
            assertTrue(rpm.isData, "no frame decoded; stand-in output:\n" + Files.readString(dir.resolve("box.log")));
            assertEquals(8000, rpm.getLatestData(), 1e-9);
            assertEquals(50, raceData.dataMap.get(RaceData.DataField.COOLANT).getLatestData(), 1e-9);
            assertTrue(pitRadio.isCarRadioConnected());
            // 67 m is about 220 ft, hence the bound of 200.
            assertTrue(raceData.gpsDistance.getLatestData() > 200, "GPS distance in ft: " + raceData.gpsDistance.getLatestData());
        } finally {
            pitRadio.close();
        }
    }
}
