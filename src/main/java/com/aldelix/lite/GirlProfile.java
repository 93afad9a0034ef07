/*
 * Holds one profile's name, icon value and age, each mapped by Gson to its serialized key; the
 * name-only constructor leaves icon and age at 0.
 */
package com.aldelix.lite;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GirlProfile {
    @Expose
    @SerializedName("BalooName")
    private String name;

    @Expose
    @SerializedName("BalooIcon")
    private int icon;

    @Expose
    @SerializedName("BalooAge")
    private int age;

    public GirlProfile(String name) {
        this.name = name;
    }

    public GirlProfile(String name, int icon, int age) {
        this.name = name;
        this.icon = icon;
        this.age = age;
    }

    public int getAge() {
        return age;
    }

    /**
     * Compares names only, so two profiles with the same name but a different icon or age count as
     * matching.
     */
    public boolean hasSameName(GirlProfile profile) {
        return name.equals(profile.name);
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
