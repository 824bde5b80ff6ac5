/*
 * Turns any container screen titled "Instruments:…" with at least 54 slots into a playable
 * two-octave piano. Mapped key presses and clicks on the drawn keys become container clicks on
 * fixed slot indices through the client game mode. Each click is reported to SongLibrary as a
 * played note, highlighted for 130 ms, and remembered while sustain is on. Rendering draws a
 * toolbar, a song selector, either a cue runway or a treble staff, and the keyboard, then cancels
 * the vanilla draw. Click hit tests and drawing both take their geometry from instruments$layout
 * and instruments$browserLayout, so the two always agree.
 */
package net.normetia.instruments.client.mixin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.normetia.instruments.client.InstrumentKeyMap;
import net.normetia.instruments.client.SongLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every injected hook first calls instruments$isInstrumentScreen and returns at once for other
 * screens, so ordinary container screens keep their vanilla behaviour.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class InstrumentContainerScreenMixin {
	/**
	 * Container slot indices of the 14 white keys, from left to right; index i pairs with
	 * WHITE_NOTES[i]. The mouse handler indexes this array by the clicked column.
	 */
	@Unique
	private static final int[] WHITE_SLOTS = {49, 50, 51, 52, 46, 47, 48, 22, 23, 24, 25, 19, 20, 21};

	@Unique
	private static final String[] WHITE_NOTES = {
			"C", "D", "E", "F", "G", "A", "B", "C", "D", "E", "F", "G", "A", "B"
	};

	/**
	 * Slot indices of the 10 black keys, paired by index with BLACK_NOTES and with
	 * BLACK_AFTER_WHITE for horizontal placement.
	 */
	@Unique
	private static final int[] BLACK_SLOTS = {41, 42, 37, 38, 39, 14, 15, 10, 11, 12};

	@Unique
	private static final String[] BLACK_NOTES = {
			"C#", "D#", "F#", "G#", "A#", "C#", "D#", "F#", "G#", "A#"
	};

	/**
	 * For each black key, this is the index of the white key it follows; instruments$blackKeyX
	 * centres the black key on that white key's right edge. Example: index 2 (F#) maps to white 3
	 * (F), so x = keyboardX + 4 * whiteWidth - blackWidth / 2.
	 */
	@Unique
	private static final int[] BLACK_AFTER_WHITE = {0, 1, 3, 4, 5, 7, 8, 10, 11, 12};

	/**
	 * Card height shared by the browser hit test and its drawing; with rowStep 28 it leaves a 4 px
	 * gap between rows.
	 */
	@Unique
	private static final int BROWSER_CARD_HEIGHT = 24;

	/**
	 * Supplies the slot count used for bounds checks and the containerId sent with every click.
	 */
	@Shadow
	@Final
	protected AbstractContainerMenu menu;

	/**
	 * Maps a slot to the System.currentTimeMillis time at which its press highlight ends. It is
	 * created on the first click and pruned lazily by instruments$isActive.
	 */
	@Unique
	private Map<Integer, Long> instruments$activeSlots;

	/**
	 * While true, keys and clicks below the song selector drive the browser instead of the piano,
	 * and the keyboard is not drawn.
	 */
	@Unique
	private boolean instruments$songBrowserOpen;

	/**
	 * Index into SongLibrary.categories(). It can go stale after a reload, so readers clamp it
	 * through instruments$currentSongCategory.
	 */
	@Unique
	private int instruments$songCategoryIndex;

	/**
	 * Zero-based browser page, wrapped or clamped against the page count of the current category.
	 */
	@Unique
	private int instruments$songPage;

	/**
	 * Static, so the sheet or runway choice carries over when the screen is closed and reopened.
	 */
	@Unique
	private static boolean instruments$sheetMode;

	/**
	 * Static set of note slots played while sustain was active. It is cleared when sustain turns
	 * off through the toggle button or the tick edge check, and when an instrument screen is
	 * removed.
	 */
	@Unique
	private static final Set<Integer> instruments$sustainedSlots = new HashSet<>();

	/**
	 * Sustain state seen on the previous tick, used to detect the on-to-off transition.
	 */
	@Unique
	private static boolean instruments$sustainWasActive = false;

	/**
	 * Runs before vanilla key handling. Setting a return value cancels the vanilla handler, so a
	 * consumed key never reaches the default container behaviour.
	 */
	@Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
	private void instruments$playKey(KeyEvent event, CallbackInfoReturnable<Boolean> callback) {
		if (!instruments$isInstrumentScreen()) {
			return;
		}

		// With the browser open, every key is consumed, even unhandled ones. Escape closes only
		// the browser, not the screen.
		if (instruments$songBrowserOpen) {
			if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
				instruments$songBrowserOpen = false;
			} else if (event.key() == GLFW.GLFW_KEY_UP) {
				instruments$changeBrowserCategory(-1);
			} else if (event.key() == GLFW.GLFW_KEY_DOWN) {
				instruments$changeBrowserCategory(1);
			} else if (event.key() == GLFW.GLFW_KEY_LEFT || event.key() == GLFW.GLFW_KEY_PAGE_UP) {
				instruments$changeBrowserPage(-1);
			} else if (event.key() == GLFW.GLFW_KEY_RIGHT || event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
				instruments$changeBrowserPage(1);
			} else if (event.key() == GLFW.GLFW_KEY_HOME) {
				// Home jumps back to the first category and its first page.
				instruments$songCategoryIndex = 0;
				instruments$songPage = 0;
			} else if (event.key() == GLFW.GLFW_KEY_R) {
				// The category list can change on reload, so the index is re-synced to the current
				// song's category.
				SongLibrary.reload();
				instruments$syncBrowserCategory();
			}
			callback.setReturnValue(true);
			return;
		}

		// A negative result means the key is unmapped. Unmapped or out-of-range keys fall through
		// to vanilla handling because no return value is set.
		int slot = InstrumentKeyMap.slotForKey(event.key());
		if (slot < 0 || slot >= menu.slots.size()) {
			return;
		}

		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.gameMode == null) {
			return;
		}

		// No modifier gives a plain left-button PICKUP. Shift gives a left-button QUICK_MOVE and
		// Ctrl a right-button QUICK_MOVE; Shift wins when both are held. The footer text labels
		// these as minor and major chords.
		ContainerInput clickType = ContainerInput.PICKUP;
		int mouseButton = GLFW.GLFW_MOUSE_BUTTON_LEFT;
		if ((event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0) {
			clickType = ContainerInput.QUICK_MOVE;
		} else if ((event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0) {
			clickType = ContainerInput.QUICK_MOVE;
			mouseButton = GLFW.GLFW_MOUSE_BUTTON_RIGHT;
		}

		instruments$clickSlot(slot, mouseButton, clickType);
		callback.setReturnValue(true);
	}

	/**
	 * Hit tests run in priority order: Scales, sustain toggle, view toggle, song selector, browser
	 * overlay, previous/next, black keys, white keys. Any click that matches nothing is still
	 * consumed at the end, so vanilla slot clicks never happen on this screen.
	 */
	@Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
	private void instruments$clickCustomUi(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> callback) {
		if (!instruments$isInstrumentScreen()) {
			return;
		}

		UiLayout layout = instruments$layout((AbstractContainerScreen<?>) (Object) this);
		int panelX = layout.panelX();
		int panelY = layout.panelY();
		int panelRight = layout.panelRight();

		// The Scales button sends a plain left PICKUP on slot 8.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && instruments$inside(event.x(), event.y(), panelRight - 78, panelY + 14, 62, 22)) {
			instruments$clickSlot(8, GLFW.GLFW_MOUSE_BUTTON_LEFT, ContainerInput.PICKUP);
			callback.setReturnValue(true);
			return;
		}

		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && instruments$inside(event.x(), event.y(), panelRight - 180, panelY + 14, 20, 22)) {
			InstrumentKeyMap.toggleSustainLatch();
			// Turning sustain off with the latch drops held slots immediately rather than waiting
			// for the tick edge check.
			if (!InstrumentKeyMap.isSustainActive()) {
				instruments$sustainedSlots.clear();
			}
			callback.setReturnValue(true);
			return;
		}

		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && instruments$inside(event.x(), event.y(), panelRight - 154, panelY + 14, 70, 22)) {
			instruments$sheetMode = !instruments$sheetMode;
			callback.setReturnValue(true);
			return;
		}

		// These selector coordinates must stay identical to the ones in
		// instruments$renderCustomUi, which draws the same buttons.
		int previousButtonX = panelX + 16;
		int songButtonX = panelX + 48;
		int songButtonWidth = Math.max(20, layout.panelWidth() - 96);
		int nextButtonX = panelRight - 44;
		// Opening the browser reloads the library and jumps to the current song's category;
		// closing it only flips the flag.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && instruments$inside(event.x(), event.y(), songButtonX, panelY + 49, songButtonWidth, 22)) {
			instruments$songBrowserOpen = !instruments$songBrowserOpen;
			if (instruments$songBrowserOpen) {
				SongLibrary.reload();
				instruments$syncBrowserCategory();
			}
			callback.setReturnValue(true);
			return;
		}

		// While the browser is open, the previous/next buttons and the piano cannot be clicked;
		// every remaining click goes to the browser.
		if (instruments$songBrowserOpen) {
			instruments$clickSongBrowser(event, layout);
			callback.setReturnValue(true);
			return;
		}

		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && instruments$inside(event.x(), event.y(), previousButtonX, panelY + 49, 28, 22)) {
			SongLibrary.cycle(-1);
			callback.setReturnValue(true);
			return;
		}

		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && instruments$inside(event.x(), event.y(), nextButtonX, panelY + 49, 28, 22)) {
			SongLibrary.cycle(1);
			callback.setReturnValue(true);
			return;
		}

		// Black keys are tested first, and only within their vertical band, because they are drawn
		// over the upper part of the white keys and must win there.
		if (event.y() >= layout.keyboardY() && event.y() < layout.keyboardY() + layout.blackHeight()) {
			for (int index = 0; index < BLACK_SLOTS.length; index++) {
				int x = instruments$blackKeyX(layout, index);
				if (instruments$inside(event.x(), event.y(), x, layout.keyboardY(), layout.blackWidth(), layout.blackHeight())) {
					instruments$clickWithModifiers(BLACK_SLOTS[index], event.button(), event.modifiers());
					callback.setReturnValue(true);
					return;
				}
			}
		}

		// The column comes from integer division: with whiteWidth 31, a click 70 px right of
		// keyboardX gives white index 2. The rectangle test keeps the index within 0..13.
		if (instruments$inside(event.x(), event.y(), layout.keyboardX(), layout.keyboardY(), WHITE_SLOTS.length * layout.whiteWidth(), layout.whiteHeight())) {
			int white = (int) ((event.x() - layout.keyboardX()) / layout.whiteWidth());
			instruments$clickWithModifiers(WHITE_SLOTS[white], event.button(), event.modifiers());
		}
		callback.setReturnValue(true);
	}

	/**
	 * Replaces the whole screen render. Both exit paths cancel the callback, so vanilla slots and
	 * items are never drawn on an instrument screen.
	 */
	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void instruments$renderCustomUi(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
		if (!instruments$isInstrumentScreen()) {
			return;
		}

		boolean sustainActive = InstrumentKeyMap.isSustainActive();

		AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
		Minecraft client = Minecraft.getInstance();
		UiLayout layout = instruments$layout(screen);
		int panelX = layout.panelX();
		int panelY = layout.panelY();
		int panelRight = layout.panelRight();

		// Draws a full-screen dim, then the panel body, its top accent strip, and a dark bar just
		// above the keyboard.
		graphics.fill(0, 0, screen.width, screen.height, 0xD0101218);
		graphics.fill(panelX, panelY, panelRight, layout.panelBottom(), 0xF01C202B);
		graphics.fill(panelX, panelY, panelRight, panelY + 4, 0xFF6FC6D9);
		graphics.fill(panelX + 12, layout.keyboardY() - 8, panelRight - 12, layout.keyboardY() - 3, 0xFF11141B);

		// Wide panels get a centred title and an Escape hint. Narrow ones get a truncated title at
		// the top left, budgeted at about 6 px per character: a width of 300 gives (300 - 190) / 6
		// = 18 characters.
		if (layout.panelWidth() >= 460) {
			graphics.centeredText(client.font, screen.getTitle(), screen.width / 2, panelY + 17, 0xFFFFFFFF);
			graphics.text(client.font, "ESC  Close", panelX + 18, panelY + 21, 0xFF8290A3);
		} else {
			graphics.text(client.font, instruments$truncate(screen.getTitle().getString(), Math.max(10, (layout.panelWidth() - 190) / 6)), panelX + 12, panelY + 6, 0xFFFFFFFF);
		}
		String headerHint = instruments$songBrowserOpen
				? SongLibrary.songCount() + " songs  •  ↑↓ categories  •  ←→ pages  •  R reload"
				: (instruments$sheetMode ? "Sheet view" : "Runway view") + "  •  Play the labeled keys or click the piano";
		graphics.centeredText(client.font, instruments$truncate(headerHint, Math.max(18, layout.panelWidth() / 6)), screen.width / 2, panelY + 36, 0xFFB8C5D6);

		// The toolbar button rectangles must match the hit tests in instruments$clickCustomUi
		// exactly; changing one requires changing both.
		boolean sustainHovered = instruments$inside(mouseX, mouseY, panelRight - 180, panelY + 14, 20, 22);
		int sustainColor = sustainActive
				? (sustainHovered ? 0xFF4C8E9D : 0xFF5DAF5D)
				: (sustainHovered ? 0xFF4C8E9D : 0xFF344C58);
		graphics.fill(panelRight - 180, panelY + 14, panelRight - 160, panelY + 36, sustainColor);
		graphics.centeredText(client.font, "S", panelRight - 170, panelY + 21, sustainActive ? 0xFFDDFFDD : 0xFFFFFFFF);

		boolean viewHovered = instruments$inside(mouseX, mouseY, panelRight - 154, panelY + 14, 70, 22);
		graphics.fill(panelRight - 154, panelY + 14, panelRight - 84, panelY + 36, viewHovered ? 0xFF4C8E9D : (instruments$sheetMode ? 0xFF6B5930 : 0xFF344C58));
		graphics.centeredText(client.font, instruments$sheetMode ? "Sheet" : "Runway", panelRight - 119, panelY + 21, 0xFFFFFFFF);

		boolean scalesHovered = instruments$inside(mouseX, mouseY, panelRight - 78, panelY + 14, 62, 22);
		graphics.fill(panelRight - 78, panelY + 14, panelRight - 16, panelY + 36, scalesHovered ? 0xFF4C8E9D : 0xFF344C58);
		graphics.centeredText(client.font, "Scales", panelRight - 47, panelY + 21, 0xFFFFFFFF);

		int previousButtonX = panelX + 16;
		int songButtonX = panelX + 48;
		int songButtonWidth = Math.max(20, layout.panelWidth() - 96);
		int nextButtonX = panelRight - 44;
		boolean previousHovered = instruments$inside(mouseX, mouseY, previousButtonX, panelY + 49, 28, 22);
		boolean songHovered = instruments$inside(mouseX, mouseY, songButtonX, panelY + 49, songButtonWidth, 22);
		boolean nextHovered = instruments$inside(mouseX, mouseY, nextButtonX, panelY + 49, 28, 22);
		graphics.fill(previousButtonX, panelY + 49, previousButtonX + 28, panelY + 71, previousHovered ? 0xFF4C8E9D : 0xFF344C58);
		graphics.fill(songButtonX, panelY + 49, songButtonX + songButtonWidth, panelY + 71, songHovered ? 0xFF3F5966 : 0xFF293640);
		graphics.fill(nextButtonX, panelY + 49, nextButtonX + 28, panelY + 71, nextHovered ? 0xFF4C8E9D : 0xFF344C58);
		graphics.centeredText(client.font, "<", previousButtonX + 14, panelY + 56, 0xFFFFFFFF);
		graphics.centeredText(client.font, instruments$truncate(SongLibrary.selectorText(), Math.max(4, songButtonWidth / 6)), songButtonX + songButtonWidth / 2, panelY + 56, 0xFFFFFFFF);
		graphics.centeredText(client.font, ">", nextButtonX + 14, panelY + 56, 0xFFFFFFFF);

		// The browser covers the instruction area and the keyboard, so neither is drawn while it
		// is open.
		if (instruments$songBrowserOpen) {
			instruments$renderSongBrowser(graphics, client, mouseX, mouseY, layout);
			callback.cancel();
			return;
		}

		if (instruments$sheetMode) {
			instruments$renderSheet(graphics, client, layout);
		} else {
			instruments$renderInstructionRunway(graphics, client, layout);
		}

		int[] targetSlots = SongLibrary.targetSlots();

		for (int i = 0; i < WHITE_SLOTS.length; i++) {
			int x = layout.keyboardX() + i * layout.whiteWidth();
			boolean active = instruments$isActive(WHITE_SLOTS[i]);
			boolean sustained = sustainActive && instruments$sustainedSlots.contains(WHITE_SLOTS[i]);
			boolean target = instruments$slotInArray(WHITE_SLOTS[i], targetSlots);
			boolean hovered = instruments$inside(mouseX, mouseY, x, layout.keyboardY(), layout.whiteWidth() - 1, layout.whiteHeight());
			// Colour priority runs from a just-pressed key, to a sustained key, to a target key
			// (tinted differently when SongLibrary reports a wrong note), to a hovered key, to the
			// default.
			int color = active ? 0xFFFFD166
					: sustained ? 0xFF88CC88
					: target ? (SongLibrary.isWrong() ? 0xFFFFA3A3 : 0xFFA8F0C6)
					: hovered ? 0xFFE4F4F7
					: 0xFFF4F4F4;
			// Each key is drawn 1 px narrower than its step, leaving a visible seam between
			// neighbours; the next fill adds a 2 px strip at the bottom.
			graphics.fill(x, layout.keyboardY(), x + layout.whiteWidth() - 1, layout.keyboardY() + layout.whiteHeight(), color);
			graphics.fill(x, layout.keyboardY() + layout.whiteHeight() - 2, x + layout.whiteWidth() - 1, layout.keyboardY() + layout.whiteHeight(), 0xFF30333A);
			graphics.centeredText(client.font, WHITE_NOTES[i], x + layout.whiteWidth() / 2, layout.keyboardY() + layout.whiteHeight() - 26, 0xFF202329);
			graphics.centeredText(client.font, InstrumentKeyMap.displayLabelForSlot(WHITE_SLOTS[i]), x + layout.whiteWidth() / 2, layout.keyboardY() + layout.whiteHeight() - 13, 0xFF52606C);
		}

		// Black keys are drawn after the white ones so they overlap them, matching the click
		// priority.
		for (int i = 0; i < BLACK_SLOTS.length; i++) {
			int x = instruments$blackKeyX(layout, i);
			boolean active = instruments$isActive(BLACK_SLOTS[i]);
			boolean sustained = sustainActive && instruments$sustainedSlots.contains(BLACK_SLOTS[i]);
			boolean target = instruments$slotInArray(BLACK_SLOTS[i], targetSlots);
			boolean hovered = instruments$inside(mouseX, mouseY, x, layout.keyboardY(), layout.blackWidth(), layout.blackHeight());
			int color = active ? 0xFFE3A82B
					: sustained ? 0xFF669966
					: target ? (SongLibrary.isWrong() ? 0xFF9E3E48 : 0xFF348C62)
					: hovered ? 0xFF314F5B
					: 0xFF171A20;
			graphics.fill(x, layout.keyboardY(), x + layout.blackWidth(), layout.keyboardY() + layout.blackHeight(), color);
			graphics.centeredText(client.font, BLACK_NOTES[i], x + layout.blackWidth() / 2, layout.keyboardY() + layout.blackHeight() - 27, 0xFFDDE4EA);
			graphics.centeredText(client.font, InstrumentKeyMap.displayLabelForSlot(BLACK_SLOTS[i]), x + layout.blackWidth() / 2, layout.keyboardY() + layout.blackHeight() - 14, 0xFFFFFFFF);
		}

		// Shows octave 4 when the offset is zero and 5 for any other offset.
		int octaveDisplay = InstrumentKeyMap.getOctaveOffset() == 0 ? 4 : 5;
		String status = "Octave " + octaveDisplay + (sustainActive ? "  •  Sustain ON" : "") +
				(instruments$sustainedSlots.size() > 0 ? "  •  " + instruments$sustainedSlots.size() + " held" : "");
		if (!layout.compact()) {
			graphics.centeredText(client.font, "Shift: minor chord  •  Ctrl: major chord  •  Server-audible", screen.width / 2, layout.panelBottom() - 46, 0xFF75D5E8);
		}
		// Compact panels drop the modifier hint line and move the two status lines lower.
		graphics.centeredText(client.font, status, screen.width / 2, layout.panelBottom() - (layout.compact() ? 25 : 31), sustainActive ? 0xFF88DD88 : 0xFF8290A3);
		graphics.centeredText(client.font, SongLibrary.progressText(), screen.width / 2, layout.panelBottom() - (layout.compact() ? 12 : 16), 0xFF8290A3);
		callback.cancel();
	}

	/**
	 * Runs after each container tick. It clears held slots on the tick where sustain goes from on
	 * to off, however it was released. Both values are static, so this edge is shared by all
	 * instrument screens.
	 */
	@Inject(method = "containerTick", at = @At("TAIL"))
	private void instruments$clearSustainOnRelease(CallbackInfo callback) {
		if (!instruments$isInstrumentScreen()) {
			return;
		}
		boolean sustainNow = InstrumentKeyMap.isSustainActive();
		if (instruments$sustainWasActive && !sustainNow) {
			instruments$sustainedSlots.clear();
		}
		instruments$sustainWasActive = sustainNow;
	}

	/**
	 * On close, stops autoplay, clears held slots and clears sustain, so no playing state carries
	 * over to the next screen.
	 */
	@Inject(method = "removed", at = @At("HEAD"))
	private void instruments$stopAutoplayWhenClosed(CallbackInfo callback) {
		if (instruments$isInstrumentScreen()) {
			SongLibrary.stopAutoplay();
			instruments$sustainedSlots.clear();
			InstrumentKeyMap.clearSustain();
		}
	}

	/**
	 * The mouse counterpart of the key modifier logic. The requested button is kept as right or
	 * otherwise left, and Shift keeps it with QUICK_MOVE. Ctrl forces a right-button QUICK_MOVE,
	 * so a Shift-right-click and a Ctrl-click send the same input.
	 */
	@Unique
	private void instruments$clickWithModifiers(int slot, int requestedButton, int modifiers) {
		ContainerInput clickType = ContainerInput.PICKUP;
		int mouseButton = requestedButton == GLFW.GLFW_MOUSE_BUTTON_RIGHT
				? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
		if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
			clickType = ContainerInput.QUICK_MOVE;
		} else if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
			clickType = ContainerInput.QUICK_MOVE;
			mouseButton = GLFW.GLFW_MOUSE_BUTTON_RIGHT;
		}
		instruments$clickSlot(slot, mouseButton, clickType);
	}

	@Unique
	private void instruments$clickSlot(int slot, int mouseButton, ContainerInput clickType) {
		instruments$clickSlot(slot, mouseButton, clickType, true);
	}

	/**
	 * Does nothing without a player or game mode, or for an out-of-range slot. Only slots that
	 * have a key label count as notes for the trainer and the sustain set. With updateTrainer
	 * false the slot is neither reported nor held, but every click still gets its 130 ms
	 * highlight.
	 */
	@Unique
	private void instruments$clickSlot(int slot, int mouseButton, ContainerInput clickType, boolean updateTrainer) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.gameMode == null || slot < 0 || slot >= menu.slots.size()) {
			return;
		}
		client.gameMode.handleContainerInput(menu.containerId, slot, mouseButton, clickType, client.player);
		if (InstrumentKeyMap.keyLabelForSlot(slot) != null) {
			if (updateTrainer) {
				SongLibrary.acceptPlayedSlot(slot);
			}
			if (updateTrainer && InstrumentKeyMap.isSustainActive()) {
				instruments$sustainedSlots.add(slot);
			}
		}
		instruments$activeSlots().put(slot, System.currentTimeMillis() + 130L);
	}

	/**
	 * Expired entries are removed only when read, so a slot never queried again stays in the map.
	 */
	@Unique
	private boolean instruments$isActive(int slot) {
		if (instruments$activeSlots == null) {
			return false;
		}
		Long activeUntil = instruments$activeSlots.get(slot);
		if (activeUntil == null) {
			return false;
		}
		if (System.currentTimeMillis() >= activeUntil) {
			instruments$activeSlots.remove(slot);
			return false;
		}
		return true;
	}

	@Unique
	private Map<Integer, Long> instruments$activeSlots() {
		if (instruments$activeSlots == null) {
			instruments$activeSlots = new HashMap<>();
		}
		return instruments$activeSlots;
	}


	/**
	 * Capacity allows one cue per 72 px, clamped to 5..12. The first cue is wider, and the rest
	 * share the remaining width. Example: panelWidth 600 gives available 576 and capacity 8.
	 * currentWidth is clamp(115, 90, 140) = 115 and futureWidth is max(48, (576 - 115 - 28) / 7) =
	 * 61, for a total of 570 px.
	 */
	@Unique
	private void instruments$renderInstructionRunway(GuiGraphicsExtractor graphics, Minecraft client, UiLayout layout) {
		int capacity = Math.clamp((layout.panelWidth() - 24) / 72, 5, 12);
		List<SongLibrary.InstructionCue> cues = SongLibrary.instructionCues(capacity);
		int top = layout.instructionTop();
		// Keeps the box at least 32 px tall even when the keyboard pushes instructionBottom up to
		// or above instructionTop.
		int bottom = Math.max(top + 32, layout.instructionBottom());
		if (cues.isEmpty()) {
			graphics.fill(layout.panelX() + 12, top, layout.panelRight() - 12, bottom, 0xFF232B35);
			graphics.centeredText(client.font, SongLibrary.instructionMessage(), layout.panelX() + layout.panelWidth() / 2, top + ((bottom - top) / 2) - 4, 0xFFB8C5D6);
			return;
		}

		int gap = 4;
		int available = layout.panelWidth() - 24;
		int currentWidth = Math.clamp(available / 5, 90, 140);
		// Capacity is at least 5, so dividing by capacity - 1 never divides by zero.
		int futureWidth = Math.max(48, (available - currentWidth - gap * (capacity - 1)) / (capacity - 1));
		int x = layout.panelX() + 12;
		for (int index = 0; index < cues.size(); index++) {
			SongLibrary.InstructionCue cue = cues.get(index);
			int width = index == 0 ? currentWidth : futureWidth;
			int color = index == 0
					? (SongLibrary.isWrong() ? 0xFF8F3944 : cue.rest() ? 0xFF8C6B2F : 0xFF2E6D58)
					: (cue.rest() ? 0xFF4A4332 : 0xFF293640);
			graphics.fill(x, top, x + width, bottom, color);
			graphics.fill(x, top, x + width, top + 3, index == 0 ? 0xFF75D5E8 : 0xFF3F5966);
			// The first cue is labelled NOW, or WAIT for a rest; later cues show their offset as
			// +1, +2 and so on.
			graphics.centeredText(client.font, index == 0 ? (cue.rest() ? "WAIT" : "NOW") : "+" + index, x + width / 2, top + 7, index == 0 ? 0xFFFFFFFF : 0xFF8290A3);
			graphics.centeredText(client.font, instruments$truncate(cue.noteText(), index == 0 ? 15 : 10), x + width / 2, top + Math.max(20, (bottom - top) / 2 - 4), 0xFFFFFFFF);
			// Rests show only their duration; notes show the key label followed by the duration.
			String detail = cue.rest() ? cue.durationText() : cue.keyText() + "  " + cue.durationText();
			graphics.centeredText(client.font, instruments$truncate(detail, index == 0 ? 15 : 10), x + width / 2, bottom - 14, index == 0 ? 0xFFDDF7EE : 0xFFB8C5D6);
			x += width + gap;
		}
	}

	/**
	 * The staff runs from panelX + 58 to panelRight - 14, with one cue per 34 px clamped to 6..40
	 * cues. The drawn notes follow standard treble notation, with E4 on the bottom line.
	 */
	@Unique
	private void instruments$renderSheet(GuiGraphicsExtractor graphics, Minecraft client, UiLayout layout) {
		int top = layout.instructionTop();
		int bottom = Math.max(top + 36, layout.instructionBottom());
		int staffStartX = layout.panelX() + 58;
		int staffEndX = layout.panelRight() - 14;
		int capacity = Math.clamp((staffEndX - staffStartX) / 34, 6, 40);
		List<SongLibrary.SheetCue> cues = SongLibrary.sheetCues(capacity);

		graphics.fill(layout.panelX() + 12, top, layout.panelRight() - 12, bottom, 0xFFF1E9D4);
		graphics.fill(layout.panelX() + 12, top, layout.panelRight() - 12, top + 3, 0xFFC5A96A);
		if (cues.isEmpty()) {
			graphics.centeredText(client.font, SongLibrary.instructionMessage(), layout.panelX() + layout.panelWidth() / 2, top + ((bottom - top) / 2) - 4, 0xFF40382C);
			return;
		}

		// The line gap fits five lines into the box, clamped to 4..24 px, and the staff is centred
		// vertically. Example: a 100 px box gives lineGap clamp(76 / 6) = 12. staffTopY is then
		// top + max(14, 52 / 2 - 2) = top + 24, and staffBottomY is top + 72.
		int lineGap = Math.clamp((bottom - top - 24) / 6, 4, 24);
		int staffTopY = top + Math.max(14, (bottom - top - lineGap * 4) / 2 - 2);
		int staffBottomY = staffTopY + lineGap * 4;
		// Slots are at least 30 px wide; the first one gets a translucent highlight for the
		// current cue.
		int slotWidth = Math.max(30, (staffEndX - staffStartX) / capacity);

		graphics.text(client.font, "TREBLE", layout.panelX() + 18, top + 7, 0xFF655A48);
		graphics.centeredText(client.font, "G", layout.panelX() + 38, staffTopY + lineGap, 0xFF29251F);
		if (!cues.isEmpty()) {
			int currentColor = SongLibrary.isWrong() ? 0x408F3944 : cues.get(0).rest() ? 0x408C6B2F : 0x402E8A63;
			graphics.fill(staffStartX, top + 4, staffStartX + slotWidth, bottom - 3, currentColor);
		}
		for (int line = 0; line < 5; line++) {
			int y = staffTopY + line * lineGap;
			graphics.fill(layout.panelX() + 34, y, staffEndX, y + 1, 0xFF40382C);
		}

		for (int index = 0; index < cues.size(); index++) {
			SongLibrary.SheetCue cue = cues.get(index);
			int x = staffStartX + index * slotWidth + slotWidth / 2;
			int noteColor = index == 0
					? (SongLibrary.isWrong() ? 0xFF9E3E48 : 0xFF16734B)
					: 0xFF29251F;
			double baseBeats = instruments$baseNoteBeats(cue.beats());
			boolean dotted = instruments$isDottedRhythm(cue.beats());

			if (cue.rest()) {
				instruments$renderRest(graphics, x, staffTopY, lineGap, baseBeats, dotted, noteColor);
			} else {
				int highestY = Integer.MAX_VALUE;
				int lowestY = Integer.MIN_VALUE;
				for (String noteName : cue.noteNames()) {
					int diatonic = instruments$diatonicFromE4(noteName);
					// Each diatonic step is half a line gap. G4 gives diatonic 2, one line gap
					// above the bottom line. F5 gives 8, which lands on the top line.
					int noteY = staffBottomY - diatonic * lineGap / 2;
					highestY = Math.min(highestY, noteY);
					lowestY = Math.max(lowestY, noteY);
					// A single ledger line is drawn at the C4 position for notes at diatonic -2 or
					// lower, and at the A5 position for notes at diatonic 10 or higher, however
					// far out the note is.
					if (diatonic <= -2) {
						graphics.fill(x - 7, staffBottomY + lineGap, x + 8, staffBottomY + lineGap + 1, 0xFF40382C);
					}
					if (diatonic >= 10) {
						graphics.fill(x - 7, staffTopY - lineGap, x + 8, staffTopY - lineGap + 1, 0xFF40382C);
					}
					// A '#' or a lowercase 'b' anywhere in the name adds an accidental. The head's
					// vertical position ignores it, because instruments$diatonicFromE4 reads only
					// the letter and the last digit.
					if (noteName.contains("#")) {
						graphics.text(client.font, "#", x - 12, noteY - 4, 0xFF40382C);
					} else if (noteName.contains("b")) {
						graphics.text(client.font, "b", x - 11, noteY - 4, 0xFF40382C);
					}
					// Heads are hollow for a base length of two beats or more, that is, half and
					// whole notes.
					instruments$renderNoteHead(graphics, x, noteY, baseBeats >= 2.0, noteColor);
					if (dotted) {
						graphics.fill(x + 7, noteY - 1, x + 9, noteY + 1, noteColor);
					}
				}

				// Stems are drawn only for notes shorter than four beats. If the chord's vertical
				// midpoint is above the middle line, the stem goes down on the left; otherwise it
				// goes up on the right. Either way it extends two line gaps past the farthest
				// head. Base lengths up to 0.25 get two flags and up to 0.5 get one.
				if (baseBeats < 4.0 && highestY != Integer.MAX_VALUE) {
					boolean stemDown = (highestY + lowestY) / 2 < staffTopY + lineGap * 2;
					int stemX = stemDown ? x - 4 : x + 4;
					int stemStartY = stemDown ? highestY : lowestY;
					int stemEndY = stemDown ? lowestY + lineGap * 2 : highestY - lineGap * 2;
					graphics.fill(stemX, Math.min(stemStartY, stemEndY), stemX + 1, Math.max(stemStartY, stemEndY), noteColor);
					int flagCount = baseBeats <= 0.25 ? 2 : baseBeats <= 0.5 ? 1 : 0;
					instruments$renderFlags(graphics, stemX, stemEndY, stemDown, flagCount, noteColor);
				}
			}
			String caption = cue.rest() ? "WAIT" : cue.keyText();
			graphics.centeredText(client.font, instruments$truncate(caption, Math.max(3, slotWidth / 6)), x, bottom - 12, index == 0 ? 0xFF16734B : 0xFF655A48);
		}
	}

	/**
	 * Two overlapping rectangles approximate an oval. A hollow head punches out its centre with
	 * the staff background colour.
	 */
	@Unique
	private static void instruments$renderNoteHead(GuiGraphicsExtractor graphics, int x, int y, boolean hollow, int color) {
		graphics.fill(x - 4, y - 1, x + 5, y + 2, color);
		graphics.fill(x - 3, y - 2, x + 4, y + 3, color);
		if (hollow) {
			graphics.fill(x - 2, y - 1, x + 3, y + 2, 0xFFF1E9D4);
		}
	}

	/**
	 * Flags point right on up-stems and left on down-stems. Each further flag sits 4 px back
	 * toward the note head.
	 */
	@Unique
	private static void instruments$renderFlags(GuiGraphicsExtractor graphics, int stemX, int stemEndY, boolean stemDown, int flagCount, int color) {
		int direction = stemDown ? -1 : 1;
		int flagEndX = stemX + direction * 6;
		for (int flag = 0; flag < flagCount; flag++) {
			int y = stemEndY + (stemDown ? -flag * 4 : flag * 4);
			graphics.fill(Math.min(stemX, flagEndX), y, Math.max(stemX, flagEndX), y + 2, color);
		}
	}

	/**
	 * The rest shape is chosen by base length. Four or more beats draws a block hanging from the
	 * second line, two or more a block on the middle line, and one or more a four-part zigzag.
	 * Anything shorter draws a stem with one or two flags.
	 */
	@Unique
	private static void instruments$renderRest(GuiGraphicsExtractor graphics, int x, int staffTopY, int lineGap, double baseBeats, boolean dotted, int color) {
		int middleY = staffTopY + lineGap * 2;
		if (baseBeats >= 4.0) {
			graphics.fill(x - 5, staffTopY + lineGap, x + 6, staffTopY + lineGap + 3, color);
		} else if (baseBeats >= 2.0) {
			graphics.fill(x - 5, middleY - 3, x + 6, middleY, color);
		} else if (baseBeats >= 1.0) {
			graphics.fill(x - 2, middleY - lineGap, x + 2, middleY - lineGap / 2, color);
			graphics.fill(x - 4, middleY - lineGap / 2, x + 2, middleY, color);
			graphics.fill(x - 1, middleY, x + 4, middleY + lineGap / 2, color);
			graphics.fill(x - 3, middleY + lineGap / 2, x + 1, middleY + lineGap, color);
		} else {
			int stemTop = middleY - lineGap;
			graphics.fill(x, stemTop, x + 2, middleY + lineGap, color);
			graphics.fill(x - 2, middleY + lineGap - 2, x + 2, middleY + lineGap + 2, color);
			int flags = baseBeats <= 0.25 ? 2 : 1;
			for (int flag = 0; flag < flags; flag++) {
				int flagY = stemTop + flag * 4;
				graphics.fill(x + 1, flagY, x + 7, flagY + 2, color);
			}
		}
		if (dotted) {
			graphics.fill(x + 8, middleY - 1, x + 10, middleY + 1, color);
		}
	}

	@Unique
	private static boolean instruments$isDottedRhythm(double beats) {
		// These are 1.5 times the lengths 4, 2, 1, 0.5 and 0.25. The 0.001 tolerance absorbs
		// floating-point error in beat values.
		return Math.abs(beats - 6.0) < 0.001
				|| Math.abs(beats - 3.0) < 0.001
				|| Math.abs(beats - 1.5) < 0.001
				|| Math.abs(beats - 0.75) < 0.001
				|| Math.abs(beats - 0.375) < 0.001;
	}

	@Unique
	private static double instruments$baseNoteBeats(double beats) {
		// Example: 1.5 beats gives a dotted 1.0-beat note, and 3.0 gives a dotted 2.0-beat note.
		return instruments$isDottedRhythm(beats) ? beats / 1.5 : beats;
	}

	@Unique
	private static int instruments$diatonicFromE4(String noteName) {
		// A null name, or one shorter than two characters, maps to 0, the bottom line. An unknown
		// letter is also treated as E.
		if (noteName == null || noteName.length() < 2) {
			return 0;
		}
		int letter = switch (Character.toUpperCase(noteName.charAt(0))) {
			case 'C' -> 0;
			case 'D' -> 1;
			case 'E' -> 2;
			case 'F' -> 3;
			case 'G' -> 4;
			case 'A' -> 5;
			case 'B' -> 6;
			default -> 2;
		};
		int octave = Character.digit(noteName.charAt(noteName.length() - 1), 10);
		// Counts letter steps relative to E4. Example: C5 gives (5 - 4) * 7 + 0 - 2 = 5.
		return (octave - 4) * 7 + letter - 2;
	}

	/**
	 * Selects the category that matches the current song case-insensitively, resetting the page.
	 * With no current song or no match, it falls back to category 0.
	 */
	@Unique
	private void instruments$syncBrowserCategory() {
		List<String> categories = SongLibrary.categories();
		if (SongLibrary.current() != null) {
			for (int index = 0; index < categories.size(); index++) {
				if (categories.get(index).equalsIgnoreCase(SongLibrary.current().category())) {
					instruments$songCategoryIndex = index;
					instruments$songPage = 0;
					return;
				}
			}
		}
		instruments$songCategoryIndex = 0;
		instruments$songPage = 0;
	}

	/**
	 * Clamps the stored index in place, because a reload can shrink the list. Returns "All" when
	 * there are no categories.
	 */
	@Unique
	private String instruments$currentSongCategory() {
		List<String> categories = SongLibrary.categories();
		if (categories.isEmpty()) {
			instruments$songCategoryIndex = 0;
			return "All";
		}
		instruments$songCategoryIndex = Math.clamp(instruments$songCategoryIndex, 0, categories.size() - 1);
		return categories.get(instruments$songCategoryIndex);
	}

	@Unique
	private void instruments$changeBrowserCategory(int amount) {
		List<String> categories = SongLibrary.categories();
		if (categories.isEmpty()) {
			instruments$songCategoryIndex = 0;
			instruments$songPage = 0;
			return;
		}
		// floorMod wraps in both directions: moving -1 from index 0 lands on the last category.
		instruments$songCategoryIndex = Math.floorMod(instruments$songCategoryIndex + amount, categories.size());
		instruments$songPage = 0;
	}

	/**
	 * The layout is recomputed here because key events carry none. The page count is a ceiling
	 * division with a minimum of 1: 13 songs at 8 per page gives 2 pages, and page 0 moved by -1
	 * wraps to page 1.
	 */
	@Unique
	private void instruments$changeBrowserPage(int amount) {
		List<SongLibrary.SongChoice> choices = SongLibrary.choices(instruments$currentSongCategory());
		UiLayout panel = instruments$layout((AbstractContainerScreen<?>) (Object) this);
		BrowserLayout browser = instruments$browserLayout(panel, SongLibrary.categories().size());
		int songsPerPage = browser.songsPerPage();
		int pageCount = Math.max(1, (choices.size() + songsPerPage - 1) / songsPerPage);
		instruments$songPage = Math.floorMod(instruments$songPage + amount, pageCount);
	}

	/**
	 * Only left clicks act. Category rows are tested first, then the footer previous/next buttons,
	 * then the song cards. The page is clamped first because the choice list may have shrunk since
	 * the last draw.
	 */
	@Unique
	private void instruments$clickSongBrowser(MouseButtonEvent event, UiLayout layout) {
		if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			return;
		}

		List<String> categories = SongLibrary.categories();
		BrowserLayout browser = instruments$browserLayout(layout, categories.size());
		int categoryHeight = Math.max(9, browser.categoryStep() - 1);
		for (int index = 0; index < categories.size(); index++) {
			int x = browser.sidebarX();
			int y = browser.categoryY() + index * browser.categoryStep();
			if (instruments$inside(event.x(), event.y(), x, y, browser.sidebarWidth(), categoryHeight)) {
				instruments$songCategoryIndex = index;
				instruments$songPage = 0;
				return;
			}
		}

		List<SongLibrary.SongChoice> choices = SongLibrary.choices(instruments$currentSongCategory());
		int songsPerPage = browser.songsPerPage();
		int pageCount = Math.max(1, (choices.size() + songsPerPage - 1) / songsPerPage);
		instruments$songPage = Math.clamp(instruments$songPage, 0, pageCount - 1);

		if (instruments$inside(event.x(), event.y(), browser.contentX(), browser.footerY(), 66, 22)) {
			instruments$songPage = Math.floorMod(instruments$songPage - 1, pageCount);
			return;
		}
		if (instruments$inside(event.x(), event.y(), browser.contentRight() - 66, browser.footerY(), 66, 22)) {
			instruments$songPage = Math.floorMod(instruments$songPage + 1, pageCount);
			return;
		}

		int pageStart = instruments$songPage * songsPerPage;
		for (int visible = 0; visible < songsPerPage; visible++) {
			int choiceIndex = pageStart + visible;
			if (choiceIndex >= choices.size()) {
				break;
			}
			int column = visible % browser.columns();
			int row = visible / browser.columns();
			int x = browser.contentX() + column * (browser.cardWidth() + browser.cardGap());
			int y = browser.gridY() + row * browser.rowStep();
			if (instruments$inside(event.x(), event.y(), x, y, browser.cardWidth(), BROWSER_CARD_HEIGHT)) {
				// Choosing a card selects its sheet index and closes the browser.
				SongLibrary.select(choices.get(choiceIndex).sheetIndex());
				instruments$songBrowserOpen = false;
				return;
			}
		}
	}

	/**
	 * Uses the same BrowserLayout and paging maths as instruments$clickSongBrowser, so the drawn
	 * cards match their click targets.
	 */
	@Unique
	private void instruments$renderSongBrowser(GuiGraphicsExtractor graphics, Minecraft client, int mouseX, int mouseY, UiLayout layout) {
		List<String> categories = SongLibrary.categories();
		BrowserLayout browser = instruments$browserLayout(layout, categories.size());
		int categoryHeight = Math.max(9, browser.categoryStep() - 1);
		graphics.fill(layout.panelX() + 10, layout.panelY() + 76, layout.panelRight() - 10, layout.panelBottom() - 8, 0xFF151922);
		graphics.fill(layout.panelX() + 10, layout.panelY() + 76, layout.panelRight() - 10, layout.panelY() + 80, 0xFF3F5966);
		graphics.fill(browser.contentX() - 7, layout.panelY() + 82, browser.contentX() - 5, browser.footerY() - 8, 0xFF232B35);

		for (int index = 0; index < categories.size(); index++) {
			String category = categories.get(index);
			int x = browser.sidebarX();
			int y = browser.categoryY() + index * browser.categoryStep();
			boolean selected = index == instruments$songCategoryIndex;
			boolean hovered = instruments$inside(mouseX, mouseY, x, y, browser.sidebarWidth(), categoryHeight);
			graphics.fill(x, y, x + browser.sidebarWidth(), y + categoryHeight, selected ? 0xFF2E6D58 : (hovered ? 0xFF4C8E9D : 0xFF293640));
			int categoryCount = SongLibrary.categorySongCount(category);
			graphics.text(client.font, instruments$truncate(category, 14), x + 6, y + Math.max(3, (categoryHeight - 8) / 2), 0xFFFFFFFF);
			String countText = Integer.toString(categoryCount);
			graphics.text(client.font, countText, x + browser.sidebarWidth() - 7 - client.font.width(countText), y + Math.max(3, (categoryHeight - 8) / 2), 0xFF9EB0C4);
		}

		String currentCategory = instruments$currentSongCategory();
		List<SongLibrary.SongChoice> choices = SongLibrary.choices(currentCategory);
		int songsPerPage = browser.songsPerPage();
		int pageCount = Math.max(1, (choices.size() + songsPerPage - 1) / songsPerPage);
		instruments$songPage = Math.clamp(instruments$songPage, 0, pageCount - 1);
		int pageStart = instruments$songPage * songsPerPage;

		graphics.text(client.font, currentCategory, browser.contentX(), layout.panelY() + 86, 0xFFFFFFFF);
		int browserContentWidth = browser.contentRight() - browser.contentX();
		// Narrow content areas show only the total count, and under 360 px the footer shows a
		// compact page indicator.
		String totalText = browserContentWidth < 300 ? SongLibrary.songCount() + " total" :
			songsPerPage + " shown/page  •  " + SongLibrary.songCount() + " total";
		graphics.text(client.font, totalText, browser.contentRight() - client.font.width(totalText), layout.panelY() + 86, 0xFF8290A3);

		for (int visible = 0; visible < songsPerPage; visible++) {
			int choiceIndex = pageStart + visible;
			if (choiceIndex >= choices.size()) {
				break;
			}
			SongLibrary.SongChoice choice = choices.get(choiceIndex);
			int column = visible % browser.columns();
			int row = visible / browser.columns();
			int x = browser.contentX() + column * (browser.cardWidth() + browser.cardGap());
			int y = browser.gridY() + row * browser.rowStep();
			boolean selected = choice.sheetIndex() == SongLibrary.selectedIndex();
			boolean hovered = instruments$inside(mouseX, mouseY, x, y, browser.cardWidth(), BROWSER_CARD_HEIGHT);
			graphics.fill(x, y, x + browser.cardWidth(), y + BROWSER_CARD_HEIGHT, selected ? 0xFF2E6D58 : (hovered ? 0xFF3F5966 : 0xFF232B35));
			if (selected) {
				graphics.fill(x, y, x + 3, y + BROWSER_CARD_HEIGHT, 0xFF75D5E8);
			}
			graphics.text(client.font, instruments$truncate((selected ? "> " : "") + choice.title(), Math.max(12, browser.cardWidth() / 6)), x + 6, y + 3, 0xFFFFFFFF);
			// A negative sheet index marks the entry that disables the song helper, so it shows
			// that text instead of song details.
			String metadata = choice.sheetIndex() < 0 ? "Disable song helper"
					: choice.source() + "  •  " + choice.category() + "  •  " + choice.tempo() + " BPM  •  "
						+ instruments$durationText(choice.durationSeconds()) + "  •  " + choice.stepCount() + " steps";
			graphics.text(client.font, instruments$truncate(metadata, Math.max(12, browser.cardWidth() / 6)), x + 6, y + 14, 0xFF9EB0C4);
		}

		boolean previousHovered = instruments$inside(mouseX, mouseY, browser.contentX(), browser.footerY(), 66, 22);
		boolean nextHovered = instruments$inside(mouseX, mouseY, browser.contentRight() - 66, browser.footerY(), 66, 22);
		graphics.fill(browser.contentX(), browser.footerY(), browser.contentX() + 66, browser.footerY() + 22, previousHovered ? 0xFF4C8E9D : 0xFF293640);
		graphics.fill(browser.contentRight() - 66, browser.footerY(), browser.contentRight(), browser.footerY() + 22, nextHovered ? 0xFF4C8E9D : 0xFF293640);
		graphics.centeredText(client.font, "<  PREV", browser.contentX() + 33, browser.footerY() + 7, 0xFFFFFFFF);
		graphics.centeredText(client.font, "NEXT  >", browser.contentRight() - 33, browser.footerY() + 7, 0xFFFFFFFF);
		graphics.centeredText(client.font,
			browserContentWidth < 360 ? (instruments$songPage + 1) + " / " + pageCount :
				"Page " + (instruments$songPage + 1) + " of " + pageCount + "  •  " + choices.size() + " entries",
			(browser.contentX() + browser.contentRight()) / 2, browser.footerY() + 7, 0xFF8290A3);
	}


	@Unique
	private static String instruments$truncate(String value, int maxLength) {
		// Keeps maxLength - 1 characters plus an ellipsis, always at least one character. Example:
		// "Moonlight" with a limit of 5 becomes "Moon…".
		return value.length() <= maxLength ? value : value.substring(0, Math.max(1, maxLength - 1)) + "…";
	}

	@Unique
	private static String instruments$durationText(int totalSeconds) {
		// Zero or negative durations show "--:--". Otherwise 125 seconds becomes "2:05";
		// Locale.ROOT keeps the digits ASCII.
		if (totalSeconds <= 0) {
			return "--:--";
		}
		return (totalSeconds / 60) + ":" + String.format(Locale.ROOT, "%02d", totalSeconds % 60);
	}

	@Unique
	private static int instruments$blackKeyX(UiLayout layout, int index) {
		return layout.keyboardX() + (BLACK_AFTER_WHITE[index] + 1) * layout.whiteWidth() - layout.blackWidth() / 2;
	}

	/**
	 * The panel leaves a 6 px margin on each side but is at least 280 by 220, so its origin can be
	 * negative on tiny screens. Example: a 480x270 screen gives a 468x258 panel at (6, 6). The
	 * white keys are clamp(440 / 14) = 31 by clamp(72) = 72 and the black keys 18 by 45. keyboardX
	 * is 23 and, with the compact 32 px reserve, keyboardY is 160.
	 */
	@Unique
	private static UiLayout instruments$layout(AbstractContainerScreen<?> screen) {
		int panelWidth = Math.max(280, screen.width - 12);
		int panelHeight = Math.max(220, screen.height - 12);
		int panelX = (screen.width - panelWidth) / 2;
		int panelY = (screen.height - panelHeight) / 2;

		int whiteWidth = Math.clamp((panelWidth - 28) / WHITE_SLOTS.length, 14, 64);
		int whiteHeight = Math.clamp(panelHeight * 28 / 100, 52, 160);
		int blackWidth = Math.max(10, whiteWidth * 3 / 5);
		int blackHeight = Math.max(40, whiteHeight * 63 / 100);
		int keyboardX = panelX + (panelWidth - WHITE_SLOTS.length * whiteWidth) / 2;
		int statusReserve = panelHeight < 300 ? 32 : 58;
		int keyboardY = panelY + panelHeight - whiteHeight - statusReserve;

		return new UiLayout(panelX, panelY, panelWidth, panelHeight,
				keyboardX, keyboardY, whiteWidth, whiteHeight, blackWidth, blackHeight);
	}

	/**
	 * The sidebar takes a fifth of the panel width, clamped to 92..160 px. Content 610 px or wider
	 * gets 3 columns, 300 px or wider gets 2, and narrower gets 1. Rows fill the space between the
	 * grid and the footer at 28 px each. Example with the 468x258 panel: contentWidth 339 gives 2
	 * columns of 165 px and (230 - 111 - 6) / 28 = 4 rows, so 8 songs per page.
	 */
	@Unique
	private static BrowserLayout instruments$browserLayout(UiLayout layout, int categoryCount) {
		int sidebarX = layout.panelX() + 12;
		int sidebarWidth = Math.clamp(layout.panelWidth() / 5, 92, 160);
		int contentX = sidebarX + sidebarWidth + 12;
		int contentRight = layout.panelX() + layout.panelWidth() - 12;
		int contentWidth = Math.max(100, contentRight - contentX);
		int columns = contentWidth >= 610 ? 3 : contentWidth >= 300 ? 2 : 1;
		int cardGap = 8;
		int cardWidth = Math.max(90, (contentWidth - cardGap * (columns - 1)) / columns);
		int gridY = layout.panelY() + 105;
		int footerY = layout.panelY() + layout.panelHeight() - 34;
		int rowStep = 28;
		int rows = Math.max(1, (footerY - gridY - 6) / rowStep);
		int categoryY = layout.panelY() + 84;
		// The category list height is split among the categories, clamped to 10..21 px per row.
		int categoryStep = Math.clamp((footerY - categoryY - 5) / Math.max(1, categoryCount), 10, 21);
		return new BrowserLayout(sidebarX, sidebarWidth, contentX, contentRight, columns, cardWidth, cardGap, gridY, rowStep, rows, footerY, categoryY, categoryStep);
	}

	private record UiLayout(int panelX, int panelY, int panelWidth, int panelHeight,
							int keyboardX, int keyboardY, int whiteWidth, int whiteHeight,
							int blackWidth, int blackHeight) {
		int panelRight() {
			return panelX + panelWidth;
		}

		int panelBottom() {
			return panelY + panelHeight;
		}

		int instructionTop() {
			return panelY + 78;
		}

		int instructionBottom() {
			return keyboardY - 14;
		}

		/**
		 * The 300 px threshold matches the statusReserve choice in instruments$layout; the two
		 * must change together.
		 */
		boolean compact() {
			return panelHeight < 300;
		}
	}

	private record BrowserLayout(int sidebarX, int sidebarWidth, int contentX, int contentRight,
							   int columns, int cardWidth, int cardGap,
							   int gridY, int rowStep, int rows, int footerY,
							   int categoryY, int categoryStep) {
		/**
		 * Equals columns times rows, and is at least 1 because both are at least 1, so the
		 * page-count divisions never divide by zero.
		 */
		int songsPerPage() {
			return columns * rows;
		}
	}

	@Unique
	private static boolean instruments$inside(double x, double y, int left, int top, int width, int height) {
		// The rectangle is half-open, with left and top inclusive and right and bottom exclusive,
		// so adjacent rectangles never both match a point.
		return x >= left && x < left + width && y >= top && y < top + height;
	}

	@Unique
	private static boolean instruments$slotInArray(int slot, int[] slots) {
		for (int s : slots) {
			if (s == slot) return true;
		}
		return false;
	}

	@Unique
	private boolean instruments$isInstrumentScreen() {
		AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
		// Both checks are required: the title prefix and a menu of at least 54 slots, which keeps
		// the slot indices in the tables above inside the menu.
		return screen.getTitle().getString().startsWith("Instruments:") && menu.slots.size() >= 54;
	}
}
