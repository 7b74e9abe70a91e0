package com.lordara.shttp.thirdparty.exception;

/**
 * This is not an exception. This information informs you that
 * delegate object has succefully done job, but it just uses default java impl. object.
 */

public class DelegateDefaultFunction extends Exception{

  /**
   * No message: the exception type alone carries the signal.
   */
  public DelegateDefaultFunction() {
    super();
  }
}
