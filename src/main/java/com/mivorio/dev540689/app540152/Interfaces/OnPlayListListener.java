package com.mivorio.dev540689.app540152.Interfaces;

import android.view.View;

/**
 * The locked callback carries no path, unlike the click callback.
 */
public interface OnPlayListListener {
    void onPlayListItemsClick (View view , String title , String title1 , String title2 , String title3, String title4 ,String path , int position);
    void onPlayListLocked (View view , String title , String title1 , String title2 , String title3, String title4 , int position);
}
