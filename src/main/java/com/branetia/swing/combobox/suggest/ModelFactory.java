package com.branetia.swing.combobox.suggest;

/**
 * Creates the model shown by <i>SuggestComboBoxLauncher</i>
 */
public class ModelFactory {

	private static final String[] FRUITS = { "Apple", "Apricot", "Avocado",
			"Banana", "Blackberry", "Blueberry", "Cherry", "Coconut", "Grape",
			"Lemon" };

	/**
	 * Returns a model of fruit names with nothing selected
	 */
	public static SuggestComboBoxModel createSuggestComboBoxModel() {
		SuggestionItem[] items = new SuggestionItem[FRUITS.length];
		for (int i = 0; i < FRUITS.length; i++) {
			items[i] = new DefaultSuggestionItem(FRUITS[i]);
		}
		return new SuggestComboBoxModel(items);
	}
}
