/*
 * Lists the app's three sections, each pairing a display title with the URL it opens.
 */
package com.torsavan.ygabusiness

enum class Destination(val title: String, val url: String) {
    MANAGER("Business Manager", BUSINESS_PORTAL_URL),
    NEWSFEED("Business Newsfeed", NEWSFEED_URL),
    SERVICE_TICKET("Raise Service Ticket", SERVICE_TICKET_URL)
}
