package com.lanvotro.lib.mockingbird.java.util;

// Marker type that gives LanvotroDate access to the private LanvotroDate$DateSwitcher constructor.
class LanvotroDate$1 {

}
