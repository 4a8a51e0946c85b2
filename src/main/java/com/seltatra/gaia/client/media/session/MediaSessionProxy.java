/*
 * Intercepts calls to the "media_session" system service and follows the objects it hands out.
 * createHookHandle wraps the service interface in a HookHandle and registers hooks by method name.
 * The createSession hook wraps each returned session in SessionProxy. The getController hook of
 * SessionProxy then wraps each controller in ControllerProxy, so calls made through those returned
 * objects are also intercepted. Hooks on the service itself are added per handle. Session and
 * controller hooks sit in static registries that every wrapper instance shares.
 */
package com.seltatra.gaia.client.media.session;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.HookRegistry;
import com.seltatra.gaia.client.hook.base.ListenerHook;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.hook.base.NamedMethodHook;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.client.hook.utils.ArgUtils;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.naked.victims.android.media.session.ISessionManagerN;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionProxy extends ServiceHook {

    public MediaSessionProxy() {
        super("media_session", ISessionManagerN.G.Stub.asInterface);
    }

    @Override
    protected HookHandle<IInterface> createHookHandle(IInterface mediaSessionInterface) {
        // A fresh handle is built on each call, so the hooks added below belong to this handle
        // only, unlike the static registries of the nested classes.
        HookHandle<IInterface> handle = new HookHandle<>(mediaSessionInterface);
        handle.addHook(new MethodHook() {
            @Override
            public String getMethodName() {
                return "createSession";
            }

            @Override
            public Object call(Object proxy, Method method, Object... args) {
                try {
                    ArgUtils.fixArgs(args);
                    // The real method runs first; its result decides whether there is anything to
                    // wrap.
                    Object sessionBinder = method.invoke(proxy, args);
                    // A null session is returned as null. Any other result is replaced by the
                    // proxy of a SessionProxy, so later getController calls on it go through that
                    // class's registry.
                    return sessionBinder == null ? null : new SessionProxy(sessionBinder).getProxy();
                } catch (Throwable t) {
                    // Any throwable is rethrown as-is, including the InvocationTargetException
                    // that reflection wraps around a failure of the target. sneakyThrow always
                    // throws, so the throw statement only satisfies flow analysis.
                    throw sneakyThrow(t);
                }
            }
        });
        handle.addHook(new NamedMethodHook("dispatchMediaKeyEvent"));
        handle.addHook(new NamedMethodHook("dispatchVolumeKeyEvent"));
        handle.addHook(new NamedMethodHook("dispatchAdjustVolume"));
        handle.addHook(new MethodHook() {
            @Override
            public String getMethodName() {
                return "isTrusted";
            }

            @Override
            public Object call(Object proxyObj, Method method, Object... args) {
                ArgUtils.fixArgs(args);
                // Only a third argument that is an Integer is replaced. For example, (a, b, 10045)
                // with a client uid of 10123 becomes (a, b, 10123). Calls with two or fewer
                // arguments, or with a non-Integer third argument, pass through unchanged.
                if (args.length > 2 && args[2] instanceof Integer) {
                    args[2] = ClientEnvironment.get().getUid();
                }
                // The rewritten array, not a copy, is handed to the inherited call.
                return super.call(proxyObj, method, args);
            }
        });
        handle.addHook(new NamedMethodHook("getSessionTokens"));
        handle.addHook(new ListenerHook("addSessionTokensListener"));
        handle.addHook(new ListenerHook("removeSessionTokensListener"));
        return handle;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves with its real type while
        // the compiler treats it as T. The RuntimeException return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

    private static class ControllerProxy extends HookHandle<Object> {

        /**
         * Filled once by the static initializer and shared by every ControllerProxy, so adding a
         * hook here affects all wrapped controllers.
         */
        private static final HookRegistry hooks = new HookRegistry();

        static {
            hooks.addHook(new NamedMethodHook("sendCommand"));
            hooks.addHook(new NamedMethodHook("sendMediaButton"));
            hooks.addHook(new NamedMethodHook("registerCallbackListener"));
            hooks.addHook(new NamedMethodHook("adjustVolume"));
            hooks.addHook(new NamedMethodHook("setVolumeTo"));
            hooks.addHook(new NamedMethodHook("prepare"));
            hooks.addHook(new NamedMethodHook("prepareFromMediaId"));
            hooks.addHook(new NamedMethodHook("prepareFromSearch"));
            hooks.addHook(new NamedMethodHook("prepareFromUri"));
            hooks.addHook(new NamedMethodHook("play"));
            hooks.addHook(new NamedMethodHook("playFromMediaId"));
            hooks.addHook(new NamedMethodHook("playFromSearch"));
            hooks.addHook(new NamedMethodHook("playFromUri"));
            hooks.addHook(new NamedMethodHook("skipToQueueItem"));
            hooks.addHook(new NamedMethodHook("pause"));
            hooks.addHook(new NamedMethodHook("stop"));
            hooks.addHook(new NamedMethodHook("next"));
            hooks.addHook(new NamedMethodHook("previous"));
            hooks.addHook(new NamedMethodHook("fastForward"));
            hooks.addHook(new NamedMethodHook("rewind"));
            hooks.addHook(new NamedMethodHook("seekTo"));
            hooks.addHook(new NamedMethodHook("rate"));
            hooks.addHook(new NamedMethodHook("sendCustomAction"));
        }

        /**
         * Only the getController hook in SessionProxy creates these, and only for a non-null
         * controller.
         */
        private ControllerProxy(Object controller) {
            super(hooks, controller);
        }
    }

    /**
     * Wraps the createSession result. Its getController result is wrapped again by ControllerProxy,
     * giving the chain manager, then created object, then controller.
     */
    private static class SessionProxy extends HookHandle<Object> {

        /**
         * Static like the controller registry, so each wrapped session shares the single
         * getController hook.
         */
        private static final HookRegistry hooks = new HookRegistry();

        static {
            hooks.addHook(new MethodHook() {
                @Override
                public String getMethodName() {
                    return "getController";
                }

                @Override
                public Object call(Object proxyObj, Method method, Object... args) {
                    try {
                        // Unlike createSession, no ArgUtils.fixArgs runs here; the arguments reach
                        // the real method untouched.
                        Object controller = method.invoke(proxyObj, args);
                        // A null controller stays null. Otherwise the caller receives the
                        // ControllerProxy's proxy rather than the raw controller.
                        return controller == null ? null : new ControllerProxy(controller).getProxy();
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                }
            });

        }

        private SessionProxy(Object session) {
            super(hooks, session);
        }
    }


}
