/*
 * Holds one feed plan for a device and can pass between Android components as a Parcelable.
 * writeToParcel flattens the nine fields in a fixed order, and CREATOR hands the parcel to a
 * private constructor that reads them back in that same order, so the two lists must change
 * together. Booleans travel as the ints 1 or 0.
 */
package com.galberex.hp.SQLiteManager.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedPlan implements Parcelable {

    private String deviceId;
    private String planId;
    private String feedTime;
    /**
     * These defaults hold after the no-arg and planId constructors; the nine-argument constructor
     * overwrites every one, possibly with null.
     */
    private Boolean isDetail = false;
    private Boolean isNeedAdd = false;
    private Integer planStatus = 0;
    private Integer feedScore = 1;
    private Integer deviceIdentifer = 0;
    private Boolean enableStatus = true;

    public FeedPlan() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDeviceIdentifer() {
        return deviceIdentifer;
    }

    public void setDeviceIdentifer(Integer deviceIdentifer) {
        this.deviceIdentifer = deviceIdentifer;
    }

    public Boolean getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(Boolean enableStatus) {
        this.enableStatus = enableStatus;
    }

    public Integer getFeedScore() {
        return feedScore;
    }

    public void setFeedScore(Integer feedScore) {
        this.feedScore = feedScore;
    }

    public String getFeedTime() {
        return feedTime;
    }

    public void setFeedTime(String feedTime) {
        this.feedTime = feedTime;
    }

    public Boolean getIsDetail() {
        return isDetail;
    }

    public void setIsDetail(Boolean isDetail) {
        this.isDetail = isDetail;
    }

    public Boolean getIsNeedAdd() {
        return isNeedAdd;
    }

    public void setIsNeedAdd(Boolean isNeedAdd) {
        this.isNeedAdd = isNeedAdd;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    /**
     * Only planId is set; the other fields keep their declared defaults.
     */
    public FeedPlan(String planId){
        this.planId = planId;
    }

    public FeedPlan(String deviceId, String planId, String feedTime, Boolean isDetail, Boolean isNeedAdd, Integer planStatus, Integer feedScore, Integer deviceIdentifer, Boolean enableStatus) {
        this.deviceId = deviceId;
        this.planId = planId;
        this.feedTime = feedTime;
        this.isDetail = isDetail;
        this.isNeedAdd = isNeedAdd;
        this.planStatus = planStatus;
        this.feedScore = feedScore;
        this.deviceIdentifer = deviceIdentifer;
        this.enableStatus = enableStatus;
    }

    public Integer getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(Integer planStatus) {
        this.planStatus = planStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(deviceId);
        parcel.writeString(planId);
        parcel.writeString(feedTime);
        parcel.writeInt(isDetail?1:0);
        parcel.writeInt(isNeedAdd?1:0);
        parcel.writeInt(planStatus);
        parcel.writeInt(feedScore);
        parcel.writeInt(deviceIdentifer);
        parcel.writeInt(enableStatus?1:0);
    }

    /**
     * Android calls createFromParcel to rebuild a FeedPlan and newArray to size arrays of them.
     */
    public static final Parcelable.Creator<FeedPlan> CREATOR = new Parcelable.Creator<FeedPlan>(){
        @Override
        public FeedPlan createFromParcel(Parcel parcel) {
            return new FeedPlan(parcel);
        }

        @Override
        public FeedPlan[] newArray(int i) {
            return new FeedPlan[i];
        }
    };

    private FeedPlan(Parcel in) {
        // Each field is then overwritten from the parcel, so the declared defaults play no part in
        // the result.
        this();
        deviceId = in.readString();
        planId = in.readString();
        feedTime = in.readString();
        // Only a stored 1 reads back as true; 0 or any other int gives false, matching the 1/0
        // encoding in writeToParcel.
        isDetail = in.readInt()==1?true:false;
        isNeedAdd = in.readInt()==1?true:false;
        planStatus = in.readInt();
        feedScore = in.readInt();
        deviceIdentifer = in.readInt();
        enableStatus = in.readInt()==1?true:false;
    }

}
