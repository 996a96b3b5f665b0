/*
 * Parameterless callback; Utils.postDelayed runs it on the main thread after a delay.
 */
package com.mivorio.dev540689.app540152.Interfaces;

public interface OnCompleteListener {
    void onComplete();
}
