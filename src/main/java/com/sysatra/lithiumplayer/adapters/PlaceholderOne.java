/*
 * An empty package-private class with no fields or methods.
 */
package com.sysatra.lithiumplayer.adapters;

class PlaceholderOne
{

}
