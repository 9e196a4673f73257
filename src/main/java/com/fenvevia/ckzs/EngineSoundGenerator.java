/*
 * Holds a fixed set of engine sound presets as an enum nested inside an otherwise empty singleton.
 * Each preset bundles a lookup key, a display label, a maximum and an idle RPM, and pitch and
 * volume multipliers. These values are only stored and returned by getters, and no sound is
 * computed here.
 */
package com.fenvevia.ckzs;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class EngineSoundGenerator {
    public static final EngineSoundGenerator INSTANCE = new EngineSoundGenerator();

    private EngineSoundGenerator() {
    }

    public enum EngineType {
        /**
         * Constructor arguments run key, label, max RPM, pitch, volume, then idle RPM last. So V8
         * is 6500 max and 600 idle, with pitch 0.75 and volume 1.3. ELECTRIC has the widest span,
         * 1500 to 12000.
         */
        DEFAULT("default", "宝马i4", 7000.0f, 1.0f, 1.0f, 800.0f),
        V8("v8", "V8肌肉车", 6500.0f, 0.75f, 1.3f, 600.0f),
        SPORTS_CAR("sportscar", "高转跑车", 8500.0f, 1.3f, 0.9f, 1000.0f),
        DIESEL("diesel", "柴油越野", 4500.0f, 0.55f, 1.5f, 500.0f),
        ELECTRIC("electric", "电动声浪", 12000.0f, 2.0f, 0.7f, 1500.0f);

        /**
         * Built once from values() when the enum is initialized, and returned as-is by getEntries.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String displayName;
        private final float idleRPM;
        private final String key;
        private final float maxRPM;
        private final float pitchMultiplier;
        private final float volumeMultiplier;

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        EngineType(String key, String displayName, float maxRPM, float pitchMultiplier, float volumeMultiplier, float idleRPM) {
            this.key = key;
            this.displayName = displayName;
            this.maxRPM = maxRPM;
            this.pitchMultiplier = pitchMultiplier;
            this.volumeMultiplier = volumeMultiplier;
            this.idleRPM = idleRPM;
        }

        public final String getKey() {
            return this.key;
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        public final float getMaxRPM() {
            return this.maxRPM;
        }

        public final float getPitchMultiplier() {
            return this.pitchMultiplier;
        }

        public final float getVolumeMultiplier() {
            return this.volumeMultiplier;
        }

        public final float getIdleRPM() {
            return this.idleRPM;
        }
    }
}
