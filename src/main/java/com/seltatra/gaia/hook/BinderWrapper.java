/*
 * Pairs a replacement IInterface with the real service binder: queryLocalInterface returns the
 * replacement, and every other IBinder call is forwarded to the wrapped binder. Lookups in the
 * Stub.asInterface style, which ask queryLocalInterface first, therefore get the replacement.
 * Transactions, liveness checks, death links, dumps and shell commands still reach the real
 * service.
 */
package com.seltatra.gaia.hook;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import com.seltatra.gaia.LogTags;

import java.io.FileDescriptor;

/*
 * a wrapper to combine IInterface and IBinder
 */
public class BinderWrapper implements IBinder {

  public static final String TAG = LogTags.tagOf(BinderWrapper.class);
  private IInterface wrappedInterface;
  private IBinder wrappedBinder;

  /**
   * Package-private, so instances are made inside this package, as ServiceHook does when it
   * installs a hook.
   */
  BinderWrapper(IInterface wrappedInterface, IBinder wrappedBinder) {
    this.wrappedInterface = wrappedInterface;
    this.wrappedBinder = wrappedBinder;
  }

  @Override
  public String getInterfaceDescriptor() throws RemoteException {
    return wrappedBinder.getInterfaceDescriptor();
  }

  @Override
  public boolean pingBinder() {
    return wrappedBinder.pingBinder();
  }

  @Override
  public boolean isBinderAlive() {
    return wrappedBinder.isBinderAlive();
  }

  @Override
  public IInterface queryLocalInterface(String descriptor) {
    // The descriptor is not compared, so the replacement is returned for any descriptor asked for.
    return wrappedInterface;
  }

  @Override
  public void dump(FileDescriptor fd, String[] args) throws RemoteException {
    wrappedBinder.dump(fd, args);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  @Override
  public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
    wrappedBinder.dumpAsync(fd, args);
  }

  @Override
  public boolean transact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Raw transactions go straight to the real binder and never pass through the replacement's
    // method handlers.
    return wrappedBinder.transact(code, data, reply, flags);
  }

  @Override
  public void linkToDeath(DeathRecipient recipient, int flags)
      throws RemoteException {
    wrappedBinder.linkToDeath(recipient, flags);
  }

  @Override
  public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
    return wrappedBinder.unlinkToDeath(recipient, flags);
  }

  /**
   * A hidden abstract member of IBinder on current platforms; forwarded like the others.
   */
  @Override
  public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
      ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
    wrappedBinder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
  }


}
