/*
 * Forwards a matched call to the target by reflection, first passing the argument array to
 * ArgUtils.fixArgs. An InvocationTargetException from the target goes up to the caller.
 */
package com.seltatra.gaia.hook;

import com.seltatra.gaia.client.hook.utils.ArgUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * reflect method invocation handler
 */
public class ReflectInvocationHandler extends NamedInvocationHandler {

  public ReflectInvocationHandler(String methodName) {
    super(methodName);
  }

  @Override
  public Object invoke(Object who, Method method, Object[] args)
      throws IllegalAccessException, InvocationTargetException {
    ArgUtils.fixArgs(args);
    return method.invoke(who, args);
  }

}
