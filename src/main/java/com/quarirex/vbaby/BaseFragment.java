/*
 * Declares an empty fragment base that adds nothing to android.app.Fragment.
 */
package com.quarirex.vbaby;

import android.app.Fragment;

public class BaseFragment extends Fragment {
}
