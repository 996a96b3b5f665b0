/*
 * Result callback for a data load: success gives three AudioModels lists and one AppsModels list
 * in a fixed parameter order, and failure gives a message string.
 */
package com.mivorio.dev540689.app540152.Interfaces;

import com.mivorio.dev540689.app540152.Models.AppsModels;
import com.mivorio.dev540689.app540152.Models.AudioModels;

import java.util.List;

public interface OnConnectionListener {
    /**
     * Called when connection successful
     */
    void onConnectionSuccessful(List<AudioModels> playList , List<AudioModels> list ,List<AudioModels> playQuranList, List<AppsModels> appsModelsList);

    void onConnectionFailed(String message);
}
