package com.branetia.swing.combobox.suggest;

import javax.swing.ListModel;
import javax.swing.RowFilter;

/**
 * A subclass of javax.swing.RowFilter that matches values by prefix
 * 
 */
public class StartsWithFilter extends RowFilter<ListModel, Integer> {

	private Object value;

	/**
	 * Constructs <b>StartsWithFilter</b>
	 */
	public StartsWithFilter(Object value) {
		this.value = value;
	}

	/**
	 * Inclusion policy for values in <b>entry</b> that start with value
	 */
	public boolean include(RowFilter.Entry<? extends ListModel, ? extends Integer> entry) {
		// The model index is passed as the value index; FilterEntry reads the entry's own item
		// whatever index it gets. A null value matches everything. Case is ignored, so "Ap" includes
		// "apple".
		String entryText = entry.getStringValue(entry.getIdentifier());
		return value == null
				|| (entryText != null && entryText.toLowerCase().startsWith(value.toString().toLowerCase()));
	}

}
