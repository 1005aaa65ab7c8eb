package com.branetia.swing.combobox.suggest;

/**
 * Decides for each item whether it matches the typed pattern.
 */
public interface SuggestComboBoxItemFilter {
	/**
	 * Checks if item should be included by filter
	 * @param pattern the text to match against
	 * @param item the item to check
	 * @return true if the item should be included
	 */
	boolean include(String pattern,Object item);
}
