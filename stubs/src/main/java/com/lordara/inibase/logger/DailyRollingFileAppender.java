/*
 * Stand-in for the maker's com.lordara.inibase.logger.DailyRollingFileAppender, which the log configuration names
 * only as a string. The maker's library is not available and was never fetched or decompiled.
 * Hands on to reload4j: it is org.apache.log4j.DailyRollingFileAppender under the vendor's name.
 */
package com.lordara.inibase.logger;

public class DailyRollingFileAppender extends org.apache.log4j.DailyRollingFileAppender {
}
