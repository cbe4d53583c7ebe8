/*
 * Checks lap, sector and pit counting without the GUI. The first test loads the demo map's markers
 * into a RaceData's track and feeds it the DataTestFile2.csv resource through CSVDataReader, one
 * run call at a time. It then checks laps, sectors, pit events and a coolant warning. The second
 * test builds a LapsData by hand to show how missed sectors are padded and how the fastest sector
 * of each index is found. The static CrewChief.lastCarConfigFile is set before the RaceData is
 * created.
 */
package live.RaceRX;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DemoTrackTest {

    @Test
    void demoDataCountsLapsWithSectorsAndThePitStop() throws Exception {
        // The demo's car config and map, loaded into a RaceData whose CSV reader is stepped here
        // row by row instead of by its 50 ms timer.
        CrewChief.lastCarConfigFile = CrewChief.testCSVcarConfigFile;
        RaceData raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
        // Case-insensitive property names and ignored unknown fields let the map file's marker
        // objects bind to Track.Marker.
        ObjectMapper mapper = JsonMapper.builder().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
        // path, unlike get, returns a missing node rather than null when TrackInfo is absent.
        JsonNode trackInfo = mapper.readTree(CrewChief.testMapConfigFile).path("TrackInfo");
        Track track = raceData.track;
        track.setStartFinishMarker(mapper.treeToValue(trackInfo.get("startFinishMarker"), Track.Marker.class));
        track.setPitInMarker(mapper.treeToValue(trackInfo.get("pitInMarker"), Track.Marker.class));
        track.setPitOutMarker(mapper.treeToValue(trackInfo.get("pitOutMarker"), Track.Marker.class));
        // The anonymous TypeReference keeps the element type, so the list holds Track.Marker
        // objects rather than maps.
        track.setSectorMarkers(mapper.convertValue(trackInfo.get("sectorMarkers"), new TypeReference<ArrayList<Track.Marker>>() { }));

        // The reader's br field is replaced directly, so CSVDataReader reads this classpath file.
        raceData.br = new BufferedReader(new InputStreamReader(RaceData.class.getClassLoader().getResourceAsStream("DataTestFile2.csv")));
        // CSVDataReader is an inner class, so it is created on this raceData and works on its
        // track, events and data map.
        RaceData.CSVDataReader reader = raceData.new CSVDataReader();
        // The loop ends once br reports nothing ready, that is, when the file has been read
        // through.
        while (raceData.br.ready()) {
            reader.run();
            Thread.sleep(1);
        }

        // lapNumbers holds three entries, laps 1 and 2 each hold three sectors, and the pit log
        // holds one PIT_IN followed by one PIT_OUT.
        assertEquals(3, track.laps.lapNumbers.size());
        assertEquals(List.of(3, 3), List.of(track.laps.getLapSectorCount(1), track.laps.getLapSectorCount(2)));
        assertTrue(track.laps.getLapTime(2) > 0);
        List<Object> pitTypes = new ArrayList<>();
        raceData.events.pitEvents.getEventLog().forEach(event -> pitTypes.add(event.getDetailedType()));
        assertEquals(List.of(Events.PitType.PIT_IN, Events.PitType.PIT_OUT), pitTypes);
        assertTrue(raceData.dataMap.get(RaceData.DataField.COOLANT).isHasWarning());
    }

    @Test
    void lapsPadMissedSectorsAndFindTheFastestSectors() {
        // two sector markers, so three sectors a lap
        LapsData laps = new LapsData();
        // The third argument grows with each call (10, 30, 60, 85, 110, 119, 140, 152), running
        // along with the lap and sector times.
        laps.addSector(0, 10, 10);
        laps.addSector(1, 20, 30);
        laps.addLap(60, 30, 60);
        laps.addSector(1, 25, 85); // sector 0 missed
        laps.addLap(50, 25, 110);
        laps.addSector(0, 9, 119);
        laps.addSector(1, 21, 140);
        laps.addSector(0, 12, 152); // start/finish missed
        assertEquals(List.of(3, 3, 3), List.of(laps.getLapSectorCount(2), laps.sectorTable.maxSectors, laps.lapNumbers.size()));
        // Lap 2 has sectors 0 and 1 but its start/finish was missed, so sector 2 is padded with
        // -1, and the time 12 opens lap 3.
        assertEquals(List.of(-1L, 12L), List.of(laps.getSectorTime(2, 2), laps.getSectorTime(3, 0)));
        // For sectors 0, 1 and 2 the fastest times are 9 in lap 2, 20 in lap 0 and 25 in lap 1;
        // the -1 padding is not counted as fastest.
        assertEquals(List.of(2, 0, 1), laps.findFastestSectors());
    }
}
