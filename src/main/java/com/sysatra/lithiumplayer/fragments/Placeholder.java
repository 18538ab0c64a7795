/*
 * Empty package-private class with no fields or methods.
 */
package com.sysatra.lithiumplayer.fragments;

class Placeholder {}
