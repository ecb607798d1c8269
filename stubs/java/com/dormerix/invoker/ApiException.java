// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.invoker;

public class ApiException extends Exception {
  public ApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
