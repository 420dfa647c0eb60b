package com.lanvotro.lib.mockingbird.java.util;

// Marker type that gives LanvotroTimeZone access to the private LanvotroTimeZone$VerificationModeSwitcher constructor.
class LanvotroTimeZone$1 {

}
