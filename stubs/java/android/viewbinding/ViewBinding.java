// Stand-in for android.viewbinding.ViewBinding (androidx viewbinding), which the served
// databinding library 9.5.0's ViewDataBinding implements but no served artifact carries.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
