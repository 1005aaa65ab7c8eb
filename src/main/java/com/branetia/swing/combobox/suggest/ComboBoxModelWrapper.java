package com.branetia.swing.combobox.suggest;

import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.RowFilter;
import javax.swing.event.ListDataListener;

/**
 * A wrapper class for the <b>ComboBoxModel</b> objects that supports
 * filtering<br>
 *
 */
public class ComboBoxModelWrapper extends AbstractListModel implements ComboBoxModel {

	private ComboBoxModel model;
	private RowFilter<ListModel, Integer> filter;
	private FilterEntry filterEntry;
	/**
	 * Indexes into the wrapped model of the items that pass the filter, in model order. Null means
	 * no filtering, so the wrapped model is shown as is.
	 */
	private int[] visibleItems;

//Constructors
	/**
	 * Constructs for assigned <b>ListModel</b>
	 * @param model 
	 *            list model component to be wrapped
	 */
	public ComboBoxModelWrapper(ComboBoxModel model) {
		this.model = model;
	}

//Getters
	/**
	 * Returns the wrapped model component
	 * @return the wrapped model component
	 */
	public ComboBoxModel getModel() {
		return model;
	}

//API
	/**
	 * Add ListDataListener to JList / model
	 */
	public void addListDataListener(ListDataListener l) {
		// Listeners are registered here, to get the filter changes this wrapper fires, and on the
		// wrapped model, so its own changes reach them directly.
		super.addListDataListener(l);
		model.addListDataListener(l);
	}

	/**
	 * Remove ListDataListener from JList / model
	 */
	public void removeListDataListener(ListDataListener l) {
		super.removeListDataListener(l);
		model.removeListDataListener(l);
	}

	/**
	 * Sets picker objects filter for current model.
	 * @param filter 
	 *            filter component
	 */
	public void setRowFilter(RowFilter<ListModel, Integer> filter) {
		this.filter = filter;
		doFilter();
	}

	/**
	 * Returns the value last passed to <code>setRowFilter</code>. The default
	 * value is <code>null</code>.
	 * 
	 * @return the RowFilter used to determine what entries should be included in
	 *         the view
	 * @see #setRowFilter
	 */
	public RowFilter<ListModel, Integer> getRowFilter() {
		return filter;
	}

//Other
	private void doFilter() {
		int[] oldVisibleItems = null;
		if (visibleItems != null) {
			// The copy lets the new mapping be compared with the old one below.
			oldVisibleItems = Arrays.copyOf(visibleItems, visibleItems.length);
		}
		if (getRowFilter() == null) {
			if (visibleItems == null) {
				// no filtering
				return;
			} else {
				// removed old filter
				visibleItems = null;
			}
		} else {
			// update filter
			initializeFilteredMapping();
		}

		// Indexes -1, -1 report a change of the whole list rather than of a range.
		if (!Arrays.equals(oldVisibleItems, visibleItems)) {
			fireContentsChanged(this, -1, -1);
		}
	}

	/**
	 * Example: items [a, ab, b] with a prefix filter "a" give {0, 1}. A filter that matches
	 * nothing gives an empty array and a size of 0. Only an empty model leaves the mapping null.
	 */
	private void initializeFilteredMapping() {
		int count = 0;
		int itemsCount = model.getSize();
		int[] matches = new int[itemsCount];
		for (int i = 0; i < itemsCount; i++) {
			if (include(i)) {
				matches[count++] = i;
			}
		}

		visibleItems = matches.length == 0 ? null : Arrays.copyOf(matches, count);
	}

	private boolean include(int modelIndex) {
		RowFilter<ListModel, Integer> filter = getRowFilter();
		if (filter != null) {
			return filter.include(getFilterEntry(modelIndex));
		}
		// no filter set, so always include
		return true;
	}

	/**
	 * One entry object is reused for every row. It is only valid during the include call that
	 * received it.
	 */
	private RowFilter.Entry<ListModel, Integer> getFilterEntry(int modelIndex) {
		if (filterEntry == null) {
			filterEntry = new FilterEntry();
		}
		filterEntry.modelIndex = modelIndex;
		return filterEntry;
	}

	public int getSize() {
		return visibleItems != null ? visibleItems.length : model.getSize();
	}

	public Object getElementAt(int index) {
		// Indexes at or past the visible size return null.
		if (index < getSize()) {
			return visibleItems != null ? model.getElementAt(visibleItems[index])
					: model.getElementAt(index);
		}
		return null;
	}

	public void setSelectedItem(Object anItem) {
		model.setSelectedItem(anItem);
	}

	public Object getSelectedItem() {
		return model.getSelectedItem();
	}

//Private classes
	private class FilterEntry extends RowFilter.Entry<ListModel, Integer> {
		int modelIndex;

		public ListModel getModel() {
			// This returns the wrapped model, so values are read at unfiltered indexes.
			return ComboBoxModelWrapper.this.getModel();
		}

		public int getValueCount() {
			return 1;
		}

		public Object getValue(int index) {
			return getModel().getElementAt(modelIndex);
		}

		public Integer getIdentifier() {
			return modelIndex;
		}
	}
}
