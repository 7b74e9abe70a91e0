package com.lordara.shttp.thirdparty.exception;

/**
 * delegate object 가 지원하지 않는 기능을 요청받았음을 알린다.
 */

public class UnsupportedException extends Exception{
  /**
   * The message is the only detail carried; no cause is chained.
   */
  public UnsupportedException(String msg) {
    super(msg);
  }
}
