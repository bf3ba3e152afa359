/*
 * Declares the start and stop animation hooks each subclass must implement.
 */
package io.altevik.launcher;

import androidx.fragment.app.Fragment;

public abstract class LauncherBaseFragment extends Fragment {
  public abstract void startAnimation();
    public abstract void stopAnimation();
}
