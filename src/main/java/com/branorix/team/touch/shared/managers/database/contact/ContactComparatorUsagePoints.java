package com.branorix.team.touch.shared.managers.database.contact;

import java.util.Comparator;

/**
 * Provide comparison between two contact objects based on their usage points.
 */
public class ContactComparatorUsagePoints implements Comparator<Contact> {

  @Override
  public int compare(Contact c1, Contact c2) {
    Integer c1UsagePoints = c1.getUsagePoints();
    Integer c2UsagePoints = c2.getUsagePoints();
    // Arguments reversed so higher points come first; ties fall back to ascending id.
    int res = c2UsagePoints.compareTo(c1UsagePoints);
    if (res == 0) {
      res = Long.valueOf(c1.getId()).compareTo(Long.valueOf(c2.getId()));
    }
    return res;
  }

}
