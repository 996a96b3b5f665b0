package com.mivorio.dev540689.app540152;

/**
 * Trigger class to enable databinding in android studio.
 * DO NOT DELETE THIS CLASS. This will create BR class.
 *
 */
@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
