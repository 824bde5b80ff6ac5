/*
 * Runs the mod end to end. Each test starts it in a separate Java process through StandInHost on a
 * fresh game folder and sends event lines such as open, press, click and tick. It then checks what
 * the process printed: registered key mappings, drawn text and the container clicks sent to the
 * server. Each run ends with a screenshot, which pixel and flashPixel sample for colours. The
 * process keeps its state across runs within a test, so later runs build on the screen and
 * settings left by earlier ones.
 */
package net.normetia.instruments.client;

import static net.normetia.instruments.client.StandInHost.clicks;
import static net.normetia.instruments.client.StandInHost.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod as a player uses it, started through the stand-in host, with its real
 * fabric.mod.json and mixin config. Places are in the host's 640 x 360 GUI pixels: the piano's
 * C4 key is at (47, 285), E4 at (131, 285), C#4 at (68, 240); the song selector at (320, 60), its
 * arrows at (36, 66) and (604, 66); the S, view and Scales buttons at (464, 30), (515, 30) and
 * (587, 30). In the song browser's "All" page, card N of the list is in column N % 2 and row N / 2,
 * centred at (270 + 235 * column, 123 + 28 * row).
 */
@Timeout(120)
class StandInHostTest {
    /**
     * A screen with this title is redrawn as the piano, while a chest or "Instruments: Small" is
     * not.
     */
    static final String OPEN = "open Instruments: Piano";
    /**
     * ARGB colours with full alpha: TARGET marks the key the song helper wants next, and WRONG is
     * the flash after a wrong key.
     */
    static final int TARGET = 0xFFA8F0C6;
    static final int WRONG = 0xFFFFA3A3;

    @TempDir
    Path gameDir;

    @Test
    void startWritesTheConfigAndRegistersTheKeyMappings() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // keys lists the registered mappings with their default keys; clicking the song
            // selector opens the browser, whose text begins with the count of the ten built-in
            // songs.
            List<String> printed = host.run("keys", OPEN, "click 320 60", "text");
            assertEquals(List.of(
                    "key instruments:studio \"Instruments\" key.instruments.use \"Use Instrument\" I",
                    "key instruments:studio \"Instruments\" key.instruments.sustain \"Sustain Pedal\" SPACE",
                    "key instruments:studio \"Instruments\" key.instruments.octave_up \"Octave Up\" PAGE_UP",
                    "key instruments:studio \"Instruments\" key.instruments.octave_down \"Octave Down\" PAGE_DOWN"),
                    printed.stream().filter(line -> line.startsWith("key ")).toList());
            assertTrue(texts(printed).stream().anyMatch(text -> text.startsWith("10 songs")));
        }
        // The files are checked after the try block, once close has let the process end, so its
        // writes are done.
        Path config = gameDir.resolve("config/instruments");
        for (String made : List.of("keymap.json", "songs/custom", "songs/overrides", "songs/archive/redundant-bundled-copies", "songs/README.txt")) {
            assertTrue(Files.exists(config.resolve(made)), made);
        }
    }

    @Test
    void useKeyUsesTheItemOnlyWithNoScreenOpen() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // With no screen open, the use key reaches the item once on the tick; with the piano
            // or a chest open, the same key prints nothing at all.
            assertEquals(List.of("useItem player=Player hand=MAIN_HAND"),
                    host.run("press I", "tick").stream().filter(line -> line.startsWith("useItem")).toList());
            assertTrue(host.run(OPEN, "press I", "tick", "open Chest 27", "press I", "tick").isEmpty());
        }
    }

    @Test
    void editedKeymapIsUsedForPlayingAndLabels() throws Exception {
        Files.createDirectories(gameDir.resolve("config/instruments"));
        Files.writeString(gameDir.resolve("config/instruments/keymap.json"),
                InstrumentKeyMapTest.keymap(InstrumentKeyMapTest.editedBindings()));
        try (StandInHost host = new StandInHost(gameDir)) {
            // A plays slot 49, Z plays nothing, and the key labels show a1 in place of Z.
            List<String> printed = host.run(OPEN, "press A", "press Z", "text");
            assertEquals(List.of("49 0 PICKUP"), clicks(printed));
            assertTrue(texts(printed).contains("a1"));
            assertFalse(texts(printed).contains("Z"));
        }
        // An unfinished JSON array makes the next start log the failure and play the default
        // layout, where Z is slot 49 again.
        Files.writeString(gameDir.resolve("config/instruments/keymap.json"), "{\"bindings\": [");
        try (StandInHost host = new StandInHost(gameDir)) {
            List<String> printed = host.run(OPEN, "press A", "press Z");
            assertTrue(printed.stream().anyMatch(line -> line.contains("Failed to load keymap config, using defaults")));
            assertEquals(List.of("49 0 PICKUP"), clicks(printed));
        }
    }

    @Test
    void instrumentScreenIsRedrawnAsThePiano() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            List<String> texts = texts(host.run(OPEN, "text"));
            assertTrue(texts.containsAll(List.of("Instruments: Piano", "ESC  Close", "S", "Runway", "Scales", "<", ">",
                    "Song helper: Off", "Octave 4", "Custom sheets: config/instruments/songs/custom")), texts.toString());
            // Each key shows its note name, then its key label: the white keys, then the black ones.
            int keys = texts.indexOf("Open Songs to choose a sheet") + 1;
            // The 48 strings are 24 keys of two each: 14 white keys, C to B over two octaves, then
            // 10 black ones.
            assertEquals("C Z D X E C F V G B A N B M C Q D W E E F R G T A Y B U "
                    + "C# S D# D F# G G# H A# J C# 2 D# 3 F# 5 G# 6 A# 7", String.join(" ", texts.subList(keys, keys + 48)));
            // The title is drawn in white: its colour is not left without alpha.
            boolean titleDrawn = false;
            // Scans a strip at y 25 as wide as the title's 18 characters at 6 pixels each, looking
            // for one fully white pixel.
            for (int x = 266; x < 266 + 18 * 6; x++) {
                titleDrawn |= host.pixel(x, 25) == 0xFFFFFFFF;
            }
            assertTrue(titleDrawn);
        }
    }

    @Test
    void otherContainersAreLeftToTheHost() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // On a plain chest, Z is not taken as a piano key and the click reaches the host's own
            // slot 0; only the title is drawn.
            List<String> printed = host.run("open Chest 54", "press Z", "click 240 127", "text");
            assertEquals(List.of("0 0 PICKUP"), clicks(printed));
            assertEquals(List.of("Chest"), texts(printed));
            // A title that merely starts with "Instruments:" gets no piano, so Z clicks nothing.
            printed = host.run("open Instruments: Small 27", "press Z", "text");
            assertEquals(List.of(), clicks(printed));
            assertEquals(List.of("Instruments: Small"), texts(printed));
        }
    }

    @Test
    void mappedKeysClickTheirSlotsAndFlash() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            host.run(OPEN);
            // Modifiers choose the click: plain is PICKUP, shift is QUICK_MOVE with button 0, ctrl
            // is QUICK_MOVE with button 1. K has no binding and clicks nothing.
            List<String> printed = host.run("press Z", "press X shift", "press K", "press C ctrl");
            assertEquals(List.of("49 0 PICKUP", "50 0 QUICK_MOVE", "51 1 QUICK_MOVE"), clicks(printed));
            // The flash lasts 130 ms; on a busy machine the shot can come later, so press again.
            assertEquals(0xFFFFD166, host.flashPixel(140, 230, 0xFFFFD166, "press C ctrl"));
            // ESC is no piano key: it goes on to the host, which closes the screen.
            assertEquals(List.of(), texts(host.run("press ESCAPE", "text")));
        }
    }

    @Test
    void octaveKeysMoveTheLowerRow() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // One octave up moves the lower row onto the upper row's slots, so Z clicks 22 like Q
            // and its label becomes Z/Q; a tick follows each octave key before the next press.
            List<String> printed = host.run(OPEN, "press PAGE_UP", "tick", "press Z", "text");
            assertEquals(List.of("22 0 PICKUP"), clicks(printed));
            assertTrue(texts(printed).containsAll(List.of("Z/Q", "Octave 5")));
            printed = host.run("press PAGE_DOWN", "tick", "press Z", "text");
            assertEquals(List.of("49 0 PICKUP"), clicks(printed));
            assertTrue(texts(printed).contains("Octave 4"));
            assertFalse(texts(printed).contains("Z/Q"));
        }
    }

    @Test
    void clickingThePianoClicksBlackKeysFirst() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // The test expects black keys to be hit before white ones, so C#4's point clicks 41.
            // Right click sends button 1, shift sends QUICK_MOVE, and ctrl sends QUICK_MOVE with
            // button 1.
            List<String> printed = host.run(OPEN, "click 47 285", "click 68 240", "click 47 285 right",
                    "click 68 240 shift", "click 47 285 ctrl");
            assertEquals(List.of("49 0 PICKUP", "41 0 PICKUP", "49 1 PICKUP", "41 0 QUICK_MOVE", "49 1 QUICK_MOVE"),
                    clicks(printed));
        }
    }

    @Test
    void scalesButtonClicksSlotEight() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // The Scales button sends a click on slot 8.
            assertEquals(List.of("8 0 PICKUP"), clicks(host.run(OPEN, "click 587 30")));
        }
    }

    @Test
    void sustainHoldsPlayedKeysUntilItEnds() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // Holding SPACE over a tick turns sustain on, and each key played meanwhile adds to
            // the held count; releasing it drops the status back to the octave alone.
            assertTrue(texts(host.run(OPEN, "down SPACE", "tick", "press Z", "press X", "text"))
                    .contains("Octave 4  •  Sustain ON  •  2 held"));
            assertTrue(texts(host.run("up SPACE", "tick", "text")).contains("Octave 4"));
            // The S button toggles sustain without SPACE: one click turns it on, a second turns it
            // off.
            assertTrue(texts(host.run("click 464 30", "press Z", "text")).contains("Octave 4  •  Sustain ON  •  1 held"));
            assertTrue(texts(host.run("click 464 30", "text")).contains("Octave 4"));
        }
    }

    @Test
    void closingTheScreenClearsSustain() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // Sustain is turned on by both the S button and SPACE; after ESC and reopening, the
            // status must still show it off.
            host.run(OPEN, "click 464 30", "down SPACE", "tick", "press Z");
            assertTrue(texts(host.run("press ESCAPE", OPEN, "text")).contains("Octave 4"));
        }
    }

    @Test
    void selectorStepsThroughOffAndEverySong() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // The right arrow moves from Off to the first song, the left arrow goes back to Off,
            // and a second left wraps round to the last song.
            assertTrue(texts(host.run(OPEN, "click 604 66", "text")).contains("Mary Had a Little Lamb"));
            assertTrue(texts(host.run("click 36 66", "text")).contains("Song helper: Off"));
            assertTrue(texts(host.run("click 36 66", "text")).contains("Riverlight (Flowing Piano)"));
        }
    }

    @Test
    void songBrowserShowsCategoriesPagesAndPicksASong() throws Exception {
        Files.createDirectories(gameDir.resolve("config/instruments/songs/custom"));
        // Fifteen untitled custom sheets in a new category Zeta; with the ten built-ins and the
        // Off entry, All holds 26 entries over two pages.
        for (int index = 0; index < 15; index++) {
            Files.writeString(gameDir.resolve("config/instruments/songs/custom/tune" + index + ".sheet"),
                    "category: Zeta\nnotes: C4 D4");
        }
        try (StandInHost host = new StandInHost(gameDir)) {
            List<String> texts = texts(host.run(OPEN, "click 320 60", "text"));
            assertTrue(texts.containsAll(List.of("Children", "2", "Zeta", "15", "Page 1 of 2  •  26 entries")), texts.toString());
            assertTrue(texts.stream().anyMatch(text -> text.startsWith("Built-in  •  Children  •  110 BPM")));
            // RIGHT and PAGE_UP turn pages, and DOWN moves to the next category, Children, with
            // its 2 songs. Two UPs go back past All and wrap round to Zeta, and HOME returns to
            // All.
            assertTrue(texts(host.run("press RIGHT", "text")).contains("Page 2 of 2  •  26 entries"));
            assertTrue(texts(host.run("press PAGE_UP", "text")).contains("Page 1 of 2  •  26 entries"));
            assertTrue(texts(host.run("press DOWN", "text")).contains("Page 1 of 1  •  2 entries"));
            assertTrue(texts(host.run("press UP", "press UP", "text")).contains("Page 1 of 2  •  15 entries"));
            assertTrue(texts(host.run("press HOME", "text")).contains("Page 1 of 2  •  26 entries"));
            // A sheet written while the browser is open appears only once R reloads, raising All
            // to 27.
            Files.writeString(gameDir.resolve("config/instruments/songs/custom/new.sheet"), "notes: C4");
            assertTrue(texts(host.run("press R", "text")).contains("Page 1 of 2  •  27 entries"));
            texts = texts(host.run("press ESCAPE", "text"));
            assertTrue(texts.contains("Instruments: Piano") && texts.contains("Song helper: Off"));
            // Card 1, in column 1 and row 0, is Mary Had a Little Lamb, because card 0 is the Off
            // entry.
            assertTrue(texts(host.run("click 320 60", "click 505 123", "text")).contains("Mary Had a Little Lamb"));
        }
    }

    @Test
    void songHelperHighlightsTheNextKeyAndFollowsThePlayer() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            host.run(OPEN, "click 604 66");
            // Mary Had a Little Lamb starts on E4, key C.
            assertEquals(TARGET, host.pixel(140, 230));
            assertTrue(texts(host.run("press C", "text")).contains("1 / 26  •  110 BPM  •  Manual"));
            // After E4, the highlight moves to D4's key X at (90, 230).
            assertEquals(TARGET, host.pixel(90, 230));
            // Z is not the next note, so progress stays at 1 and the key flashes WRONG.
            assertTrue(texts(host.run("press Z", "text")).contains("1 / 26  •  110 BPM  •  Manual"));
            // The wrong flash lasts 300 ms; on a busy machine the shot can come later, so press again.
            assertEquals(WRONG, host.flashPixel(90, 230, WRONG, "press Z"));
            // The tune's remaining 25 notes, which with the first C make its 26 steps; the wrong Z
            // did not count.
            String[] rest = "X Z X C C C X X X C B B C X Z X C C C C X X C X Z".split(" ");
            List<String> presses = new ArrayList<>();
            for (String key : rest) {
                presses.add("press " + key);
            }
            presses.add("text");
            assertTrue(texts(host.run(presses.toArray(String[]::new)))
                    .contains("Complete! Open Songs to replay or choose another"));
        }
    }

    @Test
    void runwayShowsTheCuesWithARestAsRestOverItsDuration() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // Card 6, in column 0 and row 3 at (270, 207), is When the Saints Go Marching In.
            List<String> texts = texts(host.run(OPEN, "click 320 60", "click 270 207", "text"));
            assertTrue(texts.contains("When the Saints Go Marching In"));
            int now = texts.indexOf("NOW");
            // The runway shows NOW and then +1 to +4, each cue giving note, key and length; the
            // rest shows REST and its length but no key.
            assertEquals(List.of("NOW", "C4", "Z  1/4", "+1", "E4", "C  1/4", "+2", "F4", "V  1/4", "+3", "G4", "B  1",
                    "+4", "REST", "1/4"), texts.subList(now, now + 15));
        }
    }

    @Test
    void sheetViewDrawsTheStaff() throws Exception {
        try (StandInHost host = new StandInHost(gameDir)) {
            // Card 3 at (505, 151) picks Für Elise, and the view button at (515, 30) switches to
            // the sheet.
            List<String> texts = texts(host.run(OPEN, "click 320 60", "click 505 151", "click 515 30", "text"));
            assertTrue(texts.containsAll(List.of("Für Elise", "Sheet", "TREBLE", "#", "WAIT")), texts.toString());
            int first = texts.indexOf("TREBLE");
            // From TREBLE on, it keeps single-character texts and WAIT, skips the first match, and
            // expects the next eleven key labels and WAIT in note order.
            assertEquals(List.of("E", "3", "E", "3", "E", "M", "W", "Q", "N", "WAIT", "Z"),
                    texts.stream().skip(first).filter(text -> text.matches("[A-Z0-9]|WAIT")).skip(1).limit(11).toList());
            int heads = 0;
            // Counts pixels of the current-note colour around the first notes; more than 20 shows
            // that a note head was drawn.
            for (int x = 64; x < 98; x++) {
                for (int y = 90; y < 170; y++) {
                    heads += host.pixel(x, y) == 0xFF16734B ? 1 : 0;
                }
            }
            assertTrue(heads > 20, "current note drawn: " + heads);
        }
    }
}
