/*
 * Immutable song data. A sheet holds a title, category, tempo, ordered steps, and the file name
 * and source it came from. Each step is a chord of notes plus a duration in beats, and each note
 * pairs a name with a GUI slot and key label. Compact constructors normalise input: blank text
 * gets a default, numbers are clamped and lists are copied.
 */
package net.normetia.instruments.client;

import java.util.List;

public record SongSheet(String title, String category, int tempo, List<SongStep> steps, String fileName, Source source) {
    public SongSheet {
        title = title == null || title.isBlank() ? "Untitled" : title.trim();
        category = category == null || category.isBlank() ? "Other" : category.trim();
        // Out-of-range tempos are pinned, e.g. 300 becomes 240.
        tempo = Math.clamp(tempo, 40, 240);
        // List.copyOf rejects a null list or null elements with NullPointerException.
        steps = List.copyOf(steps);
        fileName = fileName == null || fileName.isBlank() ? "untitled.sheet" : fileName.trim();
        source = source == null ? Source.CUSTOM : source;
    }

    public enum Source {
        BUILT_IN("Built-in"),
        OVERRIDE("Override"),
        CUSTOM("Custom");

        private final String label;

        Source(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public record SongStep(List<SongNote> notes, double beats) {
        public SongStep {
            // Durations are pinned between an eighth of a beat and eight beats, e.g. 10 becomes 8.
            beats = Math.clamp(beats, 0.125D, 8.0D);
            notes = notes == null ? List.of() : List.copyOf(notes);
        }

        public boolean isRest() {
            return notes.isEmpty();
        }

        public int firstSlot() {
            // -1 marks a rest, which has no note to take a slot from.
            return notes.isEmpty() ? -1 : notes.get(0).slot();
        }

        public int[] slots() {
            return notes.stream().mapToInt(SongNote::slot).toArray();
        }
    }

    public record SongNote(String name, int slot, String keyLabel) {
    }
}
