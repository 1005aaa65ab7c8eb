/*
 * Combo box model for suggestion items, filled from an array or a list, that starts with no
 * selection.
 */
package com.branetia.swing.combobox.suggest;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

@SuppressWarnings("unchecked")
public class SuggestComboBoxModel extends DefaultComboBoxModel {

	public SuggestComboBoxModel() {
		
	}
	public SuggestComboBoxModel(SuggestionItem[] items) {
		super(items);
		// start with nothing selected instead of the first item
		this.setSelectedItem(null);
	}

	public SuggestComboBoxModel(List<SuggestionItem> v) {
		// DefaultComboBoxModel takes a Vector rather than a List, so the list's elements are
		// copied into a new one.
		super(new Vector(v));
		this.setSelectedItem(null);
	}

}
