/*
 * Checks SongLibrary against sheet files under config/instruments/songs. It covers the built-in
 * sheets and their category order, the .sheet text format, the override and custom folders, the
 * moving of loose legacy files, and the song helper's step-by-step progress. Library and keymap
 * state is static, so each test writes its files and then calls reload before reading choices or
 * selecting. Slot numbers follow the default keymap, which the setup loads into an empty game
 * folder.
 */
package net.normetia.instruments.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The song library, and the song helper's rules. */
class SongLibraryTest {
    @TempDir
    Path gameDir;
    Path songs;

    @BeforeEach
    void useGameDir() throws IOException {
        System.setProperty(FabricLoader.GAME_DIR, gameDir.toString());
        songs = gameDir.resolve("config/instruments/songs");
        Files.createDirectories(songs);
        // With no keymap file this loads the default layout; on it, as the helper tests show, C4
        // is slot 49, E4 is 51, G4 is 46 and D4 is 50.
        InstrumentKeyMap.loadConfig();
    }

    void write(String relative, String text) throws IOException {
        Files.createDirectories(songs.resolve(relative).getParent());
        Files.writeString(songs.resolve(relative), text);
    }

    /**
     * Titles in display order, led by the helper's Off entry, which has a negative sheetIndex and
     * is not a sheet.
     */
    static List<String> titles() {
        return SongLibrary.choices("All").stream().map(SongLibrary.SongChoice::title).toList();
    }

    /**
     * Selects by sheet index; orElseThrow fails the test when no choice has exactly this title.
     */
    static void selectTitle(String title) {
        SongLibrary.select(SongLibrary.choices("All").stream()
                .filter(choice -> choice.title().equals(title)).findFirst().orElseThrow().sheetIndex());
    }

    @Test
    void builtInsLoadSortedByCategoryThenTitle() {
        SongLibrary.reload();
        assertEquals(List.of("Song helper: Off", "Mary Had a Little Lamb", "Twinkle Twinkle Little Star",
                "Für Elise", "Ode to Joy", "Happy Birthday", "When the Saints Go Marching In", "Jingle Bells",
                "The Star-Spangled Banner", "Velocity in E", "Riverlight (Flowing Piano)"), titles());
        // After All the categories keep a fixed order, not an alphabetical one, and a custom
        // category such as Zeta comes after them.
        assertEquals(List.of("All", "Children", "Classical", "Folk", "Holiday", "Patriotic", "Challenge", "Originals"),
                SongLibrary.categories());
        assertTrue(SongLibrary.choices("All").stream().allMatch(choice -> choice.sheetIndex() < 0
                || choice.source().equals("Built-in") && choice.stepCount() > 0));
    }

    @Test
    void sheetFormatParsesAndSkipsBadTokens() throws IOException {
        // Beats are 4 divided by the length: C4/4 gives 1.0, E4+G4/8. gives 0.5 dotted to 0.75,
        // R/2 gives 2.0, - is a one-beat rest, Bb4/16 gives 0.25 and c#5/1 gives 4.0. The comma,
        // the bar, H4, C6, C4+C4 and E4/3 yield no step, and the bad later tempo leaves 90 in
        // place.
        write("custom/format.sheet", """
                # comment
                title: Format Test
                category: Zeta
                tempo: 90
                notes: C4/4 E4+G4/8. , R/2 | -
                Bb4/16 c#5/1 H4 C6 C4+C4 E4/3
                tempo: x
                """);
        SongLibrary.reload();
        selectTitle("Format Test");
        SongSheet sheet = SongLibrary.current();
        assertEquals("Zeta", sheet.category());
        assertEquals(90, sheet.tempo());
        assertEquals(SongSheet.Source.CUSTOM, sheet.source());
        assertEquals(List.of(1.0, 0.75, 2.0, 1.0, 0.25, 4.0), sheet.steps().stream().map(SongSheet.SongStep::beats).toList());
        // Chord slots come in written order, E4 then G4.
        assertArrayEquals(new int[] {51, 46}, sheet.steps().get(1).slots());
        assertTrue(sheet.steps().get(2).isRest() && sheet.steps().get(3).isRest());
        // A flat is named as the sharp of the note below, and a lowercase letter reads as
        // uppercase.
        assertEquals("A#4", sheet.steps().get(4).notes().get(0).name());
        assertEquals("C#5", sheet.steps().get(5).notes().get(0).name());
        assertEquals("Zeta", SongLibrary.categories().getLast());
    }

    @Test
    void overridesReplaceBuiltInsAndCustomSubfoldersLoad() throws IOException {
        // The override's file name differs in case from the built-in ode_to_joy, yet it replaces
        // Ode to Joy and takes its Classical category because it sets none.
        write("overrides/Ode_To_Joy.sheet", "title: My Ode\nnotes: C4");
        write("overrides/not_built_in.sheet", "title: Extra Override\nnotes: D4");
        write("custom/deep/er/tune.sheet", "title: Deep Tune\nnotes: E4");
        SongLibrary.reload();
        List<String> titles = titles();
        assertFalse(titles.contains("Ode to Joy"));
        assertTrue(titles.containsAll(List.of("My Ode", "Extra Override", "Deep Tune")));
        // Ten built-ins, less the replaced one, plus My Ode, Extra Override and Deep Tune, give
        // 12; the Off entry is not counted.
        assertEquals(12, SongLibrary.songCount());
        selectTitle("My Ode");
        assertEquals(SongSheet.Source.OVERRIDE, SongLibrary.current().source());
        assertEquals("Classical", SongLibrary.current().category());
    }

    @Test
    void legacySheetsAreMoved() throws IOException {
        // A byte-for-byte copy of the bundled sheet, left loose, is archived as redundant. The
        // edited fur_elise goes to overrides and a new name goes to custom. taken.sheet, whose
        // name custom already holds, is archived instead of overwriting it.
        try (InputStream bundled = SongLibrary.class.getResourceAsStream("/starter-songs/ode_to_joy.sheet")) {
            Files.write(songs.resolve("ode_to_joy.sheet"), bundled.readAllBytes());
        }
        write("fur_elise.sheet", "title: Edited Elise\nnotes: E5");
        write("mine.sheet", "title: Mine\nnotes: C4");
        write("custom/taken.sheet", "title: Taken\nnotes: C4");
        write("taken.sheet", "title: Second Taken\nnotes: C4");
        SongLibrary.reload();
        assertTrue(Files.exists(songs.resolve("archive/redundant-bundled-copies/ode_to_joy.sheet")));
        assertTrue(Files.exists(songs.resolve("overrides/fur_elise.sheet")));
        assertTrue(Files.exists(songs.resolve("custom/mine.sheet")));
        assertTrue(Files.exists(songs.resolve("archive/redundant-bundled-copies/taken.sheet")));
        assertTrue(Files.exists(songs.resolve("README.txt")));
        try (var left = Files.list(songs)) {
            assertTrue(left.noneMatch(path -> path.toString().endsWith(".sheet")));
        }
        assertTrue(titles().containsAll(List.of("Ode to Joy", "Edited Elise", "Mine")));
        assertFalse(titles().contains("Für Elise"));
    }

    @Test
    void helperAdvancesSkipsRestsAndCompletes() throws IOException {
        // Five steps, two of them rests: the leading rest is skipped, so C4 is the first target,
        // and the progress counter counts rests too, reaching 5 / 5.
        write("custom/helper.sheet", "title: Helper\nnotes: R C4 R/8 E4+G4 D4");
        SongLibrary.reload();
        selectTitle("Helper");
        assertArrayEquals(new int[] {49}, SongLibrary.targetSlots());
        SongLibrary.acceptPlayedSlot(49);
        // With no tempo line the sheet plays at 120 BPM.
        assertEquals("2 / 5  •  120 BPM  •  Manual", SongLibrary.progressText());
        // The chord's keys in any order; the rest before it is skipped.
        assertArrayEquals(new int[] {51, 46}, SongLibrary.targetSlots());
        SongLibrary.acceptPlayedSlot(46);
        assertArrayEquals(new int[] {51}, SongLibrary.targetSlots());
        SongLibrary.acceptPlayedSlot(51);
        assertArrayEquals(new int[] {50}, SongLibrary.targetSlots());
        assertFalse(SongLibrary.isWrong());
        SongLibrary.acceptPlayedSlot(50);
        assertEquals("5 / 5  •  120 BPM  •  Manual", SongLibrary.progressText());
        assertTrue(SongLibrary.instructionMessage().startsWith("Complete!"));
        assertArrayEquals(new int[0], SongLibrary.targetSlots());
    }

    @Test
    void wrongKeyFlagsAndDropsAHalfPlayedChord() throws IOException {
        // Playing E4 and then C4, which is not in the chord, flags the mistake, restores both
        // chord keys as targets and leaves progress at 0 of 2.
        write("custom/helper.sheet", "title: Helper\nnotes: E4+G4 D4");
        SongLibrary.reload();
        selectTitle("Helper");
        SongLibrary.acceptPlayedSlot(51);
        SongLibrary.acceptPlayedSlot(49);
        assertTrue(SongLibrary.isWrong());
        assertArrayEquals(new int[] {51, 46}, SongLibrary.targetSlots());
        assertEquals("0 / 2  •  120 BPM  •  Manual", SongLibrary.progressText());
    }
}
