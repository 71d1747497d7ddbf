package com.galberex.hp.view.sortlistview;

/**
 * One row of a letter-sorted list: a name, the letter it is filed under ("A"-"Z" or "#") and
 * whether the user has picked it.
 */
public class PetItem {

	private String name;
	private String sortLetter;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
