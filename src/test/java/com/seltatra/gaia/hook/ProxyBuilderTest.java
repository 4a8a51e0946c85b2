/*
 * Checks that a proxy made by ProxyBuilder sends a call to a MethodHandler when the method's name
 * matches the handler's getName, with the real object as the first argument. Every other call is
 * forwarded to the real list, and an exception thrown by the real list reaches the caller as its
 * own type.
 */
package com.seltatra.gaia.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProxyBuilderTest {

    @Test
    public void namedCallReachesHandlerOthersTheRealObject() throws Exception {
        final List<String> real = new ArrayList<>();
        final Object[] who = new Object[1];
        List<String> proxy = new ProxyBuilder<List<String>>(real).addHandler(new MethodHandler() {
            @Override
            public Object invoke(Object w, Method method, Object[] args) {
                who[0] = w;
                return 99;
            }

            @Override
            public String getName() {
                return "size";
            }
        }).build();

        proxy.add("a");
        // size is handled by the handler, so 99 comes back even though the real list holds one
        // element.
        assertEquals(99, proxy.size());
        assertSame(real, who[0]);
        // add was not intercepted, so it reached the real list.
        assertEquals(1, real.size());
        try {
            // On a one-element list, get(5) throws IndexOutOfBoundsException; catching that exact
            // type shows the proxy did not wrap it.
            proxy.get(5);
        } catch (IndexOutOfBoundsException expected) {
            return;
        }
        throw new AssertionError("the real object's exception must reach the caller");
    }
}
