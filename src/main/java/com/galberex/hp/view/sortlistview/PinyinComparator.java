package com.galberex.hp.view.sortlistview;

import java.util.Comparator;

/**
 * Orders items by their sort letter, A to Z, with "#" after every letter. Items under the same
 * letter keep their order (Collections.sort is stable).
 */
public class PinyinComparator implements Comparator<PetItem> {

	@Override
	public int compare(PetItem o1, PetItem o2) {
		String a = o1.getSortLetter();
		String b = o2.getSortLetter();
		if (a.equals(b)) {
			return 0;
		}
		if ("#".equals(a)) {
			return 1;
		}
		if ("#".equals(b)) {
			return -1;
		}
		return a.compareTo(b);
	}
}
