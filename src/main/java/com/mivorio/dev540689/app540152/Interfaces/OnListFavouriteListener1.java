/*
 * Click and remove callbacks for a favourite row, carrying five title strings, a path and the row
 * position; the method names end in 1.
 */
package com.mivorio.dev540689.app540152.Interfaces;

import android.view.View;

public interface OnListFavouriteListener1 {
    void onFavouriteItemsClick1 (View view , String title , String title1 , String title2 , String title3, String title4 ,String path , int position);
    void onFavouriteItemsRemove1 (View view , String title , String title1 , String title2 , String title3, String title4,String path , int position);
}
