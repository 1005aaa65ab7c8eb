package com.branetia.swing.combobox.suggest;

/**
 * A <b>SuggestionItem</b> shown and matched by its text
 */
public class DefaultSuggestionItem implements SuggestionItem {

	private String text;

	public DefaultSuggestionItem(String text) {
		this.text = text;
	}

	/**
	 * Returns this item when <b>str</b> is its text, case ignored, and null otherwise
	 */
	public Object valueOf(String str) {
		return text.equalsIgnoreCase(str) ? this : null;
	}

	public String toString() {
		return text;
	}
}
