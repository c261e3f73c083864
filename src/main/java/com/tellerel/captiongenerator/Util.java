/*
 * Holds shared constants for the caption app and two pieces of logic: organiseTags turns the
 * labels detected on an image into the tags used to look up captions, and populateData turns a
 * list of caption strings into Caption objects and hands them to the home or search screen. The
 * static captions and allCaptions lists are reused on every populateData call. Any adapter that
 * received them therefore sees them cleared and refilled on the next call.
 */
package com.tellerel.captiongenerator;

import android.content.Context;

import com.tellerel.captiongenerator.ui.home.HomeFragment;
import com.tellerel.captiongenerator.ui.search.SearchFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class Util {
    public static final String IMAGES_FOLDER_NAME = "Captagram";

    public enum FRAGMENT {HOME, SEARCH, FAVOURITE}

    /**
     * First page of at most 10 captions, always a prefix of allCaptions; both lists are passed to
     * the adapters by reference.
     */
    private static final ArrayList<Caption> captions = new ArrayList<>();
    private static final ArrayList<Caption> allCaptions = new ArrayList<>();
    /**
     * The tag lists are compared by exact, case-sensitive equality with the detected labels, so a
     * multi-word entry such as "fast food" matches only a label with that exact text.
     */
    public static final ArrayList<String> generalTags = new ArrayList<>(Arrays.asList("love", "general", "fun", "selfie", "songs", "song", "leisure"));
    static final ArrayList<String> foodTags = new ArrayList<>(Arrays.asList("food", "cuisine", "icing", "cake"));
    static final ArrayList<String> fastFoodTags = new ArrayList<>(Collections.singletonList("fast food"));
    static final ArrayList<String> burgerTags = new ArrayList<>(Arrays.asList("cheeseburger", "cheeseburgers", "burger", "burgers"));
    static final ArrayList<String> pizzaTags = new ArrayList<>(Collections.singletonList("pizza"));
    static final ArrayList<String> coffeeTags = new ArrayList<>(Collections.singletonList("coffee"));
    static final ArrayList<String> teaTags = new ArrayList<>(Collections.singletonList("tea"));
    static final ArrayList<String> natureTags = new ArrayList<>(Arrays.asList("plant", "flower"));
    static final ArrayList<String> birthdayTags = new ArrayList<>(Arrays.asList("cake", "icing"));
    static final ArrayList<String> monochromeTags = new ArrayList<>(Collections.singletonList("monochrome"));
    static final ArrayList<String> mountainTags = new ArrayList<>(Collections.singletonList("mountain"));
    static final ArrayList<String> beachTags = new ArrayList<>(Arrays.asList("beach", "sand"));
    static final ArrayList<String> dayTags = new ArrayList<>(Arrays.asList("day", "days", "happy"));
    static final ArrayList<String> specialDayTags = new ArrayList<>(Arrays.asList("men's", "men", "women's", "women", "mother", "mothers", "womens", "mens", "mother's", "father", "fathers",
            "father's", "children", "childrens", "children's", "child's", "childs", "valentine", "valentine's", "valentines", "birth", "births", "birthday", "friendship",
            "friends", "independence", "republic", "hug", "kiss", "teddy", "rose", "chocolate", "environment", "anniversary"));
    static final ArrayList<String> newYearTags = new ArrayList<>(Arrays.asList("year", "years", "newyear"));

    public static final String TOS_URL = "https://www.company.example/terms-and-conditions-of-use-captagram/";
    public static final String PRIVACY_POLICY_URL = "https://www.company.example/privacy-policy-captions-for-instagram-captagram/";

    public static final int DISPLAY_IMAGE_COUNT = 8;
    public static final int MIN_SEARCH_QUERY_CAPTIONS = 25;
    public static final int DISPLAYABLE_CAPTION_SIZE = 150;

    public static final String IMAGES_LAST_UPDATED_COLLECTION = "images_last_updated";
    public static final String IMAGES_LAST_UPDATED_DOC_ID = "version";

    public static final String SEARCHES_COLLECTION = "searches";
    public static final String LIKES_COLLECTION = "Likes";
    public static final String FAVOURITES_COLLECTION = "Favourites";
    public static final String CAPTIONS_COLLECTION = "Captions";

    /**
     * The checks run in a fixed order and each later match replaces the earlier result. For
     * ["burger", "pizza"] the burger list is set first and then overwritten with ["pizza",
     * "pizzas"].
     */
    public static ArrayList<String> organiseTags(ArrayList<String> tags) {
        ArrayList<String> finalList = new ArrayList<>(tags);
        // A plant or flower label strips the food words from the copy, so ["flower", "cake"]
        // becomes ["flower"].
        if (!Collections.disjoint(tags, natureTags)) {
            finalList.remove(foodTags.get(0));
            finalList.remove(foodTags.get(1));
            finalList.remove(foodTags.get(2));
            finalList.remove(foodTags.get(3));
        }
        if (!Collections.disjoint(tags, fastFoodTags)) {
            finalList = new ArrayList<>(Arrays.asList("fast-food", "junk-food"));
        }
        if (!Collections.disjoint(tags, burgerTags)) {
            finalList = new ArrayList<>(Arrays.asList("burger", "burgers"));
        }
        if (!Collections.disjoint(tags, pizzaTags)) {
            finalList = new ArrayList<>(Arrays.asList("pizza", "pizzas"));
        }
        // Here the result becomes the caller's own list, so "day", "days" and "happy" are removed
        // from the argument itself and any earlier replacement is dropped.
        if (!Collections.disjoint(tags, specialDayTags)) {
            finalList = tags;
            finalList.remove(dayTags.get(0));
            finalList.remove(dayTags.get(1));
            finalList.remove(dayTags.get(2));
        }
        if (!Collections.disjoint(tags, newYearTags)) {
            finalList = new ArrayList<>(Arrays.asList("new year", "new years", "2021", "2022", "2023", "2024"));
        }
        // containsAll needs both "cake" and "icing" in the input; either one alone does not select
        // the birthday tags.
        if (tags.containsAll(birthdayTags)) {
            finalList = new ArrayList<>(Arrays.asList("cake", "cakes", "birthday", "birthdays", "icing"));
        }
        // These branches return the shared static lists themselves rather than copies.
        if (tags.containsAll(mountainTags)) {
            finalList = mountainTags;
        }
        if (tags.containsAll(beachTags)) {
            finalList = beachTags;
        }
        if (tags.containsAll(coffeeTags)) {
            finalList = coffeeTags;
        }
        if (tags.containsAll(teaTags)) {
            finalList = teaTags;
        }
        // This checks the current result rather than the input, so monochrome wins only if it
        // survived the earlier steps. ["monochrome", "coffee"] ends as ["coffee"] because the
        // coffee branch had already replaced the list.
        if (finalList.containsAll(monochromeTags)) {
            finalList = monochromeTags;
        }
        return finalList;
    }

    /**
     * The list must be non-empty, since its last element is removed before shuffling and
     * remove(-1) throws on an empty list; the caller's list is changed in place.
     */
    public static void populateData(ArrayList<String> list, Map<String, Integer> favouritesMap, Map<String, Integer> likeMap, FRAGMENT frag) {
        allCaptions.clear();
        list.remove(list.size() - 1);
        Collections.shuffle(list);
        // "End" is appended after the shuffle, but it becomes a caption only when the list fits
        // the cap. 20 strings give 19 shuffled plus "End", all kept, while 200 give 199 plus "End"
        // and only the first 150 are converted, leaving "End" out.
        list.add("\"End\"");
        for (int i = 0; i < Util.DISPLAYABLE_CAPTION_SIZE && i < list.size(); i++) {
            String text = list.get(i);
            if (text != null) {
                Caption caption = new Caption();
                caption.setText(text);
                // A caption is a favourite when its exact text is a key of favouritesMap. Its
                // count is set only when likeMap has an entry for it; otherwise Caption's default
                // stays.
                caption.setFavourite(favouritesMap.containsKey(text));
                if (likeMap.get(text) != null) {
                    caption.setFavouriteCount(likeMap.get(text));
                }
                allCaptions.add(caption);
            }
        }

        captions.clear();
        // Takes up to the first 10 captions as the initial page, or fewer when allCaptions is
        // shorter.
        for (int i = 0; i < 10 && !(i >= allCaptions.size()); i++) {
            captions.add(allCaptions.get(i));
        }
        // FAVOURITE has no case here, so for it the lists are built but no adapter is set up. The
        // other two cases rely on the fragment's static instance having already been set.
        switch (frag) {
            case HOME: {
                HomeFragment.getInstance().initAdapter(captions, allCaptions);
                break;
            }
            case SEARCH: {
                SearchFragment.getInstance().initAdapter(captions, allCaptions);
                break;
            }
        }
    }

    /**
     * Looks only in the app's internal files directory for a file named by key.
     */
    public static boolean checkFilesInStorage(Context context, String key) {
        File file = new File(context.getFilesDir(), key);
        return file.exists();
    }
}
