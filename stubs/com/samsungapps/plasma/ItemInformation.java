/* Stand-in for Samsung's Plasma billing SDK (not served by any registry): just what the project calls. */
package com.samsungapps.plasma;

/** An item of the item group. */
public class ItemInformation {
}
