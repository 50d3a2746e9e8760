package com.solmezo.nbns.io;

/**
 * The source through which a name search is made.
 */
public  enum SearchSource {
    LmHosts,
    Unicast,
    Broadcast
}
