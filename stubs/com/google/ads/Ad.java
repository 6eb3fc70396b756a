// Stand-in for the ad service's Ad type (no ad SDK here): what an AdListener is told about.
package com.google.ads;

public interface Ad {
}
