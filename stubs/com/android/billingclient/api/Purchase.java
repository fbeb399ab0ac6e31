// Stand-in for Play Billing, which no registry here serves: see README.
package com.android.billingclient.api;

public class Purchase {
}
