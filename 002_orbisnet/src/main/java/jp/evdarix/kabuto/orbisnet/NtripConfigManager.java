/*
 * Stores the list of NtripConfig entries as one indented JSON array in ntrip_configs.json under
 * the user's Documents folder. It uses a shared static Jackson mapper, so loadConfigs and
 * saveConfigs need no instance.
 */
package jp.evdarix.kabuto.orbisnet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NtripConfigManager {
    private static final String CONFIG_FILE_NAME = "ntrip_configs.json";
    private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Creates the Documents folder if it is missing, so a later write has a parent directory.
     */
    private static File getConfigFile() {
        String userHome = System.getProperty("user.home");
        File documentsDir = new File(userHome, "Documents");
        if (!documentsDir.exists()) {
            documentsDir.mkdirs();
        }
        return new File(documentsDir, CONFIG_FILE_NAME);
    }

    public static List<NtripConfig> loadConfigs() throws IOException {
        File configFile = getConfigFile();
        // A missing file means nothing has been saved yet and yields an empty mutable list rather
        // than an error.
        if (!configFile.exists()) {
            return new ArrayList<>();
        }

        // JacksonのTypeFactory を使用して List<NtripConfig> 型を正しく指定
        return objectMapper.readValue(configFile, 
                objectMapper.getTypeFactory().constructCollectionType(List.class, NtripConfig.class));
    }

    public static void saveConfigs(List<NtripConfig> configs) throws IOException {
        File configFile = getConfigFile();
        // Writes the whole list each time, replacing the previous file contents.
        objectMapper.writeValue(configFile, configs);
    }
}
