/*
 * Declares an empty public class in the server package, with no members.
 */
package com.lordara.shttp.server;

public class SecureCryptoPW {
}
