/*
 * Each test starts the launcher, then finds the frame, combo box, editor and log area by walking
 * the component tree. It then sends synthetic key and mouse events and checks the model's items,
 * the editor's text, the selection and the log. Every Swing call goes through onEdt, which uses
 * invokeAndWait, so the test thread waits for each step to finish. Clicks on the icon or the arrow
 * menu first paint the editor. The runs counters record how often each added menu item's action
 * ran, and close tears down every window so the next test starts fresh.
 */
package com.branetia.swing.combobox.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the program as SuggestComboBoxLauncher.main builds it, through events on its shown window.
 */
public class SuggestComboBoxLauncherTest {

	private JFrame frame;
	private SuggestComboBox box;
	private SuggestComboBoxEditor editor;
	private JTextArea log;
	/**
	 * Two counters. addCountingItem's counter argument picks the slot that its item's action
	 * increments.
	 */
	private final int[] runs = new int[2];

	@Before
	public void start() throws Exception {
		SuggestComboBoxLauncher.main(new String[0]);
		// invokeAndWait queues this lookup behind anything main has already queued on the event
		// thread, so the frame can be found here.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// If several frames are showing, the last one returned by getWindows is kept.
				if (w instanceof JFrame && w.isShowing()) {
					frame = (JFrame) w;
				}
			}
			box = find(frame, SuggestComboBox.class);
			// The cast assumes the box uses a SuggestComboBoxEditor; any other editor fails the
			// setup with a ClassCastException.
			editor = (SuggestComboBoxEditor) box.getEditor();
			log = find(frame, JTextArea.class);
		});
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			// Clears the selected path, which closes any arrow menu left open so it does not carry
			// into the next test.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	public void startShowsTheBoxWithNothingSelectedAndLogsASelection() throws Exception {
		assertTrue(frame.isShowing());
		assertEquals(800, frame.getWidth());
		assertEquals(10, items().size());
		assertNull(box.getSelectedItem());
		assertTrue(box.isContextualMenuVisible());
		// Index 6 of the unfiltered list is Cherry: Apple 0, Apricot 1, Avocado 2, Banana 3,
		// Blackberry 4, Blueberry 5, Cherry 6. Only one line is logged, so the whole text can be
		// compared.
		onEdt(() -> box.setSelectedIndex(6));
		assertEquals("Selected item is: Cherry \n", log.getText());
	}

	@Test
	public void typedPrefixFiltersIgnoringCaseAndClearingShowsAll() throws Exception {
		type("b");
		assertEquals(Arrays.asList("Banana", "Blackberry", "Blueberry"), items());
		assertTrue(box.isPopupVisible());
		// If auto-fill has added a selected completion, the first press removes it and the second
		// removes the typed b.
		key(KeyEvent.VK_BACK_SPACE);
		key(KeyEvent.VK_BACK_SPACE);
		assertEquals("", editor.getText());
		assertEquals(10, items().size());
	}

	@Test
	public void autoFillSelectsTheCompletionButNotAfterBackspaceOrWhenOff() throws Exception {
		type("ap");
		// The completion is the first match, Apple, in the typed case. The filled ple is left
		// selected so the next key replaces it.
		assertEquals("apple", text());
		assertEquals("ple", editor.getSelectedText());
		// The backspace removes only the selected completion, and nothing is filled back in
		// afterwards.
		key(KeyEvent.VK_BACK_SPACE);
		assertEquals("ap", text());
		onEdt(() -> box.setUseAutoFill(false));
		type("r");
		assertEquals("apr", text());
		assertEquals(Arrays.asList("Apricot"), items());
	}

	@Test
	public void enterSelectsTheMatchingItemAndAnEmptyFieldNothing() throws Exception {
		// Runs with an empty field. Typing ch then leaves Cherry as the only match, since Coconut
		// starts with co.
		onEdt(() -> editor.postActionEvent());
		assertNull(box.getSelectedItem());
		type("ch");
		onEdt(() -> editor.postActionEvent());
		assertEquals("Cherry", String.valueOf(box.getSelectedItem()));
		assertTrue(log.getText().endsWith("Selected item is: Cherry \n"));
	}

	@Test
	public void escapeDropsTheFilterAndRestoresTheSelectedText() throws Exception {
		onEdt(() -> {
			box.setSelectedIndex(3);
			// Index 3 is Banana. Clearing the text leaves that selection in place for escape to
			// restore.
			editor.setText("");
		});
		type("c");
		// c matches Cherry and Coconut.
		assertEquals(2, items().size());
		key(KeyEvent.VK_ESCAPE);
		assertFalse(box.isPopupVisible());
		assertEquals(10, items().size());
		assertEquals("Banana", text());
	}

	@Test
	public void arrowButtonOpensTheFullListAndAClickSelects() throws Exception {
		type("b");
		// Closes the popup that typing opened, while the b filter stays active.
		onEdt(() -> box.setPopupVisible(false));
		// The first button found inside the box is taken to be its arrow button.
		final AbstractButton arrow = find(box, AbstractButton.class);
		mouse(arrow, MouseEvent.MOUSE_PRESSED, 5, 5);
		assertTrue(box.isPopupVisible());
		assertEquals(10, items().size());
		// Accessible child 0 of the box's UI is cast to BasicComboPopup to reach its list. The
		// point 2 pixels into row 2 lands on Avocado.
		final JList list = ((BasicComboPopup) box.getUI().getAccessibleChild(box, 0)).getList();
		int y = list.indexToLocation(2).y + 2;
		mouse(list, MouseEvent.MOUSE_PRESSED, 5, y);
		mouse(list, MouseEvent.MOUSE_RELEASED, 5, y);
		assertEquals("Avocado", String.valueOf(box.getSelectedItem()));
		assertTrue(log.getText().contains("Selected item is: Avocado"));
	}

	@Test
	public void iconRunsItsActionAndTheArrowMenuPicksAnother() throws Exception {
		clickIcon();
		assertEquals("Refresh performed...", closeDialog());
		addCountingItem("count", 0);
		JPopupMenu menu = openArrowMenu();
		// The two entries are the refresh action and the counting item; entry 1 is count.
		assertEquals(2, menu.getComponentCount());
		onEdt(() -> ((JMenuItem) menu.getComponent(1)).doClick());
		assertEquals(1, runs[0]);
		clickIcon();
		assertEquals(2, runs[0]);
	}

	@Test
	public void hiddenMenuRunsNothingUntilShownAgain() throws Exception {
		onEdt(() -> box.removeRefreshContextualMenuAction());
		// With the refresh action removed, the first added item is the one the icon runs.
		addCountingItem("one", 0);
		clickIcon();
		onEdt(() -> box.setContextualMenuVisible(false));
		assertFalse(box.isContextualMenuVisible());
		clickIcon();
		assertEquals(1, runs[0]);
		onEdt(() -> box.setContextualMenuVisible(true));
		clickIcon();
		assertEquals(2, runs[0]);
	}

	@Test
	public void removedItemsAreNeitherDrawnNorRun() throws Exception {
		onEdt(() -> editor.paintImmediately(editor.getVisibleRect()));
		addCountingItem("one", 0);
		addCountingItem("two", 1);
		onEdt(() -> box.removeRefreshContextualMenuAction());
		// Only one and two remain after the refresh action is removed.
		assertEquals(2, openArrowMenu().getComponentCount());
		// Closes the menu without choosing, so the icon still runs one.
		onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		clickIcon();
		assertEquals(1, runs[0]);
		onEdt(() -> box.removeContextualMenuItem("one"));
		clickIcon();
		// Once one is removed, the icon runs two, so only runs[1] goes up.
		assertEquals(1, runs[0]);
		assertEquals(1, runs[1]);
	}

	@Test
	public void anyRowFilterShowsExactlyItsRows() throws Exception {
		// The regular expression is case-sensitive and anchored at the start, so it matches the
		// three names beginning with a capital B.
		onEdt(() -> box.setRowFilter(RowFilter.regexFilter("^B")));
		assertEquals(Arrays.asList("Banana", "Blackberry", "Blueberry"), items());
		onEdt(() -> box.setRowFilter(null));
		assertEquals(10, items().size());
	}

	@Test
	public void selectionOutlivesARefilterThatKeepsTheList() throws Exception {
		type("ch");
		onEdt(() -> editor.postActionEvent());
		// A Control press sends no typed character, and the selection must survive whatever the
		// editor does on it.
		key(KeyEvent.VK_CONTROL);
		assertEquals("Cherry", String.valueOf(box.getSelectedItem()));
		key(KeyEvent.VK_ESCAPE);
		assertEquals("Cherry", text());
	}

	private void addCountingItem(String id, final int counter) throws Exception {
		onEdt(() -> box.addContextualMenuItem(id,
				new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)),
				e -> runs[counter]++));
	}

	private void clickIcon() throws Exception {
		// The icon is hit 10 pixels left of the editor's right edge, halfway down.
		pressOnPaintedEditor(editor.getWidth() - 10, editor.getHeight() / 2);
	}

	private JPopupMenu openArrowMenu() throws Exception {
		// The arrow sits near the bottom right corner. Element 0 of the selected path exists only
		// if the press opened the menu.
		pressOnPaintedEditor(editor.getWidth() - 4, editor.getHeight() - 2);
		return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
	}

	/** Paints the editor first, as a user sees it: painting places the icon and picks its item. */
	private void pressOnPaintedEditor(int x, int y) throws Exception {
		onEdt(() -> editor.paintImmediately(editor.getVisibleRect()));
		mouse(editor, MouseEvent.MOUSE_PRESSED, x, y);
	}

	/** Waits for the modal message dialog, closes it and returns its message. */
	private Object closeDialog() throws Exception {
		// Checks up to 100 times, 50 ms apart, which is about five seconds, and returns null if no
		// dialog appears. The search runs off the event thread.
		for (int i = 0; i < 100; i++) {
			for (final Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					Object message = find(w, JOptionPane.class).getMessage();
					onEdt(() -> w.dispose());
					return message;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private void type(String chars) throws Exception {
		for (char c : chars.toCharArray()) {
			// The extended key code goes into the press; the character itself goes into the typed
			// event.
			key(KeyEvent.getExtendedKeyCodeForChar(c), c);
		}
	}

	private void key(int code) throws Exception {
		key(code, KeyEvent.CHAR_UNDEFINED);
	}

	/** A press, then the typed character if any; the second call lets the deferred textChanged run. */
	private void key(final int code, final char c) throws Exception {
		onEdt(() -> {
			long when = System.currentTimeMillis();
			editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, when, 0, code, c));
			if (c != KeyEvent.CHAR_UNDEFINED) {
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
			}
		});
		// invokeAndWait queues this empty task behind the events posted during the first one, so
		// returning means they have all run.
		onEdt(() -> {
		});
	}

	private void mouse(final Component c, final int id, final int x, final int y) throws Exception {
		// A button 1 event with its down mask and a click count of 1, not a popup trigger.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** The whole text: the editor's own getText leaves out the auto-filled part. */
	private String text() throws Exception {
		return editor.getDocument().getText(0, editor.getDocument().getLength());
	}

	private List<String> items() {
		List<String> items = new ArrayList<String>();
		// Reads the model as it stands, so the current filter shapes the list.
		for (int i = 0; i < box.getModel().getSize(); i++) {
			items.add(String.valueOf(box.getModel().getElementAt(i)));
		}
		return items;
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T> T find(Container parent, Class<T> type) {
		// Depth-first: each child is checked, then searched, before its next sibling. Returns null
		// when nothing matches.
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
