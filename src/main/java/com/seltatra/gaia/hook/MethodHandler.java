package com.seltatra.gaia.hook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * binder proxy method handler
 */
public interface MethodHandler {

  /**
   * Handles one intercepted call made on who. Checked reflection exceptions may reach the caller.
   */
  public Object invoke(Object who, Method method, Object[] args)
      throws IllegalAccessException, InvocationTargetException;

  /*
   * return the name which is used for matching the target method
   */
  public String getName();
}
