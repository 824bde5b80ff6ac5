/*
 * Loads song sheets for a client-side song helper and tracks one practice session through them in
 * static state. reload creates the library folders under the config directory, moves stray
 * top-level sheets into custom, overrides or archive, then parses bundled sheets, overrides and
 * custom files into a keyed map where an override replaces the built-in with the same file name,
 * and sorts the result. select, cycle and reload reset the shared selection, step position, tempo
 * and matched chord slots together. acceptPlayedSlot advances the position as played slots
 * complete the next non-rest step, and the cue, target and progress methods read that state.
 */
package net.normetia.instruments.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SongLibrary {

    private static final Logger LOGGER = LoggerFactory.getLogger("Instruments Song Library");
    /**
     * Matches one note such as C4, F#5 or Bb4/8. with group 1 the letter, 2 the accidental (only
     * "#" or lowercase "b"), 3 the octave (4 or 5 only), 4 the optional denominator and 5 the
     * optional dot.
     */
    private static final Pattern NOTE = Pattern.compile(
            "^([A-Ga-g])([#b]?)([45])(?:/(1|2|4|8|16)(\\.)?)?$");
    /**
     * Rest token R or - in either case, with the same optional denominator and dot groups as NOTE,
     * so "r/8." is a dotted eighth rest.
     */
    private static final Pattern REST = Pattern.compile(
            "^(?:R|-)(?:/(1|2|4|8|16)(\\.)?)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 holds one or more notes joined by "+", e.g. C4+E4+G4, and groups 2 and 3 the shared
     * duration; a lone note also matches because the "+" repetition may be empty.
     */
    private static final Pattern CHORD = Pattern.compile(
            "^((?:[A-Ga-g][#b]?[45])(?:\\+[A-Ga-g][#b]?[45])*)"
                    + "(?:/(1|2|4|8|16)(\\.)?)?$");

    /**
     * Bundled sheet file names read from /starter-songs/ on the classpath; the list fixes load
     * order and is the case-insensitive reference for deciding whether a user file overrides a
     * built-in song.
     */
    private static final List<String> BUILT_IN_SHEETS = List.of(
            "fur_elise.sheet",
            "happy_birthday.sheet",
            "jingle_bells.sheet",
            "mary_had_a_little_lamb.sheet",
            "ode_to_joy.sheet",
            "riverlight_flowing_piano.sheet",
            "star_spangled_banner.sheet",
            "twinkle_twinkle_little_star.sheet",
            "velocity_in_e_challenge.sheet",
            "when_the_saints_go_marching_in.sheet"
    );

    private static final String CUSTOM_FOLDER = "custom";
    private static final String OVERRIDES_FOLDER = "overrides";
    /**
     * Nested path relative to the library root; it also receives legacy files displaced by an
     * existing destination.
     */
    private static final String ARCHIVE_FOLDER = "archive/redundant-bundled-copies";
    /**
     * Written to README.txt only when that file is missing, so edits to it survive later reloads.
     */
    private static final String LIBRARY_README = """
            Instruments Client song library
            ===============================

            Built-in songs are read directly from the mod jar and do not belong in this folder.

            custom/     Add your own .sheet files here. Subfolders are supported.
            overrides/  Put a modified built-in sheet here using the same filename to replace it.
            archive/    Inactive files retained by the one-time legacy migration for safety.

            The in-game song browser labels every entry as Built-in, Override, or Custom.
            """;
    /**
     * Sort order of categories in the browser; categoryRank gives any name not listed here the
     * rank after "Other".
     */
    private static final List<String> CATEGORY_ORDER = List.of(
            "Children", "Classical", "Folk", "Holiday", "Patriotic", "Challenge",
            "Originals", "Jingles", "Novelty", "Other");

    /**
     * Replaced as a whole unmodifiable list on every reload; selected and SongChoice.sheetIndex
     * are indices into it.
     */
    private static List<SongSheet> sheets = List.of();
    /**
     * Index of the chosen sheet, with -1 meaning the helper is off; current() treats any
     * out-of-range value the same way.
     */
    private static int selected = -1;
    /**
     * Index of the next step to play within the selected sheet; it may sit on a rest, which
     * nextPlayableIndex skips when looking for the target.
     */
    private static int position;
    private static int beatsPerMinute = 120;
    private static boolean autoplaying;
    private static long nextAutoplayAt;
    /**
     * Epoch-millisecond time until which isWrong reports a wrong key; zero clears it.
     */
    private static long wrongUntil;
    /**
     * Slots of the current chord already played correctly; it is cleared whenever the selection or
     * position changes so stale matches cannot hide keys of the next chord.
     */
    private static final Set<Integer> matchedChordSlots = new HashSet<>();

    private SongLibrary() {
    }

    public static void initialize() {
        reload();
    }

    /**
     * Remembers the selected title before the list is replaced so the same song stays selected
     * after a reload if a sheet with that exact title still exists; otherwise selection falls back
     * to off.
     */
    public static void reload() {
        String selectedTitle = current() == null ? null : current().title();
        Path directory = directory();
        try {
            // Folder creation and migration run before loading so that migrated files are picked
            // up in the same reload.
            prepareLibraryDirectories(directory);
            migrateLegacySheets(directory);

            // Keys are lower-cased names: built-ins and matching overrides share the bare file
            // name, so an override put later replaces the built-in entry, while other files get a
            // "custom/" or "override/" prefix plus their relative path.
            Map<String, SongSheet> indexed = new LinkedHashMap<>();
            loadBuiltInSheets(indexed);
            loadSheetDirectory(directory.resolve(OVERRIDES_FOLDER), SongSheet.Source.OVERRIDE, indexed);
            loadSheetDirectory(directory.resolve(CUSTOM_FOLDER), SongSheet.Source.CUSTOM, indexed);
            List<SongSheet> loaded = new ArrayList<>(indexed.values());
            // Example: a "Folk" sheet (rank 2) sorts before a "Holiday" sheet (rank 3); two
            // unlisted categories both rank after "Other" and then fall back to case-insensitive
            // name order, then title.
            loaded.sort(Comparator
                    .comparingInt((SongSheet sheet) -> categoryRank(sheet.category()))
                    .thenComparing(SongSheet::category, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(SongSheet::title, String.CASE_INSENSITIVE_ORDER));
            sheets = List.copyOf(loaded);
            selected = findTitle(selectedTitle);
            position = 0;
            matchedChordSlots.clear();
            beatsPerMinute = current() == null ? 120 : current().tempo();
            autoplaying = false;
        } catch (IOException exception) {
            LOGGER.error("Could not load song sheets from {}", directory, exception);
            sheets = List.of();
            selected = -1;
            position = 0;
            matchedChordSlots.clear();
            autoplaying = false;
        }
    }

    /**
     * Resolved on every call as config/instruments/songs under the Fabric config folder.
     */
    public static Path directory() {
        return FabricLoader.getInstance().getConfigDir().resolve("instruments").resolve("songs");
    }

    public static Path customDirectory() {
        return directory().resolve(CUSTOM_FOLDER);
    }

    public static Path overridesDirectory() {
        return directory().resolve(OVERRIDES_FOLDER);
    }

    public static void cycle(int amount) {
        // With no sheets loaded the helper is forced off.
        if (sheets.isEmpty()) {
            selected = -1;
            position = 0;
            matchedChordSlots.clear();
            return;
        }
        // Options run over size + 1 values so that off (-1) sits before the first sheet; with 3
        // sheets and selected 2, cycle(1) gives floorMod(4, 4) = 0, so selected becomes -1, and
        // from -1 cycle(-1) gives floorMod(-1, 4) = 3, selecting sheet 2.
        int option = Math.floorMod(selected + 1 + amount, sheets.size() + 1);
        selected = option - 1;
        position = 0;
        matchedChordSlots.clear();
        beatsPerMinute = current() == null ? 120 : current().tempo();
        autoplaying = false;
        wrongUntil = 0L;
    }

    public static SongSheet current() {
        return selected >= 0 && selected < sheets.size() ? sheets.get(selected) : null;
    }

    public static int selectedIndex() {
        return selected;
    }

    /**
     * Lists "All" followed by each distinct category in sorted sheet order, compared
     * case-insensitively, keeping the spelling of the first sheet seen with it.
     */
    public static List<String> categories() {
        List<String> result = new ArrayList<>();
        result.add("All");
        for (SongSheet sheet : sheets) {
            if (result.stream().noneMatch(category -> category.equalsIgnoreCase(sheet.category()))) {
                result.add(sheet.category());
            }
        }
        return List.copyOf(result);
    }

    public static List<SongChoice> choices(String category) {
        List<SongChoice> result = new ArrayList<>();
        if (category == null || category.equals("All")) {
            // The off entry uses index -1, which select accepts, and appears only in the
            // unfiltered list.
            result.add(new SongChoice(-1, "Song helper: Off", "Utility", "Utility", 120, 0, 0));
        }
        for (int index = 0; index < sheets.size(); index++) {
            SongSheet sheet = sheets.get(index);
            if (category != null && !category.equals("All")
                    && !sheet.category().equalsIgnoreCase(category)) {
                continue;
            }
            double totalBeats = sheet.steps().stream()
                    .mapToDouble(SongSheet.SongStep::beats)
                    .sum();
            // Length comes from summed beats at the sheet tempo; for example 48 beats at 120 BPM
            // gives 48 * 60 / 120 = 24 seconds.
            int durationSeconds = (int) Math.round(totalBeats * 60.0 / sheet.tempo());
            result.add(new SongChoice(index, sheet.title(), sheet.category(),
                    sheet.source().label(), sheet.tempo(),
                    sheet.steps().size(), durationSeconds));
        }
        return List.copyOf(result);
    }

    public static int songCount() {
        return sheets.size();
    }

    public static int categorySongCount(String category) {
        if (category == null || category.equalsIgnoreCase("All")) {
            return sheets.size();
        }
        int count = 0;
        for (SongSheet sheet : sheets) {
            if (sheet.category().equalsIgnoreCase(category)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indices outside -1 to size - 1 are ignored and leave the session untouched; a valid call
     * restarts the chosen sheet from its first step.
     */
    public static void select(int sheetIndex) {
        if (sheetIndex < -1 || sheetIndex >= sheets.size()) {
            return;
        }
        selected = sheetIndex;
        position = 0;
        matchedChordSlots.clear();
        beatsPerMinute = current() == null ? 120 : current().tempo();
        autoplaying = false;
        wrongUntil = 0L;
    }

    public static String selectorText() {
        SongSheet sheet = current();
        String value = sheet == null ? "Song helper: Off" : sheet.title();
        // Titles over 42 characters are cut to 40 plus an ellipsis, so a 50-character title shows
        // as 41 characters.
        return value.length() > 42 ? value.substring(0, 40) + "…" : value;
    }

    public static String instructionMessage() {
        SongSheet sheet = current();
        if (sheet == null) {
            return "Open Songs to choose a sheet";
        }
        // A negative result means no non-rest step remains at or after position, which is how
        // completion is detected.
        if (nextPlayableIndex(sheet, position) < 0) {
            return "Complete! Open Songs to replay or choose another";
        }
        return isAutoplaying()
                ? "Autoplay is following the written rhythm"
                : "Play the highlighted NOW key";
    }

    /**
     * Flattens sheetCues into display strings: a rest becomes "REST" with key text "WAIT", and a
     * chord's note names are joined with "+".
     */
    public static List<InstructionCue> instructionCues(int count) {
        return sheetCues(count).stream()
                .map(cue -> new InstructionCue(cue.rest() ? "REST" : String.join("+", cue.noteNames()),
                        cue.rest() ? "WAIT" : cue.keyText(), cue.durationText(), cue.rest()))
                .toList();
    }

    public static List<SheetCue> sheetCues(int count) {
        SongSheet sheet = current();
        if (sheet == null || count <= 0) {
            return List.of();
        }
        // Outside autoplay the list starts at the next playable step, so rests before the current
        // target are skipped and never shown as the first cue.
        int start = autoplaying ? position : nextPlayableIndex(sheet, position);
        if (start < 0) {
            return List.of();
        }
        List<SheetCue> result = new ArrayList<>();
        for (int index = start; index < sheet.steps().size() && result.size() < count; index++) {
            SongSheet.SongStep step = sheet.steps().get(index);
            if (step.isRest()) {
                result.add(new SheetCue(List.of(), "WAIT", durationLabel(step.beats()), step.beats(), true));
                continue;
            }
            List<SongSheet.SongNote> notes = step.notes();
            // Only the first cue drops notes of a partly played chord, so the display shows just
            // the keys still needed; a cue left with no notes is skipped below.
            if (!autoplaying && index == start && !matchedChordSlots.isEmpty()) {
                notes = notes.stream()
                        .filter(note -> !matchedChordSlots.contains(note.slot()))
                        .toList();
            }
            String keyText = String.join("+", notes.stream()
                    .map(SongSheet.SongNote::keyLabel)
                    .toList());
            List<String> noteNames = notes.stream()
                    .map(SongSheet.SongNote::name)
                    .toList();
            if (!noteNames.isEmpty()) {
                result.add(new SheetCue(noteNames, keyText,
                        durationLabel(step.beats()), step.beats(), false));
            }
        }
        return List.copyOf(result);
    }

    public static String progressText() {
        SongSheet sheet = current();
        if (sheet == null) {
            return "Custom sheets: config/instruments/songs/custom";
        }
        // Position is capped at the step count for display, and the count includes rests.
        return Math.min(position, sheet.steps().size()) + " / " + sheet.steps().size()
                + "  •  " + beatsPerMinute + " BPM  •  Manual";
    }

    public static int beatsPerMinute() {
        return beatsPerMinute;
    }

    public static void adjustTempo(int amount) {
    }

    public static boolean isAutoplaying() {
        return false;
    }

    public static void toggleAutoplay() {
        autoplaying = false;
    }

    public static void stopAutoplay() {
        autoplaying = false;
    }

    public static int[] pollAutoplaySlots() {
        return new int[0];
    }

    /**
     * Returns the slots still needed for the next playable step, with already-matched chord slots
     * removed, or an empty array when there is no sheet, no step left or the step is a rest.
     */
    public static int[] targetSlots() {
        SongSheet sheet = current();
        if (sheet == null) {
            return new int[0];
        }
        int index = autoplaying ? position : nextPlayableIndex(sheet, position);
        if (index < 0 || index >= sheet.steps().size() || sheet.steps().get(index).isRest()) {
            return new int[0];
        }
        int[] slots = sheet.steps().get(index).slots();
        if (!autoplaying && !matchedChordSlots.isEmpty()) {
            return Arrays.stream(slots)
                    .filter(slot -> !matchedChordSlots.contains(slot))
                    .toArray();
        }
        return slots;
    }

    public static boolean isWrong() {
        return System.currentTimeMillis() < wrongUntil;
    }

    /**
     * Matches one played slot against the next non-rest step: a slot in that step joins the
     * matched set, and the position moves past the step once every slot is matched; repeating a
     * correct slot does not count twice because the set ignores duplicates. Example: for C4+E4+G4,
     * playing C4 then E4 leaves position alone, and G4 then advances it.
     */
    public static void acceptPlayedSlot(int slot) {
        SongSheet sheet = current();
        if (sheet == null || autoplaying) {
            return;
        }
        int expected = nextPlayableIndex(sheet, position);
        if (expected < 0 || expected >= sheet.steps().size()
                || sheet.steps().get(expected).isRest()) {
            return;
        }
        int[] expectedSlots = sheet.steps().get(expected).slots();
        for (int expectedSlot : expectedSlots) {
            if (expectedSlot == slot) {
                matchedChordSlots.add(slot);
                wrongUntil = 0L;
                // parseStep rejects chords with repeated slots, so reaching the slot count means
                // every distinct slot was played.
                if (matchedChordSlots.size() >= expectedSlots.length) {
                    position = expected + 1;
                    matchedChordSlots.clear();
                }
                return;
            }
        }
        // A slot outside the expected step discards partial chord progress and flags a wrong key
        // for 300 ms.
        matchedChordSlots.clear();
        wrongUntil = System.currentTimeMillis() + 300L;
    }

    private static void prepareLibraryDirectories(Path root) throws IOException {
        Files.createDirectories(root.resolve(CUSTOM_FOLDER));
        Files.createDirectories(root.resolve(OVERRIDES_FOLDER));
        Files.createDirectories(root.resolve(ARCHIVE_FOLDER));
        Path readme = root.resolve("README.txt");
        if (Files.notExists(readme)) {
            Files.writeString(readme, LIBRARY_README, StandardCharsets.UTF_8);
        }
    }

    /**
     * Handles .sheet files directly in the library root, not in subfolders: unknown names go to
     * custom, a byte-identical copy of a bundled sheet goes to the archive, and a changed copy
     * becomes an override under the canonical built-in file name. Each file is moved out of the
     * root, so it is migrated at most once.
     */
    private static void migrateLegacySheets(Path root) throws IOException {
        List<Path> legacySheets;
        try (Stream<Path> paths = Files.list(root)) {
            legacySheets = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)
                            .endsWith(SONG_EXTENSION))
                    .sorted()
                    .toList();
        }

        for (Path legacy : legacySheets) {
            String fileName = legacy.getFileName().toString();
            String builtInName = canonicalBuiltInName(fileName);
            if (builtInName == null) {
                moveLegacyFile(legacy, root.resolve(CUSTOM_FOLDER).resolve(fileName), root);
                continue;
            }

            byte[] bundled = readBuiltInBytes(builtInName);
            Path destination = Arrays.equals(Files.readAllBytes(legacy), bundled)
                    ? root.resolve(ARCHIVE_FOLDER).resolve(fileName)
                    : root.resolve(OVERRIDES_FOLDER).resolve(builtInName);
            moveLegacyFile(legacy, destination, root);
        }
    }

    /**
     * Never overwrites: when the intended destination already exists, the source is kept under a
     * unique name in the archive folder instead.
     */
    private static void moveLegacyFile(Path source, Path destination, Path root)
            throws IOException {
        Files.createDirectories(destination.getParent());
        if (Files.notExists(destination)) {
            moveSafely(source, destination);
            return;
        }

        Path archive = uniqueDestination(root.resolve(ARCHIVE_FOLDER).resolve(source.getFileName().toString()));
        Files.createDirectories(archive.getParent());
        moveSafely(source, archive);
    }

    /**
     * Tries an atomic move first and falls back to a plain move only when the file system reports
     * atomic moves as unsupported; other failures propagate to reload.
     */
    private static void moveSafely(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination);
        }
    }

    /**
     * Adds "-legacy-N" before the extension starting at 2, e.g. fur_elise.sheet becomes
     * fur_elise-legacy-2.sheet, then -legacy-3 if that also exists; names without a dot get the
     * suffix at the end.
     */
    private static Path uniqueDestination(Path requested) {
        if (Files.notExists(requested)) {
            return requested;
        }

        String name = requested.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        int suffix = 2;
        while (true) {
            Path candidate = requested.resolveSibling(stem + "-legacy-" + suffix + extension);
            if (Files.notExists(candidate)) {
                return candidate;
            }
            suffix++;
        }
    }

    /**
     * Each bundled sheet is keyed by its lower-cased file name, the same key loadSheetDirectory
     * gives an override with that name.
     */
    private static void loadBuiltInSheets(Map<String, SongSheet> indexed) throws IOException {
        for (String fileName : BUILT_IN_SHEETS) {
            byte[] bytes = readBuiltInBytes(fileName);
            SongSheet sheet = parse(fileName,
                    new String(bytes, StandardCharsets.UTF_8).lines().toList(),
                    SongSheet.Source.BUILT_IN);
            indexed.put(libraryKey(fileName), sheet);
        }
    }

    private static void loadSheetDirectory(Path directory, SongSheet.Source source,
                                           Map<String, SongSheet> indexed) throws IOException {
        if (Files.notExists(directory)) {
            return;
        }

        List<Path> paths;
        // Walks subfolders recursively and sorts the paths so that load order, and so which file
        // wins when two map to the same key, does not depend on the file system's listing order.
        try (Stream<Path> files = Files.walk(directory)) {
            paths = files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)
                            .endsWith(SONG_EXTENSION))
                    .sorted()
                    .toList();
        }

        for (Path path : paths) {
            String fileName = path.getFileName().toString();
            SongSheet sheet = parse(fileName, Files.readAllLines(path, StandardCharsets.UTF_8), source);
            // Backslashes become forward slashes so keys look the same on every platform.
            String relativeKey = libraryKey(directory.relativize(path).toString().replace('\\', '/'));
            // An override replaces a built-in only when its file name matches one
            // case-insensitively, wherever it sits under overrides; any other override file is
            // added as a separate entry.
            String key = source == SongSheet.Source.OVERRIDE
                    && canonicalBuiltInName(fileName) != null
                    ? libraryKey(fileName)
                    : source.name().toLowerCase(Locale.ROOT) + "/" + relativeKey;
            indexed.put(key, sheet);
        }
    }

    private static final String SONG_EXTENSION = ".sheet";

    private static String canonicalBuiltInName(String fileName) {
        for (String builtIn : BUILT_IN_SHEETS) {
            if (builtIn.equalsIgnoreCase(fileName)) {
                return builtIn;
            }
        }
        return null;
    }

    private static String libraryKey(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * A missing classpath resource becomes an IOException so reload takes its failure path.
     */
    private static byte[] readBuiltInBytes(String fileName) throws IOException {
        try (InputStream stream = SongLibrary.class.getResourceAsStream(
                "/starter-songs/" + fileName)) {
            if (stream == null) {
                throw new IOException("Missing bundled song sheet: " + fileName);
            }
            return stream.readAllBytes();
        }
    }

    /**
     * Builds a sheet from its lines: defaults come from the file name, header lines set title,
     * category and tempo, and every token after the first "notes:" line becomes a step. Example:
     * "ode_to_joy.sheet" starts with title "ode to joy" and category "Classical".
     */
    private static SongSheet parse(String fileName, List<String> lines,
                                   SongSheet.Source source) {
        String title = fileName.substring(0, fileName.length() - SONG_EXTENSION.length())
                .replace('_', ' ');
        String category = inferCategory(fileName);
        int tempo = 120;
        List<SongSheet.SongStep> steps = new ArrayList<>();
        boolean readingNotes = false;

        for (String rawLine : lines) {
            String line = rawLine.trim();
            // Header keys are matched case-insensitively and are honoured even after notes have
            // started, since they are checked before the notes branch.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.regionMatches(true, 0, "title:", 0, "title:".length())) {
                title = line.substring("title:".length()).trim();
                continue;
            }
            if (line.regionMatches(true, 0, "category:", 0, "category:".length())) {
                category = line.substring("category:".length()).trim();
                continue;
            }
            if (line.regionMatches(true, 0, "tempo:", 0, "tempo:".length())) {
                try {
                    tempo = Integer.parseInt(line.substring("tempo:".length()).trim());
                } catch (NumberFormatException exception) {
                    // An unparsable tempo keeps the previous value, 120 unless set earlier.
                    LOGGER.warn("Ignoring invalid tempo in {}: {}", fileName, line);
                }
                continue;
            }
            // The rest of a "notes:" line is parsed as tokens, and every later non-header line
            // stays in note mode.
            if (line.regionMatches(true, 0, "notes:", 0, "notes:".length())) {
                readingNotes = true;
                line = line.substring("notes:".length()).trim();
            }
            if (!readingNotes || line.isEmpty()) {
                continue;
            }
            // Tokens are separated by any run of whitespace, commas or bars, so "C4/4, E4/8 | R"
            // yields three steps.
            for (String token : line.split("[\\s,|]+")) {
                if (token.isBlank()) {
                    continue;
                }
                // Bad tokens are logged and dropped, so a sheet with errors still loads with its
                // valid steps.
                SongSheet.SongStep step = parseStep(token);
                if (step == null) {
                    LOGGER.warn("Ignoring unsupported step '{}' in {} "
                                    + "(use notes like C4/4, chords like C4+E4+G4/4, or rests like R/8)",
                            token, fileName);
                } else {
                    steps.add(step);
                }
            }
        }
        return new SongSheet(title, category, tempo, steps, fileName, source);
    }

    /**
     * Tries the rest pattern first, then the chord pattern, then the single-note pattern; a null
     * result means the token is rejected.
     */
    private static SongSheet.SongStep parseStep(String token) {
        Matcher rest = REST.matcher(token);
        if (rest.matches()) {
            return new SongSheet.SongStep(List.of(),
                    durationBeats(rest.group(1), rest.group(2)));
        }
        Matcher chord = CHORD.matcher(token);
        if (chord.matches()) {
            String notesPart = chord.group(1);
            String denom = chord.group(2);
            String dot = chord.group(3);
            double beats = durationBeats(denom, dot);
            List<SongSheet.SongNote> parsedNotes = new ArrayList<>();
            // Chord notes for which InstrumentKeyMap.note returns null are dropped silently while
            // the others are kept.
            for (String noteToken : notesPart.split("\\+")) {
                SongSheet.SongNote note = parseNote(noteToken);
                if (note != null) {
                    parsedNotes.add(note);
                }
            }
            if (parsedNotes.isEmpty()) {
                return null;
            }
            // A chord naming the same slot twice is rejected, which acceptPlayedSlot relies on
            // when it compares the matched count with the slot count.
            if (parsedNotes.stream().map(SongSheet.SongNote::slot).distinct().count()
                    != parsedNotes.size()) {
                return null;
            }
            return new SongSheet.SongStep(parsedNotes, beats);
        }
        Matcher matcher = NOTE.matcher(token);
        if (!matcher.matches()) {
            return null;
        }
        int chromatic = noteNameToChromatic(matcher.group(1), matcher.group(2));
        SongSheet.SongNote note = InstrumentKeyMap.note(
                chromatic, Integer.parseInt(matcher.group(3)));
        if (note == null) {
            return null;
        }
        return new SongSheet.SongStep(List.of(note), durationBeats(matcher.group(4), matcher.group(5)));
    }

    private static SongSheet.SongNote parseNote(String token) {
        Matcher matcher = NOTE.matcher(token);
        if (!matcher.matches()) {
            return null;
        }
        int chromatic = noteNameToChromatic(matcher.group(1), matcher.group(2));
        return InstrumentKeyMap.note(chromatic, Integer.parseInt(matcher.group(3)));
    }

    /**
     * Gives a semitone offset from C; accidentals can push it outside 0 to 11, e.g. Cb gives -1
     * and B# gives 12, and that value is passed on unchanged with the written octave.
     */
    private static int noteNameToChromatic(String letter, String accidental) {
        int chromatic = switch (Character.toUpperCase(letter.charAt(0))) {
            case 'C' -> 0;
            case 'D' -> 2;
            case 'E' -> 4;
            case 'F' -> 5;
            case 'G' -> 7;
            case 'A' -> 9;
            case 'B' -> 11;
            default -> -1;
        };
        if (accidental.equals("#")) {
            chromatic++;
        } else if (accidental.equals("b")) {
            chromatic--;
        }
        return chromatic;
    }

    /**
     * Convert a duration such as 4, 8, or 2 with optional dot into beats,
     * where one beat equals a quarter note.
     */
    private static double durationBeats(String denominatorText, String dot) {
        // A missing denominator means a quarter note; a dot multiplies by 1.5, so "/8." is 4 / 8 *
        // 1.5 = 0.75 beats and "/1." is 6 beats.
        int denominator = denominatorText == null ? 4 : Integer.parseInt(denominatorText);
        double beats = 4.0 / denominator;
        return dot == null ? beats : beats * 1.5;
    }

    /**
     * Inverse of durationBeats for display, compared with a 0.001 tolerance; any other value is
     * shown with two decimals and a "b" suffix, e.g. 1.25 becomes "1.25b".
     */
    private static String durationLabel(double beats) {
        if (Math.abs(beats - 6.0) < 0.001) return "1.";
        if (Math.abs(beats - 4.0) < 0.001) return "1";
        if (Math.abs(beats - 3.0) < 0.001) return "1/2.";
        if (Math.abs(beats - 2.0) < 0.001) return "1/2";
        if (Math.abs(beats - 1.5) < 0.001) return "1/4.";
        if (Math.abs(beats - 1.0) < 0.001) return "1/4";
        if (Math.abs(beats - 0.75) < 0.001) return "1/8.";
        if (Math.abs(beats - 0.5) < 0.001) return "1/8";
        if (Math.abs(beats - 0.375) < 0.001) return "1/16.";
        if (Math.abs(beats - 0.25) < 0.001) return "1/16";
        return String.format(Locale.ROOT, "%.2fb", beats);
    }

    /**
     * Returns the first non-rest step index at or after from, or -1 when only rests or nothing
     * remain.
     */
    private static int nextPlayableIndex(SongSheet sheet, int from) {
        for (int index = from; index < sheet.steps().size(); index++) {
            if (!sheet.steps().get(index).isRest()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive title match; with duplicate titles the first one in sorted order is
     * chosen.
     */
    private static int findTitle(String title) {
        if (title == null) {
            return -1;
        }
        for (int index = 0; index < sheets.size(); index++) {
            if (sheets.get(index).title().equals(title)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive lookup; categories not in CATEGORY_ORDER get its size as rank, so they sort
     * after all listed ones.
     */
    private static int categoryRank(String category) {
        for (int index = 0; index < CATEGORY_ORDER.size(); index++) {
            if (CATEGORY_ORDER.get(index).equalsIgnoreCase(category)) {
                return index;
            }
        }
        return CATEGORY_ORDER.size();
    }

    /**
     * Default category when a sheet has no "category:" header, chosen by the first matching
     * substring group in this order; for example "my_jingle_bells_remix.sheet" contains
     * "jingle_bells" and becomes "Holiday", and unmatched names fall back to "Other".
     */
    private static String inferCategory(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.contains("baby_shark") || name.contains("itsy_bitsy")
                || name.contains("london_bridge") || name.contains("mary_had")
                || name.contains("old_macdonald") || name.contains("row_row")
                || name.contains("twinkle_twinkle")) {
            return "Children";
        }
        if (name.contains("beethovens_fifth") || name.contains("canon_in_c")
                || name.contains("fur_elise") || name.contains("minuet")
                || name.contains("moonlight_sonata") || name.contains("ode_to_joy")
                || name.contains("prelude_in_c") || name.contains("turkish_march")) {
            return "Classical";
        }
        if (name.contains("deck_the_halls") || name.contains("jingle_bells")
                || name.contains("silent_night")) {
            return "Holiday";
        }
        if (name.contains("star_spangled") || name.contains("yankee_doodle")) {
            return "Patriotic";
        }
        if (name.contains("amazing_grace") || name.contains("frere_jacques")
                || name.contains("happy_birthday") || name.contains("when_the_saints")) {
            return "Folk";
        }
        if (name.contains("riverlight")) {
            return "Originals";
        }
        if (name.contains("velocity_in_e") || name.contains("neon_cascade")
                || name.contains("clockwork_inferno") || name.contains("chromatic_tempest")) {
            return "Challenge";
        }
        if (name.contains("chest_jingle") || name.contains("funeral_procession")
                || name.contains("ominous_approach") || name.contains("shave_and_a_haircut")
                || name.contains("thinking_timer") || name.contains("welcome_then_wrong")) {
            return "Jingles";
        }
        if (name.contains("circus_chaos") || name.contains("suspicious_pop")) {
            return "Novelty";
        }
        return "Other";
    }

    /**
     * Row for the song browser; sheetIndex points into the current sheets list and -1 stands for
     * the off entry.
     */
    public record SongChoice(int sheetIndex, String title, String category,
                             String source, int tempo, int stepCount,
                             int durationSeconds) {
    }

    public record InstructionCue(String noteText, String keyText,
                                 String durationText, boolean rest) {
    }

    /**
     * One upcoming step for display; rest cues have no note names and "WAIT" as key text.
     */
    public record SheetCue(List<String> noteNames, String keyText, String durationText,
                           double beats, boolean rest) {
        /**
         * Stores an unmodifiable copy so a cue does not change if the caller's list changes later.
         */
        public SheetCue {
            noteNames = List.copyOf(noteNames);
        }

    }
}
