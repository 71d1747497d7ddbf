/*
 * Holds one feed-history record: a database id, the device it belongs to, a date string and two
 * integer tallies. Values come in through constructors or setters and go out through getters, and
 * the two tally getters turn a missing value into zero.
 */
package com.galberex.hp.SQLiteManager.model;

public class FeedHistory {

    private Long id;
    private String deviceId;
    private String date;
    private Integer value;
    private Integer count;

    public FeedHistory() {
    }

    public FeedHistory(Long id) {
        this.id = id;
    }

    public FeedHistory(Long id, String deviceId, String date, Integer value, Integer count) {
        this.id = id;
        this.deviceId = deviceId;
        this.date = date;
        this.value = value;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getValue() {
        // A null value is replaced by 0 and stored in the field, so this read and every later read
        // see 0.
        if (value == null) value = 0;
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getCount() {
        // Same rule as the value getter: null becomes a stored 0, so the field is no longer null
        // after the first call.
        if (count == null) count = 0;
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

}
