// Stand-in for the recyclerview-animators library's SlideInLeftAnimator: the stock item animator
// of the RecyclerView in use, whose durations the caller sets.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class SlideInLeftAnimator extends DefaultItemAnimator {
}
