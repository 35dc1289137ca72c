/*
 * Saves two NTRIP configs through NtripConfigManager and reads them back unchanged. It then
 * deletes one by rewriting the JSON file directly, in the way the delete handler does. Finally it
 * checks that loadConfigs sees only the remaining entry and that ports are stored as quoted
 * strings.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/** NTRIP configs in ~/Documents/ntrip_configs.json, as MlrtkController's save and delete handlers use them. */
class NtripConfigManagerTest {

    @Test
    void configsAreSavedReadBackAndDeletedThroughTheFileAsStringMaps() throws Exception {
        final NtripConfig rtk = new NtripConfig("RTK01", "localhost", 2101, "RTK01", "user", "pass");
        final NtripConfig other = new NtripConfig("OTHER", "localhost", 2102, "OTHER", "", "");
        NtripConfigManager.saveConfigs(new ArrayList<>(List.of(rtk, other)));

        final List<NtripConfig> loaded = NtripConfigManager.loadConfigs();
        // List equality compares element by element with NtripConfig's equals, so both the field
        // values and the saved order must survive the round trip.
        assertEquals(List.of(rtk, other), loaded);
        assertEquals(2101, loaded.get(0).getPort());
        assertEquals("pass", loaded.get(0).getPassword());

        // the delete handler: the file read as maps of strings, matched on name, url, port and mount point
        final Path file = Path.of(System.getProperty("user.home"), "Documents", "ntrip_configs.json");
        final ObjectMapper mapper = new ObjectMapper();
        final List<Map<String, String>> maps = mapper.readValue(file.toFile(),
                new TypeReference<List<Map<String, String>>>() { });
        // The port is compared as text: String.valueOf(2101) must equal the stored "2101".
        // removeIf returns false when nothing matched, which fails the test.
        assertTrue(maps.removeIf(c -> rtk.getName().equals(c.get("name")) && rtk.getUrl().equals(c.get("url"))
                && String.valueOf(rtk.getPort()).equals(c.get("port"))
                && rtk.getMountPoint().equals(c.get("mountPoint"))));
        mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), maps);

        assertEquals(List.of(other), NtripConfigManager.loadConfigs());
        // Passes only if the port is written as a JSON string, which is what the string-map read
        // above depends on.
        assertTrue(Files.readString(file).contains("\"2102\""));
    }
}
