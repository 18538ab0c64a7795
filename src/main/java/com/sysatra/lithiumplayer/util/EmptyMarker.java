/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sysatra.lithiumplayer.util;

class EmptyMarker {
}
