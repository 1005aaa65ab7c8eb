/*
 * Serializable suggestion entry that turns a string into a value through valueOf.
 */
package com.branetia.swing.combobox.suggest;

import java.io.Serializable;

@SuppressWarnings("unchecked")
public interface SuggestionItem extends Serializable {

	Object valueOf(String str);
}
