/*
 * Holds one pet profile keyed by a Long id: a device name, birthday, species, variety, gender,
 * introduction and a device identifier. It is Serializable. The two shorter constructors start id
 * and deviceIdentifer at 0 so they are not null, while the full constructor stores whatever it is
 * passed.
 */
package com.galberex.hp.SQLiteManager.model;

import java.io.Serializable;

public class Pet implements Serializable {

    private Long id;
    private String deviceName;
    private String birthday;
    private String species;
    private String varieties;
    private String gender;
    private String introduction;
    private Long deviceIdentifer;


    public Pet() {
        // Both Long fields start at zero rather than null, so unboxing them right after
        // construction does not throw.
        id = 0L;
        deviceIdentifer = 0L;
    }

    public Pet(Long id) {
        // Both fields start at 0, then id is replaced by the argument, so Pet(null) ends with a
        // null id while deviceIdentifer is still 0.
        this.id = 0L;
        deviceIdentifer = 0L;

        this.id = id;
    }

    /**
     * Values are stored as given; nulls are kept.
     */
    public Pet(Long id, String deviceName, String birthday, String species, String varieties, String gender, String introduction, Long deviceIdentifer) {
        this.id = id;
        this.deviceName = deviceName;
        this.birthday = birthday;
        this.species = species;
        this.varieties = varieties;
        this.gender = gender;
        this.introduction = introduction;
        this.deviceIdentifer = deviceIdentifer;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public String getVarieties() {
        return varieties;
    }

    public void setVarieties(String varieties) {
        this.varieties = varieties;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public Long getDeviceIdentifer() {
        return deviceIdentifer;
    }

    public void setDeviceIdentifer(Long deviceIdentifer) {
        this.deviceIdentifer = deviceIdentifer;
    }

}
