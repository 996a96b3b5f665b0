/*
 * Callback for reading audio from assets: the parsed list on success, or an error message.
 */
package com.mivorio.dev540689.app540152.Interfaces;

import com.mivorio.dev540689.app540152.Models.AudioModels;

import java.util.List;

public interface OnAssetReaderListener {
    void onAssetsHandleListener(List<AudioModels> audioModelsList);
    void onListFailed(String errorMessage);
}
