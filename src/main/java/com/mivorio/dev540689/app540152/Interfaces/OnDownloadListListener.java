package com.mivorio.dev540689.app540152.Interfaces;

/**
 * Reports progress while a file downloads, then either its name and path or an error message.
 */
public interface OnDownloadListListener {

    /**
     * Called when the file has been downloaded successfully
     */
    void onDownloadedSuccessful(String fileName, String filePath);

    /**
     * Called when downloading fails
     */
    void onDownloadedFailed(String errorMessage);

    /**
     * Called when downloading in progress
     */
    void onDownloadedStatus(String fileSize , int progress);

}
