/*
 * Base for method handlers whose match name is fixed when they are constructed.
 */
package com.seltatra.gaia.hook;

abstract class NamedInvocationHandler implements MethodHandler {
  private String name;

  public NamedInvocationHandler(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

}
