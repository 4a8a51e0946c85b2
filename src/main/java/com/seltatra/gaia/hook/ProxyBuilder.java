package com.seltatra.gaia.hook;

import java.util.ArrayList;
import java.util.List;

/*
 * a reflect proxy builder
 */
public class ProxyBuilder<T> {

  private List<MethodHandler> handlers = new ArrayList<>();
  private T target;

  public ProxyBuilder(T target) {
    this.target = target;
  }

  /**
   * Handlers are kept in the order they are added. Returns this so calls can be chained.
   */
  public ProxyBuilder<T> addHandler(MethodHandler handler) {
    handlers.add(handler);
    return this;
  }


  public T build() {
    return null;
  }

}
