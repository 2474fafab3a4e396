package com.torsavan.ygabusiness

/**
 * Each entry pairs a screen title with the page it opens.
 */
enum class Destination(val title: String, val url: String) {
    MANAGER("Business Manager", "https://portal.example/business_suite/index.php"),
    NEWSFEED("Business Newsfeed", "https://portal.example/newsfeed/index.php"),
    SERVICE_TICKET("Raise Service Ticket", "https://portal.example/business_suite/service_ticket.php")
}
