package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class. The runtime creates each module named in
 * package.json, sets mUniSDKInstance, and forwards the entry activity's events to it.
 */
public class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
