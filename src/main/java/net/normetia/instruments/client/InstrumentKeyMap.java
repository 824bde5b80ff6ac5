/*
 * Maps 24 physical keys to server GUI inventory slots for a two-octave keyboard from C4 to B5, and
 * holds the client's octave-shift and sustain state. loadConfig reads a JSON keymap from the
 * instruments config directory into three parallel arrays: keys, slots and labels. It writes a
 * default file first if none exists, and falls back to the built-in arrays on missing, malformed
 * or nonconforming input. The lookups slotForKey, keyLabelForSlot, displayLabelForSlot and note
 * read those arrays together with octaveOffset, so loadConfig should run before they are used. All
 * state is static and shared by every caller.
 */
package net.normetia.instruments.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstrumentKeyMap {
    private static final Logger LOGGER = LoggerFactory.getLogger("InstrumentKeyMap");

    // Default bindings (fallback if JSON is missing/broken).
    private static final int[] DEFAULT_KEYS = {
            GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_C,
            GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_N,
            GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_W,
            GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_T,
            GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_U
    };
    /**
     * Parallel to DEFAULT_KEYS by index and in chromatic order. Indices 0–11 are the lower octave
     * and 12–23 the upper. isValidLayout demands this exact sequence from a loaded config, so only
     * keys and labels can be customised.
     */
    private static final int[] DEFAULT_SLOTS = {
            49, 41, 50, 42, 51, 52, 37, 46, 38, 47, 39, 48,
            22, 14, 23, 15, 24, 25, 10, 19, 11, 20, 12, 21
    };
    /**
     * note() falls back to these when no active binding carries the slot.
     */
    private static final String[] DEFAULT_LABELS = {
            "Z", "S", "X", "D", "C", "V", "G", "B", "H", "N", "J", "M",
            "Q", "2", "W", "3", "E", "R", "5", "T", "6", "Y", "7", "U"
    };
    /**
     * Twelve pitch names indexed 0–11. note() appends the octave, so index 1 with octave 5 gives
     * "C#5".
     */
    private static final String[] CHROMATIC = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
    };

    // Current active bindings (loaded from config or defaults).
    private static int[] keys = DEFAULT_KEYS;
    /**
     * Kept parallel to keys and labels: index i of each array describes one binding, and every
     * assignment replaces all three together so their lengths match.
     */
    private static int[] slots = DEFAULT_SLOTS;
    private static String[] labels = DEFAULT_LABELS;

    // Octave state for the lower row (keys[0..11] map to slots[0..11] or slots[12..23]).
    private static int octaveOffset = 0;
    /**
     * The pedal flag is overwritten from a held key, while the latch flips independently.
     * isSustainActive ORs them, so either one alone keeps sustain on.
     */
    private static boolean sustainPedalDown;
    private static boolean sustainLatched;

    private InstrumentKeyMap() {
    }

    /**
     * True if either flag is set. Releasing the pedal while latched leaves sustain active.
     */
    public static boolean isSustainActive() {
        return sustainPedalDown || sustainLatched;
    }

    public static void setSustainPedalDown(boolean down) {
        sustainPedalDown = down;
    }

    public static void toggleSustainLatch() {
        sustainLatched = !sustainLatched;
    }

    /**
     * Resets both flags. A pedal still held will set sustainPedalDown again on the next call to
     * setSustainPedalDown.
     */
    public static void clearSustain() {
        sustainPedalDown = false;
        sustainLatched = false;
    }

    /**
     * Reads instruments/keymap.json under the loader's config directory. The warning suppression
     * covers the unchecked casts on the generic map Gson returns.
     */
    @SuppressWarnings("all")
    public static void loadConfig() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("instruments");
        Path configFile = configDir.resolve("keymap.json");

        // A missing file is written out and the defaults are used at once, without reading the new
        // file back; a write failure is only logged.
        if (Files.notExists(configFile)) {
            writeDefaultConfig(configFile);
            keys = DEFAULT_KEYS;
            slots = DEFAULT_SLOTS;
            labels = DEFAULT_LABELS;
            return;
        }

        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            // Parsing into Map<String, Object> makes Gson turn JSON numbers into Double and arrays
            // into lists, hence the later Number cast and intValue. An empty file yields null.
            Map<String, Object> config = gson.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
            if (config == null) {
                LOGGER.warn("Empty keymap config, using defaults");
                keys = DEFAULT_KEYS;
                slots = DEFAULT_SLOTS;
                labels = DEFAULT_LABELS;
                return;
            }

            // If "bindings" is not an array, or an element is not an object, the casts throw
            // ClassCastException and the outer catch restores the defaults.
            List<Map<String, Object>> bindings = (List<Map<String, Object>>) config.get("bindings");
            if (bindings == null || bindings.isEmpty()) {
                LOGGER.warn("No bindings in keymap config, using defaults");
                keys = DEFAULT_KEYS;
                slots = DEFAULT_SLOTS;
                labels = DEFAULT_LABELS;
                return;
            }

            List<Integer> keysList = new ArrayList<>();
            List<Integer> slotsList = new ArrayList<>();
            List<String> labelsList = new ArrayList<>();

            for (Map<String, Object> binding : bindings) {
                // A non-string key or label, such as a JSON number, throws here, which rejects the
                // whole file rather than skipping just this entry.
                String keyName = (String) binding.get("key");
                Number slotNum = (Number) binding.get("slot");
                String label = (String) binding.get("label");

                // Entries lacking key or slot are dropped without a warning. Because validation
                // needs exactly 24, any drop makes the whole config fall back.
                if (keyName == null || slotNum == null) {
                    continue;
                }

                int glfwKey = keyNameToGlfw(keyName);
                if (glfwKey == -1) {
                    LOGGER.warn("Unknown key name '{}' in keymap config, skipping", keyName);
                    continue;
                }

                keysList.add(glfwKey);
                // intValue truncates, so a slot of 49.7 becomes 49 and then has to match
                // DEFAULT_SLOTS.
                slotsList.add(slotNum.intValue());
                // A missing label becomes the uppercased key name, e.g. "lshift" is shown as
                // "LSHIFT".
                labelsList.add(label != null ? label : keyName.toUpperCase());
            }

            // Validation runs after filtering, so skipped entries count against the required 24.
            if (!isValidLayout(keysList, slotsList, labelsList)) {
                LOGGER.warn("The keymap must contain 24 unique keys in C4-B5 order with the standard instrument slots; using defaults");
                useDefaults();
                return;
            }

            // The arrays are only assigned after validation passes, so a rejected file never
            // leaves the bindings half-updated.
            keys = keysList.stream().mapToInt(Integer::intValue).toArray();
            slots = slotsList.stream().mapToInt(Integer::intValue).toArray();
            labels = labelsList.toArray(new String[0]);
            LOGGER.info("Loaded {} key bindings from keymap config", keys.length);
        } catch (Exception e) {
            LOGGER.error("Failed to load keymap config, using defaults", e);
            useDefaults();
        }
    }

    /**
     * Requires 24 entries in each list, no GLFW key used twice, slots equal to DEFAULT_SLOTS
     * position by position, and no blank label. Swapping the Z and S entries puts slot 41 at index
     * 0 and fails the check.
     */
    private static boolean isValidLayout(List<Integer> keysList, List<Integer> slotsList, List<String> labelsList) {
        if (keysList.size() != DEFAULT_KEYS.length
                || slotsList.size() != DEFAULT_SLOTS.length
                || labelsList.size() != DEFAULT_LABELS.length) {
            return false;
        }

        Set<Integer> uniqueKeys = new HashSet<>(keysList);
        if (uniqueKeys.size() != keysList.size()) {
            return false;
        }

        for (int index = 0; index < DEFAULT_SLOTS.length; index++) {
            // slotsList.get returns Integer and DEFAULT_SLOTS[index] is int, so != unboxes and
            // compares values rather than references.
            if (slotsList.get(index) != DEFAULT_SLOTS[index] || labelsList.get(index).isBlank()) {
                return false;
            }
        }
        return true;
    }

    private static void useDefaults() {
        keys = DEFAULT_KEYS;
        slots = DEFAULT_SLOTS;
        labels = DEFAULT_LABELS;
    }

    /**
     * Creates the parent directories, then writes entries that match the default arrays one for
     * one, so reading the file back passes isValidLayout. The comment fields are ignored, since
     * loadConfig reads only "bindings".
     */
    private static void writeDefaultConfig(Path configFile) {
        try {
            Files.createDirectories(configFile.getParent());
            String json = """
                {
                  "comment": "Customize key and label values. Keep all 24 entries and their slot order unchanged (C4 through B5).",
                  "comment_keys": "Key names: A-Z, 0-9, SPACE, LSHIFT, LCTRL, TAB, etc. Full list: https://www.glfw.org/docs/latest/group__keys.html",
                  "comment_slots": "Slot numbers correspond to the server GUI inventory slots. Default: lower octave (49,41,50,42,51,52,37,46,38,47,39,48), upper octave (22,14,23,15,24,25,10,19,11,20,12,21)",
                  "bindings": [
                    {"key": "Z", "slot": 49, "label": "Z"},
                    {"key": "S", "slot": 41, "label": "S"},
                    {"key": "X", "slot": 50, "label": "X"},
                    {"key": "D", "slot": 42, "label": "D"},
                    {"key": "C", "slot": 51, "label": "C"},
                    {"key": "V", "slot": 52, "label": "V"},
                    {"key": "G", "slot": 37, "label": "G"},
                    {"key": "B", "slot": 46, "label": "B"},
                    {"key": "H", "slot": 38, "label": "H"},
                    {"key": "N", "slot": 47, "label": "N"},
                    {"key": "J", "slot": 39, "label": "J"},
                    {"key": "M", "slot": 48, "label": "M"},
                    {"key": "Q", "slot": 22, "label": "Q"},
                    {"key": "2", "slot": 14, "label": "2"},
                    {"key": "W", "slot": 23, "label": "W"},
                    {"key": "3", "slot": 15, "label": "3"},
                    {"key": "E", "slot": 24, "label": "E"},
                    {"key": "R", "slot": 25, "label": "R"},
                    {"key": "5", "slot": 10, "label": "5"},
                    {"key": "T", "slot": 19, "label": "T"},
                    {"key": "6", "slot": 11, "label": "6"},
                    {"key": "Y", "slot": 20, "label": "Y"},
                    {"key": "7", "slot": 12, "label": "7"},
                    {"key": "U", "slot": 21, "label": "U"}
                  ]
                }
                """;
            Files.writeString(configFile, json, StandardCharsets.UTF_8);
            LOGGER.info("Wrote default keymap config to {}", configFile);
        } catch (IOException e) {
            LOGGER.error("Failed to write default keymap config", e);
        }
    }

    /**
     * Case-insensitive. Single letters and digits go through the character switches, named keys
     * through the string switch, and anything else, including null or empty, gives -1.
     */
    private static int keyNameToGlfw(String name) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        String upper = name.toUpperCase();

        // The range check makes the inner default branch unreachable.
        if (upper.length() == 1 && upper.charAt(0) >= 'A' && upper.charAt(0) <= 'Z') {
            return switch (upper.charAt(0)) {
                case 'A' -> GLFW.GLFW_KEY_A;
                case 'B' -> GLFW.GLFW_KEY_B;
                case 'C' -> GLFW.GLFW_KEY_C;
                case 'D' -> GLFW.GLFW_KEY_D;
                case 'E' -> GLFW.GLFW_KEY_E;
                case 'F' -> GLFW.GLFW_KEY_F;
                case 'G' -> GLFW.GLFW_KEY_G;
                case 'H' -> GLFW.GLFW_KEY_H;
                case 'I' -> GLFW.GLFW_KEY_I;
                case 'J' -> GLFW.GLFW_KEY_J;
                case 'K' -> GLFW.GLFW_KEY_K;
                case 'L' -> GLFW.GLFW_KEY_L;
                case 'M' -> GLFW.GLFW_KEY_M;
                case 'N' -> GLFW.GLFW_KEY_N;
                case 'O' -> GLFW.GLFW_KEY_O;
                case 'P' -> GLFW.GLFW_KEY_P;
                case 'Q' -> GLFW.GLFW_KEY_Q;
                case 'R' -> GLFW.GLFW_KEY_R;
                case 'S' -> GLFW.GLFW_KEY_S;
                case 'T' -> GLFW.GLFW_KEY_T;
                case 'U' -> GLFW.GLFW_KEY_U;
                case 'V' -> GLFW.GLFW_KEY_V;
                case 'W' -> GLFW.GLFW_KEY_W;
                case 'X' -> GLFW.GLFW_KEY_X;
                case 'Y' -> GLFW.GLFW_KEY_Y;
                case 'Z' -> GLFW.GLFW_KEY_Z;
                default -> -1;
            };
        }

        if (upper.length() == 1 && upper.charAt(0) >= '0' && upper.charAt(0) <= '9') {
            return switch (upper.charAt(0)) {
                case '0' -> GLFW.GLFW_KEY_0;
                case '1' -> GLFW.GLFW_KEY_1;
                case '2' -> GLFW.GLFW_KEY_2;
                case '3' -> GLFW.GLFW_KEY_3;
                case '4' -> GLFW.GLFW_KEY_4;
                case '5' -> GLFW.GLFW_KEY_5;
                case '6' -> GLFW.GLFW_KEY_6;
                case '7' -> GLFW.GLFW_KEY_7;
                case '8' -> GLFW.GLFW_KEY_8;
                case '9' -> GLFW.GLFW_KEY_9;
                default -> -1;
            };
        }

        return switch (upper) {
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "LSHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "RSHIFT" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case "LCTRL" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "RCTRL" -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case "LALT" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "RALT" -> GLFW.GLFW_KEY_RIGHT_ALT;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "CAPS" -> GLFW.GLFW_KEY_CAPS_LOCK;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "ESC" -> GLFW.GLFW_KEY_ESCAPE;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "PAGEUP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGEDOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            case "F1" -> GLFW.GLFW_KEY_F1;
            case "F2" -> GLFW.GLFW_KEY_F2;
            case "F3" -> GLFW.GLFW_KEY_F3;
            case "F4" -> GLFW.GLFW_KEY_F4;
            case "F5" -> GLFW.GLFW_KEY_F5;
            case "F6" -> GLFW.GLFW_KEY_F6;
            case "F7" -> GLFW.GLFW_KEY_F7;
            case "F8" -> GLFW.GLFW_KEY_F8;
            case "F9" -> GLFW.GLFW_KEY_F9;
            case "F10" -> GLFW.GLFW_KEY_F10;
            case "F11" -> GLFW.GLFW_KEY_F11;
            case "F12" -> GLFW.GLFW_KEY_F12;
            case "MINUS" -> GLFW.GLFW_KEY_MINUS;
            case "EQUALS" -> GLFW.GLFW_KEY_EQUAL;
            case "LBRACKET" -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case "RBRACKET" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case "SEMICOLON" -> GLFW.GLFW_KEY_SEMICOLON;
            case "APOSTROPHE" -> GLFW.GLFW_KEY_APOSTROPHE;
            case "COMMA" -> GLFW.GLFW_KEY_COMMA;
            case "PERIOD" -> GLFW.GLFW_KEY_PERIOD;
            case "SLASH" -> GLFW.GLFW_KEY_SLASH;
            case "BACKSLASH" -> GLFW.GLFW_KEY_BACKSLASH;
            case "GRAVE" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            default -> -1;
        };
    }

    /**
     * Linear search for the first binding with this key, returning -1 if the key is unbound. With
     * a nonzero offset, lower-row keys at indices 0–11 are redirected to the upper slots. For
     * example, Z at index 0 gives slots[12], which is 22, instead of 49. Upper-row keys are
     * unchanged, so both Z and Q then give 22.
     */
    public static int slotForKey(int key) {
        for (int index = 0; index < keys.length; index++) {
            if (keys[index] != key) {
                continue;
            }

            int slotIndex = index;
            // Only whether the offset is nonzero matters, so any positive offset shifts exactly
            // one octave. The length guard keeps the redirect inside the array.
            if (octaveOffset != 0 && index < 12 && index + 12 < slots.length) {
                slotIndex = index + 12;
            }
            return slots[slotIndex];
        }
        return -1;
    }

    /**
     * Returns the label of the first binding with this slot, ignoring the octave offset, or null
     * when no binding has it.
     */
    public static String keyLabelForSlot(int slot) {
        for (int index = 0; index < slots.length; index++) {
            if (slots[index] == slot) {
                return labels[index];
            }
        }
        return null;
    }

    /**
     * Joins with '/' the labels of every key that currently reaches the slot, after applying the
     * octave offset. With offset 12, slot 22 gives "Z/Q" and slot 49 gives "-". Each key runs
     * slotForKey, so this is 24×24 comparisons.
     */
    public static String displayLabelForSlot(int slot) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < keys.length; index++) {
            if (slotForKey(keys[index]) == slot) {
                if (!result.isEmpty()) {
                    result.append('/');
                }
                result.append(labels[index]);
            }
        }
        return result.isEmpty() ? "-" : result.toString();
    }

    /**
     * Returns null outside octaves 4 and 5. floorMod wraps any integer, so -1 becomes 11 (B). For
     * chromaticNote 13 with octave 5, normalized is 1 and index is 13, giving slot 14 and name
     * "C#5". The label comes from the active binding for slot 14, or "2" if none. DEFAULT_SLOTS
     * matches the active slots because validation enforces it.
     */
    public static SongSheet.SongNote note(int chromaticNote, int octave) {
        if (octave < 4 || octave > 5) {
            return null;
        }

        int normalized = Math.floorMod(chromaticNote, CHROMATIC.length);
        int index = normalized + (octave == 5 ? 12 : 0);
        return new SongSheet.SongNote(
                CHROMATIC[normalized] + octave,
                DEFAULT_SLOTS[index],
                keyLabelForSlot(DEFAULT_SLOTS[index]) == null
                        ? DEFAULT_LABELS[index]
                        : keyLabelForSlot(DEFAULT_SLOTS[index])
        );
    }

    /**
     * Clamps to 0–12, so 20 becomes 12 and -5 becomes 0.
     */
    public static void setOctaveOffset(int offset) {
        octaveOffset = Math.max(0, Math.min(12, offset));
    }

    public static int getOctaveOffset() {
        return octaveOffset;
    }
}
