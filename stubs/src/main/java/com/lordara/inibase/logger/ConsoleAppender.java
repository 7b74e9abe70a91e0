/*
 * Stand-in for the maker's com.lordara.inibase.logger.ConsoleAppender, which the log configuration names
 * only as a string. The maker's library is not available and was never fetched or decompiled.
 * Hands on to reload4j: it is org.apache.log4j.ConsoleAppender under the vendor's name.
 */
package com.lordara.inibase.logger;

public class ConsoleAppender extends org.apache.log4j.ConsoleAppender {
}
