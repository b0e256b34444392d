package com.bravevik.internals;

/** The way a card leaves the stack. */
public enum SwipeDirection {
    Left, Right
}
