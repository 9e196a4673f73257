/*
 * Receives vehicle state as JSON and flattens it through TriggerEvaluator. checkCardTriggers
 * evaluates user card triggers, which are reloaded from preferences at most every 10 seconds.
 * checkLockEvent initializes LockEventDetector lazily and feeds it lock, turn-flash, double-flash
 * and daytime-light states. Both checks interrupt the unlock sound when the left front door reads
 * 1. Sound playback runs off the caller's thread. The remaining methods copy bundled sound files
 * into /sdcard/ckzs_sounds and read the lock and unlock sound settings. State lives in static
 * fields shared by every caller of INSTANCE.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevia.ckzs.can.LockEventDetector;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class CoreLockEventHandler {
    public static final CoreLockEventHandler INSTANCE = new CoreLockEventHandler();
    /**
     * Fallback source for readLockConfig, used only when the matching preference is empty.
     */
    private static final File lockConfigFile = new File("/sdcard/ckzs_sounds/lock_config.json");
    /**
     * loadCardTriggers clears and refills this list, and checkCardTriggers reads it.
     */
    private static List<CardTrigger> coreCardTriggers = new ArrayList<>();
    /**
     * Wall-clock time in milliseconds of the last reload attempt. The starting value of 0 makes
     * the first check reload.
     */
    private static long lastTriggerLoadTime = 0;
    /**
     * The flag is set before init runs, so an exception from init or from the listener setup still
     * leaves it true, and setup is not attempted again.
     */
    private static boolean coreLockDetectorInit = false;

    private CoreLockEventHandler() {
    }

    /**
     * With no core context the current list is left untouched. The list is cleared before loading,
     * so if loadFromPrefs throws, the list stays empty and the next check reloads.
     */
    private final void loadCardTriggers() {
        try {
            CoreServiceProvider coreServiceProvider = CoreServiceProvider.INSTANCE;
            Context coreContext = coreServiceProvider.getCoreContext();
            if (coreContext == null) {
                return;
            }
            SharedPreferences sharedPreferences = coreContext.getSharedPreferences("card_triggers", 0);
            coreCardTriggers.clear();
            Intrinsics.checkNotNull(sharedPreferences);
            coreCardTriggers.addAll(TriggerEvaluator.INSTANCE.loadFromPrefs(sharedPreferences));
            coreServiceProvider.fileLog("loadCardTriggers count=" + coreCardTriggers.size());
        } catch (Exception e) {
            CoreServiceProvider.INSTANCE.fileLog("loadCardTriggers ERROR: " + e.getMessage());
        }
    }

    public final void checkCardTriggers(JSONObject data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // Reloads whenever the list is empty or more than 10000 ms have passed. For example, a
            // last load at 1000 and now at 11001 gives 10001, so it reloads; at 11000 it does not.
            // An empty preference store is therefore re-read on every call.
            if (coreCardTriggers.isEmpty() || currentTimeMillis - lastTriggerLoadTime > 10000) {
                lastTriggerLoadTime = currentTimeMillis;
                loadCardTriggers();
            }
            // The door check and evaluation below are reached only when triggers exist and
            // isPremiumAllowed is true.
            if (coreCardTriggers.isEmpty() || !isPremiumAllowed()) {
                return;
            }
            TriggerEvaluator triggerEvaluator = TriggerEvaluator.INSTANCE;
            Map<String, Object> map = triggerEvaluator.flattenVehicleData(data);
            Object doorValue = map.get("door_左前");
            // toIntOrNull gives null for text that is not numeric, so such a value is treated the
            // same as a missing key.
            Integer doorState = doorValue != null ? StringsKt.toIntOrNull(doorValue.toString()) : null;
            if (doorState != null && doorState.intValue() == 1) {
                CoreServiceProvider.INSTANCE.fileLog("checkCardTriggers: left front door opened, checking if need to interrupt unlock sound");
                DirectLockSoundPlayer.INSTANCE.interruptUnlockSound();
            }
            triggerEvaluator.evaluate(coreCardTriggers, map, TriggerSoundAction.INSTANCE, TriggerLogAction.INSTANCE, TriggerFadeOutAction.INSTANCE);
        } catch (Exception e) {
            CoreServiceProvider.INSTANCE.fileLog("checkCardTriggers ERROR: " + e.getMessage());
        }
    }

    /**
     * A path that does not start with "/" is resolved under /sdcard/ckzs_sounds/.
     * Playback runs on a new thread so the caller never waits for audio.
     */
    final void playTriggerSoundInCore(String path) {
        // The gain comes from the "gain" entry of the sound player's config, defaulting to 0 when
        // the entry is absent or reading the config fails.
        int gain;
        try {
            if (!path.startsWith("/")) {
                path = "/sdcard/ckzs_sounds/" + path;
            }
            CoreServiceProvider.INSTANCE.fileLog("playTriggerSoundInCore: " + path);
            try {
                gain = DirectLockSoundPlayer.INSTANCE.readConfigPublic().optInt("gain", 0);
            } catch (Exception unused) {
                gain = 0;
            }
            // path and gain are reassigned above, so effectively final copies are needed for the
            // lambda to capture them.
            final int soundGain = gain;
            final String soundPath = path;
            new Thread(() -> playTriggerSoundFile(soundPath, soundGain)).start();
        } catch (Exception e) {
            CoreServiceProvider.INSTANCE.fileLog("playTriggerSoundInCore error: " + e.getMessage());
        }
    }

    /**
     * Runs on the thread started by playTriggerSoundInCore. Its errors are logged with the same
     * prefix as the caller's.
     */
    private static final void playTriggerSoundFile(String path, int gain) {
        Intrinsics.checkNotNullParameter(path, "$path");
        try {
            DirectLockSoundPlayer.INSTANCE.playSoundFileDirect(path, gain);
        } catch (Exception e) {
            CoreServiceProvider.INSTANCE.fileLog("playTriggerSoundInCore error: " + e.getMessage());
        }
    }

    public final void checkLockEvent(JSONObject data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            CoreServiceProvider coreServiceProvider = CoreServiceProvider.INSTANCE;
            Context coreContext = coreServiceProvider.getCoreContext();
            // Without a core context the whole method does nothing, not even logging.
            if (coreContext != null) {
                if (!coreLockDetectorInit) {
                    coreLockDetectorInit = true;
                    LockEventDetector lockEventDetector = LockEventDetector.INSTANCE;
                    lockEventDetector.init(coreContext);
                    lockEventDetector.setLockListener(LockSoundAction.INSTANCE);
                    lockEventDetector.setUnlockListener(UnlockSoundAction.INSTANCE);
                    coreServiceProvider.fileLog("checkLockEvent: LockEventDetector initialized");
                }
                Map<String, Object> map = TriggerEvaluator.INSTANCE.flattenVehicleData(data);
                Object doorValue = map.get("door_左前");
                Integer doorState = doorValue != null ? StringsKt.toIntOrNull(doorValue.toString()) : null;
                if (doorState != null && doorState.intValue() == 1) {
                    coreServiceProvider.fileLog("checkLockEvent: left front door opened, checking if need to interrupt unlock sound");
                    DirectLockSoundPlayer.INSTANCE.interruptUnlockSound();
                }
                Object lockValue = map.get("lockCarState");
                // The first key present wins, in the order lockCarState, door_lockCarState,
                // lockState, 左前锁. A key that is present but not numeric stops the fallback and
                // leaves lockState null, so the detector is not called.
                if (lockValue == null && (lockValue = map.get("door_lockCarState")) == null && (lockValue = map.get("lockState")) == null) {
                    lockValue = map.get("左前锁");
                }
                Integer lockState = lockValue != null ? StringsKt.toIntOrNull(lockValue.toString()) : null;
                if (lockState != null) {
                    LockEventDetector.INSTANCE.onLockStateChanged(lockState.intValue());
                }
                Object turnFlashValue = map.get("turnLightFlash");
                if (turnFlashValue == null) {
                    turnFlashValue = map.get("light_turnLightFlash");
                }
                Integer turnFlash = turnFlashValue != null ? StringsKt.toIntOrNull(turnFlashValue.toString()) : null;
                // A missing turn flash is passed as 0 and a missing double flash as -1.
                // onFlashStateChanged is called on every pass, unlike the lock and daytime-light
                // callbacks, which are called only when a value parses.
                int turnFlashState = turnFlash == null ? 0 : turnFlash.intValue();
                Object doubleFlashValue = map.get("doubleFlash");
                if (doubleFlashValue == null) {
                    doubleFlashValue = map.get("light_doubleFlash");
                }
                Integer doubleFlash = doubleFlashValue != null ? StringsKt.toIntOrNull(doubleFlashValue.toString()) : null;
                int doubleFlashState = doubleFlash == null ? -1 : doubleFlash.intValue();
                LockEventDetector.INSTANCE.onFlashStateChanged(turnFlashState, doubleFlashState);
                Object daytimeLightValue = map.get("daytimeLight");
                if (daytimeLightValue == null) {
                    daytimeLightValue = map.get("light_daytimeLight");
                }
                Integer daytimeLight = daytimeLightValue != null ? StringsKt.toIntOrNull(daytimeLightValue.toString()) : null;
                if (daytimeLight != null) {
                    LockEventDetector.INSTANCE.onDaytimeLightStateChanged(daytimeLight.intValue());
                }
            }
        } catch (Exception e) {
            CoreServiceProvider.INSTANCE.fileLog("checkLockEvent ERROR: " + e.getMessage());
        }
    }

    /**
     * Returns true when there is no core context or the license lookup throws. Otherwise it is
     * true only for REGISTERED or TRIAL_ACTIVE.
     */
    public final boolean isPremiumAllowed() {
        try {
            Context coreContext = CoreServiceProvider.INSTANCE.getCoreContext();
            if (coreContext == null) {
                return true;
            }
            LicenseManager.LicenseState licenseState = LicenseManager.INSTANCE.getLicenseState(coreContext);
            return licenseState == LicenseManager.LicenseState.REGISTERED || licenseState == LicenseManager.LicenseState.TRIAL_ACTIVE;
        } catch (Exception unused) {
            return true;
        }
    }

    /**
     * Queues playback on CoreService's executor and returns immediately. Errors are only logged
     * inside playLockSoundNow.
     */
    public final void triggerLockSoundPlayback(final String eventType) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        CoreService.Companion.getExecutor().execute(() -> playLockSoundNow(eventType));
    }

    private static final void playLockSoundNow(String eventType) {
        Intrinsics.checkNotNullParameter(eventType, "$eventType");
        try {
            CoreServiceProvider.INSTANCE.fileLog("triggerLockSoundPlayback: eventType=" + eventType);
            DirectLockSoundPlayer.INSTANCE.playLockSound(eventType);
        } catch (Exception e) {
            CoreServiceProvider.INSTANCE.fileLog("triggerLockSoundPlayback error: " + e.getMessage());
        }
    }

    /**
     * Copies each of the twelve raw resources listed below into /sdcard/ckzs_sounds when the file
     * there is missing. Without a core context it issues an am startservice for KeepAliveService
     * and returns false. It returns true only if every file was already present or copied, and
     * false if the directory cannot be created.
     */
    public final boolean ensureSoundFilesViaShell() {
        File file = new File("/sdcard/ckzs_sounds");
        if (!file.exists() && !file.mkdirs()) {
            return false;
        }
        try {
            file.setWritable(true, false);
            file.setReadable(true, false);
        } catch (Exception unused) {
        }
        Map<String, String> soundFiles = MapsKt.mapOf(TuplesKt.to("effect_bird", "effect_bird.ogg"), TuplesKt.to("effect_cat", "effect_cat.ogg"), TuplesKt.to("effect_comity", "effect_comity.ogg"), TuplesKt.to("effect_dog", "effect_dog.ogg"), TuplesKt.to("effect_duck", "effect_duck.ogg"), TuplesKt.to("effect_fart", "effect_fart.ogg"), TuplesKt.to("effect_firecrackers", "effect_firecrackers.ogg"), TuplesKt.to("effect_get_in_the_car", "effect_get_in_the_car.ogg"), TuplesKt.to("effect_hb", "effect_hb.ogg"), TuplesKt.to("effect_he", "effect_he.ogg"), TuplesKt.to("effect_reply_comity", "effect_reply_comity.ogg"), TuplesKt.to("effect_whistle", "effect_whistle.ogg"));
        Context coreContext = CoreServiceProvider.INSTANCE.getCoreContext();
        if (coreContext == null) {
            try {
                Runtime.getRuntime().exec(new String[]{"sh", "-c", "am startservice -n com.fenvevia.ckzs/.KeepAliveService"}).waitFor();
            } catch (Exception unused2) {
            }
            return false;
        }
        boolean allPresent = true;
        for (Map.Entry<String, String> entry : soundFiles.entrySet()) {
            String rawName = entry.getKey();
            File target = new File(file, entry.getValue());
            // A zero-length file counts as missing and is copied again.
            if (target.exists() && target.length() > 0) {
                continue;
            }
            // A failure before the copy completes marks the result as incomplete
            boolean resultOnError = false;
            try {
                int identifier = coreContext.getResources().getIdentifier(rawName, "raw", coreContext.getPackageName());
                // getIdentifier returns 0 when no raw resource has that name. The method's result
                // becomes false, but the loop continues.
                if (identifier == 0) {
                    allPresent = false;
                } else {
                    InputStream openRawResource = coreContext.getResources().openRawResource(identifier);
                    try {
                        final FileOutputStream fileOutputStream = new FileOutputStream(target);
                        try {
                            final byte[] buffer = new byte[4096];
                            while (true) {
                                int read = openRawResource.read(buffer);
                                // read returns -1 at end of stream, and a value of 0 also ends the
                                // loop.
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(fileOutputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(fileOutputStream, null);
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(openRawResource, th2);
                        throw th2;
                    }
                    CloseableKt.closeFinally(openRawResource, null);
                    // After a complete copy, a later exception from setReadable or setWritable
                    // restores allPresent unchanged rather than clearing it.
                    resultOnError = allPresent;
                    target.setReadable(true, false);
                    target.setWritable(true, false);
                }
            } catch (Exception unused3) {
                allPresent = resultOnError;
            }
        }
        return allPresent;
    }

    /**
     * Returns true without copying when the target already has the source's length. For example,
     * two 2048-byte files count as copied even if their contents differ.
     */
    public final boolean copyFileToSdcard(String srcPath, String dstPath) {
        Intrinsics.checkNotNullParameter(srcPath, "srcPath");
        Intrinsics.checkNotNullParameter(dstPath, "dstPath");
        try {
            File parentFile = new File(dstPath).getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
                try {
                    parentFile.setWritable(true, false);
                    parentFile.setReadable(true, false);
                } catch (Exception unused) {
                }
            }
            File source = new File(srcPath);
            if (!source.exists()) {
                return false;
            }
            final File target = new File(dstPath);
            if (target.exists() && target.length() == source.length()) {
                return true;
            }
            try {
                // A nonzero exit from cp returns false with no stream fallback. The exit code of
                // chmod is ignored.
                if (Runtime.getRuntime().exec(new String[]{"cp", srcPath, dstPath}).waitFor() == 0) {
                    Runtime.getRuntime().exec(new String[]{"chmod", "666", dstPath}).waitFor();
                    return true;
                }
                return false;
            } catch (Exception unused2) {
            }
            // Stream copy only when the shell commands could not be run
            final FileInputStream fileInputStream = new FileInputStream(source);
            try {
                final FileOutputStream fileOutputStream = new FileOutputStream(target);
                try {
                    // Reached only when exec itself threw. The copy uses an 8192-byte buffer, and
                    // permission changes afterwards are best effort.
                    final byte[] buffer = new byte[8192];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileOutputStream, null);
            } catch (Throwable th2) {
                CloseableKt.closeFinally(fileInputStream, th2);
                throw th2;
            }
            CloseableKt.closeFinally(fileInputStream, null);
            try {
                target.setReadable(true, false);
                target.setWritable(true, false);
            } catch (Exception unused3) {
            }
            return true;
        } catch (Exception unused4) {
            return false;
        }
    }

    public final String readLockConfig(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            // Only "lock_sound" and "unlock_sound" are accepted. They map to the preference keys
            // lock_sound_file and unlock_sound_file in the "ckzs" store, and any other key returns
            // "".
            String prefKey = Intrinsics.areEqual(key, "lock_sound") ? "lock_sound_file" : Intrinsics.areEqual(key, "unlock_sound") ? "unlock_sound_file" : null;
            if (prefKey == null) {
                return "";
            }
            Context coreContext = CoreServiceProvider.INSTANCE.getCoreContext();
            SharedPreferences sharedPreferences = coreContext != null ? coreContext.getSharedPreferences("ckzs", 0) : null;
            String prefValue = sharedPreferences != null ? sharedPreferences.getString(prefKey, "") : null;
            // An empty or missing preference falls back to the JSON file under the original key.
            // For example, key "lock_sound" with the file {"lock_sound":"a.ogg"} returns "a.ogg".
            // Any error returns "".
            if (prefValue == null || prefValue.length() == 0) {
                if (!lockConfigFile.exists()) {
                    return "";
                }
                JSONObject config = new JSONObject(FilesKt.readText(lockConfigFile, Charsets.UTF_8));
                String value = config.optString(key, "");
                Intrinsics.checkNotNull(value);
                return value;
            }
            return prefValue;
        } catch (Exception unused) {
            return "";
        }
    }

    public final boolean extractFromApk(String apkPath, String rawName, String dstPath) {
        Intrinsics.checkNotNullParameter(apkPath, "apkPath");
        Intrinsics.checkNotNullParameter(rawName, "rawName");
        Intrinsics.checkNotNullParameter(dstPath, "dstPath");
        try {
            File parentFile = new File(dstPath).getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                // The exit code of mkdir -p is ignored; a failure shows up later when the copy
                // fails.
                Runtime.getRuntime().exec(new String[]{"sh", "-c", "mkdir -p " + shellQuote(parentFile.getAbsolutePath())}).waitFor();
            }
            // The steps are chained with &&, so the first failure stops the rest and gives a
            // nonzero exit, and even a failed rm makes the result false. The trailing * is quoted
            // in the unzip pattern so unzip matches it, but sits outside the quotes in cp so the
            // shell expands it.
            String[] command = {"sh", "-c", "unzip -o " + shellQuote(apkPath) + " " + shellQuote("res/raw/" + rawName + "*") + " -d /data/local/tmp/ckzs_raw 2>/dev/null && cp /data/local/tmp/ckzs_raw/res/raw/" + shellQuote(rawName) + "* " + shellQuote(dstPath) + " 2>/dev/null && chmod 666 " + shellQuote(dstPath) + " 2>/dev/null && rm -rf /data/local/tmp/ckzs_raw 2>/dev/null"};
            // Success also requires that dstPath exists afterwards.
            if (Runtime.getRuntime().exec(command).waitFor() == 0) {
                return new File(dstPath).exists();
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    // Wraps a value in single quotes so the shell treats it as one literal word
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\''. For example, it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
