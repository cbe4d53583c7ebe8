/*
 * Tests the CAN car configuration end to end: channels are built with a full DataLog, written to
 * an .rcan file by RCanWriter, loaded back into RaceData, and frames are decoded into the data
 * logs. Other cases cover DataLog warnings and time lookup, comparing filter lists with the
 * config, bit-field validation, duplicate channels and moving a CAN ID. The two static helpers are
 * shared with CarConfiguratorTest.
 */
package live.RaceRX;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CanProtocolTest {

    /**
     * The DataLog takes both names from the field's functionName, one decimal, priority 3, display
     * range -5 to 300 and warning limits 1, 2, 200 and 250; carConfigFileReadsBackTheSame checks
     * these values after the file round trip.
     */
    static Channel channel(RaceData.DataField field, int canID, int bitStart, int bitLength, double scale, double offset) {
        return new Channel.Builder().canID(canID).bitStart(bitStart).bitLength(bitLength).scale(scale).offset(offset)
                .dataLog(new DataLog.DataLogBuilder().dataField(field).longName(field.functionName).shortName(field.functionName)
                        .unit("u").decimalFormat(1).sortPriority(3).minDisplay(-5).maxDisplay(300)
                        .lowCritical(1).lowCaution(2).highCaution(200).highCritical(250).build())
                .build();
    }

    /** The car config as the configurator saves it and the main window loads it. */
    static RaceData loadedRaceData(Path dir) {
        // 0x100 holds RPM in bits 0-15 and coolant in bits 16-23, and 0x200 holds latitude and
        // longitude as 32-bit fields scaled by 1e-6. RaceData gets the config only through
        // car.rcan, which CarConfiguratorTest then edits.
        CanProtocol config = new CanProtocol();
        config.addCanBusChannel(channel(RaceData.DataField.RPM, 0x100, 0, 16, 1, 0), false);
        config.addCanBusChannel(channel(RaceData.DataField.COOLANT, 0x100, 16, 8, 0.5, -40), false);
        config.addCanBusChannel(channel(RaceData.DataField.GPS_LAT, 0x200, 0, 32, 1e-6, -90), false);
        config.addCanBusChannel(channel(RaceData.DataField.GPS_LONG, 0x200, 32, 32, 1e-6, -180), false);
        File file = dir.resolve("car.rcan").toFile();
        new RCanWriter().writeToFile(config, file);
        RaceData raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
        raceData.loadCarConfig(file);
        return raceData;
    }

    @Test
    void canFrameIsDecodedIntoTheLoadedChannels(@TempDir Path dir) {
        RaceData raceData = loadedRaceData(dir);
        // The expected values fit big-endian reading with raw × scale + offset: bytes 0x1F 0x40
        // give 8000 for RPM, and byte 0xB4 (180) gives 180 × 0.5 − 40 = 50 for coolant.
        raceData.canProtocol.processCanData(0x100, new byte[]{0x1F, 0x40, (byte) 0xB4, 0, 0, 0, 0, 0}, 1000L);
        assertEquals(8000, raceData.dataMap.get(RaceData.DataField.RPM).getLatestData(), 1e-9);
        assertEquals(50, raceData.dataMap.get(RaceData.DataField.COOLANT).getLatestData(), 1e-9);
        assertTrue(raceData.dataMap.get(RaceData.DataField.RPM).isData);
        assertFalse(raceData.canProtocol.isNewGPS());

        // 32.504414 + 90 and -97.786185 + 180 in micro-degrees, big-endian
        raceData.canProtocol.processCanData(0x200, new byte[]{0x07, 0x4D, 0x44, (byte) 0xDE, 0x04, (byte) 0xE6, 0x7B, (byte) 0xB7}, 2000L);
        assertTrue(raceData.canProtocol.isNewGPS());
        assertEquals(32.504414, raceData.gpsCoordinate.getLatestData().getLatitude(), 1e-6);
        assertEquals(-97.786185, raceData.gpsCoordinate.getLatestData().getLongitude(), 1e-6);

        // 0x300 has no channels in the config, so the frame changes no value, and isNewGPS drops
        // back to false.
        raceData.canProtocol.processCanData(0x300, new byte[8], 3000L);
        assertFalse(raceData.canProtocol.isNewGPS());
        assertEquals(8000, raceData.dataMap.get(RaceData.DataField.RPM).getLatestData(), 1e-9);
    }

    @Test
    void carConfigFileReadsBackTheSame(@TempDir Path dir) {
        RaceData raceData = loadedRaceData(dir);
        // Coolant is index 1 because it was added second under 0x100; the key check also fixes the
        // order, 0x100 then 0x200.
        Channel coolant = raceData.canProtocol.getCanIDFormatMap().get(0x100).channels.get(1);
        assertEquals(List.of(0x100, 0x200), List.copyOf(raceData.canProtocol.getCanIDFormatMap().keySet()));
        assertEquals(List.of(16, 8, 0.5, -40.0), List.of(coolant.bitStart, coolant.bitLength, coolant.scale, coolant.offset));
        DataLog log = coolant.dataLog;
        // The loaded channel and dataMap must share one DataLog, so values decoded into the
        // channel are seen through dataMap.
        assertSame(log, raceData.dataMap.get(RaceData.DataField.COOLANT));
        assertEquals(List.of("Coolant", "Coolant", "u"), List.of(log.longName, log.shortName, log.unit));
        assertEquals(List.of(1, 3), List.of(log.dfZeros, log.sortPriority));
        assertEquals(List.of(-5.0, 300.0, 1.0, 2.0, 200.0, 250.0),
                List.of(log.minDisplay, log.maxDisplay, log.lowCritical, log.lowCaution, log.highCaution, log.highCritical));
        // a save into a folder that is gone reaches the caller
        assertThrows(UncheckedIOException.class, () -> new RCanWriter().writeToFile(raceData.canProtocol, dir.resolve("gone/car.rcan").toFile()));
    }

    @Test
    @SuppressWarnings("deprecation")
    void channelLogWarnsOnLimitsSetTogetherAndFindsOlderTimesOnceFull() {
        // With setAllWarnings(100, 120, 215, 230), the value 231 is above the highest limit, so
        // the log must flag a warning.
        DataLog coolant = new DataLog("Coolant", "Coolant", "F");
        coolant.setAllWarnings(100, 120, 215, 230);
        coolant.addData(231, 1000L);
        assertTrue(coolant.isHasWarning());

        DataLog rpm = new DataLog.DataLogBuilder().build();
        // Adds 10 more values than the log size, value i at time 1000 + i; after the log has
        // filled, time 1020 must still give value 20 and its own index.
        int size = CrewChief.RuntimeUtil.getLogSize();
        for (int i = 0; i < size + 10; i++) {
            rpm.addData(i, 1000L + i);
        }
        assertEquals(20, rpm.getValueAtTime(1020L));
        assertEquals(1020L, rpm.getTimeAtIndex(rpm.getIndexAtTime(1020L)));
    }

    @Test
    void filtersAreComparedWithTheCarConfig() {
        CanProtocol config = new CanProtocol();
        config.addCanBusChannel(channel(RaceData.DataField.RPM, 1, 0, 8, 1, 0), false);
        config.addCanBusChannel(channel(RaceData.DataField.TPS, 2, 0, 8, 1, 0), false);
        // The config has IDs 1 and 2, the filter list 2 and 3: 2 is in both, 1 is only in the
        // config, and 3 is only in the filter list.
        CanFilters filters = new CanFilters();
        filters.canList.addAll(List.of(2, 3));
        CanFilters.inSyncWithPitRadio(config.getCanIDFormatMap(), filters);
        assertEquals(List.of(2), List.copyOf(filters.matchingKeys));
        assertEquals(List.of(1), List.copyOf(filters.keysNotFoundInRxBox));
        assertEquals(List.of(3), List.copyOf(filters.extraKeysFoundInRxBox));
    }

    @Test
    void validationRefusesBadBitFieldsOverlapsAndZeroScale() {
        CanProtocol config = new CanProtocol();
        Channel a = channel(RaceData.DataField.RPM, 5, 0, 16, 1, 0);
        config.addCanBusChannel(a, false);
        CanProtocol.CanIDFormat format = config.getCanIDFormatMap().get(5);
        assertTrue(format.validateProtocol());
        // In order: zero length, bits 56-64 running past the eight bytes, bits 15-22 overlapping
        // RPM at bit 15, and scale 0. Each is added, must fail alone and in the group, and is
        // removed so the next starts from RPM only.
        for (Channel bad : new Channel[]{channel(RaceData.DataField.TPS, 5, 16, 0, 1, 0),
                channel(RaceData.DataField.TPS, 5, 56, 9, 1, 0), channel(RaceData.DataField.TPS, 5, 15, 8, 1, 0),
                channel(RaceData.DataField.TPS, 5, 16, 8, 0, 0)}) {
            config.addCanBusChannel(bad, false);
            assertFalse(format.validateProtocol(bad), bad.toString());
            assertFalse(format.validateProtocol());
            config.removeCanBusVariable(bad);
        }
        // Bits 16-63 fill the rest of the eight bytes exactly, so the group is valid again.
        Channel last = channel(RaceData.DataField.TPS, 5, 16, 48, 1, 0);
        config.addCanBusChannel(last, false);
        assertTrue(format.validateProtocol());
    }

    @Test
    void duplicateBitFieldIsRefusedOnlyWhenLoading() {
        CanProtocol config = new CanProtocol();
        // With the flag false, a second channel on the same bits is refused and not stored; with
        // true it is taken, giving two channels on ID 7.
        assertTrue(config.addCanBusChannel(channel(RaceData.DataField.RPM, 7, 0, 16, 1, 0), false));
        assertFalse(config.addCanBusChannel(channel(RaceData.DataField.TPS, 7, 0, 16, 1, 0), false));
        assertTrue(config.addCanBusChannel(channel(RaceData.DataField.TPS, 7, 0, 16, 1, 0), true));
        assertEquals(2, config.getCanIDFormatMap().get(7).channels.size());
    }

    @Test
    void changeCanIDMovesTheGroupAndItsChannels() {
        CanProtocol config = new CanProtocol();
        Channel a = channel(RaceData.DataField.RPM, 0, 0, 16, 1, 0);
        // changeCanID must rekey the group, update the channel's own canID and keep the same
        // Channel object.
        config.addCanBusChannel(a, true);
        config.addCanBusChannel(channel(RaceData.DataField.TPS, 9, 0, 8, 1, 0), true);
        config.changeCanID(0, 12);
        Map<Integer, CanProtocol.CanIDFormat> map = config.getCanIDFormatMap();
        assertEquals(List.of(9, 12), List.copyOf(map.keySet()));
        assertEquals(12, map.get(12).getCanID());
        assertEquals(12, a.canID);
        assertSame(a, map.get(12).channels.getFirst());
    }
}
