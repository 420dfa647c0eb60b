package com.lanvotro.lib.mockingbird.java.util;

// Marker type that gives ThreadController access to the private ThreadController$Trace constructor.
class ThreadController$1 {

}
