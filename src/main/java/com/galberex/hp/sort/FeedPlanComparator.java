package com.galberex.hp.sort;

import com.galberex.hp.SQLiteManager.model.FeedPlan;

import java.util.Comparator;

/**
 * Orders feed plans by feed time ("HH:mm", compared as minutes of the day). ascending puts the
 * earliest time first; false puts the latest first. A missing or malformed time sorts as -1.
 */
public class FeedPlanComparator implements Comparator<FeedPlan> {
    public static boolean ascending = true;

    @Override
    public int compare(FeedPlan lhs, FeedPlan rhs) {
        int l = minutes(lhs.getFeedTime());
        int r = minutes(rhs.getFeedTime());
        return ascending ? Integer.compare(l, r) : Integer.compare(r, l);
    }

    private static int minutes(String time) {
        try {
            String[] parts = time.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return -1;
        }
    }
}
