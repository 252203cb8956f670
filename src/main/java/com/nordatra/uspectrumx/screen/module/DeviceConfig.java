/*
 * Keeps device settings as a JSON object in a file, keyed by each ConfigKey's numeric code written
 * as a string. The constructor reads the file, fills in a default for every missing key, forces
 * IntegrationMode to "1" and writes the whole object back. Later, setValue and getValue change
 * only the in-memory object, and those changes reach disk only when saveConfig is called.
 */
package com.nordatra.uspectrumx.screen.module;

import com.nordatra.uspectrumx.BuildConfig;
import java.io.File;
import java.util.HashMap;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import org.json.JSONObject;

public final class DeviceConfig {
    public JSONObject json;
    private String filePath;

    /**
     * Maps each key's code back to its key; it is filled once, in the constructor.
     */
    private HashMap<Integer, ConfigKey> keysByCode = new HashMap<>();

    /**
     * A JSON null or absent entry gets its default, which is also stored in the object so the next
     * save persists it; a present entry is returned as a string.
     */
    public final String getValue(ConfigKey configKey) {
        try {
            String key = String.valueOf(configKey.getCode());
            if (json.isNull(key)) {
                String value = this.defaultValue(configKey);
                json.put(key, value);
                return value;
            } else {
                return json.getString(String.valueOf(configKey.getCode()));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * An unreadable file, or text that does not parse as a JSON object, leaves an empty object
     * rather than an error, so every key then falls back to its default.
     */
    public final void loadConfig() {
        String text = "";

        try {
            text = FilesKt.readText(new File(this.filePath), Charsets.UTF_8);
        } catch (Exception e) {
            text = "";
        }

        try {
            this.json = new JSONObject(text);
        } catch (Exception e) {
            this.json = new JSONObject();
        }
    }

    public final void setValue(ConfigKey key, String value) {
        try {
            json.put(String.valueOf(key.getCode()), value);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void saveConfig() {
        File file = new File(filePath);
        FilesKt.writeText(file, json.toString(), Charsets.UTF_8);
    }

    private String defaultValue(ConfigKey key) {
        if (key != null) {
            switch (key) {
                case FlickerSamplingFrequency:
                    return "32768";
                case FlickerSamplingNumber:
                    return "1024";
                case IntegrationTime:
                    // Three build flavors default to the longer integration time of 100; every
                    // other flavor gets 60.
                    boolean longIntegration = BuildConfig.FLAVOR.equals("HATO ONE")
                            || BuildConfig.FLAVOR.equals("uSpectrumPAR")
                            || BuildConfig.FLAVOR.equals("uSpectrumMK");
                    return longIntegration ? "100" : "60";
                case DeviceModel:
                    return "NULL";
                case AutoShuter:
                    return "On";
                case IntegrationMode1:
                    return "1";
                case ConnectDeviceType:
                case ConnectDeviceAddress:
                    return "null";
                case ReferenceSpectrum:
                    return "Chlorophyll_A";
                case PPFDRange:
                    return "350 ~ 499 nm";
            }
        }
        // A null key, and every key not listed above (such as the group keys), defaults to "0".
        return "0";
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Codes are assigned in declaration order. FlickerGroup is 40960, so FlickerSamplingFrequency
     * is 40961 and FlickerCutoffFrequency is 40965, while Unknown, declared first with the counter
     * at 0, gets 1. Inserting or reordering constants shifts the codes, and with them the JSON
     * keys already saved in files.
     */
    public static enum ConfigKey {
        Unknown,
        FlickerGroup(40960),
        FlickerSamplingFrequency,
        FlickerSamplingNumber,
        FlickerResolution,
        FlickerGain,
        FlickerCutoffFrequency,

        IntegrationGroup(40976),
        IntegrationMode,
        IntegrationTime,

        CommandGroup(41216),
        CommandMeasuredMode,
        ConnectDeviceType,
        ConnectDeviceAddress,
        ConnectDeviceName,
        ReferenceSpectrum,
        DeviceModel,
        PPFDRange,
        ListeningMode,
        AutoShuter,
        IntegrationMode1;

        private final int code;

        public final int getCode() {
            return this.code;
        }

        // Keys without an explicit code take the previous key's code plus one.
        private ConfigKey() {
            DeviceConfig.ConfigKey.CodeCounter counter = DeviceConfig.ConfigKey.CodeCounter.INSTANCE;
            counter.setNext(counter.getNext() + 1);
            this.code = DeviceConfig.ConfigKey.CodeCounter.INSTANCE.getNext();
        }

        private ConfigKey(int code) {
            this.code = code;
            DeviceConfig.ConfigKey.CodeCounter.INSTANCE.setNext(code);
        }

        /**
         * The running code lives in this separate class's static field because enum constructors
         * may not read the enum's own non-constant static fields. Constants are built in
         * declaration order, so each one sees its predecessor's value.
         */
        private static final class CodeCounter {
            private static int next;
            public static final DeviceConfig.ConfigKey.CodeCounter INSTANCE;

            public final int getNext() {
                return next;
            }

            public final void setNext(int value) {
                next = value;
            }

            private CodeCounter() {
            }

            static {
                INSTANCE = new DeviceConfig.ConfigKey.CodeCounter();
            }
        }
    }

    public DeviceConfig(String filepath) {
        super();
        this.filePath = filepath;
        this.loadConfig();
        DeviceConfig.ConfigKey[] keys = DeviceConfig.ConfigKey.values();

        for (DeviceConfig.ConfigKey keyResult : keys) {
            String sResult = this.getValue(keyResult);
            sResult = keyResult + " -> " + sResult;
        }

        DeviceConfig.ConfigKey[] allKeys = DeviceConfig.ConfigKey.values();

        for (DeviceConfig.ConfigKey keyData : allKeys) {
            this.keysByCode.put(keyData.getCode(), keyData);
        }

        // IntegrationMode is reset to "1" on every construction, whatever the file held.
        ConfigKey key = ConfigKey.IntegrationMode;
        String value = String.valueOf(1);
        setValue(key, value);
        this.saveConfig();
    }
}
