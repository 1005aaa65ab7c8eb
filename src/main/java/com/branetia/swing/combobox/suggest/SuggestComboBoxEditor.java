/*
 * Serves as the editable text field of a SuggestComboBox, turning key presses into prefix
 * filtering, popup refreshes and inline completion, and painting an optional icon menu at its
 * right edge. A non-navigation key schedules textChanged, which installs a StartsWithFilter on the
 * combo box, auto-fills the first match as selected text and reopens the popup; Escape drops the
 * filter and restores the selected item. The overridden getText returns only the typed part before
 * the selection, while lastEditedValue and enterPerformed tell setItem and getItem how to treat
 * the completed suffix. The inner ContextualMenu paints the current action's icon, tracks its hit
 * areas and runs the chosen ActionListener.
 */
package com.branetia.swing.combobox.suggest;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Editor component used by <i>SuggestComboBox</i><br>
 *<p>
 * The contextual menu feature of the <i>SuggestComboBox</i> is encorporated in the
 * editor.
 * 
 */
public class SuggestComboBoxEditor extends JTextField implements ComboBoxEditor {

	/**
	 * True only while fireActionPerformed runs, so getItem then reads the whole text including the
	 * auto-filled suffix.
	 */
	private boolean enterPerformed;
	private SuggestComboBox suggestComboBox;
	/**
	 * Last text typed by the user, or null after Enter, Escape or an emptied field; setItem uses
	 * it to select the completed part.
	 */
	private String lastEditedValue;
	/**
	 * Starts true to match the ContextualMenu constructor, which installs its mouse listeners
	 * right away.
	 */
	private boolean showContextualMenu = true;
	private ContextualMenu contextualMenu;

//Constructors
	/**
	 * Constructs <b>SuggestComboBoxEditor</b> that will use given
	 * <b>suggestComboBox</b>
	 * 
	 * @param suggestComboBox
	 *            the <i>SuggestComboBox</i> <br>
	 */
	public SuggestComboBoxEditor(SuggestComboBox suggestComboBox) {
		super();
		this.suggestComboBox = suggestComboBox;
		// suggestComboBox is assigned first so the listeners installed here never see it unset.
		init();
	}

	/**
	 * Paints the text field (editor) component and the contiguous contextual
	 * menu
	 * 
	 * @param g
	 *            the Graphics object that used to paint the component
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The flag only hides the icon; the mouse listeners are removed separately through the
		// property change fired below.
		if (showContextualMenu) {
			contextualMenu.paint(g);
		}
	}

//API
	/**
	 * Returns the visibility of the contextual menu
	 */
	public boolean isShowContextualMenu() {
		return showContextualMenu;
	}

	/**
	 * Method that sets the visibility of the contextual menu.
	 * 
	 * @param showContextualMenu
	 *            the visibility switch
	 */
	public void setShowContextualMenu(boolean showContextualMenu) {
		boolean oldValue = this.showContextualMenu;
		// Fires only on a real change; ContextualMenu listens for this property and adds or
		// removes its mouse listeners.
		if (oldValue != showContextualMenu) {
			this.showContextualMenu = showContextualMenu;
			firePropertyChange("showContextualMenu", oldValue,
					showContextualMenu);
			invalidate();
			repaint();
		}
	}

	public void addContextualMenuItem(String id, ImageIcon icon,
			ActionListener action) {
		contextualMenu.addMenuItem(id, icon, action);
	}

	public void removeContextualMenuItem(String id) {
		contextualMenu.removeMenuItem(id);
	}

	public void addRefreshContextualMenuAction(ActionListener action) {
		// Uses the fixed id "refresh", which removeRefreshContextualMenuAction looks up to remove
		// it.
		addContextualMenuItem("refresh", getImage("img/refresh.png"), action);
	}
	
	public void removeRefreshContextualMenuAction() {
		removeContextualMenuItem("refresh");
	}	

	/**
	 * Loads the image from the class path through the class loader; on an IOException the trace is
	 * printed and null is returned.
	 */
	private ImageIcon getImage(String name) {
		try {
			return new ImageIcon(ImageIO.read(getClass().getClassLoader()
					.getResource(name)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Init logic for the component
	 */
	protected void init() {
		contextualMenu = new ContextualMenu();
		addPropertyChangeListener("showContextualMenu", contextualMenu);
		setName("SuggestComboBox.Editor");
		// The 20-pixel right inset keeps typed text clear of the icon that ContextualMenu paints
		// at the right edge.
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 20));
		addKeyListener(new KeyListener() {
			public void keyTyped(final KeyEvent e) {
			}

			public void keyPressed(final KeyEvent e) {
				// Each press clears the skip flag so the combo box may set the editor text again,
				// unless textChanged sets the flag later.
				suggestComboBox.putClientProperty(SuggestComboBox.skipSetItemOnEditor, null);
				if (isApproveKey(e)) {
					// Enter is handled through fireActionPerformed
				} else if (isCancelKey(e)) {
					cancelActionPerformed(e);
				} else {
					if (!isNavigationKey(e)) {
						// keyPressed arrives before the typed character is inserted, so the work
						// is deferred until the text already holds it; arrow keys are excluded so
						// moving the caret or the popup selection does not refilter.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								textChanged(e);
							}
						});
					}
				}
			}

			public void keyReleased(KeyEvent e) {
			}

			private boolean isApproveKey(KeyEvent e) {
				int keyCode = e.getKeyCode();
				return keyCode == KeyEvent.VK_ENTER;
			}

			private boolean isCancelKey(KeyEvent e) {
				int keyCode = e.getKeyCode();
				return keyCode == KeyEvent.VK_ESCAPE;
			}

			private boolean isNavigationKey(KeyEvent e) {
				int keyCode = e.getKeyCode();
				return (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP
						|| keyCode == KeyEvent.VK_DOWN
						|| keyCode == KeyEvent.VK_KP_DOWN
						|| keyCode == KeyEvent.VK_LEFT
						|| keyCode == KeyEvent.VK_KP_LEFT
						|| keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT);
			}
		});
	}

	protected void fireActionPerformed() {
		// Set around the super call so listeners calling getItem during dispatch get the full
		// field text; reset afterwards.
		enterPerformed = true;
		// Cleared so a later setItem shows the chosen item without selecting a suffix.
		lastEditedValue = null;
		super.fireActionPerformed();
		enterPerformed = false;
	}

	protected void cancelActionPerformed(KeyEvent e) {
		// Cleared before setItem so the restored item text shows with no selection;
		// setPopupVisible(false) also clears the skip flag.
		lastEditedValue = null;
		suggestComboBox.setRowFilter(null);
		suggestComboBox.setPopupVisible(false);
		setItem(suggestComboBox.getSelectedItem());
	}

	protected void textChanged(KeyEvent e) {
		// getText is the overridden one, so an auto-filled selected suffix is not counted as
		// typed.
		lastEditedValue = getText().isEmpty() ? null : getText();
		// While set, SuggestComboBox.configureEditor leaves the text alone as filtering changes
		// the model; the setPopupVisible(false) call below clears it again.
		suggestComboBox.putClientProperty(SuggestComboBox.skipSetItemOnEditor, true);
		if (getText().length() > 0) {
			suggestComboBox.setRowFilter(new StartsWithFilter(
					getText()));
			// autoFill reads element 0 of the model, so it must run after the filter is installed.
			autoFill(e);
			// Hiding then showing reopens the popup for the new filtered list even when it was
			// already open.
			suggestComboBox.setPopupVisible(false);
			suggestComboBox.setPopupVisible(true);
		} else {
			// An empty field removes the filter so the popup lists every item.
			suggestComboBox.setRowFilter(null);
			// just display the item list
			suggestComboBox.setPopupVisible(false);
			suggestComboBox.setPopupVisible(true);
		}
	}

	protected void autoFill(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (suggestComboBox.isUseAutoFill()) {
			// Backspace skips filling so a just-deleted character is not put straight back.
			if (keyCode != KeyEvent.VK_BACK_SPACE) {
				Object firstMatchedItem = suggestComboBox.getFirstMatchedItem();
				// Null when the filter leaves no rows, since the wrapper returns null for an index
				// past its size.
				if (firstMatchedItem != null) {
					String initialText = getText();
					String firstMatchedText = firstMatchedItem.toString();
					String suffix = null;
					// Example: typed "ap", first match "Apple": start is 0, suffix is "ple", the
					// text becomes "apple" with "ple" selected from 2 to 5, keeping the typed
					// case.
					int start = firstMatchedText.toLowerCase().indexOf(
							initialText.toLowerCase());
					if (start >= 0) {
						suffix = firstMatchedText.substring(start
								+ initialText.length());
					}
					if (suffix != null) {
						String finalText = initialText + suffix;
						setText(finalText);
						setSelectionStart(initialText.length());
						setSelectionEnd(finalText.length());
					}
				}
			}
		}
	}

	public String getText() {
		String text = super.getText();
		// With auto-fill on, text from the selection start onwards is dropped: "apple" with "ple"
		// selected returns "ap"; with no selection the start is the caret, so text after the caret
		// is dropped too.
		if (suggestComboBox.isUseAutoFill()) {
			int start = getSelectionStart();
			if (start >= 0) {
				return text.substring(0, start);
			}
		}
		return text;
	}

//Editor API
	public Component getEditorComponent() {
		return this;
	}

	public void setItem(Object anObject) {
		if (anObject != null) {
			setText(anObject.toString());
			// highlight the auto-filled part after the typed text
			if (lastEditedValue != null
					&& anObject.toString().toLowerCase()
							.startsWith(lastEditedValue.toLowerCase())) {
				setSelectionStart(lastEditedValue.length());
				setSelectionEnd(anObject.toString().length());
			}
		} else {
			setText(null);
		}
	}

	public Object getItem() {
		String textFieldValue = getText().trim();
		// During Enter the full text counts, so the auto-filled completion is what gets matched.
		if (enterPerformed) {
			textFieldValue = super.getText().trim();
		}
		// An empty or blank field is passed on as null.
		if (textFieldValue.isEmpty()) {
			textFieldValue = null;
		}
		return suggestComboBox.getItemForSuggestion(textFieldValue);
	}

//Private classes
	private class ContextualMenu implements Serializable,
			PropertyChangeListener {

		/**
		 * Mirrors whether editorMouseListener is attached, so propertyChange never adds or removes
		 * it twice.
		 */
		private boolean listenersInstalled;
		/**
		 * Action shown as the icon and run by a click on it; paint falls back to the first item
		 * when this is null.
		 */
		private ContextualMenuItem selectedItem;
		private Vector<ContextualMenuItem> items;
		private Cursor textCursor;
		/**
		 * Set whenever items change; tooglePopup builds a new JPopupMenu while it is set.
		 */
		private boolean rebuildPopup = true;
		private JPopupMenu popupMenu;
		private EditorMouseListener editorMouseListener = new EditorMouseListener();
		/**
		 * Both areas are recomputed on every paint and used for mouse hit tests; they stay empty,
		 * so clicks do nothing, until an item has been painted.
		 */
		private Rectangle mainArea;
		private Rectangle arrowArea;

		private ContextualMenu() {
			items = new Vector<ContextualMenuItem>();
			mainArea = new Rectangle();
			arrowArea = new Rectangle();
			installListeners();
		}

		private void installListeners() {
			listenersInstalled = true;
			addMouseMotionListener(editorMouseListener);
			addMouseListener(editorMouseListener);
		}

		private void unInstallListeners() {
			removeMouseListener(editorMouseListener);
			removeMouseMotionListener(editorMouseListener);
			listenersInstalled = false;
		}

		private void setMainAreaBounds(int x, int y, int w, int h) {
			mainArea.x = x;
			mainArea.y = y;
			mainArea.width = w;
			mainArea.height = h;
		}

		private void setArrowAreaBounds(int x, int y, int w, int h) {
			arrowArea.x = x;
			arrowArea.y = y;
			arrowArea.width = w;
			arrowArea.height = h;
		}

		void addMenuItem(String id, ImageIcon icon, ActionListener action) {
			items.add(new ContextualMenuItem(id, icon, action));
			rebuildPopup = true;
		}

		void removeMenuItem(String id) {
			ContextualMenuItem cmi = null;
			for (ContextualMenuItem i : items
					.toArray(new ContextualMenuItem[items.size()])) {
				if (id.equals(i.getId())) {
					cmi = i;
					break;
				}
			}
			if (cmi != null) {
				items.remove(cmi);
				rebuildPopup = true;
				// Clearing a removed selection lets the next paint fall back to the first
				// remaining item.
				if (cmi.equals(selectedItem)) {
					selectedItem = null;
				}
				repaint();
			}
		}

		void paint(Graphics g) {
			ContextualMenuItem cmi = getSelectedContextualMenuItem();
			if (cmi != null) {
				int w = getSize().width;
				int h = getSize().height;
				// Example: width 100, height 20, a 16x16 icon: imgX 82, imgY 2, main area from x
				// 82 over the full height, arrow area 5x5 at (93, 15).
				int imgX = w - cmi.getIcon().getIconWidth() - 2;
				int imgY = (h - cmi.getIcon().getIconHeight()) / 2;
				setMainAreaBounds(imgX, 0, cmi.getIcon().getIconWidth(), h);
				setArrowAreaBounds(mainArea.x + mainArea.width - 5, h - 5, 5, 5);
				g.drawImage(cmi.getIcon().getImage(), imgX, imgY, null);
				g.setColor(UIManager.getColor("controlDkShadow"));
				// The three points trace a downward triangle filling the arrow area.
				int[] xPoints = { arrowArea.x,
						arrowArea.x + arrowArea.width / 2,
						arrowArea.x + arrowArea.width };
				int[] yPoints = { arrowArea.y,
						arrowArea.y + arrowArea.height, arrowArea.y };
				g.fillPolygon(xPoints, yPoints, 3);
			}
		}

		private ContextualMenuItem getSelectedContextualMenuItem() {
			if (selectedItem == null && items.size() > 0) {
				selectedItem = items.get(0);
			}
			return selectedItem;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			String propName = evt.getPropertyName();
			if ("showContextualMenu".equals(propName)) {
				// Reads the outer field, which setShowContextualMenu updates before firing the
				// event.
				if (showContextualMenu) {
					if (!listenersInstalled) {
						installListeners();
					}
				} else {
					if (listenersInstalled) {
						unInstallListeners();
					}
				}
			}
		}

		private void tooglePopup() {
			// Each JMenuItem wraps a ContextualMenuItem action, so picking one runs it and makes
			// it the item shown.
			if (rebuildPopup) {
				popupMenu = new JPopupMenu();
				for (ContextualMenuItem cmi : items) {
					popupMenu.add(new JMenuItem(cmi));
				}
			}
			popupMenu.show(SuggestComboBoxEditor.this, arrowArea.x,
					arrowArea.y);
		}

//Inner classes
		private class EditorMouseListener extends MouseAdapter {

			public void mouseMoved(MouseEvent e) {
				// The first move captures the field's own cursor so it can be restored away from
				// the icon.
				if (textCursor == null) {
					textCursor = getCursor();
				}
				if (mainArea.contains(e.getPoint())) {
					setCursor(Cursor.getDefaultCursor());
				} else {
					setCursor(textCursor);
				}
			}

			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// The arrow area lies inside the icon column, so it is checked first and a
					// click there opens the menu instead of running the action.
					if (arrowArea.contains(e.getPoint())) {
						tooglePopup();
					} else if (mainArea.contains(e.getPoint())) {
						if (selectedItem != null) {
							// Source is the combo box, with id 1, command "cmd" and the press's
							// modifiers.
							selectedItem.actionPerformed(new ActionEvent(
									suggestComboBox,
									1, "cmd",
									System.currentTimeMillis(), e
											.getModifiers()));
						}
					}
				}
			}
		}

		private class ContextualMenuItem extends AbstractAction implements
				Serializable {

			private String id;
			private ImageIcon icon;
			private ActionListener action;

			private ContextualMenuItem(String id, ImageIcon icon,
					ActionListener action) {
				super(null, icon);
				this.id = id;
				this.icon = icon;
				this.action = action;
			}

			public String getId() {
				return id;
			}

			public ImageIcon getIcon() {
				return icon;
			}

			/**
			 * Equality and hash use only the id, so removeMenuItem and selection checks match by
			 * id.
			 */
			public boolean equals(Object o) {
				if (this == o)
					return true;
				if (o == null || getClass() != o.getClass())
					return false;

				ContextualMenuItem that = (ContextualMenuItem) o;

				if (!id.equals(that.id))
					return false;

				return true;
			}

			public int hashCode() {
				return id.hashCode();
			}

			public void actionPerformed(ActionEvent e) {
				action.actionPerformed(e);
				// After the listener runs, this item becomes the one shown and repaint updates the
				// icon.
				selectedItem = this;
				repaint();
			}
		}
	}
}
