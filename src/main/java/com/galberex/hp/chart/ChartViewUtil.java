/*
 * Turns a JSON array of day records into two parallel chart series: short date labels, and amounts
 * divided by 25 using integer division. Both series are padded so that an array shorter than seven
 * days still yields seven values. Neither method throws; failures are logged and the failing entry
 * is skipped.
 */
package com.galberex.hp.chart;

import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChartViewUtil {

  public static ArrayList<String> extractDates(JSONArray days) {
    ArrayList<String> dateStrs = new ArrayList<String>();
    String dateStr;
    try {
      Logger.checkEnabled("ChartViewUtil", days.toString());
      for (int i = 0; i < days.length(); i++) {
        try {
          dateStr = days.getJSONObject(i).getString("feedDate");
          // Drops the first five characters, so a value in yyyy-MM-dd form becomes its MM-dd part.
          dateStrs.add(dateStr.substring(5, dateStr.length()));
        } catch (Exception e) {
          Logger.printThrowable("ChartViewUtil", e);
        }
      }
      // An empty array makes the last-element lookup throw; the outer catch logs it and the list
      // stays empty.
      if (days.length() < 7) {
        // pad up to seven days, counting on from the last date
        dateStr = days.getJSONObject(days.length() - 1).getString("feedDate");
        for (int j = 0; j < 7 - days.length(); j++) {
          dateStr = DateUtils.addOneDay(dateStr);
          dateStrs.add(dateStr.substring(5, dateStr.length()));
        }
      }
    } catch (Exception e) {
      Logger.printThrowable("ChartViewUtil", e);
    }
    return dateStrs;
  }

  public static ArrayList<Integer> extractAmounts(JSONArray days) {
    ArrayList<Integer> amounts = new ArrayList<Integer>();
    for (int i = 0; i < days.length(); i++) {
      try {
        // one chart unit per 25 of feedAmount
        amounts.add(days.getJSONObject(i).optInt("feedAmount", 0) / 25);
      } catch (Exception e) {
        Logger.printThrowable("ChartViewUtil", e);
      }
    }
    if (days.length() < 7) {
      for (int i = 0; i < 7 - days.length(); i++) {
        amounts.add(0);
      }
    }
    return amounts;
  }
}
