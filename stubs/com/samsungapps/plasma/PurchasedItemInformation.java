/* Stand-in for Samsung's Plasma billing SDK (not served by any registry): just what the project calls. */
package com.samsungapps.plasma;

/** An item the user bought. */
public class PurchasedItemInformation extends ItemInformation {
}
