package com.branetia.swing.combobox.suggest;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.ListModel;
import javax.swing.RowFilter;

/**
 * A suggest combo box that allows to type the prefix and shows suggestion
 * list/dropdown<br>
 *<p>
 * The main features are:
 *<br>- when text is typed a filtered list is used for picking items
 *<br>- autofill is applied to editor based on suggestion list
 *<p>
 * When setting custom model it can be of any class that extends
 * ComboBoxModel<br>
 *<p>
 * For the chosen model the expected behavior is to have the first item in the
 * list to apply autofill logic if the property <i>useAutoFill<i> is set to
 * <i>true</i>.
 *<p>
 *
 */
public class SuggestComboBox extends JComboBox {

	/**
	 * Client property key. While it is set, configureEditor leaves the typed text alone. It is
	 * cleared on key press, on popup close and on arrow press.
	 */
	static final String skipSetItemOnEditor = "skipSetItemOnEditor";

	private boolean useAutoFill;
	private MouseListener arrowButtonListener;

	//Constructors
	/**
	 * Constructs object and all necessary components (editor, models ...)
	 */
	public SuggestComboBox() {
		super();
		setName("SuggestComboBox");		
		setUseAutoFill(true);
		setEditable(true);
		// setContextualMenuVisible only acts once this editor is installed, so it must follow
		// setEditor.
		setEditor(new SuggestComboBoxEditor(this));
		setContextualMenuVisible(false);
	}
	
	/**
	 * The UI adds the arrow button as a child. Only the first button added gets the listener.
	 */
	public Component add(Component comp) {
		if(comp instanceof AbstractButton) {
			assureArrowButtonListener((AbstractButton) comp);
		}
		return super.add(comp);
	}
	
	/**
	 * Every model is wrapped, and the casts in setRowFilter and getRowFilter depend on this.
	 */
	public void setModel(ComboBoxModel aModel) {
	    super.setModel(new ComboBoxModelWrapper(aModel));
	}	
	
	/**
	 * Sets picker object filter for the combo box
	 * 
	 * @param filter
	 *            filter component
	 */
	public void setRowFilter(RowFilter<ListModel, Integer> filter) {
		((ComboBoxModelWrapper) getModel()).setRowFilter(filter);
	}

	public RowFilter<ListModel, Integer> getRowFilter() {
		return ((ComboBoxModelWrapper)getModel()).getRowFilter();
	}
	
	public void setPopupVisible(boolean b) {
		// allow the editor to be updated again once the popup closes
		if (!b) {
			putClientProperty(skipSetItemOnEditor, null);
		}
		super.setPopupVisible(b);
	}

	@Override
	public void configureEditor(ComboBoxEditor anEditor, Object anItem) {
		// avoid touching the edited text while suggesting
		if(getClientProperty(skipSetItemOnEditor) == null) {
			anEditor.setItem(anItem);
		}
	}
//API
	protected Object getFirstMatchedItem() {
		return getModel().getElementAt(0);
	}

	/**
	 * Only the currently visible items are searched. A SuggestionItem decides the match itself.
	 * Other items match on a case-insensitive toString, and a null value matches none of them.
	 */
	protected Object getItemForSuggestion(String suggestValue) {
		for (int i = 0; i < getModel().getSize(); i++) {
			Object item = getModel().getElementAt(i);
			if (item instanceof SuggestionItem) {
				SuggestionItem si = (SuggestionItem) item;
				if (si.valueOf(suggestValue) != null) {
					return item;
				}
			} else {
				if (item.toString().equalsIgnoreCase(suggestValue)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Returns <b>true</b> if this suggest combo box object should use "auto
	 * fill" functionality
	 * 
	 * @return the useAutoFill flag
	 */
	public boolean isUseAutoFill() {
		return useAutoFill;
	}

	/**
	 * The auto fill flag that decides whether this suggest combo box should use
	 * "auto fill" functionality or no
	 * 
	 * @param useAutoFill
	 *            the useAutoFill to set
	 */
	public void setUseAutoFill(boolean useAutoFill) {
		this.useAutoFill = useAutoFill;
	}

	/**
	 * Add's listener to to the button if required 
	 */
	private void assureArrowButtonListener(AbstractButton b) {
		if (arrowButtonListener == null && b != null) {
			arrowButtonListener = new ArrowButtonListener(); 
			b.addMouseListener(arrowButtonListener);
		}
	}
	
	/**
	 * Method that sets the visibility of the contextual menu.If visible is
	 * <b>true</b> then it will be shown otherwise it will be hidden.
	 * 
	 * @param visible
	 *            the visibility switch
	 */
	public void setContextualMenuVisible(boolean visible) {
		if (getEditor() instanceof SuggestComboBoxEditor) {
			SuggestComboBoxEditor sce = (SuggestComboBoxEditor) getEditor();
			sce.setShowContextualMenu(visible);
		}
	}

	/**
	 * Returns <b>true</b> if contextual menu is visible
	 * 
	 * @return the visibility of the contextual menu
	 */
	public boolean isContextualMenuVisible() {
		return getEditor() instanceof SuggestComboBoxEditor
				&& ((SuggestComboBoxEditor) getEditor()).isShowContextualMenu();
	}

	/**
	 * Adds new action to the contextual menu
	 * 
	 * @param id
	 *            the id of the new menu item
	 * @param icon
	 *            the icon of the menu item
	 * @param action
	 *            the action to perform when menu item is selected
	 */
	public void addContextualMenuItem(String id, ImageIcon icon,
			ActionListener action) {
		if (getEditor() instanceof SuggestComboBoxEditor) {
			SuggestComboBoxEditor sce = (SuggestComboBoxEditor) getEditor();
			sce.addContextualMenuItem(id, icon, action);
		}
	}

	/**
	 * Removes existing action for given id
	 * 
	 * @param id
	 *            the id of the menu item to remove
	 */
	public void removeContextualMenuItem(String id) {
		if (getEditor() instanceof SuggestComboBoxEditor) {
			SuggestComboBoxEditor sce = (SuggestComboBoxEditor) getEditor();
			sce.removeContextualMenuItem(id);
		}
	}

	/**
	 * Adds a "refresh" item to the contextual menu that performs the given
	 * action when selected
	 * 
	 * @param action
	 *            the action to perform when refresh happens
	 */
	public void addRefreshContextualMenuAction(ActionListener action) {
		if (getEditor() instanceof SuggestComboBoxEditor) {
			SuggestComboBoxEditor sce = (SuggestComboBoxEditor) getEditor();
			sce.addRefreshContextualMenuAction(action);
		}
		
	}
	
	public void removeRefreshContextualMenuAction() {
		if (getEditor() instanceof SuggestComboBoxEditor) {
			SuggestComboBoxEditor sce = (SuggestComboBoxEditor) getEditor();
			sce.removeRefreshContextualMenuAction();
		}
	}	
	
//Inner classes
	private class ArrowButtonListener extends MouseAdapter {
		/**
		 * Pressing the arrow drops the filter so the full list opens, and lets the selection
		 * update the editor again.
		 */
		public void mousePressed(MouseEvent e) {
			putClientProperty(skipSetItemOnEditor, null);
			setRowFilter(null);
		}
	}	
}
