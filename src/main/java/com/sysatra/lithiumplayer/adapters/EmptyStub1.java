/*
 * Empty package-private class with no members and no behavior.
 */
package com.sysatra.lithiumplayer.adapters;

class EmptyStub1 {
}
