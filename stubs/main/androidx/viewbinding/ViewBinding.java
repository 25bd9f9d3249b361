// Stand-in for the outside view-binding runtime, which the registries reached here do not serve; the
// permission library's generated binding classes implement it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
