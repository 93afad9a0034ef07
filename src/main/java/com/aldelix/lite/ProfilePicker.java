/*
 * Deals out profiles at random without repeats: loadProfiles fills a shared static list by pairing
 * reflected fields with string and integer resource arrays, and nextProfile removes one entry per
 * call, refilling the list only once it is empty.
 */
package com.aldelix.lite;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ProfilePicker {
    private static List<GirlProfile> profiles = new ArrayList<>();

    public static GirlProfile nextProfile() {
        if(profiles.size() == 0) {
            loadProfiles();
        }

        // If loading produced no profiles, nextInt(0) throws IllegalArgumentException.
        int rand = new Random().nextInt(profiles.size());

        GirlProfile profile = profiles.get(rand);
        profiles.remove(rand);

        return profile;
    }

    public static void loadProfiles() {
        Field[] fields = GirlDrawableIds.class.getFields();

        String[] names = BalooPrefs.context.getResources().getStringArray(R.array.BalooNames);
        int[] ages = BalooPrefs.context.getResources().getIntArray(R.array.BalooAges);

        // Pair each drawable id field with the name and age at the same index
        for(int i = 0; i < fields.length; i++) {
            // Only indices present in all three sources make profiles; with 5 fields, 4 names and
            // 6 ages, 4 profiles are added.
            if(i < names.length && i < ages.length) {
                try {
                    profiles.add(new GirlProfile(names[i], fields[i].getInt(null), ages[i]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.shuffle(profiles);
    }
}
