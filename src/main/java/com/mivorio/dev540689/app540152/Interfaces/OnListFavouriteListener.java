package com.mivorio.dev540689.app540152.Interfaces;

import android.view.View;

/**
 * Click and remove events for a favourite row; List tells which source list the item belongs to.
 */
public interface OnListFavouriteListener {
    void onFavouriteItemsClick (View view , String title , String title1 , String title2 , String title3, String title4 ,String path , int List);
    void onFavouriteItemsRemove (View view , String title , String title1 , String title2 , String title3, String title4,String path , int List);
}
