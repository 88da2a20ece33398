package com.gardevo.book.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.gardevo.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Menu handler
 *
 */
public final class MenuDialog extends Dialog
{
    /**
     * Null until onCreate inflates the layout.
     */
    private MenuView mMenuView;
    
    /**
     * Items are only copied into the view in onCreate, so items added after the dialog is first
     * created are not shown.
     */
    private List<MenuItem> mItems = new ArrayList<MenuItem>(4);
    private MenuView.OnMenuClickListener mListener;
    
    /*
     * A simple menu entity (reusable)
     */
    private final class MenuItem
    {
        int mRow;
        int mEventId;
        int mTextId;
        int mImageId;
        
        MenuItem(int nRow, int nEventId, int nTextId, int nImageId)
        {
            mRow = nRow;
            mEventId = nEventId;
            mTextId = nTextId;
            mImageId = nImageId;
        }
    }

    public MenuDialog(Context aContext)
    {
        super(aContext, R.style.Dialog);
    }
    
    /*
     * Set listener (reusable)
     * @param aListener Listener for menu items
     */
    public void setOnMenuClickListener(MenuView.OnMenuClickListener aListener)
    {
        mListener = aListener;
    }
    
    /*
     * Add a menu item (reusable)
     * @param nRow Row ordinal
     * @param nEventId User-defined ID for event
     * @param nTextId Menu text resource ID
     * @param nImageId Menu icon resource ID
     */
    public void addMenuItem(int nRow, int nEventId, int nTextId, int nImageId)
    {
        // Items are kept in the order they are added and are later added to the view in that same
        // order.
        if (mItems!=null)
        {
            MenuItem pItem = new MenuItem(nRow,nEventId,nTextId,nImageId);
            mItems.add(pItem);
        }
    }
    
    public boolean hasItems()
    {
        return (mItems!=null && mItems.size()>0);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.menu_dialog);
        
        mMenuView = (MenuView)findViewById(R.id.menu_options);
        updateUi();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        if (mMenuView!=null)
        {
            // Set in onStart so a listener changed between shows is applied each time the dialog
            // is shown.
            mMenuView.setOnMenuClickListener(mListener);
        }
    }
    
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
    {
        boolean bHandled = false;
        
        switch (aKeyCode)
        {
        // The menu key closes the open dialog; any other key goes to the default dialog handling.
        case KeyEvent.KEYCODE_MENU:
            if (isShowing())
            {
                dismiss();
                bHandled = true;
            }
            break;
        default:
            bHandled = false;
            break;
        }
        
        if (!bHandled)
        {
            bHandled = super.onKeyDown(aKeyCode, aEvent);
        }
        
        return bHandled;
    }
    
    /*
     * Update UI (tool)
     */
    private void updateUi()
    {
        Window pWindow = getWindow();
        
        if (pWindow!=null)
        {
            DisplayMetrics pMetrics = new DisplayMetrics();
            pWindow.getWindowManager().getDefaultDisplay().getMetrics(pMetrics);
        
            WindowManager.LayoutParams pParams = pWindow.getAttributes();
        
            // Called from onCreate before layout, when the menu's height is not known yet, so the
            // window is put at the bottom of the screen by gravity rather than by y.
            pParams.y = 0;
            pParams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        
            // The dialog is stretched to the full display width.
            pParams.width = pMetrics.widthPixels;
            pWindow.setAttributes(pParams);
        
            if (mMenuView!=null)
            {
                MenuItem pEntity = null;
                int nSize = 0, nIdx = 0;
            
                nSize = (mItems!=null)?mItems.size():0;
                for (nIdx=0; nIdx<nSize; nIdx++)
                {
                    pEntity = mItems.get(nIdx);
                    mMenuView.addMenuItem(pEntity.mRow, pEntity.mEventId,
                        pEntity.mTextId, pEntity.mImageId);
                }
            }
        }
    }
}
