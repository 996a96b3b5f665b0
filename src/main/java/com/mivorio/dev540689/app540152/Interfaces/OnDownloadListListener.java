package com.mivorio.dev540689.app540152.Interfaces;

/**
 * Reports progress while the lists download, then either both list URLs or an error message.
 */
public interface OnDownloadListListener {

    /**
     * Called when the file has been downloaded successfully
     */
    void onMapDownloadedSuccessful(String playListUrl, String playQuranUrl);

    /**
     * Called when downloading fails
     */
    void onMapDownloadedFailed(String errorMessage);

    /**
     * Called when downloading in progress
     */
    void onDownloadedStatus(String message , int length);

}
