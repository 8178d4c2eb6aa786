/*
 * Reports a request's outcome code and result object to the caller.
 */
package com.caldevik.cnbetareader;

public interface XRequestCallback {

  public final static int SUCCESS = 0;
  public final static int FAILURE = 1;
  public final static int NOCHANGE = 2;

  public void onResult(int result, Object obj);
}
