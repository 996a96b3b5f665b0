package com.mivorio.dev540689.app540152.Interfaces;

import android.view.View;

/**
 * Click and remove events for a favourite row, with the row's position.
 */
public interface OnListFavouriteListener {
    void onFavouriteItemsClick (View view , String title , String title1 , String title2 , String title3, String title4 ,String path , int position);
    void onFavouriteItemsRemove (View view , String title , String title1 , String title2 , String title3, String title4,String path , int position);
}
