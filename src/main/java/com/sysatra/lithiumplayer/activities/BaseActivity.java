/*
 * An abstract activity that adds no members of its own to CoreActivity.
 */
package com.sysatra.lithiumplayer.activities;

public abstract class BaseActivity extends CoreActivity {


}
