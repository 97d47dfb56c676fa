/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

/** How a request ended. */
public enum RequestStatus {
    SUCCESSFUL, FAILED
}
