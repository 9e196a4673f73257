/*
 * Turns stored card triggers and a vehicle status into sound actions. loadFromPrefs parses the
 * triggers, and flattenVehicleData turns one level of nesting into flat keys. evaluate fires each
 * enabled trigger only when its conditions go from not holding to holding. It remembers per id
 * whether the conditions held and which trigger last fired. When that trigger stops holding, its
 * sound is stopped.
 */
package com.fenvevia.ckzs

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 卡片触发器求值：条件全部成立的上升沿触发播放；条件不再成立时停止其仍在播放的声音。
 */
object TriggerEvaluator {

    /** Whether each trigger's conditions held at the last evaluation, by id. */
    private val lastMatched = HashMap<String, Boolean>()

    /**
     * The trigger that last fired; a later trigger firing replaces it, so only the newest one can
     * stop playback.
     */
    @Volatile
    private var activeTrigger: CardTrigger? = null

    /** Reads the JSON array in key "triggers"; bad entries are skipped. */
    fun loadFromPrefs(prefs: SharedPreferences): List<CardTrigger> {
        // A missing key or text that is not a JSON array gives an empty list.
        val array = try { JSONArray(prefs.getString("triggers", null) ?: return emptyList()) } catch (_: Exception) { return emptyList() }
        val triggers = ArrayList<CardTrigger>()
        for (i in 0 until array.length()) {
            try {
                val obj = array.getJSONObject(i)
                val conds = obj.getJSONArray("conditions")
                val conditions = (0 until conds.length()).map {
                    val c = conds.getJSONObject(it)
                    TriggerCondition(c.getString("dataKey"), c.getString("operator"), c.getString("threshold"), c.optString("label"))
                }
                triggers.add(CardTrigger(obj.getString("id"), conditions, obj.getString("soundFile"), obj.optBoolean("enabled", true)))
            } catch (_: Exception) {}
        }
        return triggers
    }

    /** Top-level keys as they are; the keys of a nested object as parent_child. */
    fun flattenVehicleData(json: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        for (key in json.keys()) {
            val value = json.get(key)
            if (value is JSONObject) {
                // One level only: {"door":{"fl":1}} becomes door_fl = 1, while an object nested
                // deeper stays a JSONObject value.
                for (child in value.keys()) map["${key}_$child"] = value.get(child)
            } else {
                map[key] = value
            }
        }
        return map
    }

    fun evaluate(
        triggers: List<CardTrigger>,
        data: Map<String, Any>,
        playSound: (String) -> Unit,
        log: (String) -> Unit,
        stopSound: () -> Unit
    ) {
        for (trigger in triggers) {
            // Skipped because all() is true on an empty list.
            if (!trigger.enabled || trigger.conditions.isEmpty()) continue
            val holds = trigger.conditions.all { holds(it, data) }
            // put returns the previous value, so an id seen for the first time counts as not held
            // and fires as soon as its conditions hold.
            val held = lastMatched.put(trigger.id, holds) ?: false
            if (holds && !held) {
                log("trigger ${trigger.id} fired: ${trigger.soundFile}")
                playSound(trigger.soundFile)
                activeTrigger = trigger
            } else if (!holds && activeTrigger?.id == trigger.id) {
                activeTrigger = null
                if (OutsidePlayService.isPlaying()) {
                    log("trigger ${trigger.id} ended: stopping its sound")
                    stopSound()
                }
            }
        }
    }

    /** Ends the active trigger whose sound file has this name. */
    fun notifyPlaybackCompleted(name: String) {
        val trigger = activeTrigger ?: return
        // Compares bare file names, so a trigger sound given as a full path still matches a
        // completion reported by name.
        if (File(trigger.soundFile).name == name) activeTrigger = null
    }

    /** Numbers when both sides parse; otherwise text, for == and != only. */
    private fun holds(condition: TriggerCondition, data: Map<String, Any>): Boolean {
        val value = data[condition.dataKey]?.toString() ?: return false
        // Example: "12.5" against threshold "10" with ">" compares as numbers and holds; "on" with
        // ">" has no number and fails.
        val a = value.toDoubleOrNull()
        val b = condition.threshold.toDoubleOrNull()
        if (a != null && b != null) {
            return when (condition.operator) {
                "==" -> a == b
                "!=" -> a != b
                ">" -> a > b
                ">=" -> a >= b
                "<" -> a < b
                "<=" -> a <= b
                else -> false
            }
        }
        return when (condition.operator) {
            "==" -> value == condition.threshold
            "!=" -> value != condition.threshold
            else -> false
        }
    }
}
