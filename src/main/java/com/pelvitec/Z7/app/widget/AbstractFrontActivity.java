/*
 * Hosts a tab screen with one tab per account row plus fixed header and footer tabs, all driven
 * through a TabController rather than the platform tab host. The adapter supplies the fixed tabs
 * and the header and footer counts, and accountsCursor supplies the account rows. rebuildTabs
 * merges them in adapter order and records each tab tag's position in tagToPosition, which
 * selectTagged and selectById later read. The current tab index is captured in onPause, saved with
 * the instance state and reapplied in onResume. On creation it lays out the window, then checks
 * for expired subscriptions and either shows dialog 13 or hands the expiry to SubscriptionStatus.
 */
package com.pelvitec.Z7.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountReloginActivity;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ErrorActivity;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.email.EmailFront;
import com.pelvitec.Z7.app.im.ImFront;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply createTabIntent and must set adapter and accountsCursor before tabs are
 * rebuilt; tabController is created only in setupLayout, so with layoutEnabled false it stays null
 * unless a subclass assigns it.
 */
public abstract class AbstractFrontActivity extends BaseTabActivity
{
  /**
   * True only when isGalleryEnabled returned true in setupLayout; then the gallery is shown and
   * the tab strip hidden, and the reverse otherwise.
   */
  protected boolean galleryMode = false;
  /**
   * Maps a tab tag (the account id as a decimal string for account tabs) to its adapter position;
   * rebuildTabs adds or overwrites entries, but nothing in this class removes them.
   */
  protected Map tagToPosition = new HashMap();
  protected Gallery gallery;
  protected LayoutInflater inflater;
  /**
   * Set from the gallery selection when state is saved.
   */
  protected int selectedPosition = -1;
  protected HeaderViewGalleryTabAdapter adapter;
  protected Cursor accountsCursor;
  protected TabController tabController;
  protected boolean layoutEnabled = true;
  protected View tabsView;
  /**
   * Remembered tab index; -1 means none, so onResume leaves the controller's own selection alone.
   */
  private int currentTab = -1;

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    if(gallery != null)
    {
      outState.putInt("current_pos", gallery.getSelectedItemPosition());
      selectedPosition = gallery.getSelectedItemPosition();
    }
    outState.putInt("current_tab", currentTab);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Defaults to -1 when the key is absent, which onResume treats as nothing to restore.
    currentTab = savedInstanceState.getInt("current_tab", -1);
    Z7Logger.fine(AbstractFrontActivity.class.getSimpleName(), "onRestoreInstanceState " + currentTab);
  }
  
  @Override
  protected void onResume()
  {
    Z7Logger.info(AbstractFrontActivity.class.getSimpleName(), "onResume");
    super.onResume();
    // Example: tab 2 remembered in onPause makes onResume select tab 2 in the controller and
    // gallery item 2, so gallery positions and tab indexes must line up one to one.
    if(currentTab != -1)
    {
      tabController.setCurrentTab(currentTab);
      if ( gallery != null )
          gallery.setSelection(currentTab);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Captured on leaving so onResume can reselect the same tab.
    currentTab = tabController.currentTabIndex();
  }
  
  /**
   * Syncs the remembered index with the controller and reports whether it moved; remembered 2 with
   * the controller at 0 sets currentTab to 0 and returns true.
   */
  public boolean refreshTabIndex()
  {
    boolean changed = false;
    int actual = tabController.currentTabIndex();
    if(currentTab != actual)
    {
      Z7Logger.info(AbstractFrontActivity.class.getSimpleName(), "Tab index updated from " + currentTab + " to " + actual);
      currentTab = actual;
      changed = true;
    }
    return changed;   
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Z7Logger.finest(AbstractFrontActivity.class.getSimpleName(), "onCreate(+)");
    
    // Layout comes first because setupLayout creates tabController and requests the no-title
    // feature, which must happen before any content view is set.
    setupLayout();

    boolean expired = false;

    // Email fronts filter accounts by the scope and status selection below; every other front uses
    // the chat-account filter from ImFront.
    if (this instanceof EmailFront)
    {
      // only consider email accounts for the email front
      expired = SubscriptionStatus.hasExpiredAccounts(this, "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5");
    }
    else
    {
      // only consider chat accounts for the other fronts
      expired = SubscriptionStatus.hasExpiredAccounts(this, ImFront.ACCOUNT_FILTER);
    }

    // Nothing happens if expiry was already handled; otherwise a locally detected expiry shows the
    // dialog built by onCreateDialog for id 13, and any other expiry goes to notifyExpiration with
    // the hash code of the expired-subscription error code.
    if (expired && !SubscriptionStatus.isExpirationHandled(this))
    {
      boolean localExpired = SubscriptionStatus.isExpiredLocally(this);
      Z7Logger.fine(AbstractFrontActivity.class.getSimpleName(), "Accounts already expired. Local="+localExpired);
      
      if (localExpired)
        showDialog(13);
      else
        SubscriptionStatus.notifyExpiration(ErrorCode.SUBSCRIPTION_EXPIRED.hashCode(), AbstractFrontActivity.this, false);
      
    }
    Z7Logger.finest(AbstractFrontActivity.class.getSimpleName(), "onCreate(-)");
  }

  public void selectTab(String tag, boolean force, int position)
  {
    Z7Logger.finest(AbstractFrontActivity.class.getSimpleName(), "selectTab "+tag);
    // An unknown tag triggers a rebuild first so setCurrentTabByTag can find a tab added since the
    // last rebuild; with force true the tag is selected as is.
    if(!force && isNewTag(tag))
    {
      rebuildTabs();
    }
    tabController.setCurrentTabByTag(tag);
  }

  protected void rebuildTabs()
  {
    // Select the first tab before clearing all tabs
    tabController.setCurrentTab(0);
    tabController.clearTabs();
    // Example: 5 items with 1 header and 1 footer give startPos 1 and endPos 4, so items 1 to 3
    // bind cursor rows 0 to 2, and items 0 and 4 are added as the adapter's own TabBuilders.
    int count = adapter.getCount();
    int startPos = adapter.getHeadersCount();
    int endPos = count - adapter.getFootersCount();
    for (int i = 0; i < count; i++) {
        if ( i >= startPos && i < endPos ) {
            // The cursor must sit on the matching row because bindTab reads the current row rather
            // than taking a position.
            accountsCursor.moveToPosition(i-startPos);
            bindTab( i );
       }
        else {
            tabController.addTab( (TabBuilder)adapter.getItem( i ) );
            tagToPosition.put( ((TabBuilder)adapter.getItem( i )).getTag() , i );
        }
    }
  }

  /**
   * Reads the account from the current cursor row: column 1 is the id and also the tag, 3 the
   * provider, 5 the protocol and 6 the account name.
   */
  protected void bindTab(int i)
  {
    int accountId = accountsCursor.getInt( 1 );
    String tag = String.valueOf( accountId );
    String providerStr = accountsCursor.getString( 3 );
    String accountName = accountsCursor.getString( 6 );
    Intent intent = createTabIntent( i, accountId );
    int imProtocol = accountsCursor.getInt( 5 );
    int iconId = ResourceHelper.getProviderTabIcon( providerStr, imProtocol );
    Drawable resIcon = getResources().getDrawable( iconId );
    String label;

    // When this integer resource equals 1, the label comes straight from cursor column 2;
    // otherwise it is built from provider, protocol and account name, and a label equal to
    // "mylife" in any case is swapped for a fixed brand string.
    if ( getResources().getInteger(R.integer.microsoft_customization) == 1 )
    {
        label = accountsCursor.getString( 2 );
    }
    else
    {
        label = AppUtility.getAccountTypeLabel( this, providerStr, imProtocol, accountName);
        if ( label.equalsIgnoreCase("mylife"))
          label = "Ping\u00AE";
    }

    tabController.addTab( tabController
        .newTab(tag)
        .withIndicatorIcon(label, resIcon)
        .withContent(intent));

    // The tab view is fetched by index i right after adding, which relies on tabs being added in
    // adapter order into an emptied tab host, as rebuildTabs does.
    TabViewProvider provider = tabController.createTabViewProvider();
    View view = provider.getTabView( i );
    TextView text = (TextView)view.findViewById( android.R.id.title );
    if ( text != null )
    {
       // In that same mode the title is kept on one line and cut with an ellipsis at the end
       // instead of fading.
       if ( getResources().getInteger(R.integer.microsoft_customization) == 1 )
       {
        text.setSingleLine();
        text.setHorizontalFadingEdgeEnabled( false );
        text.setEllipsize( TextUtils.TruncateAt.END );
       }
    }

    tagToPosition.put(tag, i);
  }

  /**
   * With layoutEnabled false no window feature, layout, gallery, inflater or tabController is set
   * up.
   */
  protected void setupLayout()
  {
    if (layoutEnabled)
    {

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      // The TouchWiz tab layout is used only if its tab host class can be loaded; a failed lookup
      // is logged and no layout is set here.
      try {
		Class.forName("com.sec.android.touchwiz.widget.TwTabHost");
        Z7Logger.info(AbstractFrontActivity.class.getSimpleName(), "tw found");
        setContentView ( R.layout.account_tab_tw );
       }
      catch (Exception e) {
          Z7Logger.info(AbstractFrontActivity.class.getSimpleName(), "no tw");
      } 
      
      // The gallery layout replaces any layout set above, so gallery mode wins over the TouchWiz
      // layout.
      if (isGalleryEnabled())
      {
        setContentView(R.layout.account_tab);
        galleryMode = true;
      }
      inflater = LayoutInflater.from(this);
      gallery = (Gallery) findViewById(R.id.gallery1);
      tabController = createTabController();
      
      if (gallery != null)
      {
        gallery.setVisibility(galleryMode ? View.VISIBLE : View.GONE);
      }
      // tabsView is used without a null check, so the active layout must contain the
      // android.R.id.tabs view.
      tabsView = findViewById(android.R.id.tabs);
      tabsView.setVisibility(galleryMode ? View.GONE : View.VISIBLE);
        }
    }

  /**
   * A tag counts as new until a rebuild has recorded it in tagToPosition.
   */
  protected boolean isNewTag(String tag)
  {
    return !tagToPosition.containsKey(tag);
  }

  /**
   * Wires the adapter to the gallery when one exists, then rebuilds, so tabController and
   * accountsCursor must already be ready.
   */
  public void setAdapter(HeaderViewGalleryTabAdapter adapter)
  {
    this.adapter = adapter;
    if(gallery != null)
    {
      gallery.setAdapter(adapter);
      gallery.setOnItemSelectedListener(new MsisdnTryAgainListener(this));
    }
    rebuildTabs();
  }

  public void setTabsVisible(boolean visible)
  {
    // Acts on whichever strip the current mode uses; a missing view is ignored.
    View v = galleryMode ? gallery : tabsView;

    if (v != null)
    {
      if (visible)
        v.setVisibility(View.VISIBLE);
      else
        v.setVisibility(View.GONE);
    }
  }

  abstract protected Intent createTabIntent(int position, int accountId);

  /**
   * Requeries the adapter's cursor and scans column 1 row by row; on true the cursor is left on
   * the matching row, and on false it is past the last row or the cursor was empty.
   */
  protected boolean moveCursorToAccount(int accountId)
  {
    Z7Logger.fine(AbstractFrontActivity.class.getSimpleName(), "Moving cursor to account "+accountId);

    Cursor cursor = adapter.getCursorAdapter().getCursor();
    cursor.requery();
    if (cursor.moveToFirst())
    {
      do
      {
        Z7Logger.finest(AbstractFrontActivity.class.getSimpleName(), "searching id " + cursor.getInt(0) + "," + cursor.getString(1) + "," + cursor.getString(2));
        int id = cursor.getInt(1);
        if (id == accountId)
        {
          return true;
        }
      } while (cursor.moveToNext());
    }
    else
    {
      Z7Logger.severe(AbstractFrontActivity.class.getSimpleName(), "Failed to move to first row");
      return false;
    }
    return false;
  }

  public void reloadTabs(boolean restorePrevPos)
  {
    // Both data sources are refreshed before the rebuild, and the old index is read first because
    // rebuildTabs resets the selection to tab 0.
    accountsCursor.requery();
    adapter.refresh();
    int pos = tabController.currentTabIndex();
    rebuildTabs();
    if (restorePrevPos)
    {
      tabController.setCurrentTab(pos);
    }
  }
  
  /**
   * With a gallery, both gallery and tabs move to pos; without one, a NullPointerException from
   * the controller is logged and swallowed, and only that path updates currentTab.
   */
  public void selectPosition(int pos)
  {
    if (gallery != null)
    {
      gallery.setSelection(pos);
      tabController.setCurrentTab(pos);
    }
    else
    {
        try {
            tabController.setCurrentTab(pos);
            currentTab = tabController.currentTabIndex();
        } catch ( NullPointerException e ) {
           Z7Logger.severe(AbstractFrontActivity.class.getSimpleName(), "TwTab NPE",e);
        }
    }
  }

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    Z7Logger.severe(AbstractFrontActivity.class.getSimpleName() , "onActivityResult :" +requestCode);
    
	// A cancelled result returns to the "home" tab with force set, so no rebuild happens even if
	// that tag is unknown; other results get the default handling.
	if (resultCode == Activity.RESULT_CANCELED)
		selectTab("home", true, 0);
	else super.onActivityResult(requestCode, resultCode, data);
}
  
  /**
   * Looks up the account by id and, when a row exists, opens the relogin screen with its user
   * name, id and scope; a cursor that was returned is closed in every case, and a null cursor does
   * nothing.
   */
  public void showRelogin(int accountId)
  {
    Cursor account = getContentResolver().query(Accounts.accountsUri,
        new String[] { "user_name", "name", "scope" }, "account_id=" + accountId, null, null);
    if (account != null)
    {
      try
      {
        if (account.moveToFirst())
        {
          Z7Logger.finest(AbstractFrontActivity.class.getSimpleName(), "relogin required for account " + accountId);
          Intent intent = new Intent(AbstractFrontActivity.this, AccountReloginActivity.class);
          intent.putExtra("username", account.getString(0));
          intent.putExtra("account_id", accountId);
          intent.putExtra("scope", account.getInt(2));
          startActivity(intent);
        }
        else
        {
          Z7Logger.warning(AbstractFrontActivity.class.getSimpleName(), "failed to find account " + accountId);
        }
      }
      finally
      {
        account.close();
      }
    }
  }
  
  /**
   * A relogin flag takes precedence over any message; with neither the flag nor a message nothing
   * happens.
   */
  protected void handleResultIntent(Intent data)
  {
    boolean relogin = data.getBooleanExtra("relogin", false);

    if (relogin)
    {
      int accountId = data.getIntExtra("account_id", -1);
      showRelogin(accountId);
    }
    else
    {
      String msg = data.getStringExtra("message");
      if (msg != null)
        startActivity(new Intent(this, ErrorActivity.class).putExtra("message", msg));
    }
  }

  /**
   * Selects by the position rebuildTabs recorded for the tag; an unknown tag is only logged and
   * does not trigger a rebuild.
   */
  public void selectTagged(String tag)
  {
    if (tagToPosition.containsKey(tag))
    {
      int pos = (Integer) tagToPosition.get(tag);
      selectPosition(pos);
    }
    else
    {
      Z7Logger.warning(AbstractFrontActivity.class.getSimpleName(), "tag not found: " + tag);
    }
  }

  /**
   * Account tabs are tagged with the decimal account id, so this reaches them directly.
   */
  public void selectById(int id)
  {
    selectTagged(String.valueOf(id));
  }

  /**
   * Only id 13, the local-expiry dialog requested in onCreate, is built here; other ids go to the
   * superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 13:
      return SubscriptionStatus.createExpiredDialog(AbstractFrontActivity.this, false);
    }
    return super.onCreateDialog(id);
  }

}
