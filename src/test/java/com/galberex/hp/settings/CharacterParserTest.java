package com.galberex.hp.settings;

import static org.junit.Assert.assertEquals;

import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.PetItem;
import com.galberex.hp.view.sortlistview.PinyinComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The letters the zone and breed lists file names under. */
public class CharacterParserTest {

    @Test
    public void chineseNamesTurnIntoTheirPinyinInitials() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals("bj", parser.getSelling("北京"));
        assertEquals("a", parser.getSelling("啊")); // first character of GB2312's first level
        assertEquals("z", parser.getSelling("座")); // its last
        assertEquals("xg(Hong Kong)", parser.getSelling("香港(Hong Kong)"));
        assertEquals("臺", parser.getSelling("臺")); // not in GB2312: kept, so the list files it under "#"
    }

    @Test
    public void hashLettersSortAfterZ() {
        List<PetItem> items = new ArrayList<>();
        for (String letter : new String[] {"#", "Z", "B", "A"}) {
            PetItem item = new PetItem();
            item.setSortLetter(letter);
            items.add(item);
        }
        items.sort(new PinyinComparator());
        List<String> order = new ArrayList<>();
        for (PetItem item : items) order.add(item.getSortLetter());
        assertEquals(Arrays.asList("A", "B", "Z", "#"), order);
    }
}
