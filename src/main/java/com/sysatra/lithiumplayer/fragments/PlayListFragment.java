/*
 * Declares a playlist fragment whose behaviour comes entirely from BasePlayListFragment.
 */
package com.sysatra.lithiumplayer.fragments;

public class PlayListFragment extends BasePlayListFragment {
}
