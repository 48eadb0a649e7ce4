/*
 * Wraps AsyncTask so that a subclass's background work and result handling receive a target that
 * the task holds only weakly, so a pending task does not keep that target reachable.
 */
package uk.co.galnorio.bluetooth.service;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its target weakly; once the target is gone, its work is skipped.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
  private final WeakReference<WeakTarget> mTarget;

  public WeakAsyncTask(WeakTarget target) {
    mTarget = new WeakReference<>(target);
  }

  @Override
  protected final Result doInBackground(Params... params) {
    WeakTarget target = mTarget.get();
    // The target is read again in each step, so it can be alive here and gone by onPostExecute,
    // which then drops the result.
    return target == null ? null : doInBackground(target, params);
  }

  @Override
  protected final void onPostExecute(Result result) {
    WeakTarget target = mTarget.get();
    if (target != null) onPostExecute(target, result);
  }

  protected abstract Result doInBackground(WeakTarget target, Params... params);

  protected abstract void onPostExecute(WeakTarget target, Result result);
}
