/*
 * Builds a display name from the list-valued properties of a FeedEntry, each read at element 1.
 * Unless a suggested name is requested, the order is element 1 of list 0 if non-empty, then the
 * joined fields of the suggestion entry, then element 1 of list 3 trimmed, and finally an empty
 * string.
 */
package com.pelvitec.Z7.common.f;

import android.text.TextUtils;

import com.pelvitec.util.FeedEntry;

import java.util.List;

public class DisplayName extends FeedEntry {
  
  public DisplayName() {
    super();
  }

  public DisplayName(int interventionType) {
    super(interventionType);
  }

  public DisplayName(final FeedEntry entry) {
    super(entry);
  }
  
  /** The string values stored under the key (names, email addresses...). */
  @SuppressWarnings("unchecked")
  public List<String> getValues(int key) {
    return getList(key);
  }

  public String getDisplayName() {
    return getDisplayName(this);
  }

  static public String getDisplayName(final FeedEntry displayNameArg) {    
    return getDisplayName(displayNameArg, false);
  }

  static public String getDisplayName(final FeedEntry displayNameArg, final boolean suggested) {
    // property 1 holds the suggested name parts (field 0 and field 1)
    final List nmSuggs = displayNameArg.getList(1);
    FeedEntry nmSugg = null;
    if (nmSuggs != null && nmSuggs.size() > 1) {
      nmSugg = (FeedEntry)nmSuggs.get(1);
    }
    // With suggested set, field 1 and field 0 are joined by one space and trimmed, even if that
    // leaves an empty string: "Ann" and "Lee" give "Ann Lee".
    if (suggested && nmSugg != null) {
      return (nmSugg.getString(1, "").trim() + " " + nmSugg.getString(0, "").trim()).trim();
    }
    else {      
      final List<String> displayName = displayNameArg.getList(0);
      if (displayName != null && displayName.size() > 1) {
        final String inCaseFullNameInBloody = displayName.get(1);
        if ( !TextUtils.isEmpty(inCaseFullNameInBloody)) {
          return inCaseFullNameInBloody;
        }
      }
      
      if (nmSugg != null) {
        String result = nmSugg.getString(1, "").trim();
        if (result.length() != 0) {
          result += " ";
        }
        result += nmSugg.getString(0, "").trim();
        if (result.length() != 0) {
          return result;        
        }
      }

      final List snames = displayNameArg.getList(3);
      // Each list must hold at least two elements; element 0 is never read.
      if (snames != null && snames.size() > 1 && ((String)snames.get(1)).trim().length() > 0) {
        return ((String)snames.get(1)).trim();
      }
      return "";
    }
  }
  
}
