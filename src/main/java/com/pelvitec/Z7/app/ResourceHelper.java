/*
 * Resolves UI strings and drawable ids. Strings are looked up by name through reflection over
 * R.string, with fallbacks. Error texts are built from numeric codes, provider icons are chosen by
 * a case-insensitive prefix of an account type string, and connection states get their own icons.
 * Name lookups turn dots into underscores and may add a divider prefix. Missing names give null or
 * "" instead of throwing, so callers must check or fall back.
 */
package com.pelvitec.Z7.app;

import android.content.res.Resources;
import android.text.TextUtils;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.shared.Z7Logger;

public class ResourceHelper {
    private Resources resources;

    public ResourceHelper(Resources resources) {
        this.resources = resources;
    }

    /**
     * Dots become underscores and no prefix is added, so "a.b" looks up R.string.a_b. Returns null
     * when no such resource exists.
     */
    public String lookupString(String s) {
      return lookupPrefixedString(s.replace('.', '_'), "");
    }

    /**
     * Looks up the divider-prefixed name first and uses the resource id only when that gives null.
     * An existing but empty string is returned as is.
     */
    public String lookupStringOrDefault(String s, String divider, int resId) {
      String orig = lookupPrefixedString(s, divider);

      if (orig != null) {
        return orig;
      }
      return getString(resId);
    }


    /**
     * A null or empty divider adds no prefix. Otherwise divider "work" and key "lb.name" look up
     * "work_lb_name". Null means the name is missing or the lookup failed.
     */
    public String lookupPrefixedString(String s, String divider) {
      String prefix = TextUtils.isEmpty(divider) ? "" : divider + "_";
      return getStringByName(prefix + s.replace('.', '_'), null);
    }

    /**
     * Error code 42 looks up "err_42_title". A missing name yields "", never null.
     */
    public String getErrorTitle(int code) {
      return getStringByName("err_" + code + "_title", "");
    }

    public String getErrorText(int code) {
      return getStringByName("err_" + code + "_text", "");
    }


    /**
     * Every failure is logged and swallowed, then defaultValue is returned. A missing field is
     * logged at fine level. Anything else, such as a field that isn't an accessible static int, is
     * logged at severe level.
     */
    private String getStringByName(String name, String defaultValue) {
        try {
            int resId = getResourceId(name);
            return resources.getString(resId);
        } catch (NoSuchFieldException e) {
            Z7Logger.fine("ResourceHelper", "Could not find key " + name + " from resources");
        } catch (Exception e) {
            Z7Logger.severe("ResourceHelper", "Error while fetching string " + name + " from resources", e);
        }
        return defaultValue;
    }

    private int getResourceId(String name) throws IllegalAccessException, NoSuchFieldException {
        return getStaticIntField(name, R.string.class);
    }

    /**
     * getField sees only public fields. getInt(null) reads a static value, since there is no
     * instance.
     */
    private int getStaticIntField(String name, Class cls) throws IllegalAccessException, NoSuchFieldException {
       return cls.getField(name).getInt(null);
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    /**
     * Tab 0 never matches the size-5 checks below, so the small variants are returned.
     */
    public int getProviderIcon(String type) {
      return getProviderIconForSize(type, 0);
    }

    /** The large logo of a provider's account. */
    public int getLogo(String type) {
      return getProviderIconLarge(type);
    }

    /** The logo of a contacts-only account (scope 5), the same for every provider. */
    public int getContactsLogo(String type) {
      return R.drawable.contacts;
    }

    /**
     * Size 5 picks the large variant where a prefix has one. Other prefixes give the same icon at
     * either size.
     */
    public int getProviderIconLarge(String type) {
      return getProviderIconForSize(type, 5);
    }

    /**
     * Branches are tested in order and the first matching prefix of the lowercased type wins. For
     * example, "Work-Mail" becomes "work-mail" and gives R.drawable.work. Null or unmatched types
     * give generic_isp.
     */
    public int getProviderIconForSize(String type, int tab) {
      if (type != null) {
          String lower = type.toLowerCase();

          if (lower.startsWith("work") || lower.startsWith("owa") || lower.startsWith("eas")) {
            return R.drawable.work;
          } else if (lower.startsWith("aim")) {
            return R.drawable.aim;
          } else if (lower.startsWith("gmail") || lower.startsWith("googlemail")) {
            return tab == 5 ? R.drawable.gtalk_big : R.drawable.gmail;
          } else if (lower.startsWith("yahoo")) {
            return tab == 5 ? R.drawable.yahoo_big : R.drawable.yahoo;
          } else if (lower.startsWith("aol")) {
            return tab == 5 ? R.drawable.aol_big : R.drawable.aol;
          } else if (lower.startsWith("msn") || lower.startsWith("hotmail")) {
            return tab == 5 ? R.drawable.msn_big : R.drawable.msn;
          } else if (lower.startsWith("icq")) {
            return R.drawable.icq_big;
          } else if (lower.startsWith("brand") || lower.startsWith("home")) {
            return R.drawable.brand;
          } else if (lower.startsWith("add")) {
            return R.drawable.add_account;
          } else if (lower.startsWith("search")) {
            return R.drawable.search;
          } else if (lower.startsWith("imapisp1")){
            return R.drawable.terra;
          } else if (lower.startsWith("imapisp2")) {
            return R.drawable.tnet;
          } else if (lower.startsWith("orange")) {
            return R.drawable.orange;
          } else if (lower.startsWith("wanadoofr")) {
            return R.drawable.wanadoofr;
          } else if (lower.startsWith("uol")) {
            return R.drawable.uol;
          } else if (lower.startsWith("claro") || lower.startsWith("porta")) {
            return R.drawable.claro;
          } else if (lower.startsWith("comcel") || lower.startsWith("telcel")) {
            return R.drawable.comcel;
          } else if (lower.startsWith("verizon")) {
            return R.drawable.verizon;
          } else if (lower.startsWith("fb")) {
            return R.drawable.facebook_big;
          } else if (lower.startsWith("mylife")){
            return R.drawable.ping_chat;
          } else if (lower.equalsIgnoreCase(getString(R.string.general_more_choices_text))) {
            return R.drawable.boxes;
          } else if (lower.equalsIgnoreCase(getString(R.string.more_im_providers))) {
            return R.drawable.boxes;
          }
      }
      return R.drawable.generic_isp;
    }

    /**
     * Like getProviderIconForSize but with tab-style icons: isLandscape equal to 5 picks large
     * variants for some prefixes. It has no branch for "owa", "add", "imapisp1", "imapisp2" or the
     * localized labels, so those types fall to email_tab_icon_other here, as null does.
     */
    public static int getProviderTabIcon(String type, int isLandscape) {
        if (type != null) {
            String lower = type.toLowerCase();
            if (lower.startsWith("aim")) {
              return R.drawable.aim;
            } else if (lower.startsWith("gmail") || lower.startsWith("googlemail")) {
              return isLandscape  == 5 ? R.drawable.gtalk_big : R.drawable.tab_icon_google;
            } else if (lower.startsWith("yahoo")) {
              return isLandscape == 5 ? R.drawable.yahoo_big : R.drawable.tab_icon_yahoo;
            } else if (lower.startsWith("aol")) {
              return isLandscape == 5 ? R.drawable.aol_big : R.drawable.tab_icon_aol;
            } else if (lower.startsWith("msn") || lower.startsWith("hotmail")) {
              return isLandscape == 5 ? R.drawable.msn_big : R.drawable.tab_icon_msn;
            } else if (lower.startsWith("icq")){
              return R.drawable.icq_big;
            } else if (lower.startsWith("work") || lower.startsWith("eas")) {
              return R.drawable.work;
            } else if (lower.startsWith("orange")) {
              return R.drawable.orange;
            } else if (lower.startsWith("wanadoofr")) {
              return R.drawable.wanadoofr;
            } else if (lower.startsWith("uol")) {
              return R.drawable.uol;
            } else if (lower.startsWith("claro") || lower.startsWith("porta")) {
              return R.drawable.claro;
            } else if (lower.startsWith("comcel") || lower.startsWith("telcel")) {
              return R.drawable.comcel;
            } else if (lower.startsWith("verizon")) {
              return R.drawable.verizon;
            } else if (lower.startsWith("fb")) {
              return R.drawable.facebook_big;
            } else if (lower.startsWith("brand") || lower.startsWith("home")) {
              return R.drawable.tab_icon_home;
            } else if (lower.startsWith("search")) {
              return R.drawable.tab_icon_search;
            } else if (lower.startsWith("mylife")) {
              return R.drawable.tab_icon_z7_chat;
            }
        }
        return R.drawable.email_tab_icon_other;
    }

    /**
     * TRIGGERS and CONNECTED share the in-sync icon, and RELOGIN_REQUIRED uses a platform error
     * icon. Every status without a case, such as ROAMING or QUIET_TIME, gets notpushing. A null
     * status throws NullPointerException at the switch.
     */
    public static int getConnectionStatusIcon(ConnectionStatus status) {
        int icon;
        switch(status) {
          case PAUSED:
            icon = R.drawable.paused;
            break;
          case TRIGGERS:
          case CONNECTED:
            icon = R.drawable.insync;
            break;
          case NO_CONNECTION:
            icon = R.drawable.error;
            break;
          case RELOGIN_REQUIRED:
            icon = android.R.drawable.stat_notify_error;
            break;
          default:
            icon = R.drawable.notpushing;
            break;
        }
        return icon;
    }

    public String getErrorMessage(ErrorResult errorResult, String userName) {
      return formatErrorMessage(errorResult.getErrorCode(), errorResult.getDetails(), userName);
    }

    /**
     * Starts from err_<code>_text, fills its {0} placeholder depending on the code, then always
     * appends the code in parentheses. Codes 300 to 303 and 311 with a user name insert the
     * user-name label. Code 4002 inserts details, and 2102 inserts the user name itself. For
     * example, 2102 for "bob" with text "{0} failed" gives "bob failed (2102)". Code 999 with no
     * text gives " (999)".
     */
    public String formatErrorMessage(int errorCode, String details, String userName) {
      String message;

      message = getErrorText(errorCode);

      if (userName != null && ((errorCode >= 300 && errorCode <= 303) || errorCode == 311)) {
        // The user name serves as the divider prefix here. For "bob", the lookup tries
        // "bob_credentials_page_lb_user_name" first and otherwise uses the generic user-name
        // label.
        String usernameDesc = lookupStringOrDefault("credentials_page.lb.user_name", userName, R.string.credentials_page_lb_user_name);
        message = message.replace("{0}", usernameDesc);
      } else if (errorCode == 4002) {
        message = message.replace("{0}", details);
      } else if (userName != null && errorCode == 2102) {
          message = message.replace("{0}", userName);
      }
      message = message + " (" + errorCode + ")";

      return message;
    }

  /**
   * Ids 1 to 5 map to the inbox, outbox, trash, drafts and sent names. Any other id gives null.
   */
  public String getFolderName(int folderId) {
    String name;
    switch (folderId) {
      case 1:
        name = getString(R.string.email_folder_name_inbox);
        break;
      case 2:
        name = getString(R.string.email_folder_name_outbox);
        break;
      case 3:
        name = getString(R.string.email_folder_name_trash);
        break;
      case 4:
        name = getString(R.string.email_folder_name_drafts);
        break;
      case 5:
        name = getString(R.string.email_folder_name_sent);
        break;
      default:
        name = null;
    }
    return name;    
  }
}
