package com.seltatra.gaia.hook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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


  /**
   * A proxy over every interface of the target: a call goes to the first handler whose name is the
   * method's name, with the real target as who; any other call goes to the target itself.
   * Exceptions thrown by the target reach the caller unwrapped.
   */
  @SuppressWarnings("unchecked")
  public T build() {
    Set<Class<?>> interfaces = new LinkedHashSet<>();
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Class<?> i : c.getInterfaces()) {
        interfaces.add(i);
      }
    }
    final List<MethodHandler> handlers = new ArrayList<>(this.handlers);
    return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
        interfaces.toArray(new Class<?>[interfaces.size()]), new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
              for (MethodHandler handler : handlers) {
                if (handler.getName().equals(method.getName())) {
                  return handler.invoke(target, method, args);
                }
              }
              return method.invoke(target, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }

}
