package com.branorix.team.touch.shared.managers.database.contact;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Provide comparison between two Contact objects using the collation of the
 * default locale.
 */
public class ContactComparatorAlphabetical implements Comparator<Contact> {

  private Collator collator;

  public ContactComparatorAlphabetical() {
    collator = Collator.getInstance(Locale.getDefault());
  }

  @Override
  public int compare(Contact c1, Contact c2) {
    // Appending the id keeps contacts with equal names from comparing as 0. The id is compared as
    // text, so "Ann Lee12" sorts before "Ann Lee7".
    return collator.compare(c1.getFullName() + c1.getId(), c2.getFullName() + c2.getId());
  }
}
