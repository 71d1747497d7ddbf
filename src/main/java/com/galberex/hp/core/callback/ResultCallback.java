/*
 * Declares a one-method callback that receives a BaseFragment as its result.
 */
package com.galberex.hp.core.callback;

import com.galberex.hp.fragment.BaseFragment;

public abstract interface ResultCallback {

    public abstract void onResult(BaseFragment paramBaseFragment);

}
