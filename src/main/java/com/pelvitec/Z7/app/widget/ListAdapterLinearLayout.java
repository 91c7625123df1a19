/*
 * Renders every item of a ListAdapter as a direct child of a LinearLayout, with no view recycling.
 * setAdapter wraps the adapter with header and footer views when any exist, registers a data
 * observer and calls rebuildViews. rebuildViews builds each row, attaches the stored listeners
 * through a per-row ItemListener and inserts optional dividers. After enableCollapsing, the first
 * row gets a collapser image, and toggleCollapsed flips the shared collapsed flag and updates the
 * other rows and the configured child ids in place. Listeners are read only while rows are built,
 * so they must be set before the adapter.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.email.AttachmentViewHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class ListAdapterLinearLayout extends LinearLayout
{
    private ArrayList headerViews;
    private ArrayList footerViews;
    private Integer dividerRes;
    /**
     * Tracks whether dividerRes is non-null; set only by setDivider.
     */
    private boolean hasDivider;

    private Context context;
    private LayoutInflater inflater;

    ListAdapter listAdapter;
    private ListView listView;
    private DataSetObserver dataSetObserver;
    /**
     * Set only by enableCollapsing.
     */
    private boolean collapsible = false;
    
    private int collapsibleIds[];
    private int expandableIds[];

    /**
     * When true, the rows after the first are visible, ids in collapsibleIds are shown and ids in
     * expandableIds hidden; false is the reverse, and it starts false.
     */
    private boolean collapsed = false;
    private int collapserId = -1;
    private int expandedImageRes = -1;
    private int collapsedImageRes = -1;
    
    
    ItemClickListener itemClickListener;
    FocusChangeListener focusChangeListener;
    TouchListener touchListener;

    private OnSelectedListener selectedListener;
    
    /**
     * Passes the selection state to the OnSelectedListener so it can highlight the row.
     */
    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        
        if ( selectedListener != null )
            selectedListener.setRowHighlight(this, selected);
    }

    public ListAdapterLinearLayout(Context context)
    {
        super(context);
        init(context);
    }

    public ListAdapterLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        headerViews = new ArrayList();
        footerViews = new ArrayList();

        hasDivider = false;
        listView = new ListView(context);
    }

    /**
     * Rebuilds all children from scratch on each call, calling getView without a convertView, so
     * cost grows with the item count.
     */
    final void rebuildViews()
    {
        super.removeAllViews();
        if (listAdapter != null)
        {
            final int count = listAdapter.getCount();
            for (int i = 0; i < count; i++)
            {
                View view = listAdapter.getView(i, null, this);
                
                // ItemListener carries the row index; each listener kind also makes the row
                // focusable.
                ItemListener il = new ItemListener(this, i);
                
                if (itemClickListener != null)
                {
                    view.setFocusable(true);
                    view.setOnClickListener(il);
                }
                
                if (contextMenuListener != null)
                {
                    view.setFocusable(true);
                    view.setOnCreateContextMenuListener(il);
                }

                if (focusChangeListener != null)
                {
                    view.setFocusable(true);
                    view.setOnFocusChangeListener(il);
                }
                
                if (touchListener != null)
                {
                    view.setFocusable(true);
                    view.setOnTouchListener(il);
                }
                
                // Rows without a background get the platform list selector so they show press
                // feedback.
                if ( view.getBackground() == null)
                    view.setBackgroundResource(android.R.drawable.list_selector_background);
               
                // Collapsing applies only with two or more items; count includes any header and
                // footer views, so 4 items give a header label of "+3".
                if (collapsible && count > 1)
                {
                    if (i == 0)
                    {
                        // The header row must contain collapserId as an ImageView or this throws.
                        ImageView collapser = (ImageView) view.findViewById(collapserId);
                        collapser.setVisibility(View.VISIBLE);
                        if (collapsed)
                            collapser.setImageResource(expandedImageRes);
                        else
                            collapser.setImageResource(collapsedImageRes);
                            
                        collapser.setOnClickListener(new CollapserClickListener(this));
                        if ( view.findViewById(R.id.hidden_rows) != null ) {
                            View hr = view.findViewById(R.id.hidden_rows) ;
                            hr.setVisibility(View.VISIBLE);
                            if ( hr != null && hr instanceof TextView ) {
                                TextView t = (TextView)hr;
                                t.setText("+"+(count-1));
                            }
                        }    
                    }
                    else
                    {
                        // Rows after the first follow the collapsed flag as it stands at build
                        // time.
                        view.setVisibility(collapsed ? View.VISIBLE : View.GONE);
                    }
                    
                    updateCollapsibleViews(view);
                }

                applyRowBackground(view, i, count);

                addView(view);
                // Dividers go only between rows, never after the last, and are hidden while the
                // other rows are.
                if (hasDivider)
                {
                    if ((i + 1) < count)
                    {
                        View divider = inflater.inflate(dividerRes, null);
                        if (collapsible && !collapsed)
                            divider.setVisibility(View.GONE);
                        addView(divider);
                    }
                }
            }
        }
    }

    /**
     * Turns on collapsing for later rebuilds only, without touching existing children; null id
     * arrays become empty ones so updateCollapsibleViews can loop without null checks.
     */
    public void enableCollapsing(int collapserId, int expandedImageRes, int collapsedImageRes, int[] expandableIds,
        int[] collapsibleIds)
    {
        collapsible = true;
        this.collapserId = collapserId;
        this.expandedImageRes = expandedImageRes;
        this.collapsedImageRes = collapsedImageRes;
        this.collapsibleIds = collapsibleIds == null? new int[0] : collapsibleIds;
        this.expandableIds = expandableIds == null ? new int[0] : expandableIds ;        
    }
    
    /**
     * Throws IllegalStateException unless enableCollapsing ran. It updates existing children in
     * place, and the header must contain collapserId.
     */
    public void toggleCollapsed()
    {
        if (collapsible)
        {
            collapsed = !collapsed;
        }
        else
        {
            throw new IllegalStateException("View not made collapsible.");
        }
        
        // The child count includes divider views, so dividers are shown and hidden along with
        // rows, and indexes here are child indexes.
        int count = getChildCount();
        View header = getChildAt(0);
        ImageView collapser = (ImageView)header.findViewById(collapserId);
        collapser.setImageResource(collapsed ? expandedImageRes : collapsedImageRes);
        
        updateCollapsibleViews(header);
        applyRowBackground(header,0,count);

        for (int i = 1; i < count; i++)
        {
            View view = getChildAt(i);
            view.setVisibility(collapsed ? View.VISIBLE : View.GONE);
            // Backgrounds and id visibility are refreshed only for rows being shown.
            if (collapsed)
            {
                updateCollapsibleViews(view);
                applyRowBackground(view, i, count);
            }
        }
    }

    /**
     * For rows whose tag is an AttachmentViewHolder with an overlay, picks the overlay background
     * by position: the first uses typeIndex, the last iconRes and the middle ones flags, so 3
     * shown rows get typeIndex, flags, iconRes; a single row, or a list whose other rows are
     * hidden, uses state.
     */
    private void applyRowBackground(View view, int i, int count)
    {
        Object tag = view.getTag();
        
        if (tag != null && tag instanceof AttachmentViewHolder)
        {
            AttachmentViewHolder vh = (AttachmentViewHolder)tag;
            if ( vh.overlay != null )
            {
                if ( count != 1 && (!collapsible || collapsed) )
                {
                    if ( i == 0 )
                        vh.overlay.setBackgroundResource(vh.typeIndex);
                    else if ( i == count-1 )
                    {
                        vh.overlay.setBackgroundResource(vh.iconRes);
                    }
                    else
                    {
                        vh.overlay.setBackgroundResource(vh.flags);
                    }
                }
                else
                    vh.overlay.setBackgroundResource(vh.state);
            }
        }
        
    }

    /**
     * Requires enableCollapsing first, since the id arrays are null until then.
     */
    private void updateCollapsibleViews(View view)
    {
        for (int i = 0; i < this.collapsibleIds.length; i++)
        {
            View child = view.findViewById(collapsibleIds[i]);
            if (child != null)
            {
                child.setVisibility(collapsed ? View.VISIBLE : View.GONE);
            }
        }
        for (int i = 0; i < this.expandableIds.length; i++)
        {
            View child = view.findViewById(expandableIds[i]);
            if (child != null)
            {
                child.setVisibility(collapsed ? View.GONE  : View.VISIBLE);
            }
        }
    }
    
    /**
     * Does nothing if this adapter is already set. With headers or footers present, the adapter is
     * wrapped in a HeaderViewListAdapter; a null adapter with neither leaves no adapter, and
     * rebuildViews clears the children.
     */
    public void setAdapter(ListAdapter adapter)
    {
        if (listAdapter != adapter)
        {
            if (listAdapter != null)
            {
                listAdapter.unregisterDataSetObserver(dataSetObserver);
            }
    
            if (headerViews.size() > 0 || footerViews.size() > 0)
            {
                listAdapter = new HeaderViewListAdapter(headerViews, footerViews, adapter);
            }
            else
            {
                listAdapter = adapter;
            }
            
            if (listAdapter != null)
            {
                dataSetObserver = new AdapterDataObserver(this);
                listAdapter.registerDataSetObserver(dataSetObserver);
            }
    
            rebuildViews();
        }
    }

    /**
     * Toggles every footer whose data equals tag; footers are matched by their data, not by their
     * view.
     */
    public void setFooterViewVisible(CharSequence tag, boolean visible)
    {
        Iterator i = footerViews.iterator();

        while (i.hasNext())
        {
            ListView.FixedViewInfo fvi = (ListView.FixedViewInfo) i.next();
            if (fvi.data.equals(tag))
            {
                fvi.view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Takes effect at the next rebuildViews; rows already built keep their old listeners.
     */
    public void setOnItemClickListener(ItemClickListener l)
    {
        itemClickListener = l;
    }
    
    public void setOnFocusChangeListener(FocusChangeListener l)
    {
        focusChangeListener = l;
    }

    public void setOnTouchListener(TouchListener l)
    {
        touchListener = l;
    }

    public void setOnSelectedListener(OnSelectedListener l)
    {
        selectedListener = l;
    }
    
    /**
     * A null resource turns dividers off.
     */
    public void setDivider(Integer dividerRes)
    {
        this.dividerRes = dividerRes;
        hasDivider = dividerRes != null;
    }

    /**
     * Headers and footers are cleared before the adapter is detached, so setAdapter(null) does not
     * wrap a new HeaderViewListAdapter.
     */
    @Override
    public void removeAllViews()
    {
        headerViews.clear();
        footerViews.clear();
        setAdapter(null);
        super.removeAllViews();
    }

    View.OnCreateContextMenuListener contextMenuListener;

    /**
     * Stores the listener for each row rather than registering it on this layout itself.
     */
    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener)
    {
        contextMenuListener = listener;
    }


}
