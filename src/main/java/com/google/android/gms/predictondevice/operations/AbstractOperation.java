package com.google.android.gms.predictondevice.operations;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Base class for operations.
 */
public abstract class AbstractOperation implements Runnable {
  /**
   * Holds a RemoteException caught inside run(), since Runnable.run() cannot throw checked
   * exceptions.
   */
  private RemoteException remoteException = null;

  protected void catchRemoteException(RemoteException e) {
    this.remoteException = e;
  }

  /**
   * Does nothing unless run() recorded an exception.
   */
  public void throwRemoteException() throws RemoteException {
    if (remoteException != null) {
      throw remoteException;
    }
  }

  /**
   * Reports an error to the operation callback.
   */
  public abstract void error(Status status) throws RemoteException;

  /**
   * Runs the operation.
   */
  @Override
  public abstract void run();
}
