/*
 * Checks two parts of Util. organiseTags rewrites a list of tags by a set of rules. populateData
 * turns raw caption texts, favourites and like counts into Util's private static caption lists,
 * which the tests read by reflection.
 */
package com.tellerel.captiongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilTest {

    /**
     * Copies the tags into a mutable list, since organiseTags edits the list it is given.
     */
    private static List<String> organise(String... tags) {
        return Util.organiseTags(new ArrayList<>(Arrays.asList(tags)));
    }

    @Test
    public void organiseTagsAppliesEachRuleWithLaterRulesWinning() {
        // Each case triggers one rule, and a later rule's tags replace an earlier one's. So
        // monochrome replaces flower and food, while tea and pizza in turn replace monochrome.
        assertEquals(List.of("flower", "sky"), organise("flower", "food", "cuisine", "sky"));
        assertEquals(List.of("fast-food", "junk-food"), organise("fast food", "table"));
        assertEquals(List.of("burger", "burgers"), organise("fast food", "burger"));
        assertEquals(List.of("pizza", "pizzas"), organise("burger", "pizza"));
        assertEquals(List.of("new year", "new years", "2021", "2022", "2023", "2024"), organise("happy", "mother", "year"));
        assertEquals(List.of("cake", "cakes", "birthday", "birthdays", "icing"), organise("pizza", "cake", "icing"));
        assertEquals(List.of("cake", "plate"), organise("cake", "plate"));
        assertEquals(List.of("mountain"), organise("cake", "icing", "mountain"));
        assertEquals(List.of("beach", "sky"), organise("beach", "sky"));
        assertEquals(List.of("beach", "sand"), organise("mountain", "beach", "sand"));
        assertEquals(List.of("coffee"), organise("beach", "sand", "coffee"));
        assertEquals(List.of("tea"), organise("coffee", "tea"));
        assertEquals(List.of("monochrome"), organise("monochrome", "flower", "food"));
        assertEquals(List.of("tea"), organise("monochrome", "tea"));
        assertEquals(List.of("pizza", "pizzas"), organise("monochrome", "pizza"));
    }

    @Test
    public void specialDaysDropTheDayWordsFromTheCallersList() {
        ArrayList<String> tags = new ArrayList<>(Arrays.asList("happy", "mother", "day"));
        // The day words are removed from the caller's own list, so that same list afterwards holds
        // only mother.
        assertEquals(List.of("mother"), Util.organiseTags(tags));
        assertEquals(List.of("mother"), tags);
    }

    @SuppressWarnings("unchecked")
    private static List<Caption> field(String name) throws Exception {
        Field field = Util.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<Caption>) field.get(null);
    }

    @Test
    public void populateDataShowsTenEndsWithEndAndMergesFavouritesAndLikes() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) list.add("\"c" + i + "\"");
        // Fourteen entries: c0 to c11, with a null inserted at index 5 and "End" last. The null is
        // dropped, which gives 13 captions with "End" at index 12; the first 10 are shown.
        list.add(5, null);
        list.add("\"End\"");
        Map<String, Integer> favourites = new HashMap<>(Map.of("\"c3\"", 1));
        Map<String, Integer> likes = new HashMap<>(Map.of("\"c4\"", 7));
        Util.populateData(list, favourites, likes, Util.FRAGMENT.FAVOURITE);
        List<Caption> all = field("allCaptions");
        assertEquals(13, all.size());
        assertEquals("\"End\"", all.get(12).getText());
        assertEquals(10, field("captions").size());
        for (Caption caption : all) {
            // Favourite marks and like counts match on the quoted text: only c3 is a favourite,
            // and only c4 has a count, 7.
            assertEquals(caption.getText().equals("\"c3\""), caption.isFavourite());
            assertEquals(caption.getText().equals("\"c4\"") ? 7 : 0, caption.getFavouriteCount());
        }
    }

    @Test
    public void populateDataKeepsAtMost150() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 200; i++) list.add("\"c" + i + "\"");
        Util.populateData(list, new HashMap<>(), new HashMap<>(), Util.FRAGMENT.FAVOURITE);
        List<Caption> all = field("allCaptions");
        // From 200 texts only 150 are kept, and no "End" is added to a list cut short.
        assertEquals(150, all.size());
        assertFalse(all.stream().anyMatch(c -> c.getText().equals("\"End\"")));
        assertTrue(all.stream().allMatch(c -> c.getText().startsWith("\"c")));
    }
}
