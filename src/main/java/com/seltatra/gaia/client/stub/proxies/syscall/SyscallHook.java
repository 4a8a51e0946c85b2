package com.seltatra.gaia.client.stub.proxies.syscall;

import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.stub.proxies.Rules;

import libcore.io.Libcore;
import libcore.io.Os;

/**
 * The system calls the platform's java.io and android.system.Os make (libcore's Os): a path into
 * the guest's data where the platform would keep it goes to the guest's sandbox dir.
 */
public class SyscallHook implements Hook {

    private static final String[] PATH_CALLS = {"open", "stat", "lstat", "access", "mkdir", "chmod", "chown",
            "lchown", "remove", "rename", "readlink", "realpath", "statvfs", "symlink", "link", "execv", "execve",
            "getxattr", "setxattr", "removexattr", "listxattr", "utimes", "truncate", "mkfifo"};

    private Os proxy;

    @Override
    public void install() {
        HookHandle<Os> handle = new HookHandle<>(Libcore.os);
        for (String call : PATH_CALLS) {
            handle.addHook(Rules.dataPath(call));
        }
        proxy = handle.getProxy();
        Libcore.os = proxy;
    }

    @Override
    public boolean isEnvBad() {
        return proxy == null || Libcore.os != proxy;
    }
}
